/*
 * Static geometry helpers for navigation: spherical bearings and destination points, angle
 * comparisons, snapping a GPS fix onto a route polyline, Web Mercator pixel, tile and quadkey
 * conversion, and bounding boxes, together with helpers for bit flags, key selection, a status-bar
 * fragment, URL parts and RSA signature checks. snapToPolyline builds on bearing, signedBearing,
 * radianAngleDifference and destinationCoordinate, and correctToRoute adds a distance limit on top
 * of it. latLngToTile, latLngToQuadKey and tilesCovering all go through latLngToPixel. The only
 * mutable shared state is activityRef, which showStatusBar overwrites on each call.
 */
package app.destinations;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.location.Location;
import android.text.TextUtils;
import android.widget.TextView;

import campingplus.poibase.de.R;

import com.google.android.gms.maps.model.LatLng;
import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.MapEngine;

import app.billing.Base64;
import app.billing.BillingException;
import app.gui.cockpit.StatusBarFragment;

import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Utility class for geolocation
 *
 */

public final class GeoUtils {

    /**
     * Weak reference to the activity last passed to showStatusBar, so this static field does not
     * keep that activity from being garbage collected.
     */
    public static WeakReference<Activity> activityRef;

    /**
     * Pixel edge of one map tile; the whole map at level n is 256 << n pixels wide, e.g. 512 at
     * level 1.
     */
    private static final int MAP_TILE_SIZE = 256;
    /**
     * Latitude limit for the clamp in latLngToPixel, where the Mercator y formula reaches the map
     * edge; tileToLatLng maps pixel row 0 back to about this value.
     */
    private static final double LATITUDE_MAX = 85.05112878;
    private static final double LATITUDE_MIN = -LATITUDE_MAX;
    private static final double LONGITUDE_MAX = 180;
    private static final double LONGITUDE_MIN = -LONGITUDE_MAX;

