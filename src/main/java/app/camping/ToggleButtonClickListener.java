/*
 * Click listener bound to one adapter and one row holder, which toggles only that row's expandable
 * layout.
 */
package app.camping;

import android.view.View;

/**
 * Toggle only current item.
 */
public class ToggleButtonClickListener implements View.OnClickListener {

    public final FilterGroupAdapter adapter;
    public final FilterGroupAdapter.ItemViewHolder holder;

    public ToggleButtonClickListener(FilterGroupAdapter adapter, FilterGroupAdapter.ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Reads holder.expandableLayout at click time, so the holder's current layout is toggled.
        adapter.toggle(holder.expandableLayout);
    }

}
