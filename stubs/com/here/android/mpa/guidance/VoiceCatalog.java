// Stand-in for the HERE SDK's VoiceCatalog: an empty voice catalog; downloads complete through the listener, the catalog at once, a voice that is not in it with an error. No engine, no server.
package com.here.android.mpa.guidance;

import java.util.ArrayList;
import java.util.List;

public class VoiceCatalog {
    public enum Error {
        NONE,
        UNKNOWN,
        NOT_FOUND
    }

    public interface OnDownloadDoneListener {
        void onDownloadDone(Error error);
    }

    private static final VoiceCatalog INSTANCE = new VoiceCatalog();

    private final List<VoicePackage> catalog = new ArrayList<>();
    private final List<VoiceSkin> localSkins = new ArrayList<>();
    private boolean localCatalogAvailable;

    private VoiceCatalog() {
    }

    public static VoiceCatalog getInstance() {
        return INSTANCE;
    }

    public synchronized List<VoicePackage> getCatalogList() {
        return new ArrayList<>(catalog);
    }

    public synchronized boolean isLocalCatalogAvailable() {
        return localCatalogAvailable;
    }

    public boolean downloadCatalog(OnDownloadDoneListener listener) {
        synchronized (this) {
            localCatalogAvailable = true;
        }
        // Completes at once with an empty catalog, unlike the SDK, which downloads it.
        listener.onDownloadDone(Error.NONE);
        return true;
    }

    public synchronized boolean isLocalVoiceSkin(long id) {
        return getLocalVoiceSkin(id) != null;
    }

    public synchronized VoiceSkin getLocalVoiceSkin(long id) {
        for (VoiceSkin skin : localSkins) {
            if (skin.getId() == id) {
                return skin;
            }
        }
        return null;
    }

    /** Installs the voice id if the catalog lists it, else reports NOT_FOUND. */
    public boolean downloadVoice(long id, OnDownloadDoneListener listener) {
        boolean found = false;
        synchronized (this) {
            for (VoicePackage pack : catalog) {
                if (pack.getId() == id) {
                    found = true;
                    if (getLocalVoiceSkin(id) == null) {
                        localSkins.add(new VoiceSkin(id));
                    }
                }
            }
        }
        // With the catalog empty, this always reports NOT_FOUND.
        listener.onDownloadDone(found ? Error.NONE : Error.NOT_FOUND);
        return found;
    }
}
