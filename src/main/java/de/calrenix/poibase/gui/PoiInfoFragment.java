package de.calrenix.poibase.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import campingplus.poibase.de.R;

import com.here.android.mpa.mapping.Map;

import de.calrenix.poibase.app.PoibaseApp;

import app.gui.cockpit.EditDiscardListener;
import app.gui.cockpit.PoiInfoTouchListener;
import app.gui.cockpit.ValueSeekBarListener;
import app.poi.core.model.Poi;
import app.poi.model.PictureList;
import app.poi.model.PoiAttribute;
import app.settings.online.OnlineOfflineSettings;
import poi.cache.CacheManager;
import poi.filter.CategoryFilter;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The POI detail panel beside the map: title, detail rows (filled by DetailLoader /
 * DetailUpdater through the static add* helpers), a close button, a splitter that resizes the
 * panel, and an edit mode for a new POI (name, direction bars, save / discard). The activity that
 * holds it is its PoiInfoListener.
 */
public class PoiInfoFragment extends Fragment {

    /**
     * Implemented by the activities that show the panel. Each uses the callbacks that fit its
     * layout; the rest keep these defaults.
     */
    public interface PoiInfoListener {
        Map getMap();

        /** The panel was closed (map screen). */
        default void hidePoiInfo() {}

        /** The panel was closed (cockpit). */
        default void hideInfoPanel() {}

        /** The panel was closed (result list: the list comes back). */
        default void removeFragments() {}

        default void onPoiInfoDismissed() {}

        default void onPoiInfoHidden() {}

        /** The splitter was dragged; ratio is the panel's share of the screen. */
        default void onPanelSlide(float ratio) {}

        default void onSplitChanged(float ratio) {}

        default void updateInfoPanelHeight(float ratio) {}

        /**
         * In onCreateView the splitter is hidden unless at least one of these three is true. It is
         * also hidden when there is no listener.
         */
        default boolean isMainActivity() { return false; }

        default boolean isSplitEnabled() { return false; }

        default boolean isInfoPanelAllowed() { return false; }
    }

    /**
     * Passes the splitter's position on to the listener.
     */
    public class Splitter {
        public float ratio;

        /**
         * The ratio is stored even without a listener. All three slide callbacks then get the same
         * value.
         */
        public void setRatio(float ratio) {
            this.ratio = ratio;
            if (listener != null) {
                listener.onPanelSlide(ratio);
                listener.onSplitChanged(ratio);
                listener.updateInfoPanelHeight(ratio);
            }
        }
    }

    /** Ids of the two direction bars: start at DIRECTION_ID_OFFSET, end one above. */
    public static final int DIRECTION_ID_OFFSET = 0x00D10000;

    public Poi poi;
    public View rootView;
    public PoiInfoListener listener;
    public final Splitter splitter = new Splitter();
    public boolean touchActive;
    public long touchTime;
    public float touchX;
    public float touchY;
    public boolean editing;
    /** Counted down once the details of an edited POI are complete. */
    public CountDownLatch loadLatch = new CountDownLatch(1);

    // state of the POI before editing began, for discard
    public String savedName;
    public ArrayList<Integer> savedDirections;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement PoiInfoListener leaves listener null. Closing and sliding
        // then reach no one, and the splitter stays hidden.
        if (context instanceof PoiInfoListener) {
            listener = (PoiInfoListener) context;
        }
        // The app keeps a single panel reference, and the panel attached last takes it.
        PoibaseApp.instance.poiPanel = this;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        // This is cleared only if it still points here, so a panel attached later keeps its
        // registration.
        if (PoibaseApp.instance.poiPanel == this) {
            PoibaseApp.instance.poiPanel = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.poi_info_fragment, container, false);

        rootView.findViewById(R.id.map_close).setOnClickListener(closeListener);

        View splitterView = rootView.findViewById(R.id.poiInfoSplitter);
        splitterView.setOnTouchListener(new PoiInfoTouchListener(this));
        if (listener == null || !(listener.isMainActivity() || listener.isSplitEnabled() || listener.isInfoPanelAllowed())) {
            splitterView.setVisibility(View.GONE);
        }

