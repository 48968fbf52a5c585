// Stand-in for the HERE analytics DeviceIdGenerator: derives a device id (SHA-256 hex) from the ids the DeviceIdRetriever finds.
package com.here.sdk.analytics.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceIdGenerator {
    private final DeviceIdRetriever retriever;

    public DeviceIdGenerator(DeviceIdRetriever retriever) {
        this.retriever = retriever;
    }

    /** A hash of the Android id, IMEI and MAC found; null if none is found. */
    public String generate() {
        StringBuilder ids = new StringBuilder();
        for (String id : new String[] {retriever.getAndroidId(), retriever.getIMEI(), retriever.getMAC()}) {
            if (id != null && !id.isEmpty()) {
                ids.append(id).append('|');
            }
        }
        if (ids.length() == 0) {
            return null;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(ids.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
