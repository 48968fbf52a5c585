/*
 * Holds integer resource ids, as fixed literals, for the default dimensions of the circle, line
 * and title page indicators. Nothing here ties a value to a resource: a lookup with one of these
 * ids returns whatever resource carries that id in the packaged app, so they must be kept in step
 * with it.
 */
package ui.indicator.resources;

final public class IndicatorDimenIds {

    // CirclePageIndicator
    public static final int default_circle_indicator_radius = 2131099821;
    public static final int default_circle_indicator_stroke_width = 2131099822;

    // LinePageIndicator
    public static final int default_line_indicator_gap_width = 2131099824;
    public static final int default_line_indicator_line_width = 2131099825;
    public static final int default_line_indicator_stroke_width = 2131099826;

    // TitlePageIndicator
    public static final int default_title_indicator_clip_padding = 2131099827;
    public static final int default_title_indicator_footer_indicator_height = 2131099828;
    public static final int default_title_indicator_footer_indicator_underline_padding = 2131099829;
    public static final int default_title_indicator_footer_line_height = 2131099830;
    public static final int default_title_indicator_footer_padding = 2131099831;
    public static final int default_title_indicator_text_size = 2131099832;
    public static final int default_title_indicator_title_padding = 2131099833;
    public static final int default_title_indicator_top_padding = 2131099834;
}
