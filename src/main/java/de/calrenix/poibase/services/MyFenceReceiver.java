package de.calrenix.poibase.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;

import d.d.a.a.b.a_2;
import d.d.a.a.b.f.b_2;
import d.d.a.a.d.k.d_2;
import d.d.a.a.d.m.q;
import d.d.a.a.f.c.i0;
import d.d.a.a.f.c.i_2;
import d.d.a.a.f.c.l;
import d.d.a.a.j.c_2;

public class MyFenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        i0 fenceState = (i0) b_2.a(intent);
        String fenceKey = fenceState.c;

        // The key is matched without regard to case; any other fence update falls back to reading
        // a result embedded in the intent.
        if (fenceKey != null && "poibase.drivingFence".compareToIgnoreCase(fenceKey) == 0) {
            d_2 client = a_2.b(context);
            // The fence state carries no activity data, so the current state is queried
            // asynchronously and passed on in the success callback.
            q.a(((i_2) a_2.c).a(client.g), new d.d.a.a.b.g.a_2()).a(new c_2() {
                @Override
                public void onSuccess(Object result) {
                    l fenceResponse = (l) ((d.d.a.a.b.g.a_2) result).a;
                    ActivityRecognitionResult r = null;
                    // If the query yields no activity data, r stays null and handleActivityResult
                    // returns at once.
                    if (fenceResponse.a.i() != null)
                        r = fenceResponse.a.i().a_5;

                    ActivityRecognitionIntentService.handleActivityResult(context, r);
                }
            });
        } else if (ActivityRecognitionResult.hasResult(intent)) {
            // Ergebnis direkt im Intent
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            ActivityRecognitionIntentService.handleActivityResult(context, result);
        }
    }
}