        ToggleButton toggle = (ToggleButton) rootView.findViewById(R.id.poiInfoToggle);
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // offline or server details: load again
                if (poi != null && !editing) {
                    showPoi(poi);
                }
            }
        });

        rootView.findViewById(R.id.poiInfoAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (poi != null && getActivity() != null) {
                    // getActivity is null after detach, so the report screen is then not started.
                    ReportActivity.startEdit(getActivity(), poi.poiId, false);
                }
            }
        });

        rootView.findViewById(R.id.edit_discard).setOnClickListener(new EditDiscardListener(this));
        rootView.findViewById(R.id.edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveEdits();
            }
        });

        // A POI set before the view existed was stored but not shown, because showPoi returns
        // early without rootView. It is shown here.
        if (poi != null) {
            showPoi(poi);
        }
        return rootView;
    }

    public final View.OnClickListener closeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            close();
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The activities close the panel on back through the first map_close their window
        // finds; that may be a button of their own layout, so it closes the panel too.
        View activityClose = getActivity().findViewById(R.id.map_close);
        if (activityClose != null) {
            activityClose.setOnClickListener(closeListener);
        }
    }

    /**
     * Closes the panel through the listener.
     */
    public void close() {
        // Edit mode is left first so that loadLatch is counted down and nothing waiting on it
        // blocks after the panel closes.
        if (editing) {
            stopEditing();
        }
        // All five close callbacks are called every time. Each activity overrides those that fit
        // its layout, and the others are empty defaults.
        if (listener != null) {
            listener.hidePoiInfo();
            listener.hideInfoPanel();
            listener.removeFragments();
            listener.onPoiInfoDismissed();
            listener.onPoiInfoHidden();
        }
    }

    public Poi getPoi() {
        return poi;
    }

    /**
     * Shows the POI stored under the id again; may be called from any thread.
     */
    public void update(final int poiId) {
        Activity activity = getActivity();
        // After detach there is no activity and the update is dropped.
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The POI is looked up when the runnable runs, not when update is called, so a
                // change made in between is seen.
                Poi p = CacheManager.routeCache.getPoi(poiId);
                if (p != null) {
                    showPoi(p);
                }
            }
        });
    }

    /**
     * Shows the POI: its name at once, its details once DetailLoader has them. A POI that is not
     * on the server yet (id 0 or below) is shown from what it holds, with the action that reports
     * it; while it is edited, its edit fields stay.
     */
    public void showPoi(Poi newPoi) {
        this.poi = newPoi;
        // poi is stored before these checks so that a later onCreateView or refresh can show it.
        // && binds before ||, so only a POI with id 0 or below being edited keeps its edit fields;
        // any other POI leaves edit mode below.
        if (rootView == null || newPoi == null || editing && newPoi.poiId <= 0) {
            return;
        }
        editing = false;
        rootView.findViewById(R.id.poiInfoEditBar).setVisibility(View.GONE);

        TextView titleView = (TextView) rootView.findViewById(R.id.poiInfoTitle);
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(newPoi.getNameOrEmpty());
        // The previous POI's rows are removed before new ones are added.
        clearDetails(this);

        ToggleButton toggle = (ToggleButton) rootView.findViewById(R.id.poiInfoToggle);
        toggle.setVisibility(OnlineOfflineSettings.getInstance().isPoisEnabled() ? View.VISIBLE : View.GONE);
        Button actionButton = (Button) rootView.findViewById(R.id.poiInfoAction);
        // The action button starts hidden. A POI without a server id shows it below; DetailLoader
        // receives the button for all other POIs.
        actionButton.setVisibility(View.GONE);

        if (newPoi.poiId > 0) {
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.poiInfoTextContent);
            // Each call starts its own loading thread, which fills the views passed in.
            new Thread(new DetailLoader(this, newPoi, getActivity(), titleView, container, toggle, actionButton)).start();
        } else {
            actionButton.setVisibility(View.VISIBLE);
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.poiInfoTextContent);
            // A POI that is not on the server yet shows only its description, and only when
            // hasText accepts it (not blank and not "null").
            if (hasText(newPoi.getDescription())) {
                addText(this, container, newPoi.getDescription());
            }
        }
    }

    /**
     * Shows the POI an intent names: the extra "poiid" from the route cache, or with newPoi a new
     * POI of the category chosen in "selections", opened for editing. Returns the POI shown, or
     * null.
     */
    public Poi showFromIntent(Intent intent, boolean newPoi) {
        if (intent == null) {
            return null;
        }
        if (!newPoi) {
            // A missing extra gives -1, which is passed to the cache as is. A null result leaves
            // the panel unchanged and is returned.
            int poiId = intent.getIntExtra("poiid", -1);
            Poi p = CacheManager.routeCache.getPoi(poiId);
            if (p != null) {
                showPoi(p);
            }
            return p;
        }

        // The new POI gets the categories selected in the intent. With no selection it has none.
        CategoryFilter selections = SelectOvActivity.loadSelections(null, intent, false);
        Poi p = new Poi();
        if (selections != null && selections.selectedIds != null) {
            for (Integer id : selections.selectedIds) {
                p.addCategory(id);
            }
        }
        // showPoi must run first because startEditing returns without doing anything while poi is
        // null.
        showPoi(p);
        // startEditing does nothing when the view has not been created yet.
        startEditing();
        return p;
    }

    public Poi showPoiFromIntent(Intent intent, boolean newPoi) {
        return showFromIntent(intent, newPoi);
    }

    public Poi handleIntent(Intent intent, boolean newPoi) {
        return showFromIntent(intent, newPoi);
    }

    /**
     * Edit mode: the name field and the direction bars take the place of the details; the state
     * before editing is kept for discard.
     */
    public void startEditing() {
        // Without a view or a POI, edit mode is not entered and editing keeps its value.
        if (rootView == null || poi == null) {
            return;
        }
        editing = true;
        // The directions are copied so that changes made while editing do not reach the saved
        // list. The name needs no copy because strings are immutable.
        savedName = poi.name;
        savedDirections = poi.directions == null ? null : new ArrayList<Integer>(poi.directions);
        // A CountDownLatch cannot be reset, and the previous one may already be at zero, so each
        // edit session gets a new one.
        loadLatch = new CountDownLatch(1);

        Context context = getActivity();
        clearDetails(this);
        addNameView(this, context, poi.name == null ? "" : poi.name);

        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.poiInfoTextContent);
        addHeader(this, false, container, getString(R.string.poi_info_directions));
        if (poi.directions == null) {
            // The list is made non-null so the size checks below cannot fail on null.
            poi.directions = new ArrayList<Integer>();
        }
        for (int i = 0; i < 2; i++) {
            SeekBar bar = new SeekBar(context);
            bar.setId(DIRECTION_ID_OFFSET + i);
            // progress 0 = no value, else degree + 1
            bar.setMax(360);
            // Bar 0 shows the first direction and bar 1 the last. With a single direction only bar
            // 0 is set, and entries between the first and the last get no bar.
            if (i == 0 && poi.directions.size() > 0) {
                bar.setProgress(poi.directions.get(0) + 1);
            } else if (i == 1 && poi.directions.size() > 1) {
                bar.setProgress(poi.directions.get(poi.directions.size() - 1) + 1);
            }
            bar.setOnSeekBarChangeListener(new ValueSeekBarListener(this, i, DIRECTION_ID_OFFSET));
            container.addView(bar);
        }

        rootView.findViewById(R.id.poiInfoEditBar).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.poiInfoAction).setVisibility(View.GONE);
        rootView.findViewById(R.id.poiInfoToggle).setVisibility(View.GONE);
    }

    /**
     * Takes the edited name into the POI and leaves edit mode.
     */
    public void saveEdits() {
        if (poi != null && rootView != null) {
            LinearLayout container = (LinearLayout) rootView.findViewById(R.id.poiInfoTextContent);
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                // The name field is found by its "name" tag. Attribute fields are tagged with
                // their PoiAttribute and are not read here.
                if (child instanceof EditText && "name".equals(child.getTag())) {
                    poi.name = ((EditText) child).getText().toString();
                }
            }
            poi.updateOnMap();
        }
        stopEditing();
    }

    /**
     * Puts back the name and directions the POI had before editing.
     */
    public void restorePoi(Poi p) {
        // This must run before stopEditing, which clears editing and makes this a no-op.
        if (p == null || !editing) {
            return;
        }
        p.name = savedName;
        // The list is copied again so that a later edit session cannot change savedDirections
        // through the POI's list.
        p.directions = savedDirections == null ? null : new ArrayList<Integer>(savedDirections);
        p.updateOnMap();
    }

    /**
     * Leaves edit mode; the edit fields give way to the read-only view.
     */
    public void stopEditing() {
        editing = false;
        // This releases anything waiting for the edited POI's details. Counting down a latch
        // already at zero does nothing.
        loadLatch.countDown();
        showView();
    }

    /**
     * Shows the read-only view of the current POI (loaded again when edit fields are still
     * shown).
     */
    public void showView() {
        if (rootView == null) {
            return;
        }
        rootView.findViewById(R.id.poiInfoEditBar).setVisibility(View.GONE);
        // Details are reloaded only when edit fields remain, so a panel that already shows the
        // read-only view is not fetched again.
        if (poi != null && !editing && hasEditFields()) {
            showPoi(poi);
        }
    }

    /** True when the content still holds edit fields. */
    public boolean hasEditFields() {
        // rootView must not be null here.
        LinearLayout container = (LinearLayout) rootView.findViewById(R.id.poiInfoTextContent);
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof EditText || container.getChildAt(i) instanceof SeekBar) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads the details of the current POI again.
     */
    public void refreshContent() {
        if (poi != null && !editing) {
            showPoi(poi);
        }
    }

    public boolean hasText(String text) {
        return hasText(this, text);
    }

    // --- helpers DetailUpdater and PoiInfoLoadRunnable call

    public static Poi getPoi(PoiInfoFragment f) {
        return f.poi;
    }

    /**
     * True for text that is not null, not blank and not the word "null".
     */
    public static boolean hasText(PoiInfoFragment f, String text) {
        // The text is trimmed before both checks, so " null " counts as "null" and "  " counts as
        // empty. compareToIgnoreCase also rejects "NULL" and "Null".
        return text != null && text.trim().length() > 0 && text.trim().compareToIgnoreCase("null") != 0;
    }

    public static void clearDetails(PoiInfoFragment f) {
        if (f.rootView != null) {
            ((LinearLayout) f.rootView.findViewById(R.id.poiInfoTextContent)).removeAllViews();
        }
    }

    /**
     * The POI's extra text as plain text (its HTML markup removed).
     */
    public static String formatText(PoiInfoFragment f, String text) {
        if (text == null) {
            return "";
        }
        // Newlines become <br> first because fromHtml folds plain newlines into spaces; "a\nb"
        // then keeps a and b on two lines.
        return Html.fromHtml(text.replace("\n", "<br>")).toString().trim();
    }

    public static TextView addText(PoiInfoFragment f, LinearLayout container, String text) {
        TextView view = new TextView(container.getContext());
        view.setText(text);
        view.setPadding(0, 0, 0, dp(container.getContext(), 4));
        container.addView(view);
        return view;
    }

    /**
     * Adds a section header, unless shown says this section already has one (then null).
     */
    public static TextView addHeader(PoiInfoFragment f, boolean shown, LinearLayout container, String text) {
        if (shown) {
            return null;
        }
        TextView view = new TextView(container.getContext());
        view.setText(text);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setPadding(0, dp(container.getContext(), 8), 0, dp(container.getContext(), 2));
        container.addView(view);
        return view;
    }

    /**
     * Adds a thumbnail of the picture, loaded in the background; a tap opens the picture. The
     * thumbnail is only set while the panel still shows the POI poiId.
     */
    public static void addPicture(final PoiInfoFragment f, final Activity activity, LinearLayout container, final PictureList.Picture picture, final int poiId) {
        final ImageView image = new ImageView(activity);
        image.setAdjustViewBounds(true);
        image.setPadding(0, 0, 0, dp(activity, 4));
        container.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        if (picture.url != null) {
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A URL that no app can open is ignored.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(picture.url)));
                    } catch (Exception ignored) {
                    }
                }
            });
        }

        // The first thumbnail is preferred, with the full picture used when there is none. With
        // neither, the image stays empty, and it can still be tapped when picture.url is set.
        final String url = picture.thumbnails != null && !picture.thumbnails.isEmpty() ? picture.thumbnails.get(0).url : picture.url;
        if (url == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The download runs off the UI thread because Android refuses network access
                    // on it.
                    InputStream in = new URL(url).openStream();
                    final Bitmap bitmap;
                    try {
                        // decodeStream returns null for data that is not an image, and nothing is
                        // set then.
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    if (bitmap != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The panel may show another POI by the time the download ends.
                                // This id check keeps the picture off that POI.
                                if (f.poi != null && f.poi.poiId == poiId) {
                                    image.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failed download leaves the image empty.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Adds the name field of the edit mode (tagged "name").
     */
    public static EditText addNameView(PoiInfoFragment f, Context context, String name) {
        LinearLayout container = (LinearLayout) f.rootView.findViewById(R.id.poiInfoTextContent);
        addHeader(f, false, container, context.getString(R.string.name));
        EditText edit = new EditText(context);
        edit.setSingleLine(true);
        edit.setText(name);
        // saveEdits finds the name field by this tag.
        edit.setTag("name");
        container.addView(edit);
        return edit;
    }

    /**
     * Adds a labelled input for one attribute of the POI's category; the field is tagged with
     * the attribute.
     */
    public static EditText addAttributeView(PoiInfoFragment f, Context context, PoiAttribute attribute) {
        LinearLayout container = (LinearLayout) f.rootView.findViewById(R.id.poiInfoTextContent);
        addHeader(f, false, container, attribute.name);
        EditText edit = new EditText(context);
        if (attribute.settings.wordWrapSupported) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        } else {
            edit.setSingleLine(true);
        }
        // The attribute itself is the tag, which tells this field apart from the "name" field and
        // names the attribute it holds.
        edit.setTag(attribute);
        container.addView(edit);
        return edit;
    }

    private static int dp(Context context, int dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel, so 3 dp at density 1.5 is 4.5 +
        // 0.5, giving 5 px.
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }
}
