/*
 * Adds no members to ViewPager.OnPageChangeListener; implementers supply its three callbacks.
 */
package ui.indicator.resources;

import androidx.viewpager.widget.ViewPager;

public interface PagerPageChangeListener extends ViewPager.OnPageChangeListener {
}
