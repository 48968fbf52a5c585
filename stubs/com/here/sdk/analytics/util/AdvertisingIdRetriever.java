// Stand-in for the HERE analytics AdvertisingIdRetriever: there is no advertising-id service, so it finds none (null).
package com.here.sdk.analytics.util;

import android.content.Context;
import android.os.AsyncTask;

public class AdvertisingIdRetriever extends AsyncTask<Context, Void, String> {
    @Override
    protected String doInBackground(Context... contexts) {
        return null;
    }

    @Override
    public void onPostExecute(String advertisingId) {
        super.onPostExecute(advertisingId);
    }
}
