package app.poi.model;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves the server base url once per process. Concurrent callers wait on a latch for the first
 * resolver's result.
 */
public class BaseUrlResolver
{

  public static final Lock lock = new ReentrantLock();
  public static volatile CountDownLatch latch = new CountDownLatch(1);
  public static String baseUrl = null;
  public static String cachedUrl = null; // last known base-url (stored in settings)
  /** resolves the current base-url, falls back to previously stored one if current can't be retrieved. **/
  public static String getBaseUrl()
  {
    String baseUrl = BaseUrlResolver.baseUrl;
    if (baseUrl != null) // url already resolved?
      return baseUrl;
    // Only the thread that wins tryLock fetches. Others skip ahead to wait, and re-checking the
    // field avoids a second fetch after a success.
    if (lock.tryLock() && BaseUrlResolver.baseUrl == null) // we're the first to acquire the lock? double check the field
    {
      // query current url
      String effectiveBaseUrl = null;
      HttpApi.Response response = HttpApi.request("https://www.config-host.example/config/api/v1/config.json", "GET");
      if (response != null && response.code == 200)
      {
        try
        {
          JSONObject jUrl = response.body.getJSONObject("base_url");
          if (jUrl != null)
          {
            String base_url = jUrl.optString("http");
            if (!base_url.isEmpty())
            {
              // strip protocol and store url in settings, cache locally
              BaseUrlResolver.baseUrl = base_url.substring("http://".length());
              new Thread(new StoreBaseUrlTask()).start();
              String info = "BASE-URL: " + BaseUrlResolver.baseUrl;
              effectiveBaseUrl = BaseUrlResolver.baseUrl;
            }
          }
        }
        catch (JSONException jse)
        {

        }
      }
      // On failure the field is reset to null, so a later call tries again.
      BaseUrlResolver.baseUrl = effectiveBaseUrl;
      latch.countDown(); // lets other threads potentially waiting for this new url return with it :-)
      lock.unlock();
      // A new latch is made for the next attempt. A waiter that reads the latch after this swap
      // may wait the full timeout.
      latch = new CountDownLatch(1);
      return BaseUrlResolver.baseUrl != null ? BaseUrlResolver.baseUrl : getStoredBaseUrl(); //... if updating failed, return last known url
    }
    try
    {
      // only allow 5 seconds of waiting for updated url, then return either current one or last
      // known one from settings.
      if (latch.await(5000, TimeUnit.MILLISECONDS) && BaseUrlResolver.baseUrl != null)
        return BaseUrlResolver.baseUrl; // return current result
      else
        return getStoredBaseUrl();
    }
    catch (InterruptedException e)
    {
      return getStoredBaseUrl(); // return last known
    }
  }
  /** retrieves the base-url last requested from the server (stored in settings), falls back to empty string if it couldn't be loaded. **/
  public static String getStoredBaseUrl()
  {
    // Loaded from settings once, then cached. An empty string means no url was ever stored.
    if (cachedUrl == null)
    {
      cachedUrl = AppSettings.loadBaseUrl(PoibaseApp.instance);
      if (cachedUrl == null)
        cachedUrl = "";
    }
    return cachedUrl;
  }
}
