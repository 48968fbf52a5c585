/*
 * Binds a list of ItemAnimation entries to expandable rows in a RecyclerView. Each row shows the
 * item's title and hosts the item's target view inside an ExpandableLinearLayout. Open or closed
 * state is kept per position in expandedStates, starts from each item's reverse flag, is updated
 * by ExpandCollapseAnimator and is reapplied on every bind. A click on the row's toggle button
 * toggles the layout, and rotate() turns the arrow in step.
 */
package app.camping;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import campingplus.poibase.de.R;

import com.github.aakira.expandablelayout.ExpandableLayout;
import com.github.aakira.expandablelayout.ExpandableLinearLayout;
import com.github.aakira.expandablelayout.Utils;

import java.util.List;

public class FilterGroupAdapter extends RecyclerView.Adapter<FilterGroupAdapter.ItemViewHolder> {

    public Context context;
    public final List<ItemAnimation> items;

    /**
     * Open flag per adapter position. get() returns false for positions never stored, and the
     * state outlives view recycling.
     */
    public SparseBooleanArray expandedStates = new SparseBooleanArray();

    public FilterGroupAdapter(List<ItemAnimation> items) {
        this.items = items;
        // Adds one entry per item, in ascending key order, so each append() lands at the end of
        // the array.
        for (int i = 0; i < items.size(); i++) {
            expandedStates.append(i, items.get(i).reverse);
        }
    }

    /**
     * This class keep views for reuse item.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public RelativeLayout toggleButton;
        public ExpandableLinearLayout expandableLayout;

        public ItemViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.textView);
            toggleButton = (RelativeLayout) view.findViewById(R.id.button);
            expandableLayout = (ExpandableLinearLayout) view.findViewById(R.id.expandableLayout);
        }

    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stored for onBindViewHolder, which reads colours through it, so a holder must be created
        // before any bind.
        this.context = parent.getContext();
        return new ItemViewHolder(LayoutInflater.from(context).inflate(R.layout.filter_group_item, parent, false));
    }

    /**
     * The item's duration and delay hold the colours of the title and of the expanded part.
     */
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, int position) {
        final ItemAnimation item = items.get(position);
        holder.title.setText(item.name);
        holder.title.setBackgroundColor(context.getResources().getColor(item.duration));
        holder.expandableLayout.setBackgroundColor(context.getResources().getColor(item.delay));
        holder.expandableLayout.setInterpolator(item.interpolator);
        // A recycled holder still contains the previous item's view, so it is cleared to keep one
        // target per row.
        holder.expandableLayout.removeAllViews();
        // A View can have only one parent, and addView throws if target is still attached
        // elsewhere, such as to the row that showed this item earlier.
        if (item.target.getParent() != null) {
            ((ViewGroup) item.target.getParent()).removeView(item.target);
        }
        holder.expandableLayout.addView(item.target);
        holder.expandableLayout.setExpanded(expandedStates.get(position));
        // Sets the arrow without animation: 180 degrees when open and 0 when closed, the same
        // angles ExpandCollapseAnimator animates between.
        holder.toggleButton.setRotation(expandedStates.get(position) ? 180f : 0f);
        // A fresh listener on each bind ties the callbacks to this holder as it is reused for
        // other positions.
        holder.expandableLayout.setListener(new ExpandCollapseAnimator(this, holder));
        holder.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(holder.expandableLayout);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final void toggle(final ExpandableLayout layout) {
        layout.toggle();
    }

    // Rotate animation for togglebutton
    public ObjectAnimator rotate(final View view, float start, float end) {
        // Animates the view's rotation property from start to end over 300 ms at a constant rate.
        // The caller must call start().
        ObjectAnimator rotate = ObjectAnimator.ofFloat(view, "rotation", start, end);
        rotate.setDuration(300);
        rotate.setInterpolator(Utils.createInterpolator(Utils.LINEAR_INTERPOLATOR));
        return rotate;
    }
}
