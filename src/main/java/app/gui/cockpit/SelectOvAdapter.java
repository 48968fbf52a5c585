/*
 * Backs an expandable category list: each category item is a group row that expands to one detail
 * row. Binding a group row fills the icon, name and label from the item and installs a checkbox
 * listener that may refuse a change for a cached category that is not readable. Loaded items also
 * get a click handler that toggles the box or turns selection on for an editable category.
 * Recycled rows are fully reset on each bind through OvViewHolder.
 */
package app.gui.cockpit;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.poi.model.Category;
import app.util.DebugLog;
import de.calrenix.poibase.gui.SelectOvActivity;
import poi.cache.CacheManager;

import java.util.ArrayList;

/**
 * Adapter used to show the list of categories
 */
public class SelectOvAdapter extends BaseExpandableListAdapter {
    public final SelectOvActivity activity;
    /**
     * Stored by reference; group positions index straight into this list on every call.
     */
    public ArrayList<SelectOvActivity.CategoryItem> items;
    /**
     * When true, items that would show a checkbox show the check mark instead, whatever their
     * selected value.
     */
    public boolean selectionMode = false;

    /**
     * constructor
     *
     * @param activity   {@link SelectOvActivity} to use as {@link android.content.Context}
     * @param categories list of categories to display
     */
    public SelectOvAdapter(SelectOvActivity activity, ArrayList<SelectOvActivity.CategoryItem> categories) {
        this.activity = activity;
        this.items = categories;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has one child, so the group's item is returned and childPosition is ignored.
        return items.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every id is 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only for a new view; recycled detail rows just get the background color
            // again.
            convertView = activity.getLayoutInflater().inflate(R.layout.select_ov_list_detail_item, null);
        }
        convertView.setBackgroundColor(activity.getResources().getColor(R.color.poibase_green));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every category expands to exactly one detail row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final SelectOvActivity.CategoryItem item = items.get(groupPosition);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.select_ov_list_item, null);
            OvViewHolder holder = new OvViewHolder();

            // Child views are looked up once per inflated row and kept as the view tag for reuse.
            holder.icon = convertView.findViewById(R.id.listicon);
            holder.label = convertView.findViewById(R.id.label);
            holder.detail = convertView.findViewById(R.id.detail);
            holder.checkBox = convertView.findViewById(R.id.checkbox_select);
            holder.checkedIcon = convertView.findViewById(R.id.checkbox_checked);

            convertView.setTag(holder);
        }

        final OvViewHolder holder = (OvViewHolder) convertView.getTag();
        // There is no null check here: an item without an icon clears the image.
        holder.icon.setImageDrawable(item.icon);
        holder.label.setText(item.name);
        // Removing the old listener first keeps setChecked on a recycled row from firing the
        // previous item's listener.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (item.selected != null) {
            // a checkBox is shown, so its value is the selection status
            holder.checkBox.setChecked(item.selected);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugLog.log("setChecked: ").append(item.categoryId).append("/").append(item.name).toString();
                    Category ov = CacheManager.poiCache.getPoi(item.categoryId);
                    // A change is refused only for a cached category that is not readable while
                    // isCampingOrProAllowed() is false; an uncached category is always accepted.
                    if (ov != null && !ov.readable && !AppUtils.isCampingOrProAllowed()) {
                        // Restores the box to the stored value, leaving item.selected unchanged.
                        holder.checkBox.setChecked(item.selected);
                        AppUtils.showMessageAsync(activity.getString(R.string.category_is_not_activated));
                    } else {
                        item.selected = isChecked;
                    }
                }
            });
        }

        // Each hidden case is checked in turn: not loaded, no selection value, no children, or
        // selectable explicitly false; a null selectable counts as selectable.
        if (!item.loaded) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkedIcon.setVisibility(View.GONE);
        } else if (item.selected == null) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkedIcon.setVisibility(View.GONE);
        } else if (!item.hasChildren) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkedIcon.setVisibility(View.GONE);
        } else if (item.selectable != null && !item.selectable.booleanValue()) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkedIcon.setVisibility(View.GONE);
        } else if (!selectionMode) {
            // Only fully eligible items reach this branch, where selectionMode picks the checkbox
            // or the check mark.
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkedIcon.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkedIcon.setVisibility(View.VISIBLE);
        }
        if (item.loaded) {
            // A loaded item must have a non-null icon, since its intrinsic width is read; that
            // width bounds both sides.
            holder.icon.setScaleY(-1);
            holder.icon.setMaxWidth(item.icon.getIntrinsicWidth());
            holder.icon.setMaxHeight(item.icon.getIntrinsicWidth());
            holder.icon.setAdjustViewBounds(true);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item.selected != null) {
                        // if checkBox is already shown, than toggle the checkBox
                        holder.detail.setSingleLine(false);
                        // The toggle runs the checkbox listener, which may still refuse the
                        // change.
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    } else {
                        // else show checkBox if the category is editable
                        Category ov = CacheManager.poiCache.getPoi(item.categoryId);
                        // A category missing from the cache is treated as editable.
                        if (ov == null || ov.editable) {
                            item.selected = Boolean.TRUE;
                            // Selection is turned on before openCallingActivity(true) is called.
                            activity.openCallingActivity(true);
                        } else {
                            AppUtils.showMessageAsync(activity.getString(R.string.category_read_only));
                        }
                    }
                }
            });
        } else {
            // Items that are not loaded get no click action, even on a recycled row.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }
        holder.detail.setText(item.label);
        if (isExpanded) {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.poibase_green));
            holder.label.setTextColor(Color.WHITE);
            holder.detail.setTextColor(Color.LTGRAY);
            holder.detail.setSingleLine(false);
        } else {
            // Collapsed rows alternate: even positions are white and odd ones light grey, so group
            // 3 gets #eeeeee.
            if ((groupPosition % 2) == 0) {
                convertView.setBackgroundColor(Color.WHITE);
            } else {
                convertView.setBackgroundColor(Color.parseColor("#eeeeee"));
            }
            holder.label.setTextColor(Color.BLACK);
            holder.detail.setTextColor(Color.GRAY);
            holder.detail.setSingleLine(false);
        }

        return convertView;
    }

    /**
     * View holder to use with convertView in {@link #getGroupView(int, boolean, View, ViewGroup)}
     */
    public static class OvViewHolder {
        public ImageView icon;  // small icon to show
        public TextView label; // label to show for category
        public TextView detail; // additional description text
        public CheckBox checkBox;  // the select box
        public ImageView checkedIcon;  // check mark shown in selection mode
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Detail rows are never selectable.
        return false;
    }
}
