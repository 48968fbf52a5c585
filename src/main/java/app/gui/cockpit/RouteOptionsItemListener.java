/*
 * Handles taps in the route options list. The tapped row's OptionItem is looked up by position. If
 * it carries its own dialog or single-choice setting, that object shows the dialog; otherwise the
 * item id selects a hard-coded dialog, slider or screen. Confirm handlers are separate classes
 * that receive this listener and read its fragment and args fields to save settings and call
 * OptionsFragment.postRefresh. List dialogs keep the pending choice in an AtomicInteger that only
 * the OK handler reads, so cancelling leaves the stored setting unchanged.
 */
package app.gui.cockpit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import campingplus.poibase.de.R;

import app.destinations.AppUtils;
import app.destinations.GeoUtils;
import app.destinations.StyledAlertBuilder;
import app.settings.AppSettings;
import app.settings.ui.SingleChoiceSetting;

import de.calrenix.poibase.app.PoibaseApp;
import de.calrenix.poibase.gui.OptionsDetailsActivity;

import java.util.concurrent.atomic.AtomicInteger;

public class RouteOptionsItemListener implements AdapterView.OnItemClickListener {
	/**
	 * Owning fragment; helper listeners use it for the activity context and to post refreshes.
	 */
	public final OptionsFragment fragment;
	/**
	 * Arguments handed back to OptionsFragment.postRefresh by the helper listeners so the list is
	 * rebuilt with the same input.
	 */
	public final Bundle args;

	/**
	 * Keeps both references for the helper listeners created in onItemClick.
	 */
	public RouteOptionsItemListener(OptionsFragment fragment, Bundle b)
	{
		super();
		this.fragment = fragment;
		this.args = b;
	}

