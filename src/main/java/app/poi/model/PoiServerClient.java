/*
 * Talks to the POI server over HTTPS and to the local POI database for one shared client object.
 * Every server call first goes through connectedOrReconnect, which runs the login handshake in
 * authenticate on a ConnectTask thread while connectLocked callers wait on connectLock and
 * connectCondition. The handshake stores sessionParamName and sessionId, and each later request
 * appends them to its URL or parameters. A failed request gets one reconnect and one retry.
 * Results come back as return values or through PoiResultListener and CategoryResultListener
 * callbacks, and queryPois picks either the server or queryLocalPois, which turns a PoiQuery into
 * an SQL where clause.
 */
package app.poi.model;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.widget.Toast;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.LoginActivity;
import de.calrenix.poibase.gui.SelectOvActivity;
import de.calrenix.poibase.services.PoiwarnerService;

import app.camping.CampingFilters;
import app.camping.FilterItem;
import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.GeoUtils;
import app.destinations.SpeedCamNotifier;
import app.destinations.RouteLayer;
import app.destinations.WarnerRouteManager;
import app.poi.core.model.Poi;
import app.gui.cockpit.BaseActivity;
import app.settings.AppSettings;
import app.settings.SpeedcamUpdater;
import app.settings.WarningManager;
import app.settings.online.OnlineOfflineSettings;
import app.billing.Base64;
import app.billing.PurchaseInfo;
import app.billing.PurchaseManager;
import app.poi.model.RegistrationClient.RegistrationResult;
import poi.cache.CacheManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps session and login state in public fields that any thread may read or write; getInstance
 * hands out the static instance.
 */
public class PoiServerClient {

	static public interface Tag {

	}

	public class Counters {
		public int first;
		public int second;
		public int third;
		public int fourth;
		public int fifth;
		public int sixth;
	}

	/**
	 * Listeners steer paging: returning false from onPageInfo stops before any item is delivered,
	 * and returning false from onPoi ends the loop, after which the query methods report false.
	 */
	public static interface PoiResultListener {
		boolean onPoi(Poi poi, Object tag);

		boolean onPageInfo(int total, int offset, int limit, String date, Object tag);
	}

	/**
	 * Same contract for categories: false from onCategoryPageInfo skips every item, and false from
	 * onCategory ends the loop early; the category methods return nothing, so callers only see
	 * what the listener received.
	 */
	public static interface CategoryResultListener {
		boolean onCategory(Category poi, Object tag);

		boolean onCategoryPageInfo(int total, int offset, int limit, String date, Object tag);
	}

	/**
	 * Parameter name and value of the server session, read from the auth.json reply; authenticate
	 * nulls both before each handshake, and most request methods return early while either is
	 * null.
	 */
	public String sessionParamName;
	public String sessionId;
	/**
	 * userId and userUrl come from the user login reply in authenticate; buyProduct needs userUrl
	 * and userId, and fetchActivations builds its URL from userUrl.
	 */
	public String userId;
	public String userUrl;

	/**
	 * Users resource taken from the authenticated reply; registerUser sends registrations there
	 * and findAnonymousGuest builds its get_user URL from it.
	 */
	public String userResource;

	/**
	 * Set by buyProduct to the purchase URL plus a Base64 payload, and extended with the error
	 * body when the purchase post fails.
	 */
	public String purchaseLog;

	/**
	 * True only after the user login post in authenticate answers authenticated=1; connectionState
	 * can be 2 while this is still false, for example when no email or password is known.
	 */
	public boolean loggedIn = false;

	public static PoiServerClient instance = new PoiServerClient();

	/**
	 * 0 when not connected, 1 while a ConnectTask runs, 2 after authenticate returned true; every
	 * connected check in this class compares against 2.
	 */
	public AtomicInteger connectionState = new AtomicInteger(0);

	/**
	 * connectLock serialises the handshake: ConnectTask.run holds it around authenticate and then
	 * signals connectCondition, which wakes the thread that started the task from connectLocked.
	 */
	public final Lock connectLock = new ReentrantLock();
	public final Condition connectCondition = connectLock.newCondition();

	public interface ConnectListener {
		void onConnected();

		void onConnectFailed();
	}

	public static PoiServerClient getInstance() {
		return instance;
	}

	/**
	 * Task started by connectLocked and reset to null once its signal has arrived; a non-null
	 * value tells a later connectLocked caller to wait instead of starting another task.
	 */
	public ConnectTask connectTask = null;

	/**
	 * Login data reused by every reconnect; volatile because connectInBackground, connectWith and
	 * authenticate write it from different threads. In authenticate, id is sent as the client,
	 * title feeds hmac and encrypt together with address, iconUrl is the email and description the
	 * password.
	 */
	public volatile PoiItem connectParams;

	/**
	 * Id most recently passed to downVotePoi, -1 until the first down vote; it is set before the
	 * vote request goes out, so it holds even when the vote fails.
	 */
	static public int downVotedPoiId = -1;

	/**
	 * Starts a login without blocking the caller, doing nothing when the client returned by
	 * PoibaseApp already has state 2.
	 */
	public void connectInBackground() {
		if (!PoibaseApp.instance.getServerClient().connectedOrReconnect(false)) {

			PoiServerClient s = PoibaseApp.instance.getServerClient();

			// Email and password come from the default shared preferences, empty strings when
			// never stored; the listener does nothing and visible is false, so startConnectTask
			// skips the login when state is already 2.
			s.connectParams = new PoiItem(GeoUtils.getAppKey(),
					GeoUtils.getApiKey(), "YOUR_CIPHER_IV__",
					new ConnectListener() {
						@Override
						public void onConnected() {
						}

						@Override
						public void onConnectFailed() {
						}
					}, false, PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).getString("key_settings_email", ""),
							PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).getString("key_settings_password", ""));

