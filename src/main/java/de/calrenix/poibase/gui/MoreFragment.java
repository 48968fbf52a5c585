/*
 * Builds the rows of the "More" screen and routes each tapped row to its target. On activity
 * creation it fills a list of OptionItem rows, a few of them only under license, version or toggle
 * conditions, hands it to a SettingsAdapter, and installs one click listener that switches on the
 * tapped row's id. The coupon row opens a dialog whose OK button checks the code locally, sends it
 * to the server on a background thread and reports the outcome on the UI thread. The other rows
 * clear the app's shutdown hooks and then open a screen, a web page or the market page. onResume
 * resets the shared PoibaseApp.proMode flag.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.custom.CustomActionBar;

import app.destinations.AppUtils;
import app.gui.cockpit.OptionsAdapter;
import app.poi.model.BaseUrlResolver;
import app.poi.model.HttpApi;
import app.poi.model.PoiServerClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Inherits the nested OptionItem type and the list methods used here (setListAdapter, getListView,
 * getListAdapter) through OptionsAdapter.
 */
public class MoreFragment extends OptionsAdapter {

    /**
     * Row ids stored in OptionItem.id and matched in the click handler. They name rows
     * independently of list position, and their numeric order does not set the display order,
     * which follows the add calls below.
     */
    private static final int MORE_ITEM_PREMIUM = 0;
    private static final int MORE_ITEM_HELP = 1;
    private static final int MORE_ITEM_ENTER_COUPON_CODE = 2;
    private static final int MORE_ITEM_CONTACT = 3;
    private static final int MORE_ITEM_WEBPAGE = 4;
    private static final int MORE_ITEM_FACEBOOK = 5;
    private static final int MORE_ITEM_LICENSE = 6;
    private static final int MORE_ITEM_VERSION = 7;
    private static final int MORE_ITEM_DATA_PRIVACY_DECLARATION = 9;

    private static final int MORE_ITEM_OPEN_MARKET = 200;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // New Actionbar nutzen

        if (AppUtils.hasProOrLicense()) {
            // In the pro or license case the host activity's action bar gets the new attributes.
            // The lookup can return null when the host layout has no R.id.actionBar, so the result
            // is checked before use.
            final CustomActionBar actionbar = getActivity().findViewById(R.id.actionBar);
            if (actionbar != null) {
                actionbar.setNewAttrs(true);
            }
        }

        // Rows appear in the order they are added here. Two of them are conditional, so their
        // positions can differ from one build to the next while their ids stay fixed.
        List<OptionsAdapter.OptionItem> optionsItems = new ArrayList<>();

        // The premium offer is listed only when the user has neither pro nor a license and
        // isOfflineVersion is false.
        if (!AppUtils.hasProOrLicense() && !AppUtils.isOfflineVersion()) {
            optionsItems.add(new OptionsAdapter.OptionItem(MORE_ITEM_PREMIUM, getResources().getDrawable(R.drawable.ic_more_premium), getString(R.string.premium_title), getString(R.string.premium_detail)));
        }
        optionsItems.add(new OptionsAdapter.OptionItem(MORE_ITEM_HELP, getResources().getDrawable(R.drawable.ic_more_help), getString(R.string.help_title), getString(R.string.help_detail)));

        // The coupon row needs one of the three version-code checks to hold and no toggle in
        // PoibaseApp to be on. Any toggle that is on hides the row.
        if ((AppUtils.isVersionCodeTwo() || AppUtils.isVersionCodeSix() || AppUtils.isVersionCodeEight()) && !PoibaseApp.instance.isAnyToggleOn()) {
            optionsItems.add(new OptionsAdapter.OptionItem(MORE_ITEM_ENTER_COUPON_CODE, getResources().getDrawable(R.drawable.ic_settings_activation), getString(R.string.activate_title), getString(R.string.activate_detail)));
        }

        optionsItems.add(new OptionsAdapter.OptionItem(MORE_ITEM_CONTACT, getResources().getDrawable(R.drawable.ic_more_contact), getString(R.string.contact_title), getString(R.string.contact_detail)));
        optionsItems.add(new OptionsAdapter.OptionItem(MORE_ITEM_WEBPAGE, getResources().getDrawable(R.drawable.ic_more_web), getString(R.string.webpage_title), getString(R.string.webpage_detail)));
        optionsItems.add(new OptionsAdapter.OptionItem(MORE_ITEM_FACEBOOK, getResources().getDrawable(R.drawable.ic_more_facebook), getString(R.string.facebook_title), getString(R.string.facebook_detail)));
        optionsItems.add(new OptionsAdapter.OptionItem(MORE_ITEM_LICENSE, getResources().getDrawable(R.drawable.ic_more_termsofuse), getString(R.string.license_title), getString(R.string.license_detail)));
        optionsItems.add(new OptionsAdapter.OptionItem(MORE_ITEM_VERSION, getResources().getDrawable(R.drawable.ic_more_version), getString(R.string.version_title), getString(R.string.version_detail)));
        optionsItems.add(new OptionsAdapter.OptionItem(MORE_ITEM_DATA_PRIVACY_DECLARATION, getResources().getDrawable(R.drawable.ic_more_termsofuse), getString(R.string.privacy_declaration), getString(R.string.privacy_declaration_detail)));

