// Stand-in for the expandable-layout library's ExpandableLayout (com.github.aakira.expandablelayout;
// no registry serves it), written from its caller FilterGroupAdapter: a layout that opens and
// closes its content.
package com.github.aakira.expandablelayout;

public interface ExpandableLayout {

    /** Opens the layout when closed, closes it when open. */
    void toggle();
}
