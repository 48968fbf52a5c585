/*
 * Click listener that toggles the expandable layout of the row holder it was created with, through
 * the adapter.
 */
package app.camping;

import android.view.View;

public class ToggleClickListener implements View.OnClickListener {

    public final FilterGroupAdapter adapter;
    public final FilterGroupAdapter.ItemViewHolder holder;

    public ToggleClickListener(FilterGroupAdapter adapter, FilterGroupAdapter.ItemViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Delegates to FilterGroupAdapter.toggle(), which only calls toggle() on the layout.
        adapter.toggle(holder.expandableLayout);
    }

}
