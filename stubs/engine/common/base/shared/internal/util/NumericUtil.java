// Stand-in for the map SDK's positioning internals: compares doubles within a small tolerance. No native engine.
package engine.common.base.shared.internal.util;

public class NumericUtil {

    public static final double EPSILON = 1e-9;

    public static boolean areEqual(double a, double b) {
        return Math.abs(a - b) <= EPSILON;
    }
}
