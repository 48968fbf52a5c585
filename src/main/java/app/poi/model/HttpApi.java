/*
 * Sends HTTP requests to the server through one shared OkHttp client and turns the replies into a
 * status code plus a JSON body. request and post build GET, DELETE or multipart POST requests
 * after passing the URL through the server client's session-id update, and both go through
 * execute. execute refuses to run on the main thread, shows user notices for a 503 or a specific
 * 401 reply, and parses the first body line as JSON. Helpers build query strings, encrypt text
 * with AES-CBC, and compute HMAC-SHA256 hex digests.
 */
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
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.ConnectionPool;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class HttpApi {

    /**
     * Built on the first call to client() and reused after that, so every request shares its
     * connection pool and timeouts.
     */
    public static OkHttpClient client;
    /**
     * Set on the first 503 reply, so the maintenance notice appears once for as long as the flag
     * stays true.
     */
    public static boolean maintenanceShown;

    public static OkHttpClient client ()
    {
        if (client == null)
        {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            // callTimeout limits the whole call to 100 s; connect and read are limited to 90 s
            // each.
            builder.callTimeout(100L, TimeUnit.SECONDS);
            builder.readTimeout(90L, TimeUnit.SECONDS);
            builder.connectTimeout(90L, TimeUnit.SECONDS);

            // Up to 5 idle connections are kept, each for up to 5 minutes.
            builder.connectionPool(new ConnectionPool(5, 5L, TimeUnit.MINUTES));
            client = builder.build();
        }

        return client;
    }

    /**
     * Returns null at once for POST in any letter case, since posting goes through post(). Only
     * the exact string "DELETE" sends a DELETE with an empty body; any other type is sent as GET.
     */
    public static Response request(final String url, final String requestType){

        if (requestType.compareToIgnoreCase("POST") == 0)
            return null;

        try {
            Request.Builder request = new Request.Builder();

            String updatedUrl = PoibaseApp.instance.getServerClient().updateSessionId(url);
            request.url(updatedUrl);

            if (requestType.equals("DELETE")) {
                request.method("DELETE", RequestBody.create(null, new byte[0]));

            } else {
                request.method("GET", (RequestBody) null);
            }

            return execute(request.build());
        }catch (Exception e) {
            e.printStackTrace();
        }

            return null;
        }



    /**
     * Returns null when called on the main thread, for any status outside 200–299, when there is
     * no body, or on any exception. A 2xx reply with an empty body returns a Response whose body
     * is null.
     */
    public static Response  execute (Request request) {

        // blocking network calls are not made on the main thread
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {

            OkHttpClient client = client();
            okhttp3.Response response = null;
            try {

                response = client.newCall(request).execute();
                Response result = new Response();
                result.code = response.code();

                // The 503 check runs before the status filter, so the notice is posted to a live
                // current activity even though the call then returns null.
                if (!maintenanceShown && result.code == 503 && BaseActivity.isActivityAlive(BaseActivity.currentActivity)) {
                    maintenanceShown = true;
                    (BaseActivity.currentActivity.get()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AppUtils.showMessageAsync(PoibaseApp.instance.getString(R.string.server_maintenance));
                        }
                    });
                }

                if (response.code() < 200 || response.code() >= 300) {
                    if (response.body() != null) {
                        if (response.body().byteStream() != null) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8.name()), 64 * 1024);
                            String line = reader.readLine();
                            // A 401 whose first body line contains the marker string shows a
                            // password-check toast on the main thread.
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

                if (response.body() != null && response.body().byteStream() != null) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8.name()), 64*1024);
                    String line = reader.readLine();
                    // Only the first line is read, so the server's JSON is expected on a single
                    // line.
                    if (line != null)
                        result.body = new JSONObject(line);
                } else {
                    return null;
                }

                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Runs on every path, including the early null returns, so the response is always
                // closed once it exists.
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
     * With null pairs, a plain GET is built. Pairs with a null name or a null or empty value are
     * left out of the form.
     */
    public static Response post(final String url, final List<NamedValue> nameValuePairs) {

        try {
            Request request = null;
            if (nameValuePairs != null) {

                MultipartBody.Builder builder = new MultipartBody.Builder();
                builder.setType(MultipartBody.FORM);

                for (NamedValue nvp : nameValuePairs) {
                    if (nvp.name != null && nvp.value != null && nvp.value.length() > 0)
                        builder.addFormDataPart(nvp.name, nvp.value);
                }

                MultipartBody formBody = builder.build();

                Request.Builder post = new Request.Builder();
                post.url(PoibaseApp.instance.getServerClient().updateSessionId(url));
                post.method("POST", formBody);

                request = post.build();

            } else {
                Request.Builder get = new Request.Builder();
                get.url(PoibaseApp.instance.getServerClient().updateSessionId(url));
                request = get.build();
            }

            return execute(request);

        } catch (Exception ex) {
            AppUtils.noOp();
        }

        return null;
    }

    /**
     * Values that are null are skipped and the rest are joined with "&". For example, a=1, b=null,
     * c=x gives "?a=1&c=x"; an empty list gives "?".
     */
    public  static String buildQuery(List<NamedValue> params){
         String query_suffix = "";
         for (NamedValue pairs: params){
            if (pairs.value != null) {

	                if (query_suffix.length() > 0) query_suffix += "&";
		                query_suffix+= pairs.name + "=" + pairs.value;
            }

         }
        return "?" + query_suffix;
     }

    /**
     * Returns null for null text or any listed crypto failure, such as a key whose byte length AES
     * does not accept. The key and IV bytes come from the platform default charset, and the IV
     * must be 16 bytes for CBC.
     */
    public static byte[] encrypt(String text, String key, String iv) {

        if (text == null) return null;

        try {
            final String ENC_ALG = "AES/CBC/NOPADDING";
            Cipher cipher = Cipher.getInstance(ENC_ALG);

            SecretKeySpec keySpecification = new SecretKeySpec(key.getBytes(), ENC_ALG);
            IvParameterSpec param = new IvParameterSpec(iv.getBytes());
            cipher.init(Cipher.ENCRYPT_MODE, keySpecification, param);

            // no cipher padding: fill the text bytes up to whole 16-byte blocks with zero bytes
            int requiredPaddingLen = 16;
            // Rounds up to whole blocks, e.g. 20 bytes need 2 blocks and get 12 zero bytes to
            // reach 32.
            byte[] textBytes = text.getBytes ();
            int requiredBlocks = textBytes.length / requiredPaddingLen + (textBytes.length  % requiredPaddingLen == 0 ? 0 : 1 );

            // Padding counts bytes, so multi-byte chars still give a block multiple for doFinal.
            return cipher.doFinal(Arrays.copyOf(textBytes, requiredPaddingLen * requiredBlocks));
        }catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1) drops the leading 1. For example,
     * 0x0a becomes "10a" and then "0a", so each byte yields exactly two lowercase digits.
     */
    private static String hexEncode(byte[] data) {
        StringBuffer buffer = new StringBuffer ();
        for (byte b: data)
            buffer.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));

        return buffer.toString();
    }

    /**
     * The key is encoded as UTF-8 and the data in the default charset. The result is 64 lowercase
     * hex characters, or null on failure.
     */
    public static String hmac (String key, String data) {

        final String alg = "HmacSHA256";

        try {

            Mac shaHMAC = Mac.getInstance (alg);
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8.name()), shaHMAC.getAlgorithm());
            shaHMAC.init(secret_key);

            final byte[] rawBytes = shaHMAC.doFinal(data.getBytes());

            return hexEncode(rawBytes);

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException | InvalidKeyException ex) {
            ex.printStackTrace();
        }

        return null;
    }


}
