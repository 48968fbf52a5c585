/*
 * Shows an expandable list of category groups or of categories, lets the user tick entries, and
 * hands the result on as a CategoryFilter. onCreate reads its options from intent extras, wires
 * the buttons and the search toggle, then starts CategoryLoader on a background thread. The loader
 * fills the shared items list from the server or from offline data and installs a SelectOvAdapter
 * on the UI thread. Opening a group or running a search starts another instance of this activity
 * for a result, with all state passed as extras. Before each hand-off (finish, apply, group click,
 * search), the rows' selected flags are copied back into selections, so the filter and the list
 * must stay in the same id space.
 */
package de.calrenix.poibase.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import campingplus.poibase.de.R;

import de.calrenix.poibase.app.PoibaseApp;

import poi.cache.CacheManager;
import poi.cache.IconCache;
import app.camping.CampingFilters;
import poi.filter.CategoryFilter;
import app.gui.cockpit.BaseActivity;
import app.gui.cockpit.SelectOvAdapter;
import app.marker.MarkerImageHolder;
import app.poi.model.CategoryGroup;
import app.poi.model.OfflinePois;
import app.poi.model.Category;
import app.poi.model.PoiQuery;
import app.poi.model.PoiServerClient;
import app.settings.online.OnlineOfflineSettings;
import app.destinations.AccessRules;
import app.destinations.AppUtils;
import app.destinations.ConfirmDialog;
import app.destinations.WarnerRouteManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

/**
 * An simple activity that uses filters to display categories in a tree.
 */
public class SelectOvActivity extends BaseActivity {

	/** info if just one item can be selected. */
	public boolean onlySelectOne;
	/** info if checkboxes are enabled. */
	public boolean checkboxesEnabled;
	/** info if group selection is enabled. */
	public boolean groupSelection;
	/** info if search box is to be shown. */
	public boolean showSearch;
	/** current search string. */
	public String curSearch;
	/** information where we came from. */
	public Class<?> callingClass;
	/** filters shown to the user. */
	public CategoryFilter selections;
	/** current gps latitude. */
	public double gpsLat;
	/** current gps longitude. */
	public double gpsLon;
	/** request code passed on to the following activities. */
	public int requestCode;
	/** adapter for categories. */
	public SelectOvAdapter adapter = null;
	/** categories to display. */
	public ArrayList<CategoryItem> items = null;
	/** categories that are filtered out. */
	public ArrayList<Integer> filterOut = null;

	/**
	 * Simple comparator. Could need some language handling!
	 */
	public class NameComparator implements Comparator {
		/**
		 * Lowercases both names and maps ä, ö and ü to a, o and u before a plain String
		 * comparison, so umlauts sort beside their base vowel. For example, "Äpfel" becomes
		 * "apfel" and "Birne" becomes "birne", so the result is negative. Non-CategoryItem
		 * arguments throw ClassCastException, and a null name throws NullPointerException.
		 */
		@Override
		public int compare(Object o1, Object o2) {
			CategoryItem item1 = (CategoryItem) o1;
			CategoryItem item2 = (CategoryItem) o2;
			String name1 = item1.name.toLowerCase();
			String name2 = item2.name.toLowerCase();
			name1 = name1.replaceAll("ä", "a");
			name1 = name1.replaceAll("ö", "o");
			name1 = name1.replaceAll("ü", "u");
			name2 = name2.replaceAll("ä", "a");
			name2 = name2.replaceAll("ö", "o");
			name2 = name2.replaceAll("ü", "u");
			return name1.compareTo(name2);
		}
	}

	/**
	 * Data holder for categories and category groups.
	 */
	public static class CategoryItem {
		/**
		 * For group rows this is the group id parsed from its string; for category rows it is the
		 * category's poiId. Either way it is the key written into selections.
		 */
		public int categoryId;
		public Drawable icon;
		public String name;
		/**
		 * Text shown in the row; for categories the name may carry a " (N POIs)" suffix.
		 */
		public String label;
		/**
		 * Group rows set this when their rights list is non-empty; category rows always pass true.
		 * Only rows with this flag are touched by select-all.
		 */
		public boolean hasChildren;
		public boolean loaded;
		/**
		 * Null in single-select mode, which means no checkbox state; select-all and reset skip
		 * null rows, but the copy-back loops still pass null into the filter.
		 */
		public Boolean selected;
		/**
		 * Null counts as selectable for select-all; only an explicit FALSE protects a row from it.
		 */
		public Boolean selectable;