    /**
     * Rotates around the bitmap origin and returns a new, filtered bitmap; for angles other than
     * multiples of 90 the result is the larger bounding box of the rotated image.
     */
    public static Bitmap rotateBitmap(final Bitmap source, float angle) {
        final Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Three bands: below 1000 plain meters ("850m"), below 100 km one decimal with the German
     * comma (1234 gives "1,2km"), above that whole rounded kilometers (123456 gives "123km").
     * Negative input falls in the first band.
     */
    public static String formatDistance(final int meters) {
        String distance;

        if (meters < 1000) {
            distance = meters + "m";
        } else if (meters < 100000) {
            distance = String.format(Locale.GERMANY, "%.1f", meters / 1000d) + "km";
        } else {
            distance = new StringBuilder().append((int) Math.round(meters / 1000d)).append("km").toString();
        }

        return distance;
    }

    /**
     * Initial great-circle bearing in degrees clockwise from north, in 0..360. From (0,0) to
     * (0,1): y = sin 1°, x = 0, and atan2 gives 90; due west gives -90, which adding 360 before %
     * 360 turns into 270. Equal points give 0.
     */
    public static double bearing(final LatLng start, final LatLng end) {
        double startLat = Math.toRadians(start.latitude);
        double startLng = Math.toRadians(start.longitude);
        double endLat = Math.toRadians(end.latitude);
        double endLng = Math.toRadians(end.longitude);

        double dLng = endLng - startLng;

        double y = Math.sin(dLng) * Math.cos(endLat);
        double x = (Math.cos(startLat) * Math.sin(endLat)) - (Math.sin(startLat) * Math.cos(endLat) * Math.cos(dLng));
        double result = Math.atan2(y, x);

        return (Math.toDegrees(result) + 360d) % 360d;

    }

    /**
     * Same formula as bearing but wrapped to -180..180, so due west gives -90 instead of 270;
     * snapToPolyline uses this form.
     */
    public static double signedBearing(final LatLng start, final LatLng end) {
        double startLat = Math.toRadians(start.latitude);
        double startLng = Math.toRadians(start.longitude);
        double endLat = Math.toRadians(end.latitude);
        double endLng = Math.toRadians(end.longitude);

        double dLng = endLng - startLng;

        double y = Math.sin(dLng) * Math.cos(endLat);
        double x = (Math.cos(startLat) * Math.sin(endLat)) - (Math.sin(startLat) * Math.cos(endLat) * Math.cos(dLng));
        double result = Math.atan2(y, x);

        return wrapRange(Math.toDegrees(result), -180, 180);
    }

    /**
     * Accepts two directions that are nearly equal or nearly opposite; subtracting 180 from the
     * 0..180 difference measures the distance from exact opposition. Example from 10 to 185 with
     * maxDifference 20: difference 175 fails the first test, then 175 - 180 = -5 and |-5| < 20
     * passes. The first test includes the limit, the second excludes it.
     */
    public static boolean isWithinAngle(final int fromDegree, final int toDegree, final int maxDifference) {
        int v = GeoUtils.angleDifference(fromDegree, toDegree);

        if ( v <= maxDifference) {
            return true;
        }

        v -= 180;

        if ( Math.abs(v) < maxDifference) {
            return true;
        }

        return false;
    }

    /**
     * Smallest angle between two headings, 0..180. Math.abs before % 360 keeps the remainder
     * non-negative: 350 and 10 give 340, folded to 20; -10 and 10 give 20.
     */
    public static int angleDifference(final int a, final int b) {
        int difference = Math.abs(a - b) % 360;

        if (difference > 180) {
            difference = 360 - difference;
        }

        return difference;
    }

    /**
     * True when point lies ahead of origin for the given heading, that is when the bearing from
     * origin to point is less than 90 degrees off the heading.
     */
    public static boolean isAheadOf(final GeoCoordinate origin, final double heading, final GeoCoordinate point) {
        // Bearing and heading are rounded to whole degrees separately, so a point 89.6 degrees off
        // can round to 90 and then counts as not ahead.
        return angleDifference((int) Math.round(bearing(coordinateToLatLng(origin), coordinateToLatLng(point))), (int) Math.round(heading)) < 90;
    }

    /**
     * True when every bit of flag is set in flags.
     */
    public static boolean isSet(final int flags, final int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Negative angles are moved into 0..2π as 2π - |a|. The result is the plain absolute gap, not
     * folded to the shorter arc: 0.1 and -0.1 give 2π - 0.2, about 6.08. The extra 2π branch only
     * runs when the gap exceeds 2π, which needs inputs outside -2π..2π.
     */
    public static double radianAngleDifference(double a1, double a2) {

        if (a1 < 0) {
            a1 = (2 * Math.PI) - Math.abs(a1);
        }

        if (a2 < 0) {
            a2 = (2 * Math.PI) - Math.abs(a2);
        }

        if (Math.abs(a2 - a1) > (2 * Math.PI)) {
            if (a2 < a1) {
                a2 += (2 * Math.PI);
            } else {
                a1 += (2 * Math.PI);
            }
        }

        return Math.abs(a2 - a1);
    }

    /**
     * Spherical direct formula: moves distanceInMeters along a great circle from coordinate at the
     * given bearing. cosBearing and sinBearing hold the cosine and sine of the angular distance,
     * not of the bearing. Example: 111195 m north from (0,0) is 111195 / 6371009 ≈ 0.01745 rad
     * (1°), so sinLatitude2 = sin 1° and longitudeDifference = 0, giving (1, 0). The longitude is
     * lng1 plus the offset without wrapping, so it can pass ±180.
     */
    public static GeoCoordinate destinationCoordinate(final GeoCoordinate coordinate, final double distanceInMeters, final double bearingInDegrees) {
        final double R = 6371009; // average radius of the earth in meters

        double lat1;
        double lng1;

        // normalize bearing to -180..+180 and convert to radians
        double bearing = Math.toRadians(wrapRange(bearingInDegrees, -180, +180));
        // uttræk vores afstand fra centrum (elipoidens som sfære)
        double distanceAngle = distanceInMeters / R;

        double sinBearing;
        double cosBearing;

        // konverter koordinats grader til radianer
        lat1 = Math.toRadians(coordinate.getLatitude());
        lng1 = Math.toRadians(coordinate.getLongitude());

        cosBearing = Math.cos(distanceAngle);
        sinBearing = Math.sin(distanceAngle);

        double sinLatitude1 = Math.sin(lat1);
        double cosLatitude1 = Math.cos(lat1);
        double sinLatitude2 = cosBearing * sinLatitude1 + sinBearing * cosLatitude1 * Math.cos(bearing);
        double longitudeDifference = Math.atan2(sinBearing * cosLatitude1 * Math.sin(bearing), cosBearing - sinLatitude1 * sinLatitude2);

        double longitude2 = lng1 + longitudeDifference;

        // konverter radianer til grader
        return new GeoCoordinate(Math.toDegrees(Math.asin(sinLatitude2)), Math.toDegrees(longitude2));
    }

    /**
     * Same spherical formula as destinationCoordinate, taking and returning LatLng.
     */
    public static LatLng destinationPoint(final LatLng coordinate, final double distanceInMeters, final double bearingInDegrees) {
        final double R = 6371009; // average radius of the earth in meters

        double lat1;
        double lng1;

        // normalize bearing to -180..+180 and convert to radians
        double bearing = Math.toRadians(wrapRange(bearingInDegrees, -180, +180));
        // uttræk vores afstand fra centrum (elipoidens som sfære)
        double distanceAngle = distanceInMeters / R;

        double sinBearing;
        double cosBearing;

        // konverter koordinats grader til radianer
        lat1 = Math.toRadians(coordinate.latitude);
        lng1 = Math.toRadians(coordinate.longitude);

        cosBearing = Math.cos(distanceAngle);
        sinBearing = Math.sin(distanceAngle);

        double sinLatitude1 = Math.sin(lat1);
        double cosLatitude1 = Math.cos(lat1);
        double sinLatitude2 = cosBearing * sinLatitude1 + sinBearing * cosLatitude1 * Math.cos(bearing);
        double longitudeDifference = Math.atan2(sinBearing * cosLatitude1 * Math.sin(bearing), cosBearing - sinLatitude1 * sinLatitude2);

        double longitude2 = lng1 + longitudeDifference;

        // konverter radianer til grader
        return new LatLng(Math.toDegrees(Math.asin(sinLatitude2)), Math.toDegrees(longitude2));
    }

    // wrap value into the range min..max
    public static double wrapRange(double value, final double min, final double max) {

        // Values already in [min, max) return unchanged, and max itself wraps to min. The two %
        // steps cope with negatives because Java's % keeps the dividend's sign: wrapRange(-190,
        // -180, 180) gives (-10 + 360) % 360 - 180 = 170, and 190 gives (10 + 360) % 360 - 180 =
        // -170.
        if (value >= min && value < max) return value;

        final double RANGE = max - min;
        value = ((value - min) % RANGE) + RANGE;
        value = (value % RANGE) + min;

        return value;
    }

    /**
     * Projects vehiclePosition onto the route: it finds the nearest vertex, picks the adjacent
     * segment the vehicle lies beside, and returns the foot of the perpendicular on that segment.
     * Returns null for null input, a route under two points, or when neither adjacent segment
     * qualifies.
     */
    public static GeoCoordinate snapToPolyline(final GeoCoordinate vehiclePosition, final List<GeoCoordinate> route) {
        if (vehiclePosition == null || route == null || route.size() < 2) {
            return null;
        }

        double smallestDistance = Double.MAX_VALUE;
        double distanceFromStart;
        int pointIndex = -1;

        // Linear scan; on ties the first vertex stays, since only a strictly smaller distance
        // replaces it.
        for (int i=0; i<route.size(); i++ ) {
            distanceFromStart = vehiclePosition.distanceTo(route.get(i));

            if (distanceFromStart < smallestDistance) {
                smallestDistance = distanceFromStart;
                pointIndex = i;
            }

        }

        GeoCoordinate startPosition = null;
        GeoCoordinate endPosition = null;
        GeoCoordinate nearestPosition = null;

        // nearestPosition ends as the next vertex when one exists, else the previous one, so at
        // the first vertex the following segment is used and at the last vertex the preceding one.
        if (pointIndex > 0) {
            startPosition = nearestPosition = route.get(pointIndex - 1);
        }

        if (pointIndex < route.size() - 1) {
            endPosition = nearestPosition = route.get(pointIndex + 1);
        }

        LatLng start = null;

        if (nearestPosition != null) {
            start = new LatLng(nearestPosition.getLatitude(), nearestPosition.getLongitude());
        }

        LatLng vehicle = new LatLng(vehiclePosition.getLatitude(), vehiclePosition.getLongitude());
        LatLng currentPosition = new LatLng(route.get(pointIndex).getLatitude(), route.get(pointIndex).getLongitude());

        // For an interior vertex both neighbors are tested. If the directions from the vehicle to
        // the previous vertex and to the nearest vertex differ by π/2 or more, the previous
        // segment is chosen; otherwise the same test runs for the next vertex, and if neither
        // holds there is no result. start is kept as the chosen neighbor so the final bearing runs
        // from it toward the nearest vertex.
        if (startPosition != null && endPosition != null) {
            start = new LatLng(startPosition.getLatitude(), startPosition.getLongitude());
            LatLng end = new LatLng(endPosition.getLatitude(), endPosition.getLongitude());

            double bearing1 = Math.toRadians(GeoUtils.signedBearing(vehicle, start));
            double bearing2 = Math.toRadians(GeoUtils.signedBearing(vehicle, currentPosition));
            double difference1 = GeoUtils.radianAngleDifference(bearing1, bearing2);

            if ( difference1 >= (Math.PI / 2)) {
                nearestPosition = startPosition;
            } else if ( GeoUtils.radianAngleDifference(Math.toRadians(GeoUtils.signedBearing(vehicle, end)), bearing2) >= (Math.PI / 2)) {
                nearestPosition = endPosition;
                start = end;
            } else {
                return null;
            }
        }

        if (nearestPosition == null) {
            return null;
        }

        // Triangle of neighbor N, nearest vertex V and vehicle P: a = PN, b = NV, smallestDistance
        // = PV. The law of cosines gives the angle at N, and a·cos(angle) is how far the
        // perpendicular foot lies from N along NV. Example a = 5, b = 8, PV = 5: t = (25 + 64 -
        // 25) / 80 = 0.8, so the result is 4 m from N toward V.
        double a = vehiclePosition.distanceTo(nearestPosition);
        double b = nearestPosition.distanceTo(route.get(pointIndex));
        double thisDistance = 0;
        double angle = 0;

        if ( a != 0 && b != 0) {
            double c = Math.pow(a, 2);
            // law of cosines
            double t = (c + Math.pow(b, 2) - Math.pow(smallestDistance, 2)) / (2 * a * b);
            angle = Math.acos(t);
            thisDistance = a * Math.cos(angle);
            double bearing = GeoUtils.bearing(start, currentPosition);
            return GeoUtils.destinationCoordinate(nearestPosition, thisDistance, bearing);
        }

        // With a = 0 the vehicle sits on the neighbor and is returned as is; with only b = 0
        // (neighbor and vertex at the same place) the neighbor is returned.
        if (a == 0) {
            return vehiclePosition;
        }

        return nearestPosition;
    }

    /**
     * The snapped point is used only when it is at most correctionForRouteInMeters from the raw
     * fix: with limit 15 an 8 m shift returns the snapped point, a 20 m shift returns
     * currentPosition.
     */
    public static GeoCoordinate correctToRoute(final GeoCoordinate currentPosition, final List<GeoCoordinate> route, final int correctionForRouteInMeters) {
        // korrekter nu GPS
        GeoCoordinate correct = snapToPolyline(currentPosition, route);

        // hvis der ikke er nogen korrektion returner
        if (correct == null) {
            return currentPosition;
        }

        // udregn distance til korrektion
        double correctMeters = correct.distanceTo(currentPosition);

        String log_msg = "korrektur um: " + correctMeters;

        if (correctMeters <= correctionForRouteInMeters) {
            return correct;
        }

        return currentPosition;
    }

    public static double degreesToRadians(final double deg) {
        return (deg / 180.0 * Math.PI);
    }

    /**
     * Look-ahead distance in whole meters; speeds below 30 km/h count as 30. Example 20 km/h over
     * 10 s uses 30: 30 / 3.6 * 10 = 83.3, truncated to 83; 100 km/h over 5 s gives 138.
     */
    public static int distanceAtSpeed(final int speedKmh, final int secondsAhead) {
        int speed;

        if (speedKmh < 30) {
            speed = 30;
        } else {
            speed = speedKmh;
        }

        return (int) (1.0 * speed * 0.2777777777777778/*kmh to m/s*/ * secondsAhead);
    }

    /**
     * Returns null until the map engine is initialized, so callers must handle null. Altitude is
     * copied only when the Location has one.
     */
    public static GeoCoordinate locationToGeoCoordinate(final Location l) {

        if (!MapEngine.isInitialized()) {
            return null;
        }

        GeoCoordinate coord = new GeoCoordinate(l.getLatitude(), l.getLongitude());

        if (l.hasAltitude()) {
            coord.setAltitude(l.getAltitude());
        }

        return coord;
    }

    /**
     * Same null rule as locationToGeoCoordinate; no altitude is set.
     */
    public static GeoCoordinate latLngToGeoCoordinate(final LatLng l) {

        if (!MapEngine.isInitialized()) {
            return null;
        }

        return new GeoCoordinate(l.latitude, l.longitude);
    }

    /**
     * Speed outside 0..75, including negative values, is stored as 0. Accuracy comes from the
     * longitude accuracy alone, and the heading becomes the Location bearing.
     */
    public static Location geoPositionToLocation(final GeoPosition position) {
        Location l = new Location("here_gps");

        l.setAltitude(position.getCoordinate().getAltitude());
        l.setLatitude(position.getCoordinate().getLatitude());
        l.setLongitude(position.getCoordinate().getLongitude());

        if (position.getSpeed() >= 0 && position.getSpeed() <= 75) {
            l.setSpeed((float) position.getSpeed());
        } else {
            l.setSpeed(0);
        }

        l.setAccuracy(position.getLongitudeAccuracy());
        l.setBearing((float) position.getHeading());

        return l;
    }

    /**
     * Integer division of the pixel by the tile size. At level 1 the map is 512 pixels, so (0, 0)
     * lands on pixel (256, 256) and tile (1, 1).
     */
    public static Point latLngToTile(final double latitude, final double longitude, final int level) {
        final Point pixel = latLngToPixel(latitude, longitude, level);

        final int x = pixel.x / MAP_TILE_SIZE;
        final int y = pixel.y / MAP_TILE_SIZE;

        return new Point(x, y);
    }

    /**
     * Quadkey of the tile holding the point, with one digit per level.
     */
    public static String latLngToQuadKey(final double latitude, final double longitude, final int level) {
        final Point tile = latLngToTile(latitude, longitude, level);

        return quadKey(tile.x, tile.y, level);
    }

    /**
     * Reads tile bits from the highest level bit down to bit 0. Tile (3, 5) at level 3: bit 4
     * gives '2' (y only), bit 2 gives '1' (x only), bit 1 gives '3' (both), so "213". Level 0
     * yields an empty string.
     */
    public static String quadKey(final int tileX, final int tileY, final int level) {
        final StringBuilder quadKey = new StringBuilder();

        for (int i = level; i > 0; i--) {
            // each digit adds 1 for the tile x bit and 2 for the tile y bit of this level
            char quadKeyValue = '0';

            final int bitFlag = 1 << (i-1);

            if ((tileX & bitFlag) != 0) {
                quadKeyValue++;
            }

            if ((tileY & bitFlag) != 0) {
                quadKeyValue++;
                quadKeyValue++;
            }

            quadKey.append(quadKeyValue);
        }

        return quadKey.toString();
    }

    public static LatLng coordinateToLatLng(final GeoCoordinate coordinate) {
        return new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
    }

    /**
     * The target counts as right when the bearing from position to target is at or past the
     * heading. Example heading 350, bearing 10: difference 340 gives right = false, and since
     * |340| > 180 the result flips to true.
     */
    public static boolean isOnRightSide(final GeoCoordinate position, final double heading, final GeoCoordinate target) {
        double difference = heading - position.getHeading(target);
        boolean right = difference <= 0;

        // beyond 180 degrees the shorter turn goes the other way
        return Math.abs(difference) > 180 ? !right : right;
    }

    /**
     * Web Mercator projection to global pixels at the given level. Inputs are clamped first so the
     * log stays finite, and size is computed as long so the shift does not overflow int. Example
     * level 0, (0, 0): x = 0.5, sinLatitude = 0, y = 0.5, so pixel (128, 128); longitude 180 gives
     * x·size = 256, clamped to 255 so it stays on the last tile.
     */
    public static Point latLngToPixel(double latitude, double longitude, final int level) {

        latitude = clamp(latitude, LATITUDE_MIN, LATITUDE_MAX);
        longitude = clamp(longitude, LONGITUDE_MIN, LONGITUDE_MAX);

        final double x = (longitude + 180) / 360;

        final double sinLatitude = Math.sin(latitude * Math.PI / 180);
        final double y = 0.5 - Math.log((1 + sinLatitude) / (1 - sinLatitude)) / (4 * Math.PI);

        final long size = (long) MAP_TILE_SIZE << level;
        final long mapMaxedge = size - 1;

        final int pixelX = (int) clamp(x * size, 0, mapMaxedge);
        final int pixelY = (int) clamp(y * size, 0, mapMaxedge);

        return new Point(pixelX, pixelY);
    }

    /**
     * Inverse Mercator. The arguments are clamped to 0..size-1 and divided by size, so they are
     * read on the pixel scale of this level: at level 0, (128, 128) gives (0, 0), and (0, 0) gives
     * latitude about 85.05 and longitude -180.
     */
    public static LatLng tileToLatLng(final int tileX, final int tileY, final int level) {
        final long size = (long) MAP_TILE_SIZE << level;
        final double mapMaxedge = size - 1.0;

        final double x = clamp(tileX, 0, mapMaxedge) / size - 0.5;
        final double y = 0.5 - (clamp(tileY, 0, mapMaxedge) / size);

        return new LatLng(90 - 360 * Math.atan(Math.exp(-y * 2 * Math.PI)) / Math.PI, 360 * x);
    }

    /**
     * Top-left pixel of a tile; tile (2, 3) starts at pixel (512, 768).
     */
    public static Point tileToPixel(final int tileX, final int tileY) {
        return new Point(MAP_TILE_SIZE * tileX, MAP_TILE_SIZE * tileY);
    }

    /**
     * Takes the bounding box of the four corners, finds the tiles at its north-west and south-east
     * ends, and lists every tile between them row by row from north to south. NW tile (2, 1) and
     * SE tile (3, 2) give (2,1), (3,1), (2,2), (3,2).
     */
    public static ArrayList<Point> tilesCovering(final LatLng nw, final LatLng ne, final LatLng se, final LatLng sw, final int level) {
        final double maxLatitude = Math.max(nw.latitude, Math.max(ne.latitude, Math.max(se.latitude, sw.latitude)));
        final double minLongitude = Math.min(nw.longitude, Math.min(ne.longitude, Math.min(se.longitude, sw.longitude)));

        final double minLatitude = Math.min(nw.latitude, Math.min(ne.latitude, Math.min(se.latitude, sw.latitude)));
        final double maxLongitude = Math.max(nw.longitude, Math.max(ne.longitude, Math.max(se.longitude, sw.longitude)));

        final Point northWest = latLngToTile(maxLatitude, minLongitude, level); // note lat and lon are reversed as x and y
        final Point southEast = latLngToTile(minLatitude, maxLongitude, level);

        ArrayList<Point> tiles = new ArrayList<>();

        for (int y = northWest.y; y <= southEast.y; y++) {
            for (int x = northWest.x; x <= southEast.x; x++) {
                tiles.add(new Point(x, y));
            }
        }

        return tiles;
    }

    public static double clamp(double value, final double min, final double max) {
        return Math.min(Math.max(value, min), max);
    }

    /**
     * 10 m/s gives 36 km/h; kmhToMs is the inverse.
     */
    public static double msToKmh(final double ms) {
        return ms / 1000.0 * 3600;
    }

    public static double kmhToMs(final double kmh) {
        return kmh * 1000.0 / 3600;
    }

    public static Bounds boundingBoxAround(final long distanceMeters, final Location center) {
        return GeoUtils.boundingBoxAround(distanceMeters, center.getLatitude(), center.getLongitude());
    }

    /**
     * Approximates a box reaching distanceMeters each way from the point, using 111120 m per
     * degree of latitude and widening the longitude span by 1/cos(latitude). Example 1000 m at
     * latitude 60: dLat ≈ 0.0090, dLon ≈ 0.0180. Near the poles the cosine approaches 0 and the
     * longitude span grows without bound.
     */
    public static Bounds boundingBoxAround(final long distanceMeters, final double latitude, final double longitude) {
        final double dLatDegrees = distanceMeters / 111120.0;
        final double dLonDegrees = distanceMeters / (111120.0 * Math.cos(GeoUtils.degreesToRadians(latitude)));

        final Bounds bounds = new Bounds();

        bounds.minLat = latitude - dLatDegrees;
        bounds.maxLat = latitude + dLatDegrees;

        // The swaps keep min ≤ max when an offset is negative, as with a negative distance.
        if (bounds.minLat > bounds.maxLat) {
            double t = bounds.maxLat;
            bounds.maxLat = bounds.minLat;
            bounds.minLat = t;
        }

        bounds.minLon = longitude - dLonDegrees;
        bounds.maxLon = longitude + dLonDegrees;

        if (bounds.minLon > bounds.maxLon) {
            double t = bounds.maxLon;
            bounds.maxLon = bounds.minLon;
            bounds.minLon = t;
        }

        return bounds;
    }

    /**
     * Plain holder for a box in degrees, filled by boundingBoxAround.
     */
    public static class Bounds {
        public double minLat;
        public double maxLat;
        public double minLon;
        public double maxLon;
    }

    /**
     * Returns false while the map engine is uninitialized or holds no resource references.
     * Otherwise each box's four corners are built from getTopLeft and getBottomRight, copying one
     * longitude across for the other two corners, and overlap is reported when any corner of
     * either box lies inside the other box.
     */
    public static boolean boxesOverlap(GeoBoundingBox b1, GeoBoundingBox b2) {

        if (!MapEngine.isInitialized() || MapEngine.getInstance().getResourceReferenceCount() == 0) {
            return false;
        }

        final GeoCoordinate nw1 = b1.getTopLeft();
        final GeoCoordinate ne1 = b1.getTopLeft();
        ne1.setLongitude(b1.getBottomRight().getLongitude());
        final GeoCoordinate sw1 = b1.getBottomRight();
        sw1.setLongitude(b1.getTopLeft().getLongitude());
        final GeoCoordinate se1 = b1.getBottomRight();

        final GeoCoordinate nw2 = b2.getTopLeft();
        final GeoCoordinate ne2 = b2.getTopLeft();
        ne2.setLongitude(b2.getBottomRight().getLongitude());
        final GeoCoordinate sw2 = b2.getBottomRight();
        sw2.setLongitude(b2.getTopLeft().getLongitude());
        final GeoCoordinate se2 = b2.getBottomRight();

        if (b2.contains(nw1) || b2.contains(ne1) || b2.contains(sw1) || b2.contains(se1) ||
                b1.contains(nw2) || b1.contains(ne2) || b1.contains(sw2) || b1.contains(se2)) {
            return true;
        }

        return false;
    }

    /**
     * A zero flag always counts as set, since x & 0 == 0; hasFlag behaves the same for int.
     */
    public static boolean hasLongFlag(final long value, final long flag) {
        return (value & flag) == flag;
    }

    public static boolean hasFlag(final int value, final int flag) {
        return (value & flag) == flag;
    }

    /**
     * Example value 0b0101, flag 0b0100: set gives 0b0101, clear gives 0b0001.
     */
    public static int setFlag(final int value, final int flag, final boolean set) {
        if (set) {
            return value | flag;
        } else {
            return value & ~flag;
        }
    }

    /**
     * Merges groups of four sibling keys into their parent, in place. After sorting, a key of the
     * current length ending in "0" whose entry three places on is numerically 3 larger is replaced
     * by itself minus its last character, and the next three entries are removed. Each pass lowers
     * digits by one, and passes repeat while any merge happened. Example with digits 3: "120",
     * "121", "122", "123", "130" becomes "12", "130". Keys must be decimal digit strings, or
     * Long.valueOf throws NumberFormatException.
     */
    public static void compactKeys(ArrayList<String> keys, int digits) {

        Collections.sort(keys);

        String logMsg = "array before: " + keys.size();

        boolean more = true;

        while (more) {

            more = false;

            for (int i=0; i<keys.size(); i ++) {

                String key = keys.get(i);

                if (key.length() == digits && key.endsWith("0")) {

                    if (i + 3  < keys.size()) {

                        long sibling4P2 = Long.valueOf(keys.get(i + 3)) - Long.valueOf(key);

                        if (sibling4P2 == 3) {
                            String k = key.substring(0, digits - 1);
                            keys.set(i, k);
                            keys.remove(i + 1);
                            keys.remove(i + 1);
                            keys.remove(i + 1);

                            more = true;
                        }
                    }
                }
            }

            digits--;
        }

        logMsg = "array after: " + keys.size();
    }

    /**
     * Tests the AppUtils conditions in a fixed order and returns the key of the first that holds,
     * so a build matching several checks gets the earliest one's key.
     */
    public static String getAppKey() {

        if (AppUtils.isVersionCodeFour()) {
            return "YOUR_APP_KEY_1";
        } else if (AppUtils.hasOfflineCamping()) {
            return "YOUR_APP_KEY_2";
        } else if (AppUtils.isVersionCodeOne()) {
            return "YOUR_APP_KEY_3";
        } else if (AppUtils.isVersionCodeEight()) {
            return "YOUR_APP_KEY_4";
        } else if (AppUtils.isOfflineAccess()) {
            return "YOUR_APP_KEY_5";
        } else {
            return "YOUR_APP_KEY_6";
        }

    }

    /**
     * Same selection order as getAppKey.
     */
    public static String getApiKey() {

        if (AppUtils.isVersionCodeFour()) {
            return "YOUR_API_KEY_001";
        } else if (AppUtils.hasOfflineCamping()) {
            return "YOUR_API_KEY_002";
        } else if (AppUtils.isVersionCodeOne()) {
            return "YOUR_API_KEY_003";
        } else if (AppUtils.isVersionCodeEight()) {
            return "YOUR_API_KEY_004";
        } else if (AppUtils.isOfflineAccess()) {
            return "YOUR_API_KEY_005";
        } else {
            return "YOUR_API_KEY_006";
        }
    }

    /**
     * False for a null reference or one whose activity has been cleared.
     */
    public static boolean isAlive(final WeakReference<Activity> activityWeakReference) {
        return (activityWeakReference != null && activityWeakReference.get() != null);
    }

    /**
     * Stores activity in activityRef, then adds a new StatusBarFragment to the status bar
     * container under the tag "statusbar_fragment"; each call adds another one. commit only
     * schedules the transaction, so the fragment has not run when msg is stored in frg.text; the
     * TextView is set directly only if frg.view is already non-null.
     */
    public static void showStatusBar(final Activity activity, final String msg) {
        activityRef = new WeakReference<>(activity);

        if (isAlive(activityRef)) {
            Activity activity1 = activityRef.get();
            FragmentTransaction ft = activityRef.get().getFragmentManager().beginTransaction();
            StatusBarFragment frg = new StatusBarFragment();
            ft.add(R.id.fragment_statusbarcontainer, frg, "statusbar_fragment");
            ft.commit();

            frg.text = msg;

            if( frg.view != null) {
                final TextView txt = (TextView) frg.view.findViewById(R.id.status_txt);
                txt.setText(msg);
            }
        }
     }

    /**
     * Path plus query in their encoded forms, without scheme or host: path /a/b with query x=1
     * gives "/a/b?x=1"; no query gives just the path.
     */
    public static String buildUrl(okhttp3.HttpUrl url) {
        String path = url.encodedPath();
        String query = url.encodedQuery();
        if(query != null) {
            return path + "?" + query;
        } else {
            return path;
        }
    }

    /**
     * Case-sensitive: only exactly "GET" and "HEAD" are excluded, so "get" counts as allowing a
     * body.
     */
    public static boolean permitsRequestBody(String method) {
        return !method.equals("GET") && !method.equals("HEAD");
    }

    /**
     * Checks an RSA signature over signedData with SHA1withRSA. Empty or null inputs return false.
     * Failures while building the key propagate: a bad key spec or a BillingException from
     * decoding as IllegalArgumentException, a missing RSA algorithm as RuntimeException. Failures
     * during verification return false. getBytes uses the default charset, UTF-8 on Android.
     */
    public static boolean verifySignature(String base64Key, String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64Key) || TextUtils.isEmpty(signature)) {
            return false;
        }

        PublicKey key;
        try {
            byte[] decodedKey = Base64.decode(base64Key);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            throw new IllegalArgumentException(e);
        } catch (BillingException e) {
            throw new IllegalArgumentException(e);
        }

        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature));
        } catch (NoSuchAlgorithmException e) {

        } catch (InvalidKeyException e) {

        } catch (SignatureException e) {

        } catch (BillingException e) {

        }

        return false;
    }
}
