package app.poi.model;

import de.calrenix.poibase.app.PoibaseApp;

import app.settings.AppSettings;

/** saves the current base-url for later retrieve **/
public final class StoreBaseUrlTask implements Runnable
{
  /**
   * Keeps the in-memory cache in step with the value saved to settings.
   */
  @Override public void run()
  {
    BaseUrlResolver.cachedUrl = BaseUrlResolver.baseUrl;
    AppSettings.saveBaseUrl(PoibaseApp.instance, BaseUrlResolver.baseUrl);
  }
}
