package app.destinations;

import app.poi.core.model.Poi;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps entries sorted by longitude.
 *
 */
public class EntryIndex {
    /**
     * Writers serialize on lock. Reads through indexOf and indexAtOrAfter use the copy-on-write
     * snapshot without locking.
     */
    public final Object lock = new Object();
    public CopyOnWriteArrayList<SortedItem> items = new CopyOnWriteArrayList<EntryIndex.SortedItem>();

    /**
     * Ordered by longitude only, so entries with equal longitude compare equal.
     */
    public class SortedItem implements Comparable<SortedItem> {
        public Poi point;

        @Override
        public int compareTo(SortedItem obj) {
            double diff = point.longitude - obj.point.longitude;
            // A NaN longitude makes diff NaN and compares equal to everything, which breaks the
            // ordering.
            return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
        }

        /**
         * Probe used only as a search key for binarySearch.
         */
        public SortedItem(double longitude) {
            point = new Poi();
            point.longitude = longitude;
        }

        public SortedItem() {
        }
    }

    public void insertItem(Poi item) {
        SortedItem addItem = new SortedItem();
        addItem.point = item;
        synchronized (lock) {
            // With equal longitudes the new entry goes at whichever matching index binarySearch
            // returns.
            int insertAt = indexAtOrAfter(item.longitude);
            items.add(insertAt, addItem);
        }
    }

    /**
     * Replaces the entry at the item's longitude with the item, or inserts it when none is there.
     */
    public void update(Poi item) {
        synchronized (lock) {
            int index = indexOf(item.longitude);
            if (index >= 0) {
                items.get(index).point = item;
            } else {
                insertItem(item);
            }
        }
    }

    public void removeItem(Poi item) {
        synchronized (lock) {
            // Matching is by longitude alone; the removed entry is the one binarySearch lands on.
            int removeAt = Collections.binarySearch(items, new SortedItem(item.longitude));
            if (removeAt >= 0) {
                items.remove(removeAt);
            }
        }
    }

    /**
     * Find the index of an item with the given longitude, or the index where it would be inserted.
     * @param longitude - which longitude must match
     * @return -1 on error or the lowest index suitable for adding the item at
     */
    public int indexAtOrAfter(double longitude) {
        int result = -1;
        try {
            result = Collections.binarySearch(items, new SortedItem(longitude));
            // binarySearch returns a negative index if value is not found.
            // Convert it to the insertion point.
            if (result < 0) {
                // -1 ^ r equals -r - 1. Example: r = -3 gives insertion point 2.
                result = -1 ^ result;
            }
        } catch (ArrayIndexOutOfBoundsException aioob) {
            // Ignore and return -1
        }
        return result;
    }

    /**
     * Binary search for the given longitude.
     * @param longitude - to compare against
     * @return index of the match, otherwise (-(insertion point) - 1); -1 on error
     */
    public int indexOf(double longitude) {
        int result = -1;
        try {
            // Example: a miss that belongs at index 2 returns -3.
            result = Collections.binarySearch(items, new SortedItem(longitude));
        } catch (ArrayIndexOutOfBoundsException aioob) {
            // Ignore and return -1
        }
        return result;        
    }

    public void clear() {
        synchronized (lock) {
            items.clear();
        }
    }
}
