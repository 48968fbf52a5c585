// Stand-in for the HERE SDK's internal AsyncRequestTask: downloads a request URL on an executor and parses the bytes. No engine.
package com.nokia.maps;

import com.here.android.mpa.search.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executor;

public abstract class AsyncRequestTask<P, R> {
    public final boolean cancelable;

    public AsyncRequestTask(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public abstract R parse(byte[] raw) throws ResponseParseException;

    public abstract void onResult(R result);

    public abstract void fail(ErrorCode error);

    /** Fetches url on the executor; a missing url or a failed download ends in fail(NETWORK_COMMUNICATION). */
    public void executeOnExecutor(Executor executor, final String url) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                byte[] raw;
                try {
                    if (url == null) {
                        fail(ErrorCode.NETWORK_COMMUNICATION);
                        return;
                    }
                    raw = download(url);
                } catch (IOException e) {
                    fail(ErrorCode.NETWORK_COMMUNICATION);
                    return;
                }
                R result;
                try {
                    result = parse(raw);
                } catch (ResponseParseException e) {
                    fail(ErrorCode.NO_CONTENT);
                    return;
                }
                onResult(result);
            }
        });
    }

    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
