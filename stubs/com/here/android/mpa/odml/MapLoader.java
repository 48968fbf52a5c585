// Stand-in for the HERE SDK's MapLoader: an offline map catalogue that holds no packages; every operation completes through the listeners on the main thread. No engine: nothing is drawn.
package com.here.android.mpa.odml;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The offline map singleton. Its catalogue is an empty root package: there is no map data. */
public class MapLoader {
    public enum ResultCode {
        OPERATION_SUCCESSFUL, OPERATION_CANCELLED, OPERATION_BUSY, INVALID_PARAMETERS, NO_UPDATE_TO_PERFORM,
        NO_CONNECTIVITY, NOT_ENOUGH_DISK_SPACE, SERVER_NOT_RESPONDING, UNEXPECTED_ERROR
    }

    public interface Listener {
        /**
         * This stub never calls onProgress; the SDK's MapLoader reports progress through it while
         * an operation runs.
         */
        void onProgress(int progress);

        void onInstallationSize(long diskSize, long networkSize);

        void onGetMapPackagesComplete(MapPackage rootPackage, ResultCode result);

        void onCheckForUpdateComplete(boolean updateAvailable, String currentVersion, String newVersion, ResultCode result);

        void onPerformMapDataUpdateComplete(MapPackage rootPackage, ResultCode result);

        void onInstallMapPackagesComplete(MapPackage rootPackage, ResultCode result);

        void onUninstallMapPackagesComplete(MapPackage rootPackage, ResultCode result);
    }

    /** What an operation tells one listener. */
    private interface Call {
        void on(Listener l);
    }

    private static final MapLoader INSTANCE = new MapLoader();
    private static final String DATA_VERSION = "";
    private final MapPackage root = new MapPackage(0, "", 0, MapPackage.InstallationState.NOT_INSTALLED,
            Collections.<MapPackage>emptyList());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private boolean busy;

    private MapLoader() {
    }

    public static MapLoader getInstance() {
        return INSTANCE;
    }

    public boolean addListener(Listener listener) {
        if (listener == null || listeners.contains(listener)) {
            return false;
        }
        return listeners.add(listener);
    }

    public boolean removeListener(Listener listener) {
        return listeners.remove(listener);
    }

    public boolean getMapPackages() {
        return run(new Call() {
            @Override
            public void on(Listener l) {
                l.onGetMapPackagesComplete(root, ResultCode.OPERATION_SUCCESSFUL);
            }
        });
    }

    /** The catalogue is empty, so any id given is unknown. */
    public boolean installMapPackages(List<Integer> ids) {
        final ResultCode result = ids.isEmpty() ? ResultCode.OPERATION_SUCCESSFUL : ResultCode.INVALID_PARAMETERS;
        return run(new Call() {
            @Override
            public void on(Listener l) {
                l.onInstallMapPackagesComplete(root, result);
            }
        });
    }

    /** The catalogue is empty, so any id given is unknown. */
    public boolean uninstallMapPackages(List<Integer> ids) {
        final ResultCode result = ids.isEmpty() ? ResultCode.OPERATION_SUCCESSFUL : ResultCode.INVALID_PARAMETERS;
        return run(new Call() {
            @Override
            public void on(Listener l) {
                l.onUninstallMapPackagesComplete(root, result);
            }
        });
    }

    /**
     * This stub always reports that no update is available, while the SDK's check asks the map
     * data server.
     */
    public boolean checkForMapDataUpdate() {
        return run(new Call() {
            @Override
            public void on(Listener l) {
                l.onCheckForUpdateComplete(false, DATA_VERSION, DATA_VERSION, ResultCode.OPERATION_SUCCESSFUL);
            }
        });
    }

    public boolean performMapDataUpdate() {
        return run(new Call() {
            @Override
            public void on(Listener l) {
                l.onPerformMapDataUpdateComplete(root, ResultCode.NO_UPDATE_TO_PERFORM);
            }
        });
    }

    /** Operations finish at once, so there is never one to cancel. */
    public boolean cancelCurrentOperation() {
        return false;
    }

    /** Starts an operation unless one is pending; its result reaches every listener on the main thread. */
    private boolean run(final Call call) {
        synchronized (this) {
            if (busy) {
                return false;
            }
            busy = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (MapLoader.this) {
                    busy = false;
                }
                for (Listener l : new ArrayList<>(listeners)) {
                    call.on(l);
                }
            }
        });
        return true;
    }
}
