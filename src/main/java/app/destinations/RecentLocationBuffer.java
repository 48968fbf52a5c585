/*
 * Fixed-size ring buffer of locations, written by add() and read back by getLocations() as one
 * time-continuous run. Writes overwrite the oldest slot. Reads walk from the oldest to the newest
 * slot and keep only the records after the last gap of more than 2000 ms. The semaphore is static,
 * so all instances share one lock.
 */
package app.destinations;

import android.location.Location;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Ring buffer for recent locations.
 */
public class RecentLocationBuffer {
    public Location[] buffer;
    public int capacity;
    /**
     * Slot for the next write; once the buffer has wrapped, it also holds the oldest record.
     */
    public int nextIndex;
    public static Semaphore lock = new Semaphore(1);

    /**
     * Capacity must be at least 1; a null Integer fails on unboxing.
     */
    public RecentLocationBuffer(final Integer capacity) {
        this.capacity = capacity;
        buffer = new Location[this.capacity];
        nextIndex = 0;
    }

    public void add(final Location l) {
        // Never waits: if the lock is held, for instance during a read, this location is dropped.
        if (lock.tryAcquire()) {
            try {
                buffer[nextIndex++] = l;

                if (nextIndex == buffer.length) {
                    nextIndex = 0;
                }
            } finally {
                lock.release();
            }
        }
    }

    public ArrayList<Location> getLocations() {
        final ArrayList<Location> list = new ArrayList(capacity);
        try {
            // Waits up to one second for the lock; on timeout or interruption the list comes back
            // empty.
            if (lock.tryAcquire(1000L, TimeUnit.MILLISECONDS)) {
                try {
                    int startIndex = (nextIndex >= capacity ? 0 : nextIndex);
                    //loop oldest record to newest record, a gap of more than 2 s to the next record drops the collected ones
                    for (int i = startIndex; i < capacity; i++) {
                        if (buffer[i] != null) {
                            int next = i + 1;
                            if (next >= capacity) {
                                next = 0;
                            }
                            // A gap clears what was collected and also skips buffer[i], so the run
                            // restarts at the newer record. Example with times 0, 1000, 5000 and
                            // 6000 ms: the 4000 ms gap leaves [5000, 6000]. next == startIndex
                            // means buffer[i] is the newest record and has no successor.
                            if (next != startIndex && buffer[next] != null
                                    && Math.abs(buffer[i].getTime() - buffer[next].getTime()) > 2000) {
                                list.clear();
                            } else {
                                list.add(buffer[i]);
                            }
                        }
                    }
                    //records wrapped around to the start of the ring buffer
                    if (startIndex != 0) {
                        for (int i = 0; i < nextIndex; i++) {
                            if (buffer[i] != null) {
                                // The i + 1 < nextIndex bound avoids comparing with
                                // buffer[nextIndex], the oldest record.
                                if (i + 1 < nextIndex && buffer[i + 1] != null
                                        && Math.abs(buffer[i].getTime() - buffer[i + 1].getTime()) > 2000) {
                                    list.clear();
                                } else {
                                    list.add(buffer[i]);
                                }
                            }
                        }
                    }
                } finally {
                    lock.release();
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return list;
    }
}
