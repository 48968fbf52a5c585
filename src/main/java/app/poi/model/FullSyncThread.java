/*
 * Thread that calls PoiServerClient.connectIfNeeded for its parent with true, unlike SyncThread,
 * which passes false.
 */
package app.poi.model;

public class FullSyncThread extends Thread
{
    final public PoiServerClient parent;
    public FullSyncThread(PoiServerClient parent)
    {
        this.parent = parent;
    }

    @Override public void run() {
        PoiServerClient.connectIfNeeded(parent, true);
    }

}
