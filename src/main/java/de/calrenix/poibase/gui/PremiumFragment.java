/*
 * Shows the premium purchase screen and sets up its buy buttons once the store's product list has
 * loaded. On each resume it shows a progress dialog and asks PurchaseManager to check offline
 * consumption. It toasts each returned purchase result and then calls loadProducts on the UI
 * thread. loadProducts picks a SKU list from the version checks and starts billing setup with a
 * ProductLoader, whose listener fills in prices, visibility and click handlers. That listener
 * opens loadLatch and clears refreshing; the purchase callback relies on this by waiting up to
 * five seconds for the load before hiding the dialog.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.PremiumPurchaseClickListener;
import app.gui.cockpit.EndlessCockpitClickListener;
import app.gui.cockpit.ProPlusOneYearListener;
import app.gui.cockpit.ProPlusThreeMonthsListener;
import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.poi.model.PoiServerClient;
import app.poi.model.ProductInfo;
import app.poi.model.UserData;
import app.settings.AppSettings;
import app.billing.BillingHelper2;
import app.billing.BillingResult;
import app.billing.ProductLoader;
import app.billing.PurchaseInfo;
import app.billing.PurchaseManager;
import app.util.DebugLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Fragment with premium versions text.
 */
public class PremiumFragment extends Fragment {

  /**
   * Set in onCreateView, which the fragment lifecycle runs before onResume starts loadProducts, so
   * the product listener can look up every view through it.
   */
  public View rootView;

  /**
   * One-shot latch counted down by the product listener; once open it stays open, so later
   * waitForLoad calls return at once.
   */
  public CountDownLatch loadLatch = new CountDownLatch(1);

  /**
   * Receives a purchase outcome and clears PoibaseApp.proMode on every result; only a success with
   * purchase info waits for the product load and hides the progress dialog, so a failed or empty
   * result leaves the dialog as it is.
   */
  public PurchaseManager.PurchaseCallback purchaseListener = new PurchaseManager.PurchaseCallback() {
    @Override
    public void onResult(boolean success, PurchaseInfo purchased) {
      PoibaseApp.proMode = false;
      // Wait for load
      if (success && purchased != null) {
        waitForLoad();
        // The wait can last up to five seconds, and getActivity returns null if the fragment was
        // detached meanwhile.
        if (PremiumFragment.this.getActivity() != null) {
          ((BaseActivity) PremiumFragment.this.getActivity()).toggleProgressDialog(false);
        }
      }
    }

  };

  /**
   * Last list handed to the listener; only a non-null, non-empty list replaces it.
   */
  public ProductInfo[] products;

  /**
   * Blocks overlapping loads; it is set inside the synchronized loadProducts but cleared from the
   * listener, and volatile makes that clear visible to the next caller.
   */
  public volatile boolean refreshing = false;

