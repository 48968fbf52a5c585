// Stand-in for the HERE SDK's MapMarker: an icon at a coordinate with title and description. No engine: nothing is drawn.
package com.here.android.mpa.mapping;

import android.graphics.Bitmap;
import android.graphics.PointF;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.Image;

/** A marker; new MapMarker() carries a default icon (a blank 32x32 bitmap). */
public class MapMarker extends MapObject {
    private GeoCoordinate coordinate;
    private Image icon;
    private String title;
    private String description;
    private float transparency = 1f;
    private boolean declutteringEnabled;
    private PointF anchorPoint;

    public MapMarker() {
        icon = new Image();
        icon.setBitmap(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
    }

    public MapMarker(GeoCoordinate coordinate, Image icon) {
        this.coordinate = coordinate == null ? null : new GeoCoordinate(coordinate);
        this.icon = icon;
    }

    public MapMarker setCoordinate(GeoCoordinate coordinate) {
        this.coordinate = coordinate == null ? null : new GeoCoordinate(coordinate);
        return this;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate == null ? null : new GeoCoordinate(coordinate);
    }

    public MapMarker setIcon(Image icon) {
        this.icon = icon;
        return this;
    }

    public Image getIcon() {
        return icon;
    }

    public MapMarker setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public MapMarker setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public MapMarker setTransparency(float transparency) {
        this.transparency = transparency;
        return this;
    }

    public MapMarker resetVisibleMask(boolean visible) {
        resetMask(visible);
        return this;
    }

    public MapMarker setDeclutteringEnabled(boolean enabled) {
        this.declutteringEnabled = enabled;
        return this;
    }

    /** The icon pixel that sits on the coordinate; null means the icon's bottom centre. */
    public MapMarker setAnchorPoint(PointF anchorPoint) {
        this.anchorPoint = anchorPoint;
        return this;
    }

    public PointF getAnchorPoint() {
        return anchorPoint;
    }
}
