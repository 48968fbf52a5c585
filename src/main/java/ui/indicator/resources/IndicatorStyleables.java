/*
 * Pairs attribute id arrays for five indicator styleables with index constants into them. An array
 * is what obtainStyledAttributes takes, and the returned TypedArray holds one entry per array
 * element in the same order, so each constant is the position of its attribute in its array.
 * Reordering or inserting an array entry means renumbering that styleable's constants.
 */
package ui.indicator.resources;

final public class IndicatorStyleables {

    /**
     * android.R.attr entries are framework attributes; the numbered ones are app attributes named
     * by their comments. One id can appear in several arrays at different positions, e.g. centered
     * is at 2 here and at 1 in LinePageIndicator.
     */
    public static final int[] CirclePageIndicator = {
        android.R.attr.orientation,
        android.R.attr.background,
        2130903171, // centered
        2130903318, // fillColor
        2130903466, // pageColor
        2130903486, // radius
        2130903520, // snap
        2130903535, // strokeColor
        2130903536  // strokeWidth
    };

    public static final int[] LinePageIndicator = {
        android.R.attr.background,
        2130903171, // centered
        2130903340, // gapWidth
        2130903426, // lineWidth
        2130903508, // selectedColor
        2130903536, // strokeWidth
        2130903678  // unselectedColor
    };

    public static final int[] TitlePageIndicator = {
        android.R.attr.textSize,
        android.R.attr.textColor,
        android.R.attr.background,
        2130903198, // clipPadding
        2130903332, // footerColor
        2130903333, // footerIndicatorHeight
        2130903334, // footerIndicatorStyle
        2130903335, // footerIndicatorUnderlinePadding
        2130903336, // footerLineHeight
        2130903337, // footerPadding
        2130903424, // linePosition
        2130903507, // selectedBold
        2130903508, // selectedColor
        2130903655, // titlePadding
        2130903665  // topPadding
    };

    public static final int[] UnderlinePageIndicator = {
        android.R.attr.background,
        2130903310, // fadeDelay
        2130903311, // fadeLength
        2130903312, // fades
        2130903508  // selectedColor
    };

    /**
     * Indexed 0 to 5, in this order, by the ViewPagerIndicator_ constants below.
     */
    public static final int[] ViewPagerIndicator = {
        2130903684, // vpiCirclePageIndicatorStyle
        2130903685, // vpiIconPageIndicatorStyle
        2130903686, // vpiLinePageIndicatorStyle
        2130903687, // vpiTabPageIndicatorStyle
        2130903688, // vpiTitlePageIndicatorStyle
        2130903689  // vpiUnderlinePageIndicatorStyle
    };

    // CirclePageIndicator;
    public static final int CirclePageIndicator_android_background = 1;
    /**
     * Orientation is 0 and background 1, matching the first two array entries even though
     * background is listed first here.
     */
    public static final int CirclePageIndicator_android_orientation = 0;
    public static final int CirclePageIndicator_centered = 2;
    public static final int CirclePageIndicator_fillColor = 3;
    public static final int CirclePageIndicator_pageColor = 4;
    public static final int CirclePageIndicator_radius = 5;
    public static final int CirclePageIndicator_snap = 6;
    public static final int CirclePageIndicator_strokeColor = 7;
    public static final int CirclePageIndicator_strokeWidth = 8;

    // LinePageIndicator
    public static final int LinePageIndicator_android_background = 0;
    public static final int LinePageIndicator_centered = 1;
    public static final int LinePageIndicator_gapWidth = 2;
    public static final int LinePageIndicator_lineWidth = 3;
    /**
     * One attribute id, but it sits at 4 here, 12 in TitlePageIndicator and 4 in
     * UnderlinePageIndicator, so each styleable needs its own constant.
     */
    public static final int LinePageIndicator_selectedColor = 4;
    public static final int LinePageIndicator_strokeWidth = 5;
    public static final int LinePageIndicator_unselectedColor = 6;

    // TitlePageIndicator
    public static final int TitlePageIndicator_android_textSize = 0;
    public static final int TitlePageIndicator_android_textColor = 1;
    public static final int TitlePageIndicator_android_background = 2;
    public static final int TitlePageIndicator_clipPadding = 3;
    public static final int TitlePageIndicator_footerColor = 4;
    public static final int TitlePageIndicator_footerIndicatorHeight = 5;
    public static final int TitlePageIndicator_footerIndicatorStyle = 6;
    public static final int TitlePageIndicator_footerIndicatorUnderlinePadding = 7;
    public static final int TitlePageIndicator_footerLineHeight = 8;
    public static final int TitlePageIndicator_footerPadding = 9;
    public static final int TitlePageIndicator_linePosition = 10;
    public static final int TitlePageIndicator_selectedBold = 11;
    public static final int TitlePageIndicator_selectedColor = 12;
    public static final int TitlePageIndicator_titlePadding = 13;
    public static final int TitlePageIndicator_topPadding = 14;

    // UnderlinePageIndicator
    public static final int UnderlinePageIndicator_android_background = 0;
    public static final int UnderlinePageIndicator_fadeDelay = 1;
    public static final int UnderlinePageIndicator_fadeLength = 2;
    public static final int UnderlinePageIndicator_fades = 3;
    public static final int UnderlinePageIndicator_selectedColor = 4;

    // ViewPagerIndicator
    public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
    public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
    public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
    public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 3;
    public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 4;
    public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;

}