	/**
	 * Called for each list tap; position indexes the fragment's list adapter, while view and rowid
	 * are not used.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowid)
	{
		// The adapter must hold OptionItem objects; any other item type fails this cast.
		final OptionsAdapter.OptionItem i_tem =
			(OptionsAdapter.OptionItem) fragment.getListAdapter().getItem(position);

		// Items with their own dialog setting or single-choice setting are handled by that object
		// and return early, so their id is never checked below.
		if (i_tem.dialogSetting != null) {
			i_tem.dialogSetting.showDialog(fragment.getActivity(), new SimpleCallbackListener(this));
			return;
		}

		// RouteOptionsCallback does nothing but refresh the list after confirmation.
		if (i_tem.singleChoiceSetting != null) {
			SingleChoiceSetting choiceSetting = i_tem.singleChoiceSetting;
			choiceSetting.showChoiceDialog(
				fragment.getActivity(),
				new RouteOptionsCallback(this)
			);
			return;
		}

		// Ids without a branch below, including unknown ones, fall through with no action.
		final int optionId = i_tem.id;

		if (optionId == 1301) {
			// Starts at the current profile so the radio list preselects it. The row listener
			// writes each tap into this holder; an anonymous class may only capture effectively
			// final locals, and the AtomicInteger itself can still change.
			final AtomicInteger selected = new AtomicInteger(AppSettings.routingProfile);
			AlertDialog.Builder b =
				new StyledAlertBuilder(fragment.getActivity());
			// The order of the entries is the stored value: 0 car, 1 pedestrian, 2 bicycle, 3
			// truck, 4 camper.
			b.setTitle(R.string.choose_profile)
			 .setSingleChoiceItems(
				new CharSequence[] {
					fragment.getString(R.string.car),
					fragment.getString(R.string.pedesterian),
					fragment.getString(R.string.bicycle),
					fragment.getString(R.string.truck),
					fragment.getString(R.string.camping_car)
				},
				selected.get(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						selected.set(which);
					}
				}
			)
			.setPositiveButton(
				PoibaseApp.instance.getString(R.string.str_ok),
				new SetValueEListener(this, selected)
			)
			.setNegativeButton(
				PoibaseApp.instance.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					// Cancel does nothing; the pending choice in selected is dropped with the
					// dialog.
					public void onClick(DialogInterface dialog, int id)
					{
					}
				}
			);
			b.show();
		} else if (optionId == 1302) {
			// The stored route type doubles as the row index (0 fastest, 1 shortest, 2 economic),
			// and SetValueFListener applies it on OK.
			final AtomicInteger selected = new AtomicInteger(AppSettings.routingType);
			AlertDialog.Builder b =
				new StyledAlertBuilder(fragment.getActivity());
			b.setTitle(R.string.type_of_route)
			 .setSingleChoiceItems(
				new CharSequence[] {
					fragment.getString(R.string.fastest),
					fragment.getString(R.string.shortest),
					fragment.getString(R.string.economic)
				},
				selected.get(),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						selected.set(which);
					}
				}
			)
			 .setPositiveButton(
			 	PoibaseApp.instance.getString(R.string.str_ok),
			 	new SetValueFListener(this, selected)
			 )
			 .setNegativeButton(
			 	PoibaseApp.instance.getString(R.string.cancel),
			 	new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int id)
			 		{
			 		}
			 	}
			 );
			b.show();
		} else if (optionId == 1322) {
			// Traffic handling uses the same pattern: trafficCalc is the row index, from 0 for not
			// used to 2 for realtime, and RoutingSaveListener applies it on OK.
			final AtomicInteger selected = new AtomicInteger(AppSettings.trafficCalc);
			AlertDialog.Builder b =
				new StyledAlertBuilder(fragment.getActivity());
			b.setTitle(R.string.traffic_situation)
			 .setSingleChoiceItems(
			 	new CharSequence[] {
			 		fragment.getString(R.string.dont_use),
			 		fragment.getString(R.string.only_longer_events),
			 		fragment.getString(R.string.realtime_traffic_situation)
			 	},
			 	selected.get(),
			 	new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int which)
			 		{
			 			selected.set(which);
			 		}
			 	}
			 )
			 .setPositiveButton(
			 	PoibaseApp.instance.getString(R.string.str_ok),
			 	new RoutingSaveListener(this, selected)
			 )
			 .setNegativeButton(
			 	PoibaseApp.instance.getString(R.string.cancel),
			 	new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int id)
			 		{
			 		}
			 	}
			 );
			b.show();
		} else if (optionId == 1303) {
			// Each avoid option passes its current flag and its own ValueChangeListener variant to
			// the shared two-choice dialog with allow and don't-allow labels.
			AppUtils.showSingleChoiceDialogNoView(
				fragment.getActivity(),
				fragment.getString(R.string.highways),
				fragment.getString(R.string.allow),
				fragment.getString(R.string.dontallow),
				1,
				AppSettings.avoidHighways,
				new ValueChangeListener(this)
			);
		} else if (optionId == 1304) {
			AppUtils.showSingleChoiceDialogNoView(
				fragment.getActivity(),
				fragment.getString(R.string.toll_roads),
				fragment.getString(R.string.allow),
				fragment.getString(R.string.dontallow),
				1,
				AppSettings.avoidTollRoads,
				new ValueChangeListenerD(this)
			);
		} else if (optionId == 1305) {
			AppUtils.showSingleChoiceDialogNoView(
				fragment.getActivity(),
				fragment.getString(R.string.ferries),
				fragment.getString(R.string.allow),
				fragment.getString(R.string.dontallow),
				1,
				AppSettings.avoidFerries,
				new ValueChangeListenerE(this)
			);
		} else if (optionId == 1306) {
			AppUtils.showSingleChoiceDialogNoView(
				fragment.getActivity(),
				fragment.getString(R.string.tunnels),
				fragment.getString(R.string.allow),
				fragment.getString(R.string.dontallow),
				1,
				AppSettings.avoidTunnels,
				new ValueChangeListenerF(this)
			);
		} else if (optionId == 1307) {
			AppUtils.showSingleChoiceDialogNoView(
				fragment.getActivity(),
				fragment.getString(R.string.dirty_roads),
				fragment.getString(R.string.allow),
				fragment.getString(R.string.dontallow),
				1,
				AppSettings.avoidDirtRoads,
				new ValueChangeListenerG(this)
			);
		} else if (optionId == 1309) {
			AppUtils.showSingleChoiceDialogNoView(
				fragment.getActivity(),
				fragment.getString(R.string.car_trains),
				fragment.getString(R.string.allow),
				fragment.getString(R.string.dontallow),
				1,
				AppSettings.avoidCarTrains,
				new ValueChangeListenerH(this)
			);
		} else if (optionId == 1310) {
			// Public transit is offered only when AppUtils.isOfflineAccess() is true; otherwise a
			// pro dialog with the registration message opens and the setting stays as it is.
			boolean tmp2 = AppUtils.isOfflineAccess();
			if (tmp2 == false) {
				AppUtils.showProDialog(
					fragment.getActivity(),
					PoibaseApp.instance.getString(R.string.str_optionsfragment_routetransitregistermsg_camping),
					true
				);
			} else {
				AppUtils.showSingleChoiceDialogNoView(
					fragment.getActivity(),
					fragment.getString(R.string.public_transit),
					fragment.getString(R.string.allow),
					fragment.getString(R.string.dontallow),
					1,
					AppSettings.avoidPublicTransit,
					new ValueChangeListenerI(this)
				);
			}
		} else if (optionId == 1312) {
			// Barrier-free uses not needed and force as labels instead of allow and don't allow.
			AppUtils.showSingleChoiceDialogNoView(
				fragment.getActivity(),
				fragment.getString(R.string.barrierfree),
				fragment.getString(R.string.not_needed),
				fragment.getString(R.string.force),
				1,
				AppSettings.barrierFreeOnly,
				new ValueChangeListenerJ(this)
			);
		} else if (optionId == 1313) {
			AppUtils.showSingleChoiceDialogNoView(
				fragment.getActivity(),
				fragment.getString(R.string.car_sharing),
				fragment.getString(R.string.allow),
				fragment.getString(R.string.dontallow),
				1,
				AppSettings.avoidCarpool,
				new ValueChangeListenerL(this)
			);
		} else if (optionId == 1314) {
			AppUtils.showSingleChoiceDialogNoView(
				fragment.getActivity(),
				fragment.getString(R.string.taxi),
				fragment.getString(R.string.allow),
				fragment.getString(R.string.dontallow),
				1,
				AppSettings.avoidTaxi,
				new ValueChangeListenerM(this)
			);
		} else if (optionId == 1311) {
			// The stored value doubles as the row index, so 3 preselects the row labelled 3.
			final AtomicInteger selected = new AtomicInteger(AppSettings.routingMaxTransitChanges);
			AlertDialog.Builder b =
				new StyledAlertBuilder(fragment.getActivity());
			b.setTitle(R.string.max_transit_changes)
			 .setSingleChoiceItems(
			 	new CharSequence[] {"0", "1", "2", "3", "4", "5", "6"},
			 	selected.get(),
			 	new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int which)
			 		{
			 			selected.set(which);
			 		}
			 	}
			 )
			 .setPositiveButton(
			 	PoibaseApp.instance.getString(R.string.str_ok),
			 	new SetValueGListener(this, selected)
			 )
			 .setNegativeButton(
			 	PoibaseApp.instance.getString(R.string.cancel),
			 	new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int id)
			 		{
			 		}
			 	}
			 );
			b.show();
		} else if (optionId == 1315) {
			// The current height is scaled by 100 into whole centimetres for the slider, truncated
			// by the int cast, so 3.456 gives 345.
			OptionsFragment.showSliderDialogFor(
				fragment,
				fragment.getActivity(),
				(int) (AppSettings.truckHeight * (float) 100.0),
				fragment.getString(R.string.height_truck_cm),
				fragment.getString(R.string.truck_height),
				200,
				350,
				"cm",
				null,
				false,
				new FloatValueIListener(this)
			);
		} else if (optionId == 1316) {
			// Width uses the same factor of 100; FloatValueNListener handles the slider result.
			OptionsFragment.showSliderDialogFor(
				fragment,
				fragment.getActivity(),
				(int) (AppSettings.truckWidth * (float) 100.0),
				fragment.getString(R.string.width_truck_cm),
				fragment.getString(R.string.truck_width_2),
				230,
				270,
				"cm",
				null,
				false,
				new FloatValueNListener(this)
			);
		} else if (optionId == 1317) {
			// Length is multiplied by 100 here and divided by 100 again in TruckLengthListener, so
			// a stored 12.5 shows as 1250 and comes back unchanged.
			OptionsFragment.showSliderDialogFor(
				fragment,
				fragment.getActivity(),
				(int) (AppSettings.truckLength * (float) 100.0),
				fragment.getString(R.string.truck_len_cm),
				fragment.getString(R.string.truck_len),
				700,
				2525,
				"cm",
				null,
				false,
				new TruckLengthListener(this)
			);
		} else if (optionId == 1318) {
			// Total weight is scaled by 1000 for the kg slider, and TruckWeightListener divides by
			// 1000 on the way back, so 7.5 shows as 7500.
			OptionsFragment.showSliderDialogFor(
				fragment,
				fragment.getActivity(),
				(int) (AppSettings.truckWeightLimit * (float) 1000.0),
				fragment.getString(R.string.truck_weight_total_kilo),
				fragment.getString(R.string.truck_weight_total),
				2000,
				44000,
				"kg",
				null,
				false,
				new TruckWeightListener(this)
			);
		} else if (optionId == 1319) {
			// Axle weight uses the same factor of 1000, reversed in AxleWeightListener.
			OptionsFragment.showSliderDialogFor(
				fragment,
				fragment.getActivity(),
				(int) (AppSettings.truckWeightPerAxle * (float) 1000.0),
				fragment.getString(R.string.truck_weight_per_ax_kilo),
				fragment.getString(R.string.truck_weight_per_ax),
				3000,
				20000,
				"kg",
				null,
				false,
				new AxleWeightListener(this)
			);
		} else if (optionId == 1320) {
			// Trailer count doubles as the row index among 0, 1 and 2; TrailerCountListener stores
			// it on OK.
			final AtomicInteger selected = new AtomicInteger(AppSettings.truckTrailerCount);
			AlertDialog.Builder b =
				new StyledAlertBuilder(fragment.getActivity());
			b.setTitle(R.string.count_trailers)
			 .setSingleChoiceItems(
			 	new CharSequence[] {"0", "1", "2"},
			 	selected.get(),
			 	new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int which)
			 		{
			 			selected.set(which);
			 		}
			 	}
			 )
			 .setPositiveButton(
				PoibaseApp.instance.getString(R.string.str_ok),
				new TrailerCountListener(this, selected)
			 )
			 .setNegativeButton(
				PoibaseApp.instance.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id)
					{
					}
				}
			 );
			b.show();
		} else if (optionId == 1321) {
			// Dangerous goods are a bitmask. Row i corresponds to the bit 2 to the power i, from 1
			// to 512, and the checked array is built from the stored mask with the same bits in
			// the same order.
			final AtomicInteger selected = new AtomicInteger(AppSettings.truckDangerousGoods);
			AlertDialog.Builder b =
				new StyledAlertBuilder(fragment.getActivity());
			b.setTitle(R.string.dangergoods)
			 .setMultiChoiceItems(
			 	new CharSequence[] {
			 		fragment.getString(R.string.explosive_goods),
			 		fragment.getString(R.string.gas),
			 		fragment.getString(R.string.inflammable),
			 		fragment.getString(R.string.compostable),
			 		fragment.getString(R.string.organic),
			 		fragment.getString(R.string.poison),
			 		fragment.getString(R.string.radioactive),
			 		fragment.getString(R.string.corrosive),
			 		fragment.getString(R.string.toxic_gases),
			 		fragment.getString(R.string.water_toxic)
			 	},
			 	new boolean[] {
			 		GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 1),
			 		GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 2),
			 		GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 4),
			 		GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 8),
			 		GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 16),
			 		GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 32),
			 		GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 64),
			 		GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 128),
			 		GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 256),
			 		GeoUtils.hasFlag(AppSettings.truckDangerousGoods, 512)
			 	},
			 	new DialogInterface.OnMultiChoiceClickListener() {
			 		public void onClick(DialogInterface dialog, int which, boolean isChecked)
			 		{
			 			// Converts the row index to its bit, so row 3 gives 8, and passes the
			 			// mask, the bit and the checked state to GeoUtils.setFlag. Toggles
			 			// accumulate in selected until OK.
			 			selected.set(GeoUtils.setFlag(selected.get(), (int) Math.pow((double) 2, (double) which), isChecked));
			 		}
			 	}
			 )
			 .setPositiveButton(
			 	PoibaseApp.instance.getString(R.string.str_ok),
			 	new SetValueAListener(this, selected)
			 )
			 .setNegativeButton(
			 	PoibaseApp.instance.getString(R.string.cancel),
			 	new DialogInterface.OnClickListener() {
			 		public void onClick(DialogInterface dialog, int id)
			 		{
			 		}
			 	}
			 );
			b.show();
		} else if (optionId == 1323) {
			// Shutdown hooks are cleared and routeRecalcDone is set on the fragment before the
			// details screen starts; the option id is passed as the ITEM extra.
			PoibaseApp.clearShutdownHooks();
			// The cast requires the hosting activity to be a BaseActivity.
			Intent intent = new Intent((BaseActivity) fragment.getActivity(), OptionsDetailsActivity.class);
			intent.putExtra("ITEM", optionId);
			fragment.routeRecalcDone = true;
			fragment.startActivity(intent);
		} else if (optionId == 1329) {
			AppUtils.showSingleChoiceDialogNoView(
				fragment.getActivity(),
				fragment.getString(R.string.set_dest_per_voice),
				fragment.getString(R.string.str_turn_on),
				fragment.getString(R.string.str_turn_off),
				1,
				AppSettings.voiceDestinationOff,
				null
			);
		} else if (optionId == 1324) {
			// Diesel ban handling goes to the fragment's static helper with the same fragment and
			// arguments.
			OptionsFragment.showDieselBanDialogStatic(this.fragment, this.args);
		}
	} //onItemClick
} //RouteOptionsItemListener
