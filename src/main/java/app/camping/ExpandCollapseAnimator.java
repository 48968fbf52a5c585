package app.camping;

import com.github.aakira.expandablelayout.ExpandableLayoutListenerAdapter;

public class ExpandCollapseAnimator extends ExpandableLayoutListenerAdapter {

    public final FilterGroupAdapter adapter;
    public final FilterGroupAdapter.ItemViewHolder holder;

    public ExpandCollapseAnimator(FilterGroupAdapter adapter, FilterGroupAdapter.ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onPreClose() {
        adapter.rotate(holder.toggleButton, 180f, 0f).start();
        // Stores false under holder.getAdapterPosition() once the arrow is turned back from 180 to 0 degrees, so
        // the arrow and the stored state agree.
        adapter.expandedStates.put(holder.getAdapterPosition(), false);
    }

    @Override
    public void onPreOpen() {
        adapter.rotate(holder.toggleButton, 0f, 180f).start();
        // Stores true once the arrow is turned from 0 to 180 degrees, the opposite of onPreClose().
        adapter.expandedStates.put(holder.getAdapterPosition(), true);
    }

}