  /**
   * Blocks the calling thread for at most 5000 ms until loadLatch opens; the await result, a
   * timeout and an interruption are all ignored.
   */
  public void waitForLoad() {
    try {
      loadLatch.await(5000, TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      AppUtils.noOp();
    }
  }

  /**
   * Starts one asynchronous product load; a call while refreshing is true returns without work,
   * and only the listener below clears the flag again.
   */
  public synchronized void loadProducts() {
    if (this.refreshing) {
      // Loading is already running.
      return;
    }
    this.refreshing = true;
    final boolean loggedIn = PoiServerClient.instance.loggedIn;

    List<String> skuList = new ArrayList<String>();
    // The first matching version check decides the SKU list; if none matches, the list is sent
    // empty.
    if (AppUtils.isVersionCodeTwo()) {
      skuList.add("cockpit_endless");
      skuList.add("cockpit_eu_1years");
      skuList.add("cockpit_eu_2years");
      skuList.add("cockpit_eu_3years");
      // Pharmacy SKUs are requested only when the user has neither pro nor a license.
      if (!AppUtils.hasProOrLicense()) {
        skuList.add("pharmacy_de_1years");
        skuList.add("pharmacy_de_2years");
      }
      skuList.add("proplus_eu_3months");
      skuList.add("proplus_eu_2years");
      skuList.add("proplus_eu_1years");
    } else if (AppUtils.isCampingInfoVersionAllowed()) {
      skuList.add("proplus_camping_36months");
      skuList.add("proplus_camping_1years");
    } else if (AppUtils.isVersionCodeThreeOrSeven()) {
      skuList.add("proplus_eu_3months");
      skuList.add("proplus_eu_2years");
    } else if (AppUtils.isVersionCodeSix()) {
      skuList.add("proplus_diesel_2years");
      skuList.add("proplus_diesel_1years");
    } else if (AppUtils.isVersionCodeEight()) {
      skuList.add("proplus_tankschwein_1years");
    }
    // Captured now so billing setup uses the activity present when loading began.
    final Activity activity = getActivity();

    // An empty or null product list skips all view updates but still opens the latch, clears
    // refreshing and hides the dialog.
    PurchaseManager.ShopListener b1 = new PurchaseManager.ShopListener() {
      public void onProductsLoaded(ProductInfo[] pl) {
        if (pl != null && pl.length > 0) {
          // Render privacy information only for registered users
          UserData login = AppSettings.loadLogin();
          if (login != null && !login.isGuest()) {
            String resName = "privacy_information_2";
            // getIdentifier returns 0 when no such id exists, and the null check in the loop skips
            // any view that is not found.
            int secondId = getResources().getIdentifier(resName, "id", PoibaseApp.instance.getApplicationInfo().packageName);
            DebugLog.concat("secondId: ", secondId);
            int ids[] = {R.id.privacy_information, secondId};
            for (int i = 0; i < ids.length; i++) {
              TextView txt = (TextView) rootView.findViewById(ids[i]);
              if (txt != null) {
                txt.setVisibility(View.VISIBLE);
                txt.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    AppUtils.showMessageAsync(getString(R.string.privacy_text));
                  }
                });
              }
            }
          }
          products = pl;
          TextView addEndlessPrice = (TextView) rootView
              .findViewById(R.id.price_cockpit);
          LinearLayout cockpitPlusDetails = (LinearLayout) rootView.findViewById(R.id.cockpit_plus_detail_infos);
          LinearLayout cockpitPlusRegisteredUntilDetails = (LinearLayout) rootView.findViewById(R.id.cockpit_plus_registered_until_info);

          if (AccessRules.isSearchAllowed()) {
            // The endless price comes from the providers entry whose sku is this product's
            // googlePlayId plus "_endless"; an id "abc" matches sku "abc_endless".
            ProductInfo endless = PurchaseManager.findProduct("462");
            if (endless != null) {
              String googleId = endless.googlePlayId;
              app.billing.ProductInfo currentPInfo = null;
              for (app.billing.ProductInfo product : PurchaseManager.providers) {
                if (product != null && product.sku != null && product.sku.equals(googleId + "_endless")) {
                  currentPInfo = product;
                  break;
                }
              }
              if (addEndlessPrice != null && currentPInfo != null) {
                // Whitespace is stripped from the token, so "4, 99 €" is shown as "4,99€".
                addEndlessPrice.setText(currentPInfo.token.replaceAll("\\s+", ""));
              }
            }
          }
          LinearLayout premiumLayout = (LinearLayout) rootView
              .findViewById(R.id.proversion_layout);

          final ImageView registeredSign = (ImageView) rootView
              .findViewById(R.id.registered_sign);
          final ImageView regSignPlus = (ImageView) rootView
              .findViewById(R.id.registered_sign_plus);

          if (premiumLayout != null) {
            final Button cockpitPlus = (Button) rootView
                .findViewById(R.id.buy_cockpit_plus);

            // Versions four, six and eight use the simple layout: an active speed cam or diesel
            // toggle swaps the endless button and its price for the registered sign, and the plus
            // button gets PremiumPurchaseClickListener in either case.
            if (AppUtils.isVersionCodeFour() || AppUtils.isVersionCodeSix() || AppUtils.isVersionCodeEight()) {
              final Button cockpit = (Button) rootView
                  .findViewById(R.id.buy_cockpit);

              if (PoibaseApp.instance.speedCamsToggle.isActive() || PoibaseApp.instance.dieselToggle.isActive()) {
                if (addEndlessPrice != null) {
                  addEndlessPrice.setVisibility(View.GONE);
                }
                if (cockpit != null) {
                  cockpit.setVisibility(View.GONE);
                }
                if (registeredSign != null) {
                  registeredSign.setVisibility(View.VISIBLE);
                }
              } else {
                if (cockpit != null) {
                  cockpit.setVisibility(View.VISIBLE);
                }
                if (registeredSign != null) {
                  registeredSign.setVisibility(View.GONE);
                }
                if (cockpit != null) {
                  if (addEndlessPrice != null) {
                    addEndlessPrice.setVisibility(View.VISIBLE);
                  }
                  cockpit.setOnClickListener(new EndlessCockpitClickListener(PremiumFragment.this));
                }
              }
              cockpitPlus.setOnClickListener(new PremiumPurchaseClickListener(PremiumFragment.this));
            } else {
              // Other versions change the buttons only when search is allowed: the camping toggle
              // controls the endless button, and the speed cam or diesel toggle controls the plus
              // buttons.
              if (AccessRules.isSearchAllowed()) {
                final Button cockpit = (Button) rootView
                    .findViewById(R.id.buy_cockpit);
                final Button cockpitPlus2y = (Button) rootView
                    .findViewById(R.id.buy_cockpit_plus_2years);
                if (PoibaseApp.instance.campingToggle.isActive()) {
                  if (addEndlessPrice != null) {
                    addEndlessPrice.setVisibility(View.GONE);
                  }
                  if (cockpit != null) {
                    cockpit.setVisibility(View.GONE);
                  }
                  if (registeredSign != null) {
                    registeredSign.setVisibility(View.VISIBLE);
                  }
                } else {
                  if (cockpit != null) {
                    cockpit.setVisibility(View.VISIBLE);
                  }
                  if (registeredSign != null) {
                    registeredSign.setVisibility(View.GONE);
                  }
                  if (cockpit != null) {
                    if (addEndlessPrice != null) {
                      addEndlessPrice.setVisibility(View.VISIBLE);
                    }
                    cockpit.setOnClickListener(new EndlessCockpitClickListener(PremiumFragment.this));
                  }
                }
                if (cockpitPlus != null) {
                  if (PoibaseApp.instance.speedCamsToggle.isActive() || PoibaseApp.instance.dieselToggle.isActive()) {
                    // Deactivate Buttons and show "Registered" Logo
                    cockpitPlus.setVisibility(View.GONE);
                    if (cockpitPlusDetails != null) {
                      cockpitPlusDetails.setVisibility(View.GONE);
                    }
                    if (regSignPlus != null) {
                      regSignPlus.setVisibility(View.VISIBLE);
                    }
                    // Show Subscription End Date
                    if (cockpitPlusRegisteredUntilDetails != null) {
                      final TextView activatedUntil = (TextView) rootView.findViewById(R.id.plus_registered_until);
                      if (activatedUntil != null) {
                        // Start timestamp in milliseconds from the PRO_PLUS entitlement slot; zero
                        // or less leaves the text unchanged.
                        long date = PurchaseManager.entitlements.slots[PurchaseManager.ProductTier.PRO_PLUS.ordinal()].timestamp;
                        String debugDate = "ORDER-ID FUNC: " + date;
                        if (date > 0) {
                          // Add 63072000 seconds (two years)
                          date = date / 1000l;
                          date = 63072000 + date;
                          date = date * 1000l;
                          Date exp = new Date(date);
                          // Fixed dd.MM.yyyy pattern; SimpleDateFormat formats in the device's
                          // default time zone.
                          DateFormat f = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
                          String resultOut = f.format(exp);

                          activatedUntil.setText(getString(R.string.activated_until) + "\n" + resultOut);
                        }
                      }
                      // The block is shown even when no date was found, and then the text view
                      // keeps its layout text.
                      cockpitPlusRegisteredUntilDetails.setVisibility(View.VISIBLE);
                    }
                  } else {
                    // The three-month and one-year listeners are set only while neither speed cam
                    // nor diesel is active.
                    cockpitPlus.setOnClickListener(new ProPlusThreeMonthsListener(PremiumFragment.this));
                    if (cockpitPlus2y != null) {
                      cockpitPlus2y.setOnClickListener(new ProPlusOneYearListener(PremiumFragment.this));
                    }
                  }
                }

              }
            }
          }

          // onEmptyCheck is called only for builds that are not offline and not versions four, six
          // or eight.
          boolean isProVersion = AppUtils.isOfflineVersion();
          if (!isProVersion && (!AppUtils.isVersionCodeFour() && !AppUtils.isVersionCodeSix() && !AppUtils.isVersionCodeEight())) {
            PremiumFragment.this.onEmptyCheck();
          }
        }
        // These steps run on every listener call, with or without products, so waitForLoad and
        // later loads are released either way.
        loadLatch.countDown();
        refreshing = false;
        if (PremiumFragment.this.getActivity() != null) {
          ((BaseActivity) PremiumFragment.this.getActivity()).toggleProgressDialog(false);
        }
      }
    };
    // Static product lists from an earlier load are cleared before billing setup starts with the
    // new SKU list.
    PurchaseManager.products = null;
    PurchaseManager.providers = null;
    BillingHelper2.startSetup(activity, new ProductLoader(skuList, b1, activity));
  }

  public final void onEmptyCheck() {
  }

  /**
   * Calls onPremiumClosed on the host once it is created; the cast throws ClassCastException if
   * the host is not a PremiumActivity.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ((PremiumActivity) this.getActivity()).onPremiumClosed();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflated without attaching, as the fragment framework adds the returned view to container
    // itself.
    rootView = inflater.inflate(R.layout.premium_fragment, container, false);

    return rootView;
  }

  @Override
  public void onResume() {
    super.onResume();
    // The cast assumes a BaseActivity host; the dialog shown here is hidden by the product
    // listener when the load finishes.
    final Activity activity = getActivity();
    ((BaseActivity) activity).toggleProgressDialog(true);

    PurchaseManager.checkOfflineConsumption(getActivity(), new PurchaseManager.InventoryCallback() {
      @Override
      public void onInventory(final List<PurchaseInfo> purchases, final List<BillingResult> results) {
        // The callback may arrive after detachment; a null activity drops the results and skips
        // loadProducts.
        final Activity currentActivity = PremiumFragment.this.getActivity();
        if (currentActivity != null) {
          currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // results is read at the same index as purchases, so each purchase needs a matching
              // result entry.
              if (purchases != null && purchases.size() > 0) {
                for (int i = 0; i < purchases.size(); i++) {
                  if (results.get(i).isSuccess()) {
                    Toast.makeText(PremiumFragment.this.getActivity(), purchases.get(i).productId, Toast.LENGTH_LONG).show();
                  } else {
                    Toast.makeText(PremiumFragment.this.getActivity(), getString(R.string.str_premiumactivity_consumefailed) + " " + results.get(i).message, Toast.LENGTH_LONG).show();
                  }
                }
                // Any returned purchase resets the POI tiles and clears all caches.
                PoibaseApp.instance.getPoiUpdater().resetTiles(null);
                poi.cache.CacheManager.clearAll();
              }
              // Runs on the UI thread whether or not any purchases came back.
              loadProducts();
            }
          });
        }
      }
    });
  }
}
