/*
 * Backs an expandable list of offline entries: every entry is one group row, and expanding it
 * shows a single detail row built from a shared layout. Group rows are recycled through
 * OfflineViewHolder. Each bind resets the icon, the checkbox listener and visibility, the click
 * handler and the colors, because a recycled view still carries the state of the entry it showed
 * before. The checkbox writes straight back into the entry's checked field, and selectionMode
 * swaps shown selection boxes for a plain check mark.
 */
package app.gui.cockpit;

import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import campingplus.poibase.de.R;

import app.util.DebugLog;
import de.calrenix.poibase.gui.SelectOfflineActivity;

import java.util.ArrayList;

/**
 * Adapter for the expandable list in {@link SelectOfflineActivity}
 */
public class SelectOfflineAdapter extends BaseExpandableListAdapter {
    public final SelectOfflineActivity activity;
    /**
     * Stored by reference; group positions index straight into this list on every call.
     */
    public ArrayList<SelectOfflineActivity.ListEntry> items;
    /**
     * When true, entries that would show a checkbox show the check mark instead, whatever their
     * checked value.
     */
    public boolean selectionMode = false;

    /**
     * constructor
     *
     * @param activity   {@link SelectOfflineActivity} to use as {@link android.content.Context}
     * @param categories list of entries to display
     */
    public SelectOfflineAdapter(SelectOfflineActivity activity, ArrayList<SelectOfflineActivity.ListEntry> categories) {
        this.activity = activity;
        this.items = categories;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Each group has a single child, so the child is the group's entry and childPosition is
        // ignored.
        return items.get(groupPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are constant 0; hasStableIds returns false, so the list does not rely on them.
        return 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only for a new view; a recycled view is just given the background color
            // again.
            convertView = activity.getLayoutInflater().inflate(R.layout.select_ov_list_detail_item, null);
        }
        convertView.setBackgroundColor(activity.getResources().getColor(R.color.poibase_green));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child, so every group can be expanded to show its detail row.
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
        final SelectOfflineActivity.ListEntry entry = items.get(groupPosition);
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.select_ov_list_item, null);
            OfflineViewHolder holder = new OfflineViewHolder();

            // Views are looked up only when a row is inflated and are kept in the tag, so recycled
            // rows skip the lookups.
            holder.icon = convertView.findViewById(R.id.listicon);
            holder.label = convertView.findViewById(R.id.label);
            holder.detail = convertView.findViewById(R.id.detail);
            holder.checkBox = convertView.findViewById(R.id.checkbox_select);
            holder.checkedIcon = convertView.findViewById(R.id.checkbox_checked);
            holder.iconLayout = convertView.findViewById(R.id.layout_icon);

            convertView.setTag(holder);
        }

        final OfflineViewHolder holder = (OfflineViewHolder) convertView.getTag();
        Drawable icon = entry.icon;
        if (icon != null) {
            holder.icon.setImageDrawable(icon);
            holder.icon.setVisibility(View.VISIBLE);
            holder.iconLayout.setVisibility(View.VISIBLE);
        } else {
            // Entries without an icon hide the icon views.
            holder.icon.setVisibility(View.GONE);
            holder.iconLayout.setVisibility(View.GONE);
        }
        holder.label.setText(entry.title);
        // The old listener is removed before setChecked; otherwise binding a recycled row would
        // fire the previous entry's listener and overwrite that entry's checked value.
        holder.checkBox.setOnCheckedChangeListener(null);
        if (entry.checked != null) {
            // a checkBox is shown, so its value is the selection status
            holder.checkBox.setChecked(entry.checked);
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    DebugLog.log("setChecked: ").append(entry.id).append("/").append(entry.title).toString();
                    // The entry captured for this bind is updated, so the checkbox state survives
                    // row recycling.
                    entry.checked = isChecked;
                }
            });
        }

        // A checkbox or check mark shows only for entries with a non-null checked value that are
        // expandable; selectionMode then picks which of the two.
        if (entry.checked == null) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkedIcon.setVisibility(View.GONE);
        } else if (!entry.expandable) {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkedIcon.setVisibility(View.GONE);
        } else if (!selectionMode) {
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkedIcon.setVisibility(View.GONE);
        } else {
            holder.checkBox.setVisibility(View.GONE);
            holder.checkedIcon.setVisibility(View.VISIBLE);
        }
        if (entry.checkable) {
            // The icon is visible here only if entry.icon is non-null, which the intrinsic width
            // calls need; the width bounds both sides.
            if (holder.icon.getVisibility() == View.VISIBLE) {
                holder.icon.setScaleY(-1);
                holder.icon.setMaxWidth(entry.icon.getIntrinsicWidth());
                holder.icon.setMaxHeight(entry.icon.getIntrinsicWidth());
                holder.icon.setAdjustViewBounds(true);
            }
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (entry.checked != null) {
                        // if checkBox is already shown, than toggle the checkBox
                        holder.detail.setSingleLine(false);
                        // Toggling the box runs its listener, which stores the new value in the
                        // entry.
                        holder.checkBox.setChecked(!holder.checkBox.isChecked());
                    } else {
                        // else show checkBox
                        entry.checked = Boolean.TRUE;
                        // An entry with no checked value is marked checked before
                        // launchCallingActivity(true) is called.
                        SelectOfflineAdapter.this.activity.launchCallingActivity(true);
                    }
                }
            });
        } else {
            // Clearing the listener stops a recycled row from keeping the click action of a
            // checkable entry.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }
        holder.detail.setText(entry.subtitle);
        if (isExpanded) {
            convertView.setBackgroundColor(activity.getResources().getColor(R.color.poibase_green));
            holder.label.setTextColor(Color.WHITE);
            holder.detail.setTextColor(Color.LTGRAY);
            holder.detail.setSingleLine(false);
        } else {
            // Collapsed rows alternate by position: groups 0 and 2 are white, and group 1 is light
            // grey.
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
    public static class OfflineViewHolder {
        public ImageView icon;  // small icon to show
        public TextView label; // label to show for the entry
        public TextView detail; // additional description text
        public CheckBox checkBox;  // the select box
        public ImageView checkedIcon;  // check mark shown in selection mode
        public LinearLayout iconLayout; // layout with icon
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