		/**
		 * Creates a new record holding data for an category or group.
		 * 
		 * @param categoryId
		 *            id of category.
		 * @param icon
		 *            icon to use.
		 * @param name
		 *            simple (language) name.
		 * @param label
		 *            should be category name (and POI count).
		 * @param hasChildren
		 *            true, if child group exist.
		 * @param loaded
		 *            true for loaded categories.
		 * @param selected
		 *            visual selection status.
		 * @param selectable
		 *            selectable for the user.
		 * @param object
		 *            not stored.
		 */
		public CategoryItem(int categoryId, Drawable icon, String name,
				String label, boolean hasChildren, boolean loaded,
				Boolean selected, Boolean selectable, Boolean object) {
			super();
			this.categoryId = categoryId;
			this.icon = icon;
			this.name = name;
			this.label = label;
			this.hasChildren = hasChildren;
			this.loaded = loaded;
			this.selected = selected;
			this.selectable = selectable;
		}
	}

	/**
	 * Get the directory with image information to load for categories.
	 * 
	 * @return path with icons to load.
	 */
	public static String getGroupCacheDir() {
		// Ends with a slash so loadIcon can append "<id>.png" directly.
		return PoibaseApp.instance.getFilesDir() + "/cache-groups/";
	}

	/**
	 * Ends this activity.
	 * 
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// save last manual selection
		if (items != null && selections != null) {
			// In category mode each row goes through setSelected, and in group mode through
			// setGroup, so the caller sees the last ticks even when leaving with the back key.
			for (CategoryItem item : items) {
				if (!groupSelection) {
					selections.setSelected(item.categoryId, item.selected);
				} else {
					selections.setGroup(item.categoryId, item.selected);
				}
			}
		}
		// build return intent
		Intent intent = new Intent();
		// Echoes all navigation state, so a parent instance receiving this in onActivityResult
		// keeps a consistent filter.
		intent.putExtra("selections", selections);
		intent.putExtra("callingClass", callingClass);
		intent.putExtra("OnlySelectOne", onlySelectOne);
		putFilterOut(intent);
		intent.putExtra("showSearch", showSearch);
		intent.putExtra("gps_lat", gpsLat);
		intent.putExtra("gps_lon", gpsLon);
		intent.putExtra("requestCode", requestCode);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	/**
	 * (non-Javadoc).
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replaces the filter with the one the child returned. The items rows of this screen keep
		// their old flags and are written over the new filter at the next copy-back. If data is
		// null, loadSelections gets a null intent and, with keepEmpty true, yields a fresh empty
		// filter.
		super.onActivityResult(requestCode, resultCode, data);
		// reload the selections from the returned data
		selections = loadSelections(null, data, true);
	}

	/**
	 * Creates the activity
	 * 
	 * (non-Javadoc).
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_ov_activity);
		// load settings
		groupSelection = getIntent().getBooleanExtra("IsGroupSel", true);
		checkboxesEnabled = getIntent().getBooleanExtra("CheckboxesEnabled",
				true);
		onlySelectOne = getIntent().getBooleanExtra("OnlySelectOne", false);
		gpsLat = getIntent().getDoubleExtra("gps_lat", 0);
		gpsLon = getIntent().getDoubleExtra("gps_lon", 0);
		requestCode = getIntent().getIntExtra("requestCode", 0);
		showSearch = getIntent().getBooleanExtra("showSearch", true);

		curSearch = getIntent().getStringExtra("CurSearch");
		String param = getIntent().getStringExtra("filterOut");
		String groupParam = null;
		// On this branch the screen is pinned to one fixed group id, with group drilling and
		// search switched off.
		if (AppUtils.isVersionCodeEight()) {
			// fixed group without group selection and search
			groupSelection = false;
			showSearch = false;
			groupParam = "601";
		} else {
			groupParam = getIntent().getStringExtra("groupParam");
		}
		filterOut = null;
		// load a bit of settings
		if (param != null) {
			// filterOut is a comma-separated list of integer ids, for example "557,12" gives [557,
			// 12]. Any non-numeric or empty piece makes Integer.valueOf throw here.
			filterOut = new ArrayList<Integer>(10);
			for (String cur : param.split(",")) {
				filterOut.add(Integer.valueOf(cur));
			}
		} else {
			// load the defaults
			filterOut = new ArrayList<Integer>(10);
			// Without the extra, one default id is hidden, so the list always has at least one
			// entry.
			filterOut.add(Integer.valueOf(557));
		}
		// load caller (just in case we did not receive it)
		callingClass = (Class<?>) getIntent().getSerializableExtra(
				"callingClass");
		// Falls back to the activity that started this one for a result. With neither available,
		// the screen finishes at once, before any list is loaded.
		if (callingClass == null) {
			if (getCallingActivity() == null) {
				// well... we need a target
				finish();
				return;
			}
			// set the calling activity as affiliated
			String message = "set class to: "
					+ getCallingActivity().getClassName();
			try {
				callingClass = Class.forName(getCallingActivity()
						.getClassName());
			} catch (Exception ex) {
				String error = "class not found: " + ex.toString();
			}
		}
		String classMessage = "class is set to: " + callingClass.getName();
		// Takes the filter from the intent or starts an empty one; keepEmpty guarantees it is
		// non-null for the listeners below.
		selections = loadSelections(null, getIntent(), true);
		// update category list
		ExpandableListView list = (ExpandableListView) findViewById(R.id.list);
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view,
					int list, long id) {
				// Only group mode drills down: the tapped row's id becomes groupParam of a child
				// instance started with the fixed request code. The child opens in group mode only
				// when the tapped row has hasChildren false; otherwise it lists categories.
				if (groupSelection) {
					// open a new view with the new group
					Intent intent = new Intent(SelectOvActivity.this,
							SelectOvActivity.class);
					intent
							.putExtra(
									"groupParam",
									(!items.get(list).hasChildren ? Integer
											.toString(items.get(list).categoryId)
											: Integer
													.toString(items.get(list).categoryId)));
					intent.putExtra("IsGroupSel", !items.get(list).hasChildren);
					// Inside this branch groupSelection is true, so every row is stored through
					// setGroup before the filter is passed to the child.
					for (CategoryItem item : items) {
						if (!groupSelection) {
							selections.setSelected(item.categoryId,
									item.selected);
						} else {
							selections.setGroup(item.categoryId, item.selected);
						}
					}
					intent.putExtra("selections", selections);
					intent.putExtra("callingClass", callingClass);
					// The child gets checkboxes disabled when the tapped group is already ticked
					// or this screen has them off. A ticked group therefore opens its child with
					// adapter.selectionMode true.
					intent
							.putExtra("CheckboxesEnabled",
									((items.get(list).selected != null && items
											.get(list).selected) || !checkboxesEnabled ?
											false
											: true));
					intent.putExtra("OnlySelectOne", onlySelectOne);
					intent.putExtra("requestCode", requestCode);
					putFilterOut(intent);
					intent.putExtra("showSearch", showSearch);
					intent.putExtra("gps_lat", gpsLat);
					intent.putExtra("gps_lon", gpsLon);
					startActivityForResult(intent, 144);
				}
				// Returning false keeps the list's default expand and collapse; onResume collapses
				// the groups again later.
				return false;
			}
		});
		// configure the select all checkbox
		final CheckBox selectAll = (CheckBox) findViewById(R.id.checkbox_selectall);
		if (selectAll != null) {
			selectAll
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Only rows with hasChildren true, a non-null selected flag and
							// selectable not FALSE follow the box. For example, a row with
							// selectable null flips to isChecked, while a row with selectable
							// FALSE keeps its state.
							if (items != null) {
								for (CategoryItem item : items) {
									if (item.hasChildren) {
										if (item.selected != null
												&& (item.selectable == null || item.selectable)) {
											item.selected = isChecked;
										}
									}
								}
								// The adapter is null until the loader has posted it, so early
								// clicks only change items.
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
							}
						}
					});
			// The loader also hides this box in group mode once the list is built.
			if (onlySelectOne || groupSelection) {
				selectAll.setVisibility(View.INVISIBLE);
			}
		}
		// handle the action buttons
		ImageButton resetSelection = (ImageButton) findViewById(R.id.btnResetSelection);
		Button btnApply = (Button) findViewById(R.id.btnApply);
		Button btnCancel = (Button) findViewById(R.id.btnCancel);
		// GONE removes the apply button from the layout, while INVISIBLE keeps the reset button's
		// space.
		if (onlySelectOne) {
			resetSelection.setVisibility(View.INVISIBLE);
			btnApply.setVisibility(View.GONE);
		} else {
			resetSelection.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfirmDialog cd = new ConfirmDialog(
							SelectOvActivity.this, getString(R.string.reset_selection),
							ConfirmDialog.DialogButtons.twoButtons);
					cd.listener = new ConfirmDialog.ConfirmListener() {
						@Override
						public void onPositive(Boolean isAborted) {
							// Clears the whole filter, including ids from other groups not shown
							// here, then unticks every row that has a state.
							if (selections != null) {
								selections.clear();
							}
							if (items != null) {
								for (CategoryItem item : items) {
									if (item.selected != null) {
										item.selected = false;
									}
								}
							}
							// If the box was checked, this fires its listener, which unticks the
							// same rows again.
							if (selectAll != null) {
								selectAll.setChecked(false);
							}
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						@Override
						public void onNegative(Boolean isAborted) {
                            // do nothing
						}
					};
					cd.show();
				}
			});
			btnApply.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Nothing happens while the loader has not yet set items.
					if (items != null) {
						// save last manual selection
						for (CategoryItem item : items) {
							if (!groupSelection) {
								selections.setSelected(item.categoryId,
										item.selected);
							} else {
								selections.setGroup(item.categoryId,
										item.selected);
							}
						}
						// An empty filter asks for confirmation first; confirming still applies
						// it.
						if (selections.isEmpty()) {
							ConfirmDialog cd = new ConfirmDialog(
									SelectOvActivity.this,
									getString(R.string.no_categories_selected),
									ConfirmDialog.DialogButtons.twoButtons);
							cd.listener = new ConfirmDialog.ConfirmListener() {
								@Override
								public void onPositive(Boolean isAborted) {
									openCallingActivity(true);
								}
								@Override
								public void onNegative(Boolean isAborted) {
                                    // do nothing
								}
							};
							cd.show();
						} else {
							openCallingActivity(true);
						}
					}
				}
			});
		}
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel empties the filter and opens the caller with applyChanges false.
				selections.clear();
				openCallingActivity(false);
			}
		});
		// setup the search feature
		final EditText editNameSearch = (EditText) findViewById(R.id.edit_search_cat);
		final ToggleButton btnSearch = (ToggleButton) findViewById(R.id.btn_search_category);
		View searchDivider = findViewById(R.id.searchDivider);
		if (!showSearch) {
			btnSearch.setVisibility(View.GONE);
			editNameSearch.setVisibility(View.GONE);
			searchDivider.setVisibility(View.GONE);
		} else {
			btnSearch.setVisibility(View.VISIBLE);
			editNameSearch.setVisibility(View.VISIBLE);
			searchDivider.setVisibility(View.VISIBLE);
		}
		// A search result screen shows its term with the toggle checked; focusing the field
		// finishes this screen, which returns control to the screen that started the search.
		if (curSearch != null) {
			editNameSearch.setText(curSearch);
			editNameSearch
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								finish();
							}
						}
					});
			btnSearch.setChecked(true);
		} else {
			editNameSearch.setText("");
			editNameSearch.setEnabled(true);
			editNameSearch.setFocusable(true);
			editNameSearch.setClickable(true);
			btnSearch.setChecked(false);
		}
		// CompoundButton.setChecked calls this listener again when the state changes, so resetting
		// the toggle to unchecked runs the else branch, which calls finish(), before the search
		// screen is started.
		btnSearch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							btnSearch.setChecked(false);
							String name = null;
							if (editNameSearch.getText() != null
									&& editNameSearch.getText().length() > 0) {
								name = editNameSearch.getText().toString()
										.trim();
							}
							if (name != null && name.length() > 0) {
								// build search intent
								Intent intent = new Intent(
										SelectOvActivity.this,
										SelectOvActivity.class);
								// For example, "Zelt Platz" becomes "search[value]=Zelt+Platz".
								// UTF-8 is always supported on Java, so the catch is not reached
								// and search is set.
								String search = null;
								try {
									search = "search[value]="
											+ URLEncoder.encode(name,
													StandardCharsets.UTF_8.name());
								} catch (UnsupportedEncodingException ex) {
								}
								// groupParam carries the search query instead of a group id; with
								// IsGroupSel false and CurSearch set, the child takes the category
								// search path of the loader.
								intent.putExtra("groupParam", search);
								intent.putExtra("showSearch", showSearch);
								intent.putExtra("CurSearch", name);
								intent.putExtra("IsGroupSel", false);
								if (items != null) {
									for (CategoryItem item : items) {
										if (!groupSelection) {
											selections
													.setSelected(
															item.categoryId,
															item.selected);
										} else {
											selections.setGroup(
													item.categoryId,
													item.selected);
										}
									}
								}
								intent.putExtra("selections", selections);
								intent.putExtra("callingClass", callingClass);
								intent.putExtra("CheckboxesEnabled", checkboxesEnabled);
								intent.putExtra("OnlySelectOne", onlySelectOne);
								intent.putExtra("requestCode", requestCode);
								putFilterOut(intent);
								intent.putExtra("gps_lat", gpsLat);
								intent.putExtra("gps_lon", gpsLon);
								startActivityForResult(intent, 144);
							} else {
								AppUtils
										.showMessageAsync(getString(R.string.fill_in_search_text));
							}
						} else {
							finish();
						}
					}
				});
		// Loading runs off the main thread because it does network I/O (loadIcon,
		// PoiServerClient); UI updates go back through runOnUiThread.
		Thread thread = new Thread(new CategoryLoader(this, groupParam, list,
				selectAll));
		thread.start();
	}

	/*
	 * (non-Javadoc).
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
	}

	/*
	 * (non-Javadoc).
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// close categories as we are likely coming back from a search
		if (adapter != null) {
			ExpandableListView list = (ExpandableListView) findViewById(R.id.list);
			for (int i = 0; i < adapter.getGroupCount(); i++) {
				list.collapseGroup(i);
			}
		}
	}

	/*
	 * (non-Javadoc).
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Build the filter out parameter.
	 * 
	 * @param intent
	 *            target of the data.
	 */
	public final void putFilterOut(Intent intent) {
		// allow the receiving activity to know
		// which entries need to be hidden
		if (filterOut != null) {
			// Joins with a leading comma and strips the first character: [557, 12] gives ",557,12"
			// and then "557,12". substring(1) needs at least one entry, which onCreate provides.
			String param = "";
			for (Integer cur : filterOut) {
				param += "," + cur;
			}
			intent.putExtra("filterOut", param.substring(1));
		}
	}

