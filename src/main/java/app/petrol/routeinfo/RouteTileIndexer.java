/*
 * HitListener that builds the tile index of a PoisOnRouteBase. For each reported hit it takes a
 * box of searchRadius around the point and finds the tiles covering that box at tileZoom. It
 * appends a new ElementDirection for the reported route element to each of those tiles' lists in
 * tileIndex. Covered tiles are also recorded in visitedTiles as "x-y" strings, the format that
 * drawTiles parses.
 */
package app.petrol.routeinfo;

import android.graphics.Point;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.here.android.mpa.routing.RouteElement;

import app.destinations.GeoUtils;
import app.poi.core.model.Poi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RouteTileIndexer implements PoisOnRouteBase.HitListener {

        public final PoisOnRouteBase indexer;
        public RouteTileIndexer (PoisOnRouteBase indexer) {
            this.indexer = indexer;
        }

        @Override
        public void onHit(Poi hitPoint, int distanceRoute, Date dateOfChange, RouteElement element) {

            // bounding box of the search radius around the hit point
            Location dummy = new Location("newLoc");
            // The Location only carries the coordinates of the hit into boundingBoxAround.
            dummy.setLatitude(hitPoint.latitude);
            dummy.setLongitude(hitPoint.longitude);
            GeoUtils.Bounds bounds = GeoUtils.boundingBoxAround(indexer.searchRadius, dummy);


            // The corners are passed as top-left, top-right, bottom-left and bottom-right, with
            // maxLat as the top edge.
            List<Point> tiles = GeoUtils.tilesCovering(
                    new LatLng(bounds.maxLat, bounds.minLon),
                    new LatLng(bounds.maxLat, bounds.maxLon),
                    new LatLng(bounds.minLat, bounds.minLon),
                    new LatLng(bounds.minLat, bounds.maxLon),
                    indexer.tileZoom
            );

            for (Point tile : tiles) {
                indexer.visitedTiles.add(Integer.toString(tile.x) + "-" + Integer.toString(tile.y) ); // for debugging

                String quadKey = GeoUtils.quadKey(tile.x, tile.y, indexer.tileZoom);
                // every covered tile refers to the route element of the hit
                ArrayList<PoisOnRouteBase.ElementDirection> elements = indexer.tileIndex.get(quadKey);
                // A tile's list is created on its first hit, and later hits append to it, so an
                // element reported again is added again.
                if (elements == null) {
                    elements = new ArrayList<>();
                    indexer.tileIndex.put(quadKey, elements);
                }
                elements.add(indexer.new ElementDirection(element));
            }

        }
    }
