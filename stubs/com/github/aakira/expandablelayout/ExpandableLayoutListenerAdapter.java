// Stand-in for the expandable-layout library's ExpandableLayoutListenerAdapter, written from its
// caller ExpandCollapseAnimator: an ExpandableLayoutListener whose methods do nothing until
// overridden.
package com.github.aakira.expandablelayout;

public abstract class ExpandableLayoutListenerAdapter implements ExpandableLayoutListener {

    @Override
    public void onPreOpen() {
    }

    @Override
    public void onPreClose() {
    }
}
