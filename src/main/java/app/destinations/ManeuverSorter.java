/*
 * Pairs each route maneuver with its distance from the route start and its position in the input
 * list, then orders the pairs by that distance, smallest first.
 */
package app.destinations;

import com.here.android.mpa.routing.Maneuver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ManeuverSorter {
    public ArrayList<ManeuverEntry> maneuvers;

    public ManeuverSorter(List<Maneuver> maneuveres) {
        this.maneuvers = new ArrayList<>(maneuveres.size());
        for(int i = 0; i < maneuveres.size(); i++) {
            Maneuver m = maneuveres.get(i);
            maneuvers.add(new ManeuverEntry(m, m.getDistanceFromStart(), i));
        }

        // Collections.sort is stable, so maneuvers at equal distance keep their input order. For
        // distances 300, 0 and 120 at positions 0, 1 and 2, the result is positions 1, 2, 0.
        Collections.sort(maneuvers);


    }

    public class ManeuverEntry implements Comparable {
        public Maneuver maneuver;
        public int distanceFromStart;
        public int index;

        public ManeuverEntry(Maneuver m, int distance, int index) {
            this.maneuver = m;
            this.distanceFromStart = distance;
            this.index = index;
        }

        @Override
        public int compareTo(Object another) {
            ManeuverEntry other = (ManeuverEntry) another;
            return Integer.compare(this.distanceFromStart, other.distanceFromStart);

        }
    }
}