	/**
	 * Starts the calling activity with the current selections.
	 * 
	 * @param changeSelection
	 *            true if the changes are to be applied.
	 */
	public void openCallingActivity(boolean changeSelection) {
		// save the selection of single select lists
		if (onlySelectOne && items != null) {
			// Only category-mode rows are saved here; in group mode the filter is passed on as it
			// stands.
			for (CategoryItem item : items) {
				if (!groupSelection) {
					selections.setSelected(item.categoryId, item.selected);
				}
			}
		}
		// The caller is started fresh rather than returned to with a result.
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing OptionsDetailsActivity forward and removes
		// the selection screens stacked above it.
		Intent intent = new Intent(SelectOvActivity.this, callingClass);
		String message = "call activity: " + callingClass.getName();
		if (callingClass == OptionsDetailsActivity.class) {
			// special case
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		intent.putExtra("selections", selections);
		intent.putExtra("requestCode", requestCode);
		putFilterOut(intent);
		intent.putExtra("showSearch", showSearch);
		intent.putExtra("showApp", true);
		intent.putExtra("applyChanges", changeSelection);
		intent.putExtra("gps_lat", gpsLat);
		intent.putExtra("gps_lon", gpsLon);
		if (selections != null) {
			String selectionMessage = "selections: " + selections.size();
		}
		// setResult only stores the intent; a later finish() replaces it with its own result
		// intent.
		if (onlySelectOne) {
			setResult(Activity.RESULT_OK, intent);
		}
		startActivity(intent);
	}

	/**
	 * Load an icon from cache, refresh the icon if changed.
	 * 
	 * @param category
	 *            category that defines the image.
	 * @return bitmap to display.
	 */
	public static Bitmap loadIcon(CategoryGroup category) {
		// Keeps one PNG per group id in the cache directory and uses the file's modification time
		// as the version stamp. If modified cannot be parsed, lastChange is the current time,
		// which the file time cannot match, so such icons are downloaded on every call. After a
		// successful download, the time is set to lastChange, so the next call with the same
		// modified date skips the download.
		boolean loadSucceeded = false;
		// check if the icon directory exists, otherwise create it
		File iconDir = new File(SelectOvActivity.getGroupCacheDir());
		if (!iconDir.exists()) {
			iconDir.mkdirs();
		}
		// load the file if it exists
		String specificIconFile = SelectOvActivity.getGroupCacheDir()
				+ category.id + ".png";
		final File specificImage = new File(specificIconFile);
		// load the icon info
		long lastChange = AppUtils.getTimeOrDefault(AppUtils
				.parseIsoDate(category.modified),
				System.currentTimeMillis());
		if (!specificImage.exists()
				|| specificImage.lastModified() != lastChange) {
			String message = "new icon load: " + category.id + " / "
					+ category.names;
			// coming here to load a new icon
			String imageUrl = category.iconUrl;
			HttpURLConnection urlConnection = null;
			OutputStream outStream = null;
			InputStream is = null;
			byte[] buffer = null;
			try {
				URL url = new URL(imageUrl);
				urlConnection = (HttpURLConnection) url.openConnection();
				// Any code other than 200 leaves an existing cached file untouched.
				int code = urlConnection.getResponseCode();
				if (code == 200) {
					buffer = new byte[8192];
					int len = -1;
					urlConnection.connect();
					is = urlConnection.getInputStream();
					// If the copy fails midway, loadSucceeded stays false, so the time is not
					// stamped and the next call downloads again.
					outStream = new FileOutputStream(specificIconFile);
					while ((len = is.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
					}
					outStream.close();
					is.close();
					loadSucceeded = true;
				}
			} catch (Exception ex) {
				AppUtils.noOp();
			}
			if (loadSucceeded) {
				File iconFile = new File(specificIconFile);
				iconFile.setLastModified(lastChange);
			}
		}
		// Decodes whatever is on disk: the new file, an older copy, or, as BitmapFactory does for
		// a missing file, null.
		return BitmapFactory.decodeFile(specificIconFile);
	}

	/**
	 * Load persistent filter objects.
	 * 
	 * @param current
	 *            current state.
	 * @param intent
	 *            load data from the intent.
	 * @param keepEmpty
	 *            true to build an empty one if needed.
	 * @return a newly created filter.
	 */
	public static CategoryFilter loadSelections(CategoryFilter current,
			Intent intent, boolean keepEmpty) {
		// An intent extra wins over current. For example, (filterA, intent without extra, true)
		// gives filterA, while (null, null, true) gives a new empty filter and (null, null, false)
		// gives null.
		CategoryFilter res = current;
		if (intent != null) {
			CategoryFilter p = (CategoryFilter) intent
					.getSerializableExtra("selections");
			if (p != null) {
				res = p;
			}
		}
		if (keepEmpty && res == null) {
			res = new CategoryFilter();
		}
		return res;
	}

	/**
	 * Loads the groups or categories in the background and fills the list.
	 */
	public static class CategoryLoader implements Runnable {

		private final SelectOvActivity activity;
		private final String groupParam;
		private final ExpandableListView listView;
		private final CheckBox checkBox;

		public CategoryLoader(SelectOvActivity activity, String groupParam,
				ExpandableListView listView,
				CheckBox checkBox) {
			this.activity = activity;
			this.groupParam = groupParam;
			this.listView = listView;
			this.checkBox = checkBox;
		}

		@Override
		public void run() {
			String param = groupParam;
			// The finally block below hides the dialog again on every exit, including the early
			// returns.
			activity.toggleProgressDialog(true);
			try {
				CategoryFilter offlineFilter = null;
				// The offline filter starts from the stored "offlinePOIs" filter and adds the ids
				// of each downloaded data set. Its loaded ids then decide which groups and
				// categories count as available offline.
				if ((AccessRules.isExportAllowed() || AccessRules
						.isOfflineAllowed())
						&& OnlineOfflineSettings.getInstance().isPoisEnabled()) {
					// load offline data
					offlineFilter = CategoryFilter.load("offlinePOIs");
					if (OfflinePois.hasData(OfflinePois.DownloadMode.CAMPINGINFO)) {
						// load camping filters
						for (Integer cur : CampingFilters.ratingStore.allRatingIds()) {
							offlineFilter.setSelected(cur.intValue(), true);
						}
					}
					if (OfflinePois.hasData(OfflinePois.DownloadMode.SPEEDCAMS)) {
						// load speed cam filters
						List<Integer> allIds = CacheManager.poiCache.getPoiIds();
						int size = allIds.size();
						for (int i = 0; i < size; i++) {
							Category curPoi = CacheManager.poiCache
									.getPoi(allIds.get(i).intValue());
							if (curPoi != null && curPoi.isSpeedcams()) {
								offlineFilter.setSelected(
										curPoi.poiId, true);
							}
						}
					}
					if (OfflinePois.hasData(OfflinePois.DownloadMode.DIESEL)) {
						// load diesel station filters
						for (Integer cur : WarnerRouteManager.getInstance()
								.findActiveRoute().getCategories()) {
							offlineFilter.setSelected(cur.intValue(), true);
						}
					}
					offlineFilter.loadCategories();
				}
				// In multi-select this ends true if any group row has a non-empty rights list. In
				// single-select it is reset before each test, so only the last added group
				// decides.
				boolean descend = false;
				if (isGroupSelection(activity)) {
					ArrayList<CategoryGroup> groups = PoiServerClient
							.getInstance().loadGroups(param, false,
									OnlineOfflineSettings
											.getInstance().isPoisEnabled());
					// A null answer ends loading with no adapter set; the finally block still
					// hides the progress dialog.
					if (groups == null) {
						return;
					}
					if ((AccessRules.isExportAllowed() || AccessRules
							.isOfflineAllowed())
							&& OnlineOfflineSettings
									.getInstance().isPoisEnabled()) {
						// filter the list to check if the group is in the offline list
						if (offlineFilter != null) {
							groups = PoiServerClient.getInstance()
									.filterGroups(
											groups,
											offlineFilter.getLoadedIds());
							// A single remaining group skips the one-row list: the loader switches
							// to category mode with that group's id as the parameter.
							if (groups.size() == 1) {
								setGroupSelection(activity, false);
								param = groups.get(0).id;
							}
						}
					}
					if (isGroupSelection(activity)) {
						setItems(activity, new ArrayList<CategoryItem>(groups.size()));
						for (CategoryGroup cat : groups) {
							// cat.id is a string, so it is converted before comparing against the
							// hidden Integer ids.
							if (getFilterOut(activity) != null
									&& getFilterOut(activity)
											.contains(Integer.valueOf(cat.id))) {
								continue;
							}
							try {
								boolean selectable = true;
								// Any permission with readable explicitly false makes the whole
								// group non-selectable.
								if (cat.rights != null) {
									for (CategoryGroup.Permission permission : cat.rights) {
										if (permission.readable != null && !permission.readable) {
											selectable = false;
											break;
										}
									}
								}
								// Name and label both use the localized name for the current
								// language code. A group whose rights list is null throws at
								// rights.size(), and the catch below leaves it out.
								getItems(
										activity)
										.add(new CategoryItem(
												Integer.parseInt(cat.id),
												new BitmapDrawable(PoibaseApp
														.getInstance()
														.getResources(),
														loadIcon(cat)),
												cat.names.get(AppUtils
														.getLanguageCode()),
												cat.names.get(AppUtils
														.getLanguageCode()),
												cat.rights.size() > 0,
												false,
												(isOnlySelectOne(activity) ? null
														: getSelections(activity).isInGroup(
																Integer.parseInt(cat.id))),
												selectable, null));
								// single select lists only look at the latest group
								if (isOnlySelectOne(activity)) {
									descend = false;
								}
								if (!descend && cat.rights.size() > 0) {
									descend = true;
								}
							} catch (Exception ex) {
								String out = "# 897972: " + ex.toString();
							}
						}
					}
				}
				// update UI
				final boolean showCheckboxes;
				// Category mode: reached directly, through a search, or after the single-group
				// switch above.
				if (!isGroupSelection(activity)) {
					showCheckboxes = !isOnlySelectOne(activity);
					listView.setItemsCanFocus(true);
					// load results
					ArrayList<Category> results;
					// The online path uses fetchGroupCategories for a group id and fetchCategories
					// when param holds a search query.
					if (!(AccessRules.isExportAllowed() || AccessRules
							.isOfflineAllowed())
							|| !OnlineOfflineSettings
									.getInstance().isPoisEnabled()
							|| offlineFilter == null) {
						// there is no offline data or it is not active
						if (getCurSearch(activity) == null) {
							results = PoiServerClient.getInstance().fetchGroupCategories(param);
						} else {
							results = PoiServerClient.getInstance().fetchCategories(param);
						}
					} else {
						// read offline data and check which categories are offline
						ArrayList<CategoryGroup> groups = PoiServerClient
								.getInstance().loadGroups("",
										false, true);
						if (getCurSearch(activity) == null) {
							results = PoiServerClient.getInstance()
									.getOfflineCategories(
											groups,
											param,
											offlineFilter.getLoadedIds());
						} else {
							HashSet<Integer> found = PoiServerClient.getInstance()
									.getOfflineCategoryIds(
											groups,
											getCurSearch(activity),
											offlineFilter.getLoadedIds());
							// re-build "result" list
							results = new ArrayList<Category>(found.size());
							Category curPoi;
							for (Integer scan : found) {
								curPoi = CacheManager.poiCache
										.getPoi(scan.intValue());
								if (curPoi != null) {
									results.add(curPoi);
								}
							}
						}
					}
					if (results == null) {
						return;
					}
					// An empty result shows a message and finishes this screen on either button.
					if (results.isEmpty()) {
						// the search returned nothing!
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ConfirmDialog cd = AppUtils
										.showMessage(activity.getString(R.string.no_categories_found));
								cd.listener = new ConfirmDialog.ConfirmListener() {
									@Override
									public void onPositive(Boolean isAborted) {
										activity.finish();
									}
									@Override
									public void onNegative(Boolean isAborted) {
										activity.finish();
									}
								};
							}
						});
						return;
					} else {
						// Only search results are capped. For example, 130 results lose 30 entries
						// taken from index 100 onward. The cap is applied before sorting, so the
						// kept 100 are the first in the fetched order, not alphabetically.
						if (getCurSearch(activity) != null && results.size() > 100) {
							String test = "size: " + results.size();
							while (results.size() > 100) {
								results.remove(100);
							}
							results.trimToSize();
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppUtils
											.showMessageAsync(
													activity
															.getString(R.string.too_much_results)
															+ " 100 "
															+ activity
																	.getString(R.string.too_much_results_only_x_categories_shown));
								}
							});
						}
					}
					setItems(activity, new ArrayList<CategoryItem>(results.size()));
					// reload categories for the cache
					ArrayList<Integer> categoryIds = new ArrayList<Integer>();
					String message;
					for (Category curCat : results) {
						message = "category to reload: "
								+ curCat.getName();
						if (!CacheManager.poiCache.containsPoi(curCat.poiId)) {
							categoryIds.add(Integer.valueOf(curCat.poiId));
						} else {
							Category cachedPoi = CacheManager.poiCache
									.getPoi(curCat.poiId);
							if (cachedPoi != null
									&& (cachedPoi.readable != curCat.readable || cachedPoi.editable != curCat.editable)) {
								// only save if anything changed
								cachedPoi.saveRights(
										curCat.readable,
										curCat.editable);
							}
							// load icons for offline usage
							CacheManager.iconCache.loadIcon(
									curCat.poiId,
									IconCache.IconLoadMode.SAVE_AND_LOAD_TO_CACHE);
						}
					}
					// load categories not in cache
					if (categoryIds.size() > 0) {
						PoiQuery query = new PoiQuery();
						List<Integer> ids = new ArrayList<Integer>();
						ids.addAll(categoryIds);
						// The missing ids are sent as number ranges, with all attributes and
						// limit 0.
						query.setCatId(AppUtils
								.formatNumberRanges(ids));
						query.setAttributes("all");
						query.setLimit("0");
						// The listener stores each returned category in poiCache and loads its
						// icon when the icon cache lacks it.
						PoibaseApp
								.getInstance()
								.getServerClient()
								.cacheCategories(
										query,
										new PoiServerClient.CategoryResultListener() {
											@Override
											public boolean onCategory(
													Category category, Object tag) {
												CacheManager.poiCache
														.putPoi(category);
												// load icons for offline usage
												if (!CacheManager.iconCache
														.hasIcon(category.poiId)) {
													CacheManager.iconCache
															.loadIcon(category.poiId,
																	IconCache.IconLoadMode.SAVE_AND_LOAD_TO_CACHE);
												}
												return true;
											}

											@Override
											public boolean onCategoryPageInfo(
													int page, int pageCount,
													int totalCount, String message,
													Object tag) {
												return true;
											}
										}, null);
					}
					// build UI info
					for (Category curCat : results) {
						message = "category to addBoolOnly: "
								+ curCat.getName()
								+ " / readable: " + curCat.readable
								+ " / total pois: " + curCat.poiTotal;
						try {
							String nameAppendix;
							// A total of -1 adds no count; 42 gives "Name (42 POIs)".
							if (curCat.poiTotal == -1) {
								nameAppendix = "";
							} else {
								nameAppendix = " (" + curCat.poiTotal
										+ " POIs)";
							}
							// If getIcon gives null or flipping the image fails, the exception is
							// caught and that category is left out of the list.
							MarkerImageHolder mIcon = CacheManager.iconCache.getIcon(curCat.poiId);
							getItems(
									activity)
									.add(
											new CategoryItem(
													curCat.poiId,
													new BitmapDrawable(
															PoibaseApp
																	.getInstance()
																	.getResources(),
															CacheManager.iconCache.flipImage(
																	curCat,
																	mIcon.image,
																	3).getBitmap()),
													curCat.getName(),
													curCat.getName()
															+ nameAppendix,
													true,
													true,
													(isOnlySelectOne(activity) ? null
															: getSelections(activity)
																	.isSelected(
																			curCat.poiId)),
													null, null));
						} catch (Exception ex) {
							String out = "# 897972: " + ex.toString();
						}
					}
					// Sorts the category rows alphabetically with NameComparator; group rows keep
					// their server order.
					sortItems(activity);
				} else {
					showCheckboxes = descend;
				}
				// The adapter is created on the UI thread from the finished items list;
				// selectionMode is the inverse of checkboxesEnabled.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// setup the adapter with all data
						activity.adapter = new SelectOvAdapter(activity,
								activity.items);
						activity.adapter.selectionMode = !activity.checkboxesEnabled;
						listView.setAdapter(activity.adapter);
						if (checkBox != null) {
							// Select-all shows only in category mode with checkboxes, meaning not
							// single-select and not group mode.
							if (!showCheckboxes || activity.groupSelection) {
								checkBox.setVisibility(View.INVISIBLE);
							} else {
								checkBox.setVisibility(View.VISIBLE);
							}
						}
					}
				});
			} catch (Exception ex) {
				// Errors are only printed; the screen stays without an adapter if this happens
				// before it is set.
				ex.printStackTrace();
			} finally {
				activity.toggleProgressDialog(false);
			}
		}
	}

	/**
	 * @return the isGroupSelection
	 */
	public static boolean isGroupSelection(SelectOvActivity activity) {
		// These static accessors let the static CategoryLoader read and write the activity's
		// fields directly, with no copying or checks.
		return activity.groupSelection;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public static ArrayList setItems(SelectOvActivity activity, ArrayList items) {
		// Returns the list it stored, so a caller can chain on it.
		activity.items = items;
		return items;
	}

	/**
	 * @param groupSelection
	 *            the isGroupSelection to set
	 */
	public static boolean setGroupSelection(SelectOvActivity activity, boolean groupSelection) {
		activity.groupSelection = groupSelection;
		return groupSelection;
	}

	/**
	 * @return the items
	 */
	public static ArrayList getItems(SelectOvActivity activity) {
		return activity.items;
	}

	/**
	 * @return the filterOut
	 */
	public static ArrayList getFilterOut(SelectOvActivity activity) {
		return activity.filterOut;
	}

	/**
	 * @return the curSearch
	 */
	public static String getCurSearch(SelectOvActivity activity) {
		return activity.curSearch;
	}

	/**
	 * Sort elements (easy at the moment).
	 */
	public static void sortItems(SelectOvActivity activity) {
		// Sorts activity.items in place; it is called only after the loader has filled the list.
		Collections.sort(activity.items, activity.new NameComparator());
	}

	/**
	 * @return the selections
	 */
	public static CategoryFilter getSelections(SelectOvActivity activity) {
		return activity.selections;
	}

	/**
	 * @return the onlySelectOne
	 */
	public static boolean isOnlySelectOne(SelectOvActivity activity) {
		return activity.onlySelectOne;
	}
}