        SettingsAdapter adapter = new SettingsAdapter(getActivity(), optionsItems);
        setListAdapter(adapter);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Looks the row up by position but switches on its id, because the conditional
                // rows shift positions. For example, without the premium row, position 0 is Help
                // rather than Premium.
                final int itemId = ((OptionItem) getListAdapter().getItem(position)).id;

                if (itemId == MORE_ITEM_WEBPAGE) {
                    // Webseite
                    PoibaseApp.clearShutdownHooks();

                    // Opens the web page in whichever app handles ACTION_VIEW for an https URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://www.app-home.example"));
                    startActivity(intent);

                } else if (itemId == MORE_ITEM_HELP) {
                    // Infoseite
                    PoibaseApp.clearShutdownHooks();

                    String urlAddress = "";

                    // The help address depends on isCampingOrProAllowed. Either address is passed
                    // to openHelpActivity together with the help title.
                    if (AppUtils.isCampingOrProAllowed()) {
                        urlAddress = "https://www.nav-guides.example/pois/anleitung-camping-info/";
                    } else {
                        urlAddress = "https://www.nav-guides.example/pois/blitzer-app-android/";
                    }
                    AppUtils.openHelpActivity(getActivity(), getString(R.string.help_title), urlAddress);

                } else if (itemId == MORE_ITEM_ENTER_COUPON_CODE) {
                    PoibaseApp.clearShutdownHooks();

                    // Activation is sent with the session id, so a user who is not logged in only
                    // gets a message and no dialog is opened.
                    if (!PoiServerClient.instance.loggedIn) {
                        AppUtils.showMessageAsync(getString(R.string.coupon_code_needs_registration));
                    } else {

                        // Single-line plain-text field. The code is read from it each time OK is
                        // pressed.
                        final EditText input = new EditText(getActivity());
                        input.setInputType(InputType.TYPE_CLASS_TEXT);

                        AlertDialog.Builder builder = null;
                        final AlertDialog dialog;

                        builder = new AlertDialog.Builder(getActivity(), R.style.myDialog);

                        // Hier setzen wir das Layout per setView inkl. unserem EditText um den Benutzer
                        // einen Platz zum tippen zu geben
                        builder.setView(input);

                        builder.setTitle(R.string.fillin_activationcode);

                        // Den Listener weisen wir zunächst noch null für beide Buttons zu, die
                        // genauere Logik muss erst später auf den SHOW-Listener angewendet werden
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setNegativeButton(android.R.string.cancel, null);

                        dialog = builder.create();

                        // Der Showlistener wird später ausgeführt wenn der Dialog gezeigt wird um
                        // zb. in unserem Fall wichtig das Klicken eines Buttons zu kapseln
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialogInterface) {
                                // Replacing the positive button's click listener after the dialog
                                // is shown keeps the dialog open on a click. It then closes only
                                // through the dismiss calls below: the already-activated case or a
                                // confirmed activation. getButton yields the button only once the
                                // dialog is shown, which is why this runs in onShow.
                                Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        final String couponCode = input.getText().toString();

                                        // Exactly 17 characters are required; "ABCDE-FGHIJ-KLMNO"
                                        // is one such string. Any other length shows a message and
                                        // leaves the dialog open for correction.
                                        if (couponCode.length() != 17) {
                                            AppUtils.showMessageAsync(getString(R.string.couponcode_needs) + "17" + getString(R.string.coupon_code_needs_chars));
                                        } else {

                                            // bei Camping+ eigenen Kupon Code nicht nochmal eingeben
                                            if (PoibaseApp.instance.campingToggle.isEnabled()) {
                                                // With the camping toggle enabled, this fixed code,
                                                // in any letter case, is answered locally and closes
                                                // the dialog without a server request.
                                                if (couponCode.compareToIgnoreCase("XXXXX-XXXXX-XXXXX") == 0) {
                                                    AppUtils.showMessageAsync(getString(R.string.pro_version_activated_already));
                                                    dialog.dismiss();
                                                    return;
                                                }
                                            }

                                            // Lade Symbol anzeigen
                                            ((MoreActivity) getActivity()).setLoading(true);

                                            // The network work runs off the UI thread. The host
                                            // must be a MoreActivity, because both setLoading
                                            // calls cast to it.
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {

                                                    // success starts true and each failed step sets it
                                                    // to false. It ends true only after a 200 response
                                                    // whose body has activated equal to 1.
                                                    boolean success = true;

                                                    PoiServerClient c = PoiServerClient.instance;
                                                    // connectedOrReconnect(true) must report a
                                                    // connection, and the client must hold a user URL, a
                                                    // session parameter name and a session id. If any of
                                                    // these is missing, no request is built and the
                                                    // result is failure.
                                                    if (c.connectedOrReconnect(true)) {
                                                        if (c.userUrl != null && c.sessionParamName != null && c.sessionId != null) {

                                                            StringBuilder buf = new StringBuilder();
                                                            buf.append("https://").append(BaseUrlResolver.getBaseUrl()).append("shop/bonus_codes/activate.json");
                                                            buf.append("?code=").append(Uri.encode(couponCode)).append("&").append(c.sessionParamName).append("=").append(c.sessionId);

                                                            String url = buf.toString();

                                                            HttpApi.Response r = HttpApi.request(url, "GET");
                                                            // A missing or non-200 response counts as failure,
                                                            // unless reconnect returns true and one repeat of
                                                            // the same URL then returns 200.
                                                            if (r == null || r.code != 200) {
                                                                success = false;
                                                                if (c.reconnect()) {
                                                                    // evtl. neu eingeloggt, Anfrage nochmal ausführen
                                                                    r = HttpApi.request(url, "GET");
                                                                    if (r != null && r.code == 200) {
                                                                        success = true;
                                                                    }
                                                                }
                                                            }
                                                            // Reaching this point with success set means r is
                                                            // non-null with code 200. getInt throws
                                                            // JSONException when activated is absent or not a
                                                            // number, and that also counts as failure.
                                                            if (success) {
                                                                // Rückgabe = Fehlermeldung wenn ungültig
                                                                try {
                                                                    r.body.toString();
                                                                    if (r.body.getInt("activated") != 1) {
                                                                        success = false;
                                                                    }
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                    success = false;
                                                                }
                                                            }
                                                        } else {
                                                            success = false;
                                                        }
                                                    } else {
                                                        success = false;
                                                    }

                                                    // The fragment may have been detached while the
                                                    // request ran. With no activity, the thread stops
                                                    // without touching the loading state, the UI or the
                                                    // dialog.
                                                    final Activity theActivity = getActivity();
                                                    if (theActivity == null) {
                                                        return;
                                                    }

                                                    // Lade Symbol ausblenden
                                                    ((MoreActivity) theActivity).setLoading(false);

                                                    // After a successful activation the client
                                                    // reconnects on this background thread, before the
                                                    // message is posted.
                                                    if (success) {
                                                        // PoiServerClient neu initialisieren
                                                        PoiServerClient.instance.reconnect();
                                                    }

                                                    // The anonymous Runnable needs an effectively final
                                                    // copy of success.
                                                    final boolean ok = success;
                                                    // The message and the dismiss are posted to the UI
                                                    // thread. On error the dialog stays open, so the
                                                    // user can edit the code and press OK again.
                                                    theActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (ok) {

                                                                AppUtils.showMessageAsync(getString(R.string.activation_successful));
                                                                dialog.dismiss();
                                                            } else {
                                                                AppUtils.showMessageAsync(getString(R.string.couponcode_error));
                                                            }
                                                        }
                                                    });

                                                }
                                            }).start();

                                        }
                                    }
                                });
                            }
                        });

                        dialog.show();

                    }

                    // Freischaltcode eingeben

                } else if (itemId == MORE_ITEM_FACEBOOK) {
                    // Facebook
                    PoibaseApp.clearShutdownHooks();

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://de-de.facebook.com/ExampleAppPage"));
                    startActivity(intent);
                } else if (itemId == MORE_ITEM_PREMIUM) {
                    // Premium-Option
                    PoibaseApp.clearShutdownHooks();

                    Intent intent = new Intent(getActivity(), PremiumActivity.class);
                    startActivity(intent);
                } else if (itemId == MORE_ITEM_LICENSE) {
                    // Lizenz
                    PoibaseApp.clearShutdownHooks();

                    Intent intent = new Intent(getActivity(), LicenseActivity.class);
                    startActivity(intent);
                } else if (itemId == MORE_ITEM_VERSION) {
                    // Version
                    PoibaseApp.clearShutdownHooks();

                    Intent intent = new Intent(getActivity(), VersionActivity.class);
                    startActivity(intent);
                } else if (itemId == MORE_ITEM_DATA_PRIVACY_DECLARATION) {
                    // Datenschutzerklärung
                    PoibaseApp.clearShutdownHooks();

                    Intent intent = new Intent(getActivity(), PrivacyActivity.class);
                    startActivity(intent);
                } else if (itemId == MORE_ITEM_CONTACT) {
                    // Kontakt
                    PoibaseApp.clearShutdownHooks();

                    Intent intent = new Intent(getActivity(), ContactActivity.class);
                    startActivity(intent);
                } else if (itemId == MORE_ITEM_OPEN_MARKET) {
                    PoibaseApp.clearShutdownHooks();
                    // proMode is set before the market page opens and is cleared again in onResume
                    // when this fragment comes back.
                    PoibaseApp.proMode = true;
                    AppUtils.openMarketPage(getActivity());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets proMode on every resume, undoing the flag set by the market branch of the click
        // handler.
        PoibaseApp.proMode = false;
    }
}
