package app.poi.model;

import android.os.Looper;
import android.widget.Toast;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.gui.cockpit.BaseActivity;
import de.calrenix.poibase.app.PoibaseApp;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class HttpApi {

    public static g.w client;
    public static boolean maintenanceShown;

    /**
     * Lazily builds one shared client reused by all requests; creation is not synchronized.
     */
    public static g.w client ()
    {
        if (client == null)
        {
            g.w.b_2 builder = new g.w.b_2();
            builder.x = g.i0.c_2.a("timeout", 100L, TimeUnit.SECONDS);
            builder.z = g.i0.c_2.a("timeout", 90L, TimeUnit.SECONDS);
            builder.y = g.i0.c_2.a("timeout", 90L, TimeUnit.SECONDS);

            builder.s = new g.i_2(5, 5L, TimeUnit.MINUTES);
            g.w okHttpClient = new g.w(builder);

            client = okHttpClient;
        }

        return client;
    }

    /**
     * POST is refused here and returns null; use post instead. Any other type but DELETE is sent
     * as GET.
     */
    public static Response request(final String url, final String requestType){

        if (requestType.compareToIgnoreCase("POST") == 0)
            return null;

        try {
            g.z.a_2 request = new g.z.a_2();

            String updatedUrl = PoibaseApp.instance.getSettings().updateSessionInUrl(url);
            request.a(updatedUrl);

            if (requestType.equals("DELETE")) {
                request.a("DELETE", g.i0.c_2.d_4);

            } else {
                request.a("GET", (g.b0) null);
            }

            return execute(request.a());
        }catch (Exception e) {
            e.printStackTrace();
            String bug =  "##error on request ################################### " + url;
        }

            return null;
        }



    public static Response  execute (g.z request) {

        String bug;

        // blocking network calls are not made on the main thread
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {

            g.w prsr = client();
            g.c0 response = null;
            try {

                bug = "prsr: " + request.a.h_4;

                g.e_2 i = prsr.a(request);
                response = ((g.y) i).a();
                Response result = new Response();
                result.code = response.c;

                // The maintenance message for 503 is shown once per process, as maintenanceShown
                // is never reset.
                if (!maintenanceShown && result.code == 503 && BaseActivity.isActivityAlive(BaseActivity.currentActivity)) {
                    maintenanceShown = true;
                    (BaseActivity.currentActivity.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.server_maintenance));
                        }
                    });
                }

                // Any non-2xx status returns null after reading the first body line; the code is
                // lost to the caller.
                if (response.c < 200 || response.c >= 300) {
                    bug = "prsr: ############# error return 893298328932 " + response.d_4 + "/" + request.a.h_4;
                    if (response.g != null) {
                        if (response.g.i() != null) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(response.g.i(), g.i0.c_2.e.name()), 64 * 1024);
                            String line = reader.readLine();
                            bug = "prsr: ################# error returns: " + line;
                            if (result.code == 401 && line.contains("0x7f1a")) {
                                AppUtils.runOnMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PoibaseApp.instance, PoibaseApp.instance.getString(R.string.str_loginactivity_checkpw), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    return null;
                }

                // Only the first line of the body is parsed as JSON, so a reply spread over
                // several lines fails here.
                if (response.g != null && response.g.i() != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.g.i(), g.i0.c_2.e.name()), 64*1024);
                    bug = reader.readLine();
                    if (bug != null)
                        result.body = new JSONObject(bug);
                } else {
                    return null;
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();
                bug = "prsr: ###############error " + e.toString();
            }
            finally {
                // The response is closed on every path, including early returns and exceptions.
                if (response != null)
                    response.close();
            }
        }

        return null;
    }

    public static class Response {
        public int code;
        public JSONObject body;
    }

    /**
     * Null pairs send a plain GET; otherwise pairs with an empty or null value are left out of the
     * form.
     */
    public static Response post(final String url, final List<NamedValue> nameValuePairs) {

        try {
            g.z request = null;
            if (nameValuePairs != null) {

                g.v.a_2 builder = new g.v.a_2();
                builder.a(g.v.f);

                for (NamedValue nvp : nameValuePairs) {
                    if (nvp.name != null && nvp.value != null && nvp.value.length() > 0)
                        builder.a(nvp.name, nvp.value);
                }

                g.v formBody = builder.a();

                g.z.a_2 post = new g.z.a_2();
                post.a(PoibaseApp.instance.getSettings().updateSessionInUrl(url));
                post.a("POST", formBody);

                request = post.a();

            } else {
                g.z.a_2 get = new g.z.a_2();
                get.a(PoibaseApp.instance.getSettings().updateSessionInUrl(url));
                request = get.a();
            }

            Response result = execute(request);
            return result;

        } catch (Exception ex) {
            AppUtils.noOp();
        }

        return null;
    }

    /**
     * Pairs with null values are dropped; names and values are joined without URL encoding, and an
     * empty list gives "?".
     */
    public  static String buildQuery(ArrayList<NamedValue> params){
         String query_suffix = "";
         for (NamedValue pairs: params){
            if (pairs.value != null) {

	                if (query_suffix.length() > 0) query_suffix += "&";
		                query_suffix+= pairs.name + "=" + pairs.value;
            }

         }
        return "?" + query_suffix;
     }

    public static byte[] encrypt(String text, String key, String iv) {

        if (text == null) return null;

        try {
            final String ENC_ALG = "AES/CBC/NOPADDING";
            Cipher cipher = Cipher.getInstance(ENC_ALG);

            // Key and IV use the platform default charset; the IV must come to 16 bytes or init
            // fails and null is returned.
            SecretKeySpec keySpecification = new SecretKeySpec(key.getBytes(), ENC_ALG);
            IvParameterSpec param = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keySpecification, param);

            // no cipher padding: fill the text up to whole 16-char blocks with zero chars
            int requiredPaddingLen = 16;
            // Rounds up to whole blocks, e.g. 20 chars need 2 blocks and get 12 zero chars to
            // reach 32.
            int requiredBlocks = text.length() / requiredPaddingLen + (text.length()  % requiredPaddingLen == 0 ? 0 : 1 );

            while (text.length()  != requiredPaddingLen * requiredBlocks)
                text += '\0';

            // Padding counts chars, but multi-byte chars make the byte length exceed a block
            // multiple, which makes doFinal fail.
            return cipher.doFinal(text.getBytes ());
        }catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    private static String hexEncode(byte[] data) {
        StringBuffer buffer = new StringBuffer ();
        for (byte b: data)
            buffer.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

        return buffer.toString();
    }

    /**
     * Returns the lowercase hex HMAC-SHA256 of data, or null if the algorithm or key is rejected.
     */
    public static String hmac (String key, String data) {

        final String alg = "HmacSHA256";

        try {

            Mac shaHMAC = Mac.getInstance (alg);
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(g.i0.c_2.e.name()), shaHMAC.getAlgorithm());
            shaHMAC.init(secret_key);

            final byte[] rawBytes = shaHMAC.doFinal(data.getBytes());

            return hexEncode(rawBytes);

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException ex) {
            ex.printStackTrace();
        }

        return null;
    }


}
