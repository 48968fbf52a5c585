/*
 * Fixed resource ids for default integers of the circle, title and underline page indicators; as
 * with the other id classes, their meaning rests on matching the packaged resources.
 */
package ui.indicator.resources;

final public class IndicatorIntegerIds {

    // CirclePageIndicator
    public static final int default_circle_indicator_orientation = 2131296263;

    // TitlePageIndicator
    public static final int default_title_indicator_footer_indicator_style = 2131296264;
    public static final int default_title_indicator_line_position = 2131296265;

    // UnderlinePageIndicator
    public static final int default_underline_indicator_fade_delay = 2131296266;
    public static final int default_underline_indicator_fade_length = 2131296267;
}
