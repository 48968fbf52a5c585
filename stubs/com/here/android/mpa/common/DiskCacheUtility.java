// Stand-in for the HERE SDK's DiskCacheUtility: migrates a map cache folder by copying its files. No engine: nothing is drawn.
package com.here.android.mpa.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class DiskCacheUtility {
    public enum MigrationResult {
        SUCCESS, ALREADY_EXISTS, MISSING_OLD_CACHE, FAILURE
    }

    private DiskCacheUtility() {
    }

    /** Copies the tree at oldPath into newPath; newPath must be missing or empty. */
    public static MigrationResult migrate(String oldPath, String newPath) {
        File from = new File(oldPath);
        File to = new File(newPath);
        if (!from.isDirectory()) {
            return MigrationResult.MISSING_OLD_CACHE;
        }
        String[] existing = to.list();
        if (existing != null && existing.length > 0) {
            return MigrationResult.ALREADY_EXISTS;
        }
        try {
            copy(from, to);
            return MigrationResult.SUCCESS;
        } catch (IOException e) {
            return MigrationResult.FAILURE;
        }
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("cannot create " + to);
            }
            String[] names = from.list();
            if (names != null) {
                for (String name : names) {
                    copy(new File(from, name), new File(to, name));
                }
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }
}
