package app.camping;

import d.c.a.a.c_2;

public class ExpandCollapseAnimator extends c_2 {

    public final FilterGroupAdapter adapter;
    public final FilterGroupAdapter.ItemViewHolder holder;

    public ExpandCollapseAnimator(FilterGroupAdapter adapter, FilterGroupAdapter.ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void d() {
        adapter.rotate(holder.toggleButton, 180f, 0f).start();
        // Stores false under holder.c() once the arrow is turned back from 180 to 0 degrees, so
        // the arrow and the stored state agree.
        adapter.expandedStates.put(holder.c(), false);
    }

    @Override
    public void e() {
        adapter.rotate(holder.toggleButton, 0f, 180f).start();
        // Stores true once the arrow is turned from 0 to 180 degrees, the opposite of d().
        adapter.expandedStates.put(holder.c(), true);
    }

}
