/*
 * Thread that calls PoiServerClient.connectIfNeeded for its parent with false, unlike
 * FullSyncThread, which passes true.
 */
package app.poi.model;

public class SyncThread extends Thread {

    final public PoiServerClient parent;

    public SyncThread(PoiServerClient poiServerClient) {
        this.parent = poiServerClient;
    }
    @Override public void run() {
        PoiServerClient.connectIfNeeded(parent, false);
    }

}
