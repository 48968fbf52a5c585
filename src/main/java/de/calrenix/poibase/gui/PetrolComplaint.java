/*
 * Lets the user report a wrong fact about a petrol station and sends the report to the POI server.
 * The spinner lists fixed complaint types, each pairing a German label shown to the user with a
 * code sent to the server. The send button reads the station id from the launching intent, the
 * selected code and the free text, then posts them from a background thread. The outcome is handed
 * back to the UI thread, which closes the screen on success or shows an error and keeps it open
 * for another try.
 */
package de.calrenix.poibase.gui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import campingplus.poibase.de.R;

import app.util.DebugLog;

import de.calrenix.poibase.app.PoibaseApp;

import app.destinations.AppUtils;
import app.gui.cockpit.BaseActivity;
import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.NamedValue;
import app.poi.model.PoiServerClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PetrolComplaint extends BaseActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Spinner entry: label is what the user sees, code is the value posted as complaint_type.
     */
    public class ComplaintType {
        public String label, code;

        public ComplaintType(String label, String code) {
            this.label = label;
            this.code = code;
        }

        /**
         * ArrayAdapter renders each entry through toString, so returning the label is what makes
         * the spinner show readable text.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    public ArrayList<ComplaintType> complaintTypes;
    public Spinner typeSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.petrol_complaint);

        // Capacity 11 matches the entries added below; their order is the spinner order, and the
        // first is preselected, so getSelectedItem is not null when sending.
        complaintTypes = new ArrayList<ComplaintType>(11);
        complaintTypes.add(new ComplaintType("Fälschlicherweise geöffnet", "wrongStatusOpen"));
        complaintTypes.add(new ComplaintType("Fälschlicherweise geschlossen", "wrongStatusClosed"));
        complaintTypes.add(new ComplaintType("Falscher Super E5 Preis", "wrongPriceE5"));
        complaintTypes.add(new ComplaintType("Falscher Super E10 Preis", "wrongPriceE10"));
        complaintTypes.add(new ComplaintType("Falscher Diesel Preis", "wrongPriceDiesel"));
        complaintTypes.add(new ComplaintType("Falscher Name", "wrongPetrolStationName"));
        complaintTypes.add(new ComplaintType("Falsche Marke", "wrongPetrolStationBrand"));
        complaintTypes.add(new ComplaintType("Falsche Straße", "wrongPetrolStationStreet"));
        complaintTypes.add(new ComplaintType("Falsche Hausnummer", "wrongPetrolStationHouseNumber"));
        complaintTypes.add(new ComplaintType("Falsche Postleitzahl", "wrongPetrolStationPostcode"));
        complaintTypes.add(new ComplaintType("Falscher Ort", "wrongPetrolStationPlace"));

        typeSpinner = (Spinner) findViewById(R.id.complaints_type);
        ArrayAdapter<ComplaintType> adapter = new ArrayAdapter<ComplaintType>(this, R.layout.complaint_dropdown_item, complaintTypes);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(this);

        Button cancelBtn = (Button) findViewById(R.id.cancel_complaint);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the screen without sending anything.
                finish();
            }
        });
        Button sendBtn = (Button) findViewById(R.id.send_complaint);
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All inputs are read on the UI thread before the worker starts, since views must
                // not be touched from a background thread.
                final String stationId = getIntent().getStringExtra("stationId");
                final String complaintText = ((EditText)findViewById(R.id.complaints_text)).getText().toString();
                final String complaintCode = ((ComplaintType)typeSpinner.getSelectedItem()).code;
                new Thread() {
                    public void run() {
                        // establish server connection
                        PoiServerClient settings = PoibaseApp.instance.getServerClient();
                        boolean success = false;
                        // Nothing is posted unless the client is connected, reconnecting if
                        // needed, and has both session parameter name and id, because they are
                        // appended to the URL; otherwise success stays false.
                        if (settings.connectedOrReconnect(true) && settings.sessionParamName != null
                                && settings.sessionId != null) {
                            // The built path ends in "petrol/complain.json?" followed by the
                            // session parameter.
                            String uri = new StringBuilder().append("https://").append(BaseUrlResolver.getBaseUrl()).append("petrol/complain.json?")
                                    .append(settings.sessionParamName).append("=").append(settings.sessionId).toString();
                            // Form fields sent with the post: station_id, complaint_type and
                            // complaint_text.
                            List<NamedValue> data = new ArrayList<NamedValue>(3);
                            data.add(new NamedValue("station_id", stationId));
                            data.add(new NamedValue("complaint_type", complaintCode));
                            data.add(new NamedValue("complaint_text", complaintText));
                            HttpApi.Response response = HttpApi.post(uri, data);
                            // A null response or any status other than 200 triggers exactly one
                            // reconnect and one retry; if reconnecting fails, the response is set
                            // to null so the success check below fails.
                            if (response == null || response.code != 200) {
                                if (response != null) {
                                    DebugLog.builder("ERROR: ").append(response.code).toString();
                                }
                                // retry once after reconnecting
                                if (settings.reconnect()) {
                                    response = HttpApi.post(uri, data);
                                } else {
                                    response = null;
                                }
                            }
                            if (response != null && response.code == 200) {
                                try {
                                    String result = "result: " + response.body.toString();
                                    // Success needs status 200 and a body whose complaintSucceeded
                                    // field is 1; a missing or non-integer field throws
                                    // JSONException and leaves success false.
                                    if (response.body.getInt("complaintSucceeded") == 1) {
                                        success = true;
                                    }
                                } catch (JSONException ignore) {}
                            }
                        }
                        // back to main thread
                        final boolean succeeded = success;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (succeeded) {
                                    // The toast uses the application instance as context, so it
                                    // stays visible after finish closes this activity.
                                    Toast.makeText(PoibaseApp.instance, "Beschwerde erfolgreich abgeschickt", Toast.LENGTH_LONG).show();
                                    finish();
                                } else {
                                    AppUtils.showMessageAsync("Fehler bei Senden der Beschwerde, bitte erneut versuchen!");
                                }
                            }
                        });
                    }
                }.start();
            }
        });
    }

    /**
     * Selection changes need no handling; the chosen type is read from the spinner when Send is
     * pressed.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
