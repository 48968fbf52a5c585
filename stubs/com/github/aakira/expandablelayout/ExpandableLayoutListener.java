// Stand-in for the expandable-layout library's ExpandableLayoutListener, written from its caller
// ExpandCollapseAnimator (through ExpandableLayoutListenerAdapter): told just before the layout
// opens or closes.
package com.github.aakira.expandablelayout;

public interface ExpandableLayoutListener {

    void onPreOpen();

    void onPreClose();
}