			// The prepared client is handed to a SyncThread, which runs apart from the caller.
			new SyncThread(s).start();
		}
	}

	/**
	 * Assigned only when the user login post inside authenticate fails, so it holds the last
	 * failed login reply; read through getLastResponse.
	 */
	public static HttpApi.Response lastResponse = null;

    /**
     * Group tree shared by all callers and all instances; filled from the server or from the
     * allgroups.set file, and replaced only on reload or while it is still null.
     */
    public static ArrayList<CategoryGroup> cachedGroups = null;

    /**
     * Returns the cached group tree, loading it first from allgroups.set or from the server, and
     * keeps that file current with a background download. With a non-empty tokenId the children of
     * the matching group are returned instead of the whole tree; null means nothing could be
     * loaded or the group was not found.
     */
    public ArrayList<CategoryGroup> loadGroups(String tokenId, boolean reload, boolean startup) {

        if (cachedGroups == null || reload) {

            boolean update = reload;

            String res = null;
            // Built here only for the background download below; it stays null when no session
            // exists yet and the cached file is used.
            if (sessionParamName != null && sessionId != null) {
                res = "https://" + BaseUrlResolver.getBaseUrl() + "ps/groups" + ".json?"
                        + sessionParamName + "=" + sessionId
                        + "&" + "" + "&attributes=categories,name,icons/standard";

                String debugOut = "calling url allgroups: " + res;
            }

            File file = new File(PoibaseApp.instance.getFilesDir(), "allgroups.set");
            if (!file.exists()) {

                // Without a cached file the server is the only source, so a failed connection or a
                // missing session gives null.
                if (!connectedOrReconnect(true) || sessionParamName == null || sessionId == null) {
                    return null;
                }

                res = "https://" + BaseUrlResolver.getBaseUrl() + "ps/groups" + ".json?"
                        + sessionParamName + "=" + sessionId
                        + "&" + "" + "&attributes=categories,name,icons/standard";

                // Same pattern as every request in this class: on a null reply or a code other
                // than 200, reconnect once and repeat the identical request once.
                HttpApi.Response response = HttpApi.request(res, "GET");
                if (response == null || response.code != 200) {
                    if (!reconnect()) {
                        return null;
                    }

                    response = HttpApi.request(res, "GET");
                    if (response == null || response.code != 200) {
                        return null;
                    }
                }

                // A successful parse also sets update, so the same URL is fetched again in the
                // background and written to allgroups.set; a parse failure leaves cachedGroups as
                // it was.
                try {
                    cachedGroups = CategoryGroup.parseList(response.body);
                    update = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}
			else {
				BufferedReader r = null;
				try {
					// The whole JSON is expected on the first line of the file; an empty file
					// leaves cachedGroups as it was, and any read or parse error returns null at
					// once.
					r = new BufferedReader(new FileReader(file), 65536);
					String line = r.readLine();
					String fileAnswer = "file groups answer: " + line;

					if (line != null) {
						cachedGroups = CategoryGroup.parseList(new JSONObject(line));
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
				finally {
					if (r != null) {
						try {
							r.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// 7 * 24 * 3600 * 1000 = 604,800,000 ms, seven days; an older file is still used
				// for this call but refreshed in the background, except while startup is true.
				if ((new Date().getTime() - (file.lastModified()) > 7 * 24 * 3600 * 1000) && !startup) {
					update = true;
				}
			}

            // The download only rewrites allgroups.set; cachedGroups is not touched, so the new
            // data shows on a later call with reload set or in a new process.
            if (update) {
                final String groupsUrl = res;
                Thread dlThread = new Thread(new Runnable() {
                    public void run() {
                        AppUtils.downloadToFilesDir(groupsUrl, "allgroups.set");
                    }
                });

                dlThread.start();
            }
        }

        if (cachedGroups == null) {
            return null;
        }

        // findGroupSubtree returns the children of the matching group, not the group itself, so a
        // leaf group or an unknown id also gives null.
        if (tokenId != null && tokenId.length() != 0) {
            return findGroupSubtree(cachedGroups, tokenId);
        }

        return cachedGroups;
    }

	/**
	 * Keeps the groups that hold a whitelisted category somewhere below them and prunes their
	 * children the same way; returns null rather than an empty list when nothing matches or list
	 * is null.
	 */
	public final ArrayList<CategoryGroup> filterGroupTree(ArrayList<CategoryGroup> list, HashSet<Integer> whitelist) {
		ArrayList<CategoryGroup> filtered = null;

		if (list != null) {
			for (CategoryGroup grp : list) {
				if (matchesCategories(grp, whitelist)) {
					if (filtered == null) {
						filtered = new ArrayList<CategoryGroup>(list.size());
					}
					filtered.add(grp);
				}
			}

			// Children are pruned only after their parent passed, and grp.groups is reassigned in
			// place, so the groups passed in are changed; filterGroups therefore hands this method
			// copies.
			if (filtered != null) {
				for (CategoryGroup grp : filtered) {
					if (grp.groups != null) {
						grp.groups = filterGroupTree(grp.groups, whitelist);
					}
				}
			}
		}

		return filtered;
	}

	// true if the group or one of its subgroups holds a category from the whitelist
	public final boolean matchesCategories(CategoryGroup grp, HashSet<Integer> whitelist) {
		boolean matches = false;

		if (grp != null && whitelist != null) {
			if (grp.rights != null) {
				for (CategoryGroup.Permission perm : grp.rights) {
					if (whitelist.contains(perm.categoryId)) {
						matches = true;
						break;
					}
				}
			}

			// Subgroups are searched only when the group's own rights gave no match; a null group
			// or null whitelist always yields false.
			if (!matches && grp.groups != null) {
				for (CategoryGroup child : grp.groups) {
					matches = matchesCategories(child, whitelist);
					if (matches) {
						break;
					}
				}
			}
		}

		return matches;
	}

	/**
	 * Returns a pruned copy of groups holding only whitelisted categories, with single-child
	 * levels skipped; null when groups is null or nothing matches.
	 */
	public ArrayList<CategoryGroup> filterGroups(ArrayList<CategoryGroup> groups, final HashSet<Integer> whitelist) {
		ArrayList<CategoryGroup> filtered = null;
		if (groups != null) {
			// The top-level groups are replaced by grp.copy() results because filterGroupTree
			// reassigns the groups field of each group it keeps.
			filtered = new ArrayList<CategoryGroup>(groups.size());
			for (CategoryGroup grp : groups) {
				filtered.add(grp.copy());
			}
		}

		filtered = filterGroupTree(filtered, whitelist);

		if (filtered != null) {
			// Descends while exactly one group remains and it has children: [A[B, C]] becomes [B,
			// C], and [A[B[D, E]]] becomes [D, E]; a single leaf group stays as it is.
			while (filtered.size() == 1 && filtered.get(0).groups != null) {
				filtered = filtered.get(0).groups;
			}
		}
		return filtered;
	}

	/**
	 * Walks the tree depth first and loads the icon of each group before those of its children.
	 */
	public void showGroupTree(ArrayList<CategoryGroup> groups) {
		if (groups != null) {
			for (CategoryGroup grp : groups) {
				SelectOvActivity.loadIcon(grp);
				showGroupTree(grp.groups);
			}
		}
	}

	/**
	 * Reports state 2 without attempting a reconnect.
	 */
	public boolean isConnected() {
		return connectedOrReconnect(false);
	}

	/**
	 * Forces a new handshake with the stored connectParams and blocks until it ends; false when no
	 * parameters were ever set.
	 */
	public boolean reconnect() {
		return connectLocked(true);
	}

	/**
	 * Replaces the stored login data before connecting, so every later reconnect uses item too.
	 */
	public boolean connectWith(PoiItem item) {
		this.connectParams = item;
		return connectLocked(true);
	}

	// replaces an outdated session id in the url with the current one
	public String updateSessionId(String url) {
		if (sessionParamName != null && sessionId != null
				&& (url.contains("&" + sessionParamName + "=") || url.contains("?" + sessionParamName + "="))) {
			// Takes the text after the parameter name up to the next ampersand, so for a parameter
			// named sid "...?sid=abc&x=1" yields abc, which becomes the session id when it
			// differs.
			int index = url.indexOf(sessionParamName + "=");
			String oldId = url.substring((sessionParamName + "=").length() + index);
			if (oldId.contains("&")) {
				oldId = oldId.substring(0, oldId.indexOf("&"));
			}

			if (oldId.compareTo(sessionId) != 0) {
				String debugOut = "******* updateSessionID: " + oldId + "/" + sessionId;
				// String.replace swaps every occurrence of the old id text in the whole URL, not
				// just the parameter value.
				url = url.replace(oldId, sessionId);
				String newUrlOut = "******* updateSessionID, new URL: " + url;
			}
		}
		return url;
	}

	/**
	 * Blocks until a handshake has finished and returns whether state is 2. The first caller
	 * starts a ConnectTask and waits for its signal; a caller that finds the lock taken waits for
	 * the holder to let go and then reads the state.
	 */
	public final boolean connectLocked(boolean visible) {
		if (this.connectParams == null) {
			// nicht connecten, wenn keine Parameter gesetzt sind.
			return false;
		}

		// tryLock decides the role: the winner may start the task, any other caller goes to the
		// waiting branch below.
		if (connectLock.tryLock()) {
			try {
				// startConnectTask may return null, when state is already 2 and visible is false
				// or when state is 1, and then there is nothing to wait for.
				if (this.connectTask == null) {
					this.connectParams.visible = visible;
					String debugOut = "start connect, force: " + visible;
					this.connectTask = startConnectTask(this.connectParams);
				}

				if (this.connectTask != null) {
					// await releases connectLock, which lets ConnectTask.run take it for
					// authenticate; the signal comes only after the task has stored the new state.
					connectCondition.await();
					// Cleared so the next call starts a fresh task instead of waiting for a signal
					// that has already come.
					this.connectTask = null;
				}

				if (this.connectionState.get() != 2) {
					return false;
				}
				return true;
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.out.println("awaiter interrupted");
				return false;
			} finally {
				connectLock.unlock();
			}
		}
		else {
			// another thread is connecting, wait until it is finished
			try {
				// lock() blocks until the holder, another connectLocked caller or the ConnectTask,
				// releases it; it is let go at once because only the wait matters here.
				connectLock.lock();
			}
			catch (Exception e) {
				e.printStackTrace();
				System.out.println("awaiter interrupted (2)");
			}
			finally {
				connectLock.unlock();
			}

			String debugOut = "other thread reconnect finished: " + (this.connectionState.get() == 2);

			return (this.connectionState.get() == 2);
		}
	}

	/**
	 * Returns true only when state is 2; with reconnect set and state not 2, a blocking handshake
	 * is tried first.
	 */
	public boolean connectedOrReconnect(boolean reconnect) {
		if (reconnect && this.connectionState.get() != 2) {
			String debugOut = "mConnectionState: " + this.connectionState.toString();
			reconnect();
		}
		return this.connectionState.get() == 2;
	}

	/**
	 * Starts a login thread and returns its task, or null when no login is needed or one is
	 * already running.
	 */
	public final ConnectTask startConnectTask(PoiItem item) {

		// An invisible request does not log in again when already connected, while visible
		// requests from reconnect and connectWith always do.
		if (connectionState.get() == 2 && !item.visible) {
            return null;
		}

		if (connectionState.get() == 1) {
			// login is in progress already
			return null;
		}

		// State 1 is set before the thread starts, so a concurrent caller sees a login in progress
		// and gets null instead of a second task.
		this.connectionState.set(1);
		ConnectTask task = new ConnectTask(item);
		new Thread(task).start();
		return task;

	}

	/**
	 * Runs the full login on the calling thread: client auth.json, then the hash check against the
	 * auth resource, then an optional user login with the stored email and password. Returns true
	 * once the client is authenticated, even if the user login did not succeed; on any failed step
	 * syncAccount runs and false is returned.
	 */
	static public boolean authenticate(PoiServerClient client, PoiItem item) {
		HttpApi.Response r;

		// Login and session fields are reset first, so a failed handshake never leaves the old
		// session in place.
		client.loggedIn = false;

		String res = "https://" + BaseUrlResolver.getBaseUrl() + "auth." + "json" + "?" + "client" + "=" + item.id;
		boolean result = false;
		client.userId = null;
		client.userUrl = null;
		client.sessionParamName = null;
		client.sessionId = null;

		client.connectParams = item;

		r = HttpApi.request(res, "GET");

		// When the server cannot be reached, the client falls back: if any warner route lacks its
		// daily data, or there are no routes at all, a ClearCacheTask starts at lowest priority.
		if (r == null || r.code != 200) {
			client.syncAccount();

            boolean fullySynched = false;
            for (RouteLayer route : WarnerRouteManager.instance.warnerRoutes) {
                if (!route.dailyLoaded) {
                    fullySynched = false;
                    break;
                }
                fullySynched = true;
            }

            if (!fullySynched) {
                AccessRules.isSearchAllowed();
                Thread t = new Thread(new ClearCacheTask(client));
                t.setPriority(Thread.MIN_PRIORITY);
                t.start();
            }

            return result;
		}

		try {
			String checksum = r.body.getString("checksum");
			JSONObject _client = r.body.getJSONObject("client");

			// The valid field must be the string 1; anything else counts as a rejected client.
			if (!_client.getString("valid").equals("1")) {
				client.syncAccount();
			}
			else {
				JSONObject _auth = _client.getJSONObject("auth");
				String authResource = _auth.getString("resource");

				JSONObject _session = r.body.getJSONObject("session");
				client.sessionId = _session.getString("id");
				client.sessionParamName = _session.getString("parameter");

				// The hash sent back is hmac of item.title and the checksum from the first reply,
				// and the new session is already attached to this request.
				String url = authResource + "?" + "hash" + "="
						+ HttpApi.hmac(item.title, checksum) + "&"
						+ client.sessionParamName + "=" + client.sessionId;

				HttpApi.Response authResult = HttpApi.request(url, "GET");

				if (authResult == null || authResult.code != 200) {
					client.syncAccount();
				}
				else {
					String auth_result_str = authResult.body.getString("authenticated");

					if (!auth_result_str.equals("1")) {
						client.syncAccount();
					}
					else {
                        // From here on the client counts as authenticated; the login time is saved
                        // and local data work starts on a low-priority thread before the user
                        // step.
                        AppSettings.saveLoginTimestamps(PoibaseApp.instance);

                        AccessRules.isSearchAllowed();
                        Thread t = new Thread(new ClearLocalCacheTask(client));
                        t.setPriority(Thread.MIN_PRIORITY);
                        t.start();

                        CampingFilters.ratingStore.refreshRatings();

						// A missing users, auth, required or resource field throws JSONException,
						// which the catch below turns into a failed login.
						JSONObject _users = authResult.body.getJSONObject("users");
						client.userResource = _users.getString("resource");
						JSONObject _users_auth = _users.getJSONObject("auth");
						String usersRequiredAuth = _users_auth.getString("required");
						String usersAuthResource = _users_auth.getString("resource");

						// With no email or password stored, findAnonymousGuest may fill
						// item.iconUrl and item.description from the active order id.
						if (item.iconUrl == null || item.description == null || item.description.length() == 0 || item.iconUrl.length() == 0) {
							client.findAnonymousGuest(item);
						}

						if (item.iconUrl != null && item.description != null) {
							if (item.description.length() != 0 && item.iconUrl.length() != 0) {
								// Password and email are encrypted with item.title and
								// item.address and Base64 encoded before the post; the order id
								// goes along as external_id[cockpit_id], empty when no order is
								// active.
								String profilePwd = Base64.encode(HttpApi.encrypt(item.description, item.title, item.address));
								String profileMail = Base64.encode(HttpApi.encrypt(item.iconUrl, item.title, item.address));
								String orderId = (PurchaseManager.getActiveOrderId() != null && PurchaseManager.getActiveOrderId().length() > 0) ? PurchaseManager.getActiveOrderId() : "";
								List<NamedValue> profileParams = new ArrayList<NamedValue>(4);
								profileParams.add(new NamedValue(client.sessionParamName, client.sessionId));
								profileParams.add(new NamedValue("email", profileMail));
								profileParams.add(new NamedValue("password", profilePwd));
								profileParams.add(new NamedValue("external_id[cockpit_id]", orderId));
								HttpApi.Response res2 = HttpApi.post(usersAuthResource, profileParams);

								if (res2 == null || res2.code != 200) {
									lastResponse = res2;
									client.syncAccount();
									return result;
								}

								String userAuthenticated = res2.body.getString("authenticated");
								// loggedIn follows the server's answer, while the method still
								// returns true below even when the user was not authenticated.
								client.loggedIn = userAuthenticated.equals("1");

								JSONObject users = res2.body.getJSONObject("user");
								client.userId = users.getString("id");
								client.userUrl = users.getString("resource");

								// Data loading and option updates run on their own lowest-priority
								// threads, so authenticate returns without waiting for them.
								Thread th = new Thread(new LoadDataTask(client));
								th.setPriority(Thread.MIN_PRIORITY);
								th.start();

								Thread th2 = new Thread(new ApplyOptionTask(client));
								th2.setPriority(Thread.MIN_PRIORITY);
								th2.start();
							}
							else {
								// Email and password exist but are empty: both toggles are
								// switched off and only LoadDataOnlyTask runs.
								PoibaseApp.instance.speedCamsToggle.setManualState(false);
								PoibaseApp.instance.dieselToggle.setManualState(false);
								(new Thread(new LoadDataOnlyTask(client))).start();
							}
						}
						else if (usersRequiredAuth.equals("1")) {
							client.syncAccount();
							return result;
						}

						result = true;
					}
				}
			}
		}
		catch (JSONException e) {
			// Any missing field in a reply ends here, with result still false.
			client.syncAccount();
		}

        return result;
    }

    /**
     * Static entry point that runs syncAccount on the given client.
     */
    public static void syncAccountFor(PoiServerClient client) {
        client.syncAccount();
    }

    /**
     * Runs only when AppUtils.isOfflineAccess is true: sends the license update and refreshes the
     * diesel toggle while the speed cam toggle is disabled.
     */
    public final void syncAccount() {
        boolean signIn = AppUtils.isOfflineAccess();
        if (signIn) {
            PoibaseApp.instance.sendLicenseInfoUpdate();

            if (!PoibaseApp.instance.speedCamsToggle.isEnabled()) {
                PoibaseApp.instance.dieselToggle.refreshState();
            }
        }
    }

	/**
	 * Posts a category query and streams the categories to the listener; it returns silently on a
	 * missing connection, session or query, and after the single retry fails.
	 */
	public void fetchCategoriesOnline(PoiQuery query, CategoryResultListener l, Object tag) {

		if (!connectedOrReconnect(true))
			return;

		if (query == null) {
			return;
		}

		if (sessionParamName == null || sessionId == null) {
			return;
		}

		// The session also goes into the body through extraKey and extraValue, besides the query
		// string of the URL.
		query.extraKey = sessionParamName;
		query.extraValue = sessionId;
		List<NamedValue> paramList = query.toParams();
		// A placeholder pair ensures the post always has a body when the query yields no
		// parameters.
		if (paramList.size() == 0) {
			paramList.add(new NamedValue("dummy_for_body", "1"));
		}

		String url = "https://" + BaseUrlResolver.getBaseUrl() + "ps/categories" + ".json" + "?" + sessionParamName + "=" + sessionId;

		HttpApi.Response result = HttpApi.post(url, paramList);
		if (result != null) {
			String debugOut = "category-url response code: " + result.code;
		}

		if (result == null || result.code != 200) {
			if (!reconnect()) {
				return;
			}

			result = HttpApi.post(url, paramList);
			if (result == null || result.code != 200) {
				return;
			}
		}

		try {
			JSONObject list = result.body.getJSONObject("list");
			int total = list.getInt("total");
			int limit = list.getInt("limit");
			int offset = list.getInt("offset");
			String date = list.getString("current_datetime");

			// A null listener ends the call here, so the reply is parsed but nothing is delivered.
			if (l == null || !l.onCategoryPageInfo(total, offset, limit, date, tag)) {
				return;
			}

			JSONArray poilist = list.getJSONArray("categories");
			for (int i = 0; i < poilist.length(); i++) {
				JSONObject poiObject = poilist.getJSONObject(i);
				Category poi = Category.fromJson(poiObject);

				// Entries of this type are skipped and never reach the listener.
				if (poi.type.compareToIgnoreCase("related_categories_of_collection") == 0) {
					continue;
				}

				if (!l.onCategory(poi, tag)) {
					break;
				}
			}
		} catch (JSONException e) {
			AppUtils.noOp();
		}
		catch (Exception e) {
		}
	}

	/**
	 * Same request as fetchCategoriesOnline, but each delivered category is also bound to an
	 * insert into valuestbl inside one transaction, and the server time is kept as the categories
	 * timestamp the first time.
	 */
	public void cacheCategories(PoiQuery query, CategoryResultListener l, Object tag) {

		if (!connectedOrReconnect(true))
			return;

		if (query == null) {
			return;
		}

		if (sessionParamName == null || sessionId == null) {
			return;
		}

		query.extraKey = sessionParamName;
		query.extraValue = sessionId;
		List<NamedValue> paramList = query.toParams();
		if (paramList.size() == 0) {
			paramList.add(new NamedValue("dummy_for_body", "1"));
		}

		String url = "https://" + BaseUrlResolver.getBaseUrl() + "ps/categories" + ".json" + "?" + sessionParamName + "=" + sessionId;

		HttpApi.Response result = HttpApi.post(url, paramList);
		if (result == null || result.code != 200) {
			if (!reconnect()) {
				return;
			}

			result = HttpApi.post(url, paramList);
			if (result == null || result.code != 200) {
				return;
			}
		}

        Long oldestTimestamp = 0L;

		CategoryDao cd = new CategoryDao();
		SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
		// The transaction wraps all inserts; endTransaction in finally commits only if
		// setTransactionSuccessful ran, so an early return or an unexpected exception rolls the
		// inserts back.
		db.beginTransactionNonExclusive();

		SQLiteStatement stmt = db.compileStatement("INSERT INTO valuestbl(row,col,val) VALUES (?, ?, ?)");

		try {
			JSONObject list = result.body.getJSONObject("list");
			int total = list.getInt("total");
			int limit = list.getInt("limit");
			int offset = list.getInt("offset");
			String date = list.getString("current_datetime");

			// Returning here skips setTransactionSuccessful, so nothing is written when the
			// listener refuses the page.
			if (l == null || !l.onCategoryPageInfo(total, offset, limit, date, tag)) {
				return;
			}

            // Only when no timestamp was ever saved: the server's current_datetime is parsed, with
            // the current time passed as the default, and stored after the loop.
            if (AppSettings.categoriesTimestamp == 0) {
                oldestTimestamp = AppUtils.getTimeOrDefault(AppUtils.parseIsoDate(date), System.currentTimeMillis());
            }

            JSONArray poilist = list.getJSONArray("categories");
			for (int i = 0; i < poilist.length(); i++) {
				JSONObject poiObject = poilist.getJSONObject(i);
				Category poi = Category.fromJson(poiObject);

				if (poi.type.compareToIgnoreCase("related_categories_of_collection") != 0) {
					// Rows are bound before the listener is asked, so a category that makes
					// onCategory return false is still handed to bindValues.
					cd.bindValues(stmt, poi);

					if (!l.onCategory(poi, tag))
						break;
				}
			}

            if (oldestTimestamp != 0) {
                String debugOut = "new OldestCategoryTimestamp: " + Long.toString(oldestTimestamp);
				AppSettings.categoriesTimestamp = oldestTimestamp;
				AppSettings.saveCategoriesTimestamp(PoibaseApp.instance);
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			// A JSON error still commits, keeping the rows bound before the bad entry.
			db.setTransactionSuccessful();
			AppUtils.noOp();
		}
		catch (Exception e) {
			// Any other exception rolls the whole transaction back.
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Fetches every category of one group with rights and stats and returns them as a list; null
	 * on no connection, no session, a failed retry or a parse error.
	 */
	public ArrayList<Category> fetchGroupCategories(String groupId) {
		if (!connectedOrReconnect(true))
			return null;

		if (sessionParamName == null || sessionId == null) {
			return null;
		}

		// limit=0 is passed to the server in the query string, together with the rights and stats
		// attributes.
		String res = "https://" + BaseUrlResolver.getBaseUrl() + "ps/groups" + "/" + groupId + "/categories"
				+ ".json?" + sessionParamName + "=" + sessionId
				+ "&attributes=settings/pois/rights,stats&limit=0";

		HttpApi.Response response = HttpApi.request(res, "GET");

		if (response == null || response.code != 200) {
			if (!reconnect()) {
				return null;
			}

			response = HttpApi.request(res, "GET");
			if (response == null || response.code != 200) {
				return null;
			}
		}

		try {
			JSONObject list = response.body.getJSONObject("list");
			int total = list.getInt("total");
			int limit = list.getInt("limit");
			int offset = list.getInt("offset");

			// total from the reply only sizes the list; the loop adds whatever the categories
			// array holds.
			ArrayList<Category> resultList = new ArrayList<Category>(total);

			JSONArray poilist = list.getJSONArray("categories");
			for (int i = 0; i < poilist.length(); i++) {
				JSONObject poiObject = poilist.getJSONObject(i);
				Category poi = Category.fromJson(poiObject);

				// Categories whose poiId WarnerRouteManager already contains are left out, as are
				// related_categories_of_collection entries.
				if (WarnerRouteManager.instance.containsCode(poi.poiId)) {
					continue;
				}

				if (poi.type.compareToIgnoreCase("related_categories_of_collection") != 0) {
					resultList.add(poi);
				}
			}

			return resultList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Depth-first search that returns the first group, at any level, whose id equals id; null if
	 * none does.
	 */
	public final CategoryGroup findGroup(ArrayList<CategoryGroup> groups, String id) {

		if (groups != null) {
			for (CategoryGroup grp : groups) {
				if (grp.id.compareTo(id) == 0)
					return grp;

				if (grp.groups != null) {
					CategoryGroup found = findGroup(grp.groups, id);
					if (found != null)
						return found;
				}
			}
		}

		return null;
	}

	/**
	 * Adds the category ids of grp's rights and of all its subgroups to map; duplicates collapse
	 * because map is a set.
	 */
	public final void collectCategoryIds(CategoryGroup grp, HashSet<Integer> map) {

		if (grp != null) {
			if (grp.rights != null) {
				for (CategoryGroup.Permission perm : grp.rights) {
					map.add(perm.categoryId);
				}
			}

			if (grp.groups != null) {
				for (CategoryGroup g : grp.groups) {
					collectCategoryIds(g, map);
				}
			}
		}
	}

	/**
	 * Collects category ids whose group or category name contains matchstr, ignoring case, using
	 * the current language's group name.
	 */
	public final void collectMatchingCategories(ArrayList<CategoryGroup> groups, HashSet<Integer> map, String matchstr) {

		if (groups != null) {
			for (CategoryGroup grp : groups) {
				// A matching group name takes its whole subtree at once and skips the per-category
				// checks below it.
				if (grp.names.get(AppUtils.getLanguageCode()).toLowerCase().contains(matchstr.toLowerCase())) {
					collectCategoryIds(grp, map);
				} else {
					if (grp.rights != null) {
						for (CategoryGroup.Permission perm : grp.rights) {
							// Only categories present in CacheManager.poiCache can match by their
							// own name; missing ones are ignored.
							Category poi = CacheManager.poiCache.getPoi(perm.categoryId);
							if (poi != null && poi.name != null) {
								if (poi.name.toLowerCase().contains(matchstr.toLowerCase())) {
									map.add(perm.categoryId);
								}
							}
						}
					}

					collectMatchingCategories(grp.groups, map, matchstr);
				}
			}
		}
	}

	/**
	 * grpId is used as the search text for collectMatchingCategories, run over the
	 * whitelist-filtered copy of groups.
	 */
	public HashSet<Integer> getOfflineCategoryIds(ArrayList<CategoryGroup> groups, String grpId, HashSet<Integer> whitelist) {
        HashSet<Integer> map = new HashSet<Integer>(200);

		collectMatchingCategories(filterGroups(groups, whitelist), map, grpId);

		return map;
	}

	/**
	 * Lists the cached categories in the direct rights of the group with id grpId that are also in
	 * whitelist; subgroups are not searched, and an unknown id gives an empty list.
	 */
	public ArrayList<Category> getOfflineCategories(ArrayList<CategoryGroup> groups, String grpId, HashSet<Integer> whitelist) {
		ArrayList<Category> list = new ArrayList<Category>(50);

		CategoryGroup origGroup = findGroup(groups, grpId);
		if (origGroup != null) {
			for (CategoryGroup.Permission perm : origGroup.rights) {
				String checkOut = "added category offline check: " + perm.categoryId;

				if (whitelist.contains(perm.categoryId)) {
					String addedOut = "added category offline: " + perm.categoryId;

					Category poi = CacheManager.poiCache.getPoi(perm.categoryId);
					if (poi != null) {
						list.add(poi);
					}
					else {
						String missingOut = "**** ATTENTION, Category-ID missing in cache: " + perm.categoryId;
					}
				}
			}
		}

		return list;
	}

	/**
	 * Fetches up to 101 categories matching filter, without related_categories_of_collection
	 * entries and codes known to WarnerRouteManager; null on any failure.
	 */
	public ArrayList<Category> fetchCategories(String filter) {

		if (!connectedOrReconnect(true))
			return null;

		if (sessionParamName == null || sessionId == null) {
			return null;
		}

		// filter is appended as raw query text, so the caller must pass it already in name=value
		// form and encoded.
		String res2 = "https://" + BaseUrlResolver.getBaseUrl() + "ps/categories" + ".json" + "?" + sessionParamName
				+ "=" + sessionId + "&limit=" + 101 + "&" + filter
				+ "&attributes=settings/pois/rights,stats";

		HttpApi.Response response = HttpApi.request(res2, "GET");

		if (response == null || response.code != 200) {
			if (!reconnect()) {
				return null;
			}

			response = HttpApi.request(res2, "GET");
			if (response == null || response.code != 200) {
				return null;
			}
		}

		try {
			JSONObject list = response.body.getJSONObject("list");
			int total = list.getInt("total");
			int limit = list.getInt("limit");
			int offset = list.getInt("offset");

			ArrayList<Category> resultList = new ArrayList<Category>(total);

			JSONArray poilist = list.getJSONArray("categories");
			for (int i = 0; i < poilist.length(); i++) {
				JSONObject poiObject = poilist.getJSONObject(i);
				Category poi = Category.fromJson(poiObject);

				if (poi.type.compareToIgnoreCase("related_categories_of_collection") == 0) {
					continue;
				}

				if (WarnerRouteManager.instance.containsCode(poi.poiId)) {
					continue;
				}

				resultList.add(poi);
			}

			return resultList;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * OnlineOfflineSettings decides the source: while POIs are not enabled there the server is
	 * asked, otherwise the local database.
	 */
	public boolean queryPois(PoiQuery cq, PoiResultListener l, Object tag) {
		if (cq == null) {
			return false;
		}

		if (!OnlineOfflineSettings.OnlineOfflineSettingsHolder.instance.isPoisEnabled()) {
			return queryPoisFromServer(cq, l, tag);
		}
		else
			return queryLocalPois(cq, l, tag);
	}

	/**
	 * forceServer bypasses that setting and always asks the server.
	 */
	public boolean queryPoisEither(PoiQuery cq, PoiResultListener l, Object tag, boolean forceServer) {

		if (!forceServer)
			return queryPois(cq, l, tag);
		else
			return queryPoisFromServer(cq, l, tag);
	}

	/**
	 * Posts the query to ps/pois/post.json and streams the parsed POIs to the listener; true only
	 * when every POI was delivered and accepted.
	 */
	public boolean queryPoisFromServer(PoiQuery cq, PoiResultListener l, Object tag) {
		if (!connectedOrReconnect(true))
			return false;

		if (cq == null) {
			return false;
		}

		if (sessionParamName == null || sessionId == null) {
			return false;
		}

		// cq.buildParams(false) makes the body while the session travels in the URL; here
		// cq.extraKey is not set.
		List<NamedValue> paramList = cq.buildParams(false);

		if (paramList.size() == 0) {
			paramList.add(new NamedValue("dummy_for_body", "1"));
		}

		String url = "https://" + BaseUrlResolver.getBaseUrl() + "ps/pois/post.json" + "?" + sessionParamName + "=" + sessionId;

		long requestStart = new Date().getTime();
		HttpApi.Response result = HttpApi.post(url, paramList);
		String debugOut = "query-pois URL RETURN: " + (new Date().getTime() - requestStart) + "ms / " + url;

		long parseStart = new Date().getTime();
		if (result == null || result.code != 200) {
			if (!reconnect()) {
				return false;
			}

			result = HttpApi.post(url, paramList);
			if (result == null || result.code != 200) {
				return false;
			}
		}

		JSONObject body = result.body;
		if (body == null) {
			return false;
		}

		try {
			JSONObject list = body.getJSONObject("list");
			int total = list.getInt("total");
			int limit = list.getInt("limit");
			int offset = list.getInt("offset");
			String date = list.getString("current_datetime");

			// A null listener makes the call return false even after a successful request.
			if (l == null || !l.onPageInfo(total, offset, limit, date, tag)) {
				return false;
			}

			JSONArray poilist = list.getJSONArray("pois");
			for (int i = 0; i < poilist.length(); i++) {
				if (!l.onPoi(Poi.fromJson(poilist.getJSONObject(i)), tag)) {
					return false;
				}
			}
		}
		catch (JSONException e) {
			AppUtils.noOp();
			e.printStackTrace();
			return false;
		}

		String finishOut = "finish queryfromserver: " + (new Date().getTime() - parseStart) + "ms / " + url;
		return true;
	}

	/**
	 * Asks the server for deleted POIs and reports each one as a Poi with only poiId set; unlike
	 * the other queries, the listener may be null here.
	 */
	public boolean queryDeletedPois(PoiQuery cq, PoiResultListener l, Object tag) {
		if (cq == null) {
			return false;
		}

		if (!connectedOrReconnect(true))
			return false;

		if (sessionParamName == null || sessionId == null) {
			return false;
		}

		List<NamedValue> paramList = cq.buildParams(false);

		if (paramList.size() == 0) {
			paramList.add(new NamedValue("dummy_for_body", "1"));
		}

		String url = "https://" + BaseUrlResolver.getBaseUrl() + "ps/pois/deleted" + ".json" + "?" + sessionParamName + "=" + sessionId;

		String debugOut = "query-deleteted-pois URL: "+url;

		HttpApi.Response result = HttpApi.post(url, paramList);
		if (result == null || result.code != 200) {
			if (!reconnect()) {
				return false;
			}

			result = HttpApi.post(url, paramList);
			if (result == null || result.code != 200) {
				return false;
			}
		}

		try {
			String answer = "deleted returned: " + result.body;

			JSONObject list = result.body.getJSONObject("list");
			int total = list.getInt("total");
			int limit = list.getInt("limit");
			int offset = list.getInt("offset");

			// No date is passed to onPageInfo for this request.
			if (l != null && !l.onPageInfo(total, offset, limit, null, tag)) {
				return false;
			}

			JSONArray poilist = list.getJSONArray("pois");
			for (int i = 0; i < poilist.length(); i++) {
				// An entry without a readable id is still delivered, with poiId left at the value
				// the new Poi starts with.
				Poi poi = new Poi();

				try {
					JSONObject poiObject = poilist.getJSONObject(i);
					poi.poiId = poiObject.getInt("id");
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (l != null && !l.onPoi(poi, tag))
					return false;
			}
			return true;
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Sends a DELETE for one POI with reason and session in the query string; true only when the
	 * reply says deleted is 1.
	 */
	public static boolean performDelete(PoiServerClient client, Activity activity, int poiId, String reason) {
		if (!client.connectedOrReconnect(true))
			return false;

		if (reason == null) {
			return false;
		}

		if (client.sessionParamName == null || client.sessionId == null) {
			return false;
		}

        PoiQuery query = new PoiQuery();
        query.reason = reason;
        query.extraKey = client.sessionParamName;
        query.extraValue = client.sessionId;
        List<NamedValue> paramList = query.buildParams(false);

		// HttpApi.buildQuery turns the PoiQuery parameters into the query string appended after
		// .json.
		String url = "https://" + BaseUrlResolver.getBaseUrl() + "ps/pois" + "/" + poiId + ".json" + HttpApi.buildQuery(paramList);

		String debugOut = "delete-pois URL: " + url;

		HttpApi.Response result = HttpApi.request(url, "DELETE");

		// A 403 shows the limit message and returns false at once, so no reconnect or retry is
		// tried for it.
		if (client.showForbiddenError(activity, result)) {
			return false;
		}

		if (result == null || result.code != 200) {
			if (!client.reconnect()) {
				return false;
			}

			result = HttpApi.request(url, "DELETE");

			if (result == null || result.code != 200) {
				return false;
			}
		}

		try {
			if (result.body != null) {
				String answer = "DELETE return: " + result.body.toString();

				// Any other value of deleted, or a missing field, counts as not deleted.
				boolean updated = result.body.getInt("deleted") == 1;
				return updated;
			}
		}
		catch (JSONException e) {
			AppUtils.noOp();
		}

		return false;
	}

	/**
	 * Posts one vote for poiId with the session in the query string; true only when the reply says
	 * created is 1.
	 */
	public final boolean voteForPoi(PoiQuery cq, int poiId, int vote) {
		if (!connectedOrReconnect(true))
			return false;

		if (cq == null) {
			return false;
		}

		if (sessionParamName == null || sessionId == null) {
			return false;
		}

		cq.extraKey = sessionParamName;
		cq.extraValue = sessionId;
		List<NamedValue> paramList = cq.buildParams(false);

		String url = "https://" + BaseUrlResolver.getBaseUrl() + "ps/pois" + "/votes.json"
				+ HttpApi.buildQuery(paramList);

		List<NamedValue> voteList = new ArrayList<NamedValue>(1);
		// The vote goes as a JSON string in a single form field: vote 1 for POI 42 gives
		// {"value":1,"poi":{"id":42}}.
		String payload = "{\"value\":"+vote+",\"poi\":{\"id\":"+poiId+"}}";
		voteList.add(new NamedValue("vote", payload));

		String debugOut = url + " / " + voteList.toString();

		HttpApi.Response result = HttpApi.post(url, voteList);

		String answer = "";
		if (result != null && result.body != null) {
			answer = result.body.toString();
		}

		if (result == null || result.code != 200) {
			if (!reconnect()) {
				return false;
			}

			result = HttpApi.post(url, voteList);

			if (result == null || result.code != 200) {
				return false;
			}
		}

		try {
			if (result.body != null) {
				boolean updated = result.body.getInt("created") == 1;
				return updated;
			}
		}
		catch (JSONException e) {
		}

		return false;
	}

    /**
     * Confirms a POI with an up vote and marks the cached copy on the map, whether or not the vote
     * reached the server.
     */
    public boolean confirmPoi(int poiId, boolean playSound) {
        // Resetting lastShownMillis to 0 clears SpeedCamNotifier's record of when it last showed
        // something.
        SpeedCamNotifier.lastShownMillis = 0;

		WarningManager soundPlayer = PoiwarnerService.soundPlayer;
		if (soundPlayer != null && playSound) {
			// Speech is queued before the network call, so the user hears it even when the vote
			// then fails.
			soundPlayer.queueSpeech(R.raw.blitzergesichtet, PoibaseApp.instance.getString(R.string.str_cockpitactivity_speedcamseen));
		}

        PoiQuery pq = new PoiQuery();
        boolean r = voteForPoi(pq, poiId, 1);

		// Only POIs held in CacheManager.routeCache get the new up vote time and a map update.
		Poi poi = CacheManager.routeCache.getPoiById(poiId);
		if (poi != null) {
			poi.latestUpVoteTime = System.currentTimeMillis();
			poi.updateOnMap();
		}

        String debugOut = "confirmPOI: " + Boolean.toString(r);
        return r;
    }

	/**
	 * Sends a down vote, recording the id and queueing speech first whenever a sound player
	 * exists.
	 */
	public boolean downVotePoi(int poiId) {
		downVotedPoiId = poiId;

        SpeedCamNotifier.lastShownMillis = 0;

        WarningManager soundPlayer = PoiwarnerService.soundPlayer;
		if (soundPlayer != null) {
			soundPlayer.queueSpeech(R.raw.keinblitzer, PoibaseApp.instance.getString(R.string.str_cockpitactivity_speedcamnotseen));
		}

        PoiQuery pq = new PoiQuery();
        boolean r = voteForPoi(pq, poiId, -1);

        String debugOut = "downVotePOI: " + Boolean.toString(r);

        return r;
    }

	/**
	 * Only code 403 counts: it closes the progress dialog of a BaseActivity and shows the limit
	 * message on the UI thread, then returns true; every other reply returns false.
	 */
	public final boolean showForbiddenError(final Activity activity, HttpApi.Response result) {

		if (result != null && result.code == 403) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					if (activity instanceof BaseActivity) {
						((BaseActivity) activity).toggleProgressDialog(false);
					}
					AppUtils.showMessage(activity.getString(R.string.max_changes_exceeded));
				}

			});
			return true;
		}

		return false;
	}

	/**
	 * Runs performDelete on a new thread and reports the result as a long toast on the activity's
	 * UI thread.
	 */
	public void deletePoi(final Activity activity, final String reason, final int poiId) {
		Thread th = new Thread(new Runnable() {

			@Override
			public void run() {
				String cleanReason = "";

				try {
					// UTF-8 is a standard charset, so the catch is not expected to run; if it did,
					// an empty reason would be sent.
					cleanReason = URLEncoder.encode(reason, StandardCharsets.UTF_8.name());
				} catch (UnsupportedEncodingException e) {
				}

				final String reason = cleanReason;

				boolean r = performDelete(PoiServerClient.this, activity, poiId, reason);

				String message;
				if (r) {
					message = activity.getString(R.string.deletion_successful);
					// Only a confirmed deletion removes the POI from the route cache for the
					// current map state.
					CacheManager.routeCache.remove(PoibaseApp.instance.getPoiUpdater().getMapState(), poiId);
				} else {
					message = activity.getString(R.string.deletion_unsuccessful);
				}

				// The check timer is reset after both success and failure.
				SpeedcamUpdater.resetCheckTimer();

				final String message2 = message;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast toast = Toast.makeText(activity, message2, Toast.LENGTH_LONG);
						toast.show();
					}
				});
			}


		});

		th.start();
	}

	/**
	 * Static wrapper around connectLocked that returns its result.
	 */
	public static boolean connectIfNeeded(PoiServerClient settings, boolean visible) {
		boolean connected = settings.connectLocked(visible);
		return connected;
	}

	/**
	 * Runs authenticate under connectLock, stores the final state and wakes the connectLocked
	 * waiter, then tells the listener in params.type.
	 */
	public class ConnectTask implements Runnable {

		public PoiItem params;

		public ConnectTask(PoiItem params) {
			this.params = params;
		}

		@Override
		public void run() {
			boolean connected = false;
			// Taking the lock here means authenticate starts only after the starting thread is
			// inside await, so its signal cannot be missed.
			connectLock.lock();
			try {
				connected = authenticate(PoiServerClient.this, params);

				if (connected) {
                    connectionState.set(2);
				} else {
                    connectionState.set(0);
				}
			} finally {
				// If authenticate threw, state would still be 1; resetting to 0 lets a later
				// startConnectTask run again.
				if (connectionState.get() == 1) {
                    connectionState.set(0);
				}
				
				// signalAll must come before unlock so the waiter wakes with the new state already
				// visible.
				connectCondition.signalAll();
				connectLock.unlock();
			}

			// The listener is called after the lock is released, so it may call back into this
			// client without waiting on its own handshake.
			final ConnectListener listener = params.type;

			if (listener != null) {
				if (connected) {
					listener.onConnected();
				} else {
					listener.onConnectFailed();
				}
			}
		}
	}

	/**
	 * Lists the user's activations as Credentials; null when not connected, when userUrl or the
	 * session is missing, when the list is empty or after a failed retry.
	 */
	public Credentials[] fetchActivations() {
		if (!connectedOrReconnect(true))
			return null;

		if (userUrl == null || sessionParamName == null || sessionId == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		// The last five characters of userUrl are dropped, so userUrl is expected to end in a
		// five-character suffix such as .json.
		builder.append(userUrl.substring(0, userUrl.length() - 5));
		builder.append("/activations.json");
		builder.append("?");
		builder.append(sessionParamName);
		builder.append("=");
		builder.append(sessionId);

		String res = builder.toString();

		HttpApi.Response response = HttpApi.request(res, "GET");

		if (response == null || response.code != 200) {
			if (response != null) {
				String answer = "ERROR: " + response.code;
			}

			if (!reconnect()) {
				return null;
			}

			response = HttpApi.request(res, "GET");
			if (response == null || response.code != 200) {
				return null;
			}
		}

		try {
			JSONObject list = response.body.getJSONObject("list");
			int total = list.getInt("total");
			int offset = list.getInt("offset");
			int limit = list.getInt("limit");

			JSONArray poilist = list.getJSONArray("activations");
			if (poilist == null || poilist.length() <= 0) {
				return null;
			}

			Credentials[] resultList = new Credentials[poilist.length()];

			for (int i = 0; i < poilist.length(); i++) {
				JSONObject poiObject = poilist.getJSONObject(i);
				Credentials credentials = null;

				if (poiObject != null) {
					try {
						credentials = new Credentials();

						String id = poiObject.getString("id");
						// Each Credentials carries the activation's valid field as password and
						// the product id as username.
						credentials.password = poiObject.getString("valid");

						JSONObject prodObject = poiObject.getJSONObject("product");
						credentials.username = prodObject.getString("id");

						String ending = poiObject.optString("ending");
					} catch (JSONException e) {
						e.printStackTrace();
						credentials = null;
					}
				}

				if (credentials == null) {
					Credentials[] resultListNew = new Credentials[resultList.length - 1];
					System.arraycopy(resultList, 0, resultListNew, 0, i);
					resultList = resultListNew;
				} else {
					resultList[i] = credentials;
				}
			}

			return resultList;
		}
		catch (JSONException e) {
		}

		return null;
	}

	/**
	 * Registers a user through RegistrationClient at userResource, retrying once after a
	 * reconnect; a default RegistrationResult comes back when the input is rejected.
	 */
	public RegistrationResult registerUser(UserData data) {
		if (!connectedOrReconnect(true))
			return new RegistrationResult();

		if (data == null || data.password.isEmpty()) {
			return new RegistrationResult();
		}

		// A guest needs only a password; any other user also needs email, first name, last name
		// and language, all non-empty.
		if (!data.isGuest()) {
			if (data.email.isEmpty() || data.firstName.isEmpty() || data.lastName.isEmpty() || data.lang.isEmpty()) {
				return new RegistrationResult();
			}
		}

		String registrationUrl = this.userResource;
		RegistrationClient client = new RegistrationClient(registrationUrl);

		RegistrationResult result = client.register(data);

		// The retry is made only when reconnect succeeded, and its result replaces the first one.
		if (!result.registered) {
			if (!reconnect()) {
				return result;
			}

			result = client.register(data);
		}

		return result;
	}

	/**
	 * Posts paramList to the best petrol endpoint and returns the raw reply, which may be null or
	 * carry a code other than 200; the caller checks it.
	 */
	public HttpApi.Response fetchBestPetrol(List<NamedValue> paramList) {
		if (!connectedOrReconnect(true))
			return null;

		if (paramList == null) {
			return null;
		}

		if (sessionParamName == null || sessionId == null) {
			return null;
		}

		if (paramList.size() < 1) {
			return null;
		}

        PoiQuery query = new PoiQuery();
        query.extraKey = sessionParamName;
        query.extraValue = sessionId;
        List<NamedValue> urlParamList = query.buildParams(false);

		String url = "https://" + BaseUrlResolver.getBaseUrl() + "petrol/bestpetrol" + ".json" + HttpApi.buildQuery(urlParamList);

		HttpApi.Response result = HttpApi.post(url, paramList);
		// Unlike the other requests, the retry runs even when reconnect fails.
		if (result == null || result.code != 200) {
			PoibaseApp.instance.getServerClient().reconnect();

			result = HttpApi.post(url, paramList);
		}

		return result;
	}

	/**
	 * Reports a purchase to the shop, either as a store receipt or as an encrypted product
	 * request, and returns true when the server created it or says it already knows it.
	 */
	public boolean buyProduct(String productId, String period, PurchaseInfo purchaseInfo) {

		if (!connectedOrReconnect(true))
			return false;

		if (sessionParamName == null || sessionId == null) {
			return false;
		}

		// Without a logged-in user but with an active order id, a guest account is registered for
		// that order and a reconnect logs it in, so the purchase can go on under that user.
		if (!loggedIn) {
		    if (PurchaseManager.getActiveOrderId() != null) {
                UserData userData = new UserData();

                userData.guestFlag = "1";
                userData.lang = AppUtils.getLanguageCode();

                try {
                    // The guest password is the order id encrypted with connectParams.title and
                    // connectParams.address, Base64 and then URL encoded, matching what
                    // findAnonymousGuest derives for guests.
                    userData.password = URLEncoder.encode(Base64.encode(HttpApi.encrypt(PurchaseManager.getActiveOrderId(), connectParams.title, connectParams.address)), StandardCharsets.UTF_8.name());
                    userData.externalId = URLEncoder.encode(PurchaseManager.getActiveOrderId(), StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                }

                RegistrationResult result = PoibaseApp.instance.getServerClient().registerUser(userData);
                if (result != null) {
                    String debugOut = "Ergebnis Gast-User Erzeugung: " + result.email + "/" + result.registered;
                    if (result.registered) {
                        userData.guestFlag = "1";
                        userData.email = result.email;
                        AppSettings.saveLogin(PoibaseApp.instance, userData);
                        // The new email and password go into connectParams, so the following
                        // reconnect sends them in the user login step of authenticate.
                        connectParams.iconUrl = userData.email;
                        connectParams.description = userData.password;

                        reconnect();
                    }
                }
            }
		}

		// Still no user after that attempt means the purchase cannot be sent.
		if (userUrl == null || !loggedIn) {
			return false;
		}

		List<NamedValue> paramList = new ArrayList<NamedValue>();
		// A receipt is sent Base64 encoded as gps_receipt; without one, a JSON payload with userId
		// is encrypted and sent as gps_payload.
		if (purchaseInfo != null) {
			String receiptData = purchaseInfo.json;
			String encoded = Base64.encode(receiptData.getBytes());
			paramList.add(new NamedValue("gps_receipt", encoded));
		}
		else {
			StringBuilder builder = new StringBuilder();
			builder.append("{ ");
			builder.append("\"user_id\": ");
			builder.append(userId);
			builder.append(", ");
			builder.append("\"product_id\": \"pharmacy_de\"");
			builder.append(" }");

			String encoded = Base64.encode(HttpApi.encrypt(builder.toString(), connectParams.title, connectParams.address));

			paramList.add(new NamedValue("gps_payload", encoded));
		}

		paramList.add(new NamedValue(sessionParamName, sessionId));

		// Product id and activation period are sent only for purchases without a receipt, the
		// period under the key activation_period[productId].
		if (purchaseInfo == null) {
			paramList.add(new NamedValue("productid[]", productId));
			paramList.add(new NamedValue("activation_period[" + productId + "]", period));
		}

        String url = "https://" + BaseUrlResolver.getBaseUrl() + "shop/purchases.json";
		if (purchaseInfo != null) {
			this.purchaseLog = url + " -> gps_receipt: " + Base64.encode(purchaseInfo.json.getBytes());
		}
		else {
			StringBuilder builder = new StringBuilder();
			builder.append("{ ");
			builder.append("\"user_id\": ");
			builder.append(userId);
			builder.append(", ");
			builder.append("\"product_id\": \"pharmacy\"");
			builder.append(" }");

			this.purchaseLog = url + " -> gps_receipt: " + Base64.encode(builder.toString().getBytes());
		}

		String res = url + " / post-params: "+paramList;

		HttpApi.Response result = HttpApi.post(url, paramList);

		if (result != null) {
			String debugOut = "result: " + result.code;
		}

		if (result == null || result.code != 200) {
			if (result != null && result.body != null) {
				String answer = result.body.toString();
				this.purchaseLog += result.body.toString();
			}

			if (result != null && result.body != null) {
				String answer = result.body.toString();

				// These server messages mean the purchase is already known, so true is returned
				// without a retry.
				if (answer != null && (answer.contains("GooglePlayStore_ReceiptAlreadyUsedException")
						|| answer.contains("GooglePlayStore_ProductIdAlreadyUsedException")
						|| answer.contains("Order id not found in receipt."))) {
                    return true;
                }
            }

            if (!reconnect()) {
                return false;
            }

            result = HttpApi.post(url, paramList);
            if (result == null || result.code != 200) {
                return false;
            }
        }

		if (result != null && result.body != null) {
			String answer = result.body.toString();

			// After a successful post an already used receipt also counts as success; otherwise
			// created must be the string 1.
			if (answer != null && answer.contains("GooglePlayStore_ReceiptAlreadyUsedException")) {
				return true;
			}

            boolean created;
            try {
                String createdStr = result.body.getString("created");
                created = createdStr.equals("1");
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

            if (!created) {
                return false;
            }
            return true;
        }

		return false;
	}

	/**
	 * Returns the reply kept from the last failed user login in authenticate, or null.
	 */
	public static HttpApi.Response getLastResponse() {
		return lastResponse;
	}

	// doubles single quotes so the value can be embedded in an SQL string literal
	private static String escapeSql(String value) {
		return value != null ? value.replace("'", "''") : null;
	}

	// doubles double quotes so the value can be embedded in a double-quoted SQL literal
	private static String escapeSqlQuoted(String value) {
		return value != null ? value.replace("\"", "\"\"") : null;
	}

	// rebuilds a comma separated id list from its numeric values
	private static String toNumericIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		// Each part goes through Long.parseLong so only numbers reach the IN list: " 5, 7,,9"
		// gives "5,7,9", and a part that is not a number throws NumberFormatException.
		for (String part : ids.split(",")) {
			String trimmed = part.trim();
			if (trimmed.length() == 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(",");
			}
			sb.append(Long.parseLong(trimmed));
		}
		return sb.toString();
	}

	/**
	 * Reads POIs from the local database by turning the PoiQuery into a where clause for
	 * PoiStore.PoiCursor and streams them to the listener. Tile lists are processed in batches,
	 * each with its own query, page info and listener calls; returns false when the listener stops
	 * or a query fails.
	 */
	public boolean queryLocalPois(PoiQuery q, PoiResultListener l, Object tag) {
		boolean result = true;

		List<String> tiles = null;

		// Tiles are queried in batches of at most 800: 1700 tiles give passes of 800, 800 and 100,
		// with cont set until the last one.
		int maxTiles = 800;

		if (q.tileId != null && q.tileId.length() > 0) {
			tiles = new ArrayList<String>(Arrays.asList(q.tileId.split(",")));
		}

		List<String> thisFrom = null;

		boolean cont = false;

		do {
			if (tiles != null) {
				if (tiles.size() > maxTiles) {
					thisFrom = new ArrayList<String>(tiles.subList(0, maxTiles));
					tiles = new ArrayList<String>(tiles.subList(maxTiles, tiles.size()));
					cont = true;
				}
				else {
					thisFrom = tiles;
					cont = false;
				}
			}

			String whereClause;

			// Each tile is a prefix match: tiles 12 and 13 give where (tile LIKE "12%" OR tile
			// LIKE "13%" ), since only the trailing OR and its space are cut off.
			if (thisFrom != null) {
				Iterator<String> itr = thisFrom.iterator();
				String tileClause = "where (";
				while (itr.hasNext()) {
					tileClause = tileClause + "tile LIKE \"" + escapeSqlQuoted(itr.next()) + "%\" OR ";
				}
				whereClause = tileClause.substring(0, tileClause.length() - 3) + ")";
			}
			else if (!Double.isNaN(q.bboxLeft_)) {
				// Coordinates are multiplied by 1E7 and truncated to int to match the stored lon
				// and lat values, so 8.1234567 becomes 81234567.
				Integer left = (int) (q.bboxLeft_ * 1E7);
				Integer right = (int) (q.bboxTop_ * 1E7);
				Integer top = (int) (q.bboxRight_ * 1E7);
				Integer bottom = (int) (q.bboxBottom_ * 1E7);

				// When both pairs of bounds are equal, no area condition is added and the whole
				// table is searched.
				if (left.intValue() != right.intValue() || top.intValue() != bottom.intValue()) {
					whereClause = "where (lon >= " + left.toString() + " and lon < " + right.toString() + ")"
							+ " and (lat >= " + top.toString() + " and lat < " + bottom.toString() + ")";
				}
				else {
					whereClause = "";
				}
			}
			else {
				whereClause = "";
			}

			// A poiType other than speedcams or pois still adds the "where " or " and " prefix but
			// no condition after it.
			if (q.poiType != null && q.poiType.length() > 0) {
				if (whereClause.length() > 0) {
					whereClause = whereClause + " and ";
				} else {
					whereClause = "where ";
				}

				String thisType = q.poiType;
				// speedcams and pois select rows by bits 2 and 4 of the flag column.
				if (thisType.compareToIgnoreCase("speedcams") == 0) {
					whereClause = whereClause + "(flag & 2 = 2)";
				} else if (thisType.compareToIgnoreCase("pois") == 0) {
					whereClause = whereClause + "(flag & 4 = 4)";
				}
			}

			if (q.poiId != null && q.poiId.length() > 0) {
				if (whereClause.length() > 0) {
					whereClause = whereClause + " and ";
				} else {
					whereClause = "where ";
				}

				// The ids pass through toNumericIdList before being put into the SQL text.
				whereClause = whereClause + "( id IN (" + toNumericIdList(q.poiId) + "))";
			}

			// Each category id, or each id of a range such as 3..5 which expands to 3, 4 and 5,
			// becomes a LIKE on #id# in the category column, all joined with OR.
			if (q.categoryId != null && q.categoryId.length() > 0) {
				String prefix = whereClause.length() > 0 ? whereClause + " and " : "where ";

				String[] catIdArray = q.categoryId.split(",");
				List<Integer> idList = new ArrayList<Integer>(catIdArray.length);
				for (String str : catIdArray) {
					if (str.contains("..")) {
						String[] arr = str.split("\\.{2}");

						int fromId;
						int toId;
						if (arr.length > 1) {
							fromId = Integer.parseInt(arr[0]);
							toId = Integer.parseInt(arr[1]);
						}
						else {
							fromId = Integer.parseInt(str.substring(0, str.indexOf('.')));
							toId = Integer.parseInt(str.substring(str.indexOf('.') + 2));
						}

						for (int i = fromId; i <= toId; i++) {
							idList.add(i);
						}
					}
					else {
						idList.add(Integer.parseInt(str));
					}
				}

				String catClause = "";
				for (Integer i : idList) {
					catClause += "(category LIKE '%#" + i.intValue() + "#%') OR ";
				}

				// Cutting four characters removes the last " OR " before the list is wrapped in
				// parentheses.
				if (catClause.length() > 0) {
					catClause = "(" + catClause.substring(0, catClause.length() - 4) + ")";
				}

				whereClause = prefix + catClause;
			}

			// Excluded ids are parsed the same way, including ranges, and every one must be
			// absent, so the NOT LIKE checks are joined with AND.
			if (q.categoryIdExclude != null && q.categoryIdExclude.length() > 0) {
				String prefix = whereClause.length() > 0 ? whereClause + " and " : "where ";

				String[] catIdArray = q.categoryIdExclude.split(",");
				List<Integer> idList = new ArrayList<Integer>(catIdArray.length);
				for (String str : catIdArray) {
					if (str.contains("..")) {
						String[] arr = str.split("\\.{2}");

						int fromId;
						int toId;
						if (arr.length > 1) {
							fromId = Integer.parseInt(arr[0]);
							toId = Integer.parseInt(arr[1]);
						}
						else {
							fromId = Integer.parseInt(str.substring(0, str.indexOf('.')));
							toId = Integer.parseInt(str.substring(str.indexOf('.') + 2));
						}

						for (int i = fromId; i <= toId; i++) {
							idList.add(i);
						}
					}
					else {
						idList.add(Integer.parseInt(str));
					}
				}

				// (category NOT LIKE '%#14406#%') AND (category NOT LIKE '%#14834#%')
				String catClause = "";
				for (Integer i : idList) {
					catClause += "(category NOT LIKE '%#" + i.intValue() + "#%') AND ";
				}

				if (catClause.length() > 0) {
					catClause = "(" + catClause.substring(0, catClause.length() - 4) + ")";
				}

				whereClause = prefix + catClause;
			}

			// Camping filters apply when the query asks for them or when
			// AppUtils.isCampingOrProAllowed is true.
			boolean shouldUseFilter = q.filtersEnabled_ || AppUtils.isCampingOrProAllowed();

			if (shouldUseFilter) {
				for (FilterItem item : CampingFilters.INSTANCE.filters) {
					if (item.enabled) {
						if (item.filterType == CampingFilters.FilterType.filter_bool) {
							if (whereClause.length() > 0) {
								whereClause = whereClause + " and ";
							} else {
								whereClause = "where ";
							}

							// A boolean filter requires its hint text somewhere in txt_search.
							whereClause = whereClause + "txt_search LIKE '%" + escapeSql(item.hint) + "%'";
						}
						else if (item.filterType == CampingFilters.FilterType.filter_int && item.key.compareToIgnoreCase("Mindestkategorie") != 0) {
							if (whereClause.length() > 0) {
								whereClause = whereClause + " and ";
							} else {
								whereClause = "where ";
							}

							String hint = item.key + " ";
							for (int i=1; i<= item.progress; i++) {
								hint += "\u2B50";
							}

							whereClause = whereClause + "txt_search LIKE '%" + escapeSql(hint) + "%'";
						}
					}
				}
			}

			PoiStore store = new PoiStore();
			int anz = 0;

			try {
				String searchStr;
				int querySize;

				// With search text the SQL returns every candidate and matching happens in Java
				// through matchesQuery, with a limit of 200 results; without it the limit is 5000.
				if (q.searchText != null && q.searchText.length() > 0) {
					searchStr = q.searchText.toLowerCase();
					querySize = 200;
				}
				else {
					if (q.label == null || q.label.length() == 0) {
						// LIMIT must end the statement; it is added only when no text and no label
						// are given, and in that case neither of the two clauses below can be
						// appended after it.
						whereClause += " LIMIT 5000";
					}
					searchStr = null;
					querySize = 5000;
				}

				// With showHidden set, the search text also filters txt_name in SQL, in addition
				// to the matchesQuery check below.
				if (q.showHidden && searchStr != null) {
					if (whereClause.length() > 0) {
						whereClause = whereClause + " and ";
					} else {
						whereClause = "where ";
					}

					whereClause = whereClause + "txt_name LIKE '%" + escapeSql(searchStr) + "%'";
				}

				if (q.label != null && q.label.length() > 0) {
					if (whereClause.length() > 0) {
						whereClause = whereClause + " and ";
					} else {
						whereClause = "where ";
					}

					// A label must equal txt_name exactly.
					whereClause = whereClause + "txt_name = '" + escapeSql(q.label) + "'";
				}

				String debugOut = "WHERE clause / searchStr: " + whereClause + " / " + searchStr;

				SQLiteDatabase db = PoibaseApp.instance.getPoiDatabase();
				PoiStore.PoiCursor poiCursor = store.new PoiCursor(db, whereClause);

				int counter = poiCursor.cursor.getCount();

				// The row count of this batch is reported as both total and limit, with offset 0.
				if (l == null || !l.onPageInfo(counter, 0, counter, null, tag)) {
					return false;
				}

				Poi poi = poiCursor.readNextPoi();

				while (poi != null) {
					if (poi.getPrimaryCategoryId() == 127663) {
						String dieselDebug = "diesel poi: " + (poi.routingPoints != null ? poi.routingPoints.size() : "none");
					}

					// POIs that fail the search text are skipped without counting toward
					// querySize.
					if (searchStr == null || poi.matchesQuery(searchStr)) {
						if (!l.onPoi(poi, tag)) {
							poiCursor.close();
							return false;
						}

						anz++;
					}

					poi = poiCursor.readNextPoi();
					// The loop stops once more than querySize POIs were delivered, so with a limit
					// of 200 the 201st is the last one passed on.
					if (anz > querySize) {
						break;
					}
				}

				poiCursor.close();

				// The too-many-results message is shown only for text searches that reached the
				// limit.
				if (anz >= querySize && searchStr != null) {
					AppUtils.showMessage(PoibaseApp.instance.getString(R.string.too_much_result_pois)
							+ " " + querySize + " " + PoibaseApp.instance.getString(R.string.too_much_result_pois_results));
				}
			} catch (SQLiteException e) {
				// An SQL error marks the result false, but later tile batches still run.
				AppUtils.noOp();
				result = false;
			}

			String endDebug = "end SQL POI Request.." + anz;
		}
		while (cont);

		return result;
	}

	/**
	 * Depth-first search for the group with id; returns that group's children, which are null for
	 * a leaf, and null when no group matches.
	 */
	public final ArrayList<CategoryGroup> findGroupSubtree(ArrayList<CategoryGroup> groups, String id) {
		if (groups != null) {
			for (CategoryGroup grp : groups) {
				if (grp.id.compareTo(id) == 0) {
					return grp.groups;
				}

				ArrayList<CategoryGroup> subtree = findGroupSubtree(grp.groups, id);
				if (subtree != null) {
					return subtree;
				}
			}
		}
		return null;
	}

	/**
	 * Reports state 2 without trying to reconnect.
	 */
	public boolean isOnline() {
		return this.connectedOrReconnect(false);
	}

	/**
	 * Asks the downloads endpoint for the version of name without a session; -1 on a failed
	 * request, a parse error or a missing entry.
	 */
	public int getVersion(String name) {
		String url = "https://" + BaseUrlResolver.getBaseUrl() + "downloads/versions.json"
				+ "?name=" + name;

		HttpApi.Response response = HttpApi.request(url, "GET");

		if (response == null || response.code != 200) {
			return -1;
		}

		try {
			JSONObject verObj = response.body.getJSONObject("versions");
			if (verObj != null) {
				return verObj.optInt(name, -1);
			}
		}
		catch (JSONException e) {
		}

		return -1;
	}

	/**
	 * Looks up the account tied to the active order id and fills item.iconUrl with its email. For
	 * a guest account the password is derived from the order id and saved; for a full account,
	 * once the license is accepted, the email is stored and a dialog offers the login screen.
	 * Without an order id item is returned unchanged.
	 */
	public final PoiItem findAnonymousGuest(PoiItem item) {
		if (PurchaseManager.getActiveOrderId() != null && PurchaseManager.getActiveOrderId().trim().length() > 0) {
			String debugOut = "tryFindAnonymousGuest: external id vorhanden: " + PurchaseManager.getActiveOrderId();

            String url = userResource;
			String externalId = PurchaseManager.getActiveOrderId();
			// The get_user URL is built from userResource without its .json ending.
			if (url.toLowerCase().endsWith(".json")) {
				url = url.substring(0, url.length() - 5);
			}

			try {
				url += "/get_user.json" + "?" + "external_id[cockpit_id]" + "=" + URLEncoder.encode(externalId, StandardCharsets.UTF_8.name());
				// The session comes from the static instance, not from this object.
				url += "&" + PoiServerClient.instance.sessionParamName + "=" + PoiServerClient.instance.sessionId;
			} catch (Exception e) {
				AppUtils.noOp();
			}

			HttpApi.Response result = HttpApi.request(url, "GET");

			TextPair credentials = null;
			if (result != null && result.code == 200) {
				JSONObject body = result.body;
				credentials = new TextPair();

				if (body != null) {
					try {
						JSONObject user = body.getJSONObject("user");
						String id = user.getString("id");
						credentials.first = user.getString("email");
						credentials.second = user.getString("is_guest");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			// credentials.second stays null when the request failed or the user fields were
			// missing, and then item is left unchanged.
			if (credentials != null && credentials.second != null) {
				String foundOut = "tryFindAnonymousGuest: user gefunden: " + credentials.first + "/" + credentials.second;
				item.iconUrl = credentials.first;

				// An is_guest value of 1 means the password can be derived from the order id,
				// encrypted with connectParams.title and connectParams.address, so no user input
				// is needed.
				if (credentials.second.compareTo("1") == 0) {
					try {
						String encr = Base64.encode(HttpApi.encrypt(PurchaseManager.getActiveOrderId(), connectParams.title, connectParams.address));
						String secPw = URLEncoder.encode(encr, StandardCharsets.UTF_8.name());

						item.description = secPw;

						UserData data = new UserData(item.iconUrl, item.description, PurchaseManager.getActiveOrderId(), credentials.second);
						AppSettings.saveLogin(PoibaseApp.instance, data);
					} catch (Exception e) {
					}
				}
				else {
					// tryAcquire on the one-permit semaphore makes sure at most one of these
					// dialogs is open; both buttons release it.
					if (AppSettings.isLicenseAccepted() && this.dialogSemaphore.tryAcquire()) {
						PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).edit()
								.putString("key_settings_email", credentials.first).apply();

						PreferenceManager.getDefaultSharedPreferences(PoibaseApp.instance).edit()
								.putBoolean("key_user_guest", false).apply();

						if (BaseActivity.isActivityAlive(BaseActivity.currentActivity)) {
							BaseActivity.currentActivity.get().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ConfirmDialog dlg = new ConfirmDialog(PoibaseApp.instance,
											PoibaseApp.instance.getString(R.string.str_poiapi_userfoundaskpw),
											ConfirmDialog.DialogButtons.twoButtons);

									// Positive opens LoginActivity in a new task so the user can
									// enter the password; negative only frees the semaphore.
									dlg.listener = new ConfirmDialog.ConfirmListener() {
										@Override
										public void onPositive(Boolean state) {
											Intent loginIntent = new Intent(PoibaseApp.instance, LoginActivity.class);
											loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											PoibaseApp.instance.startActivity(loginIntent);
											PoiServerClient.this.dialogSemaphore.release();
										}

										@Override
										public void onNegative(Boolean state) {
											PoiServerClient.this.dialogSemaphore.release();
										}
									};

									dlg.show();
								}
							});
						}
					}
				}
			}
		}

		return item;
	}

	/**
	 * One permit, held while the account-found dialog from findAnonymousGuest is open.
	 */
	public Semaphore dialogSemaphore = new Semaphore(1);

	/**
	 * True only for a logged-in user whose saved login exists and is not a guest.
	 */
	public boolean hasActiveLicense() {
		UserData data = AppSettings.loadLogin();
		if (loggedIn && data != null && !data.isGuest()) {
			return true;
		}

		return false;
	}
}
