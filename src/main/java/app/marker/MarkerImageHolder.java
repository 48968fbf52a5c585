/*
 * Holds one map Image, null until it is assigned.
 */
package app.marker;

import com.here.android.mpa.common.Image;

public class MarkerImageHolder {

    public Image image = null;

}
