// Stand-in for the map SDK's positioning internals: copies the engine's bundled assets into files. No native engine.
package positioning.core.impl.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BuildFlavor {

    /** One asset and the file it is copied to. */
    public static class AssetEntry {
        public final String asset;
        public final File target;

        public AssetEntry(String asset, File target) {
            this.asset = asset;
            this.target = target;
        }
    }

    /** Told whether a copy finished well. */
    public interface Timestamp {
        void onFinished(boolean success);
    }

    public static boolean copy(Context context, AssetEntry entry) {
        File parent = entry.target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            return false;
        }
        byte[] buffer = new byte[8192];
        try (InputStream in = context.getAssets().open(entry.asset);
             OutputStream out = new FileOutputStream(entry.target)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
