/*
 * Fixed resource ids for the default centered, snap, selected_bold and fades values of four page
 * indicators, meaningful only while they match the packaged resources.
 */
package ui.indicator.resources;

final public class IndicatorValueIds {

    // CirclePageIndicator
    public static final int default_circle_indicator_centered = 2130968579;
    public static final int default_circle_indicator_snap = 2130968580;

    // LinePageIndicator
    public static final int default_line_indicator_centered = 2130968581;

    // TitlePageIndicator
    public static final int default_title_indicator_selected_bold = 2130968582;

    // UnderlinePageIndicator
    public static final int default_underline_indicator_fades = 2130968583;
}
