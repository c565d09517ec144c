/*
 * Shows and edits one cached vehicle's settings, casting its host to InsightsActivity for
 * navigation. onCreate picks the car from VehicleManager by the position in its arguments.
 * onCreateView binds views, loads or creates the car's UserInfo.VehicleInfo and fills the form,
 * adapter firmware and insurance sections. Nickname edits save after a 500 ms pause through
 * handler and saveRunnable; onDestroyView cancels any pending save, saves once more and persists
 * UserInfo. The picked color returns through onActivityResult, and firmware progress arrives on
 * the hardware bus while the view exists.
 */
package com.peltanor.ui.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.data.LinkInfoManager;
import com.peltanor.data.UserInfo;
import com.peltanor.data.Vehicle;
import com.peltanor.data.managers.InsuranceManager;
import com.peltanor.data.managers.VehicleManager;
import com.peltanor.hardware.AndroidHardwareDevice;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateManager;
import com.peltanor.hardware.protocol.firmwareupdate.FirmwareUpdateType;
import com.peltanor.net.ResponsesInternal;
import com.peltanor.ui.insights.InsightsActivity;
import com.peltanor.ui.setup.SetupActivity;
import com.peltanor.util.Utils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class VehicleSettingsFragment extends Fragment {
	TextView vinField;
	View topmostView;
	ImageButton colorPickerButton;
	TextView nicknameField;
	TextView licensePlateField;
	Spinner stateSpinner;
	TextView fuelGradeField;
	LinearLayout lowFuelWarningHolder;
	TextView lowFuelWarningStatus;
	View reconnectCarButton;
	View adapterInfoContainer;
	TextView adapterTypeField;
	TextView adapterNameField;
	TextView adapterStatusField;

	TextView insuranceLabel;
	View dataSharingView;
	TextView dataSharingOnOff;

	/**
	 * Bound to the looper of the thread that constructs the fragment.
	 * removeCallbacksAndMessages(null) empties its whole queue, so it carries only nickname saves.
	 */
	private Handler handler = new Handler();
	private int saveDelayMs = 500;
	private TextWatcher nicknameWatcher;
	private Runnable saveRunnable;
	private int carPosition;
	private ResponsesInternal.Cars.Car car;
	private UserInfo.VehicleInfo vehicleInfo;
	private Vehicle vehicle;
	/**
	 * -1 means no color chosen yet: updateColorPreview skips it, and the picker maps it to its
	 * gray default.
	 */
	private int selectedColor = -1;
	private Fragment thisFragment;
	/**
	 * Must be set through setLayoutHeight before onCreateView; the default 0 gives topmostView
	 * zero height.
	 */
	int layoutHeight;

	public VehicleSettingsFragment() {
	}

	public static VehicleSettingsFragment newInstance(int carPosition) {
		VehicleSettingsFragment fragment = new VehicleSettingsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position_of_car_in_cached_array", carPosition);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments()!= null) {
			carPosition = getArguments().getInt("position_of_car_in_cached_array");
		}
		thisFragment = this;
		// If the cached list has shrunk (e.g. 2 cars, position 2) and the host is
		// InsightsActivity, it returns to insights and leaves car and saveRunnable null, so
		// onCreateView stops after the spinner setup.
		if(VehicleManager.getInstance().getVehicles().size() <= carPosition)
		{
			if(getActivity() != null && getActivity() instanceof InsightsActivity)
			{
				InsightsActivity insightsActivity = (InsightsActivity) getActivity();
				insightsActivity.returnToInsights();
				insightsActivity.populateCarSpinner();
				return;
			}
		}

		// Copies the vehicles into a List so they can be indexed by carPosition.
		List<ResponsesInternal.Cars.Car> cars = new ArrayList<>(VehicleManager.getInstance().getVehicles());
		car = cars.get(carPosition);
		saveRunnable = new Runnable() {
			@Override
			public void run() {
				saveVehicleInfo();
			}
		};
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_vehicle_settings, container, false);
		ButterKnife.inject(this, root);

		// Registered here and unregistered in onDestroyView, so onFirmwareUpdateProgress only runs
		// while the views are bound.
		AndroidHardwareDevice.bus.register(this);

		topmostView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutHeight));

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
			R.array.plate_states_array, R.layout.dropdown_spinner);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		stateSpinner.setAdapter(adapter);

		// With no car, the form stays empty and no nickname watcher is attached, so no save is
		// ever scheduled.
		if (car == null) {
			return root;
		}

		// Stored info fills the form; otherwise only the VIN is shown and a blank VehicleInfo is
		// registered under the VIN, so later saves always have an object to write.
		vehicleInfo = UserInfo.getInstance().getVehicleInfo(car.vin);
		if (vehicleInfo != null) {
			bindVehicleInfo(vehicleInfo);
		} else {
			vinField.setText(car.vin);
			vehicleInfo = new UserInfo.VehicleInfo();
			UserInfo.getInstance().setVehicleInfo(car.vin, vehicleInfo);
		}

		vehicle = VehicleManager.getInstance().getVehicle(car.vin);

		// The low-fuel row is clickable only for vehicles reporting fuel level support.
		if (vehicle!=null && vehicle.supportsFuelLevel()) {
			lowFuelWarningHolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((InsightsActivity) getActivity()).showFuelWarningSettings(vehicle, vehicleInfo, thisFragment);
				}
			});
		}
		refreshFuelInfo();

		if (car.vin != null) {
			ResponsesInternal.LinkInfo info = LinkInfoManager.getInstance().getLinkInfoByVehicleVin(car.vin);
			if (info != null) {
				adapterInfoContainer.setVisibility(View.VISIBLE);
				// Checks run in order: not a GPS link gives gen 1, else link 2 gives gen 2, else
				// link 3 gives gen 2.1, else empty text.
				String adapterType = LinkInfoManager.isNotGpsLink(info) ? getString(R.string.ajs_adapter_gen_1) : LinkInfoManager.isLink2(info) ? getString(R.string.ajs_adapter_gen_2) : LinkInfoManager.isLink3(info) ? getString(R.string.ajs_adapter_gen_2_1) : "";
				String obdVc = Utils.getFirmwareVersion(FirmwareUpdateType.OBD, info.hardwareDeviceId);
				// An OBD version containing "ad" is blanked, so the status then ends in ", ".
				obdVc = obdVc.contains("ad") ? "" : obdVc;
				String adapterStatus = "Adapter Firmware: "+Utils.getFirmwareVersion(FirmwareUpdateType.AUTOMATIC, info.hardwareDeviceId) + ", "+obdVc;
				// The stored value is treated as epoch milliseconds; null or non-positive adds no
				// line, otherwise it is formatted as abbreviated month and day.
				Number number = (Number) Utils.getPref(AndroidHardwareDevice.class.getName(), info.hardwareDeviceId + "_last_firmware_update_time");
				if(number != null && number.longValue() > 0)
				{
					Time time = new Time();
					time.set(number.longValue());
					adapterStatus += "\n Last updated: "+time.format("%b %e");
				}
				adapterTypeField.setText(adapterType);
				adapterStatusField.setText(adapterStatus);
			} else {
				adapterInfoContainer.setVisibility(View.GONE);
			}
		}

		// Attached after bindVehicleInfo has set the nickname, so filling the form does not
		// schedule a save.
		setupNicknameWatcher();

		// The insurance section is shown only when the current vehicle is enrolled; otherwise
		// those views keep their layout visibility.
		if (InsuranceManager.getInstance().isCurrentVehicleEnrolled()) {
			insuranceLabel.setVisibility(View.VISIBLE);
			dataSharingView.setVisibility(View.VISIBLE);
			dataSharingView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((InsightsActivity) getActivity()).showDataSharing();
				}
			});
			insuranceLabel.setText(InsuranceManager.getInstance().getPartnerName().toUpperCase());
			dataSharingOnOff.setText(InsuranceManager.getInstance().isSharingData() ? "ON" : "OFF");
		}

		return root;
	}

	// Saves the vehicle info once the nickname has stopped changing for saveDelayMs.
	private void setupNicknameWatcher() {
		nicknameWatcher = new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override public void afterTextChanged(Editable s) {
				// Clearing before posting debounces: typing "abc" quickly ends in one save 500 ms
				// after the "c".
				handler.removeCallbacksAndMessages(null);
				handler.postDelayed(saveRunnable, saveDelayMs);
			}
		};
		nicknameField.addTextChangedListener(nicknameWatcher);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels the pending save and saves directly. This must come before ButterKnife.reset,
		// because saveVehicleInfo reads the spinner and plate field.
		handler.removeCallbacksAndMessages(null);
		saveVehicleInfo();
		// Writes the in-memory UserInfo out to preferences; setVehicleInfo alone updates only
		// memory.
		UserInfo.getInstance().saveToPreferences();
		ButterKnife.reset(this);
		AndroidHardwareDevice.bus.unregister(this);
	}

	private void saveVehicleInfo() {
		// A null nicknameField saves an empty nickname, but stateSpinner and licensePlateField
		// must still be bound when this runs.
		if (car != null) {
			String nickname = "";
			if(nicknameField!=null) {
				nickname = nicknameField.getText().toString();
			}
			// Compared before overwriting, so the host's car spinner and header refresh only when
			// the nickname actually differs.
			boolean nicknameChanged = !nickname.equals(vehicleInfo.nickName);
			vehicleInfo.nickName = nickname;
			vehicleInfo.color = Utils.colorToString(selectedColor);
			vehicleInfo.plateState = stateSpinner.getSelectedItem().toString();
			vehicleInfo.plateNumber = licensePlateField.getText().toString();
			UserInfo.getInstance().setVehicleInfo(car.vin, vehicleInfo);

			if(nicknameChanged) {
				InsightsActivity activity = (InsightsActivity) getActivity();
				activity.populateCarSpinner();
				activity.refreshHeader();
			}
		}
	}

	public void bindVehicleInfo(UserInfo.VehicleInfo vehicleInfo) {
		vinField.setText(car.vin);
		nicknameField.setText(vehicleInfo.nickName);
		licensePlateField.setText(vehicleInfo.plateNumber);
		selectedColor = Utils.rgbaStringToColor(vehicleInfo.color);
		updateColorPreview();

		String[] states = getResources().getStringArray(R.array.plate_states_array);
		// Spinner positions follow the same array resource as its adapter, so index i lines up. A
		// null or unmatched state leaves the default selection.
		for (int i = 0; i  < states.length; i++) {
			if (vehicleInfo.plateState != null && vehicleInfo.plateState.equals(states[i])) {
				stateSpinner.setSelection(i);
				break;
			}
		}
	}

	/**
	 * Has effect only before onCreateView, where topmostView's height is applied.
	 */
	public void setLayoutHeight(int height) {
		layoutHeight = height;
	}

	public void showGasPickerFragment() {
		((InsightsActivity)getActivity()).showFuelGradePicker(thisFragment, car);
	}

	public void removeCarBtnPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle(R.string.confirm_removal_title);
		builder.setMessage(R.string.confirm_removal_msg);
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				if (getActivity()!= null && car != null) {
					VehicleManager.getInstance().removeCar(getActivity(), car);
				}
			}
		});
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	public void showColorPicker(){
		Intent i = new Intent(getActivity(), VehicleColorPickerActivity.class);
		Bundle b = new Bundle();
		// The color goes in a Bundle that is itself the car_color extra. Request code 1859 is
		// matched in onActivityResult.
		b.putInt("car_color", selectedColor);
		i.putExtra("car_color", b);
		startActivityForResult(i, 1859);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == Activity.RESULT_OK && requestCode == 1859) {
			// A missing extra yields -1, which updateColorPreview ignores, so the old preview
			// stays.
			selectedColor = data.getIntExtra("car_color", -1);
			updateColorPreview();
		}
	}

	public void onReconnectCarPressed() {
		Activity activity = getActivity();
		if (activity != null) {
			// Pops this screen before launching setup with replace_adapter set.
			activity.onBackPressed();
			Intent intent = new Intent(activity, SetupActivity.class);
			intent.putExtra("replace_adapter", true);
			activity.startActivity(intent);
		}
	}

	private void updateColorPreview(){
		if(selectedColor == -1) return;
		colorPickerButton.setBackgroundDrawable(createColorDrawable(selectedColor));
	}

	/**
	 * Draws the btn_colorindicator bitmap as a layer above an antialiased oval filled with the
	 * color.
	 */
	private Drawable createColorDrawable(int color){
		ShapeDrawable colorShape = new ShapeDrawable(new OvalShape());
		Paint paint = colorShape.getPaint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		Drawable image = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.btn_colorindicator));
		Drawable[] layers = new Drawable[]{colorShape, image};
		return new LayerDrawable(layers);
	}

	@Override public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Re-reads the fuel grade and alert state each time the fragment is shown again after
		// being hidden.
		if (!hidden) {
			refreshFuelInfo();
		}
	}

	private void refreshFuelInfo() {
		// An unrecognised grade leaves the display value null, which clears the field.
		if (car != null && car.fuelGrade != null) {
			String fuelGradeDisplayVal = null;
			if (car.fuelGrade.equalsIgnoreCase("REGULAR")) {
				fuelGradeDisplayVal = getString(R.string.fuel_grade_regular);
			} else if (car.fuelGrade.equalsIgnoreCase("MIDGRADE")) {
				fuelGradeDisplayVal = getString(R.string.fuel_grade_midgrade);
			} else if (car.fuelGrade.equalsIgnoreCase("PREMIUM")) {
				fuelGradeDisplayVal = getString(R.string.fuel_grade_premium);
			} else if (car.fuelGrade.equalsIgnoreCase("DIESEL")) {
				fuelGradeDisplayVal = getString(R.string.fuel_grade_diesel);
			}
			fuelGradeField.setText(fuelGradeDisplayVal);
		}
		if (vehicle != null && vehicle.supportsFuelLevel()) {
			// vehicle is set only after vehicleInfo, so vehicleInfo is non-null whenever this
			// branch runs.
			lowFuelWarningStatus.setText(getString(vehicleInfo.lowFuelAlertOn ? R.string.alert_on : R.string.alert_off));
		} else {
			lowFuelWarningStatus.setText(getString(R.string.hardwareNotSupported));
		}
	}
	@Subscribe public void onFirmwareUpdateProgress(FirmwareUpdateManager.FirmwareUpdateProgress e) {
		// Only AUTOMATIC and OBD updates are shown. Progress is scaled by 100 and truncated: 0.425
		// shows "Updating Firmware...42%", 0 or below leaves the text, and 1.0 or more shows
		// Complete.
		if(e.data().getType() == FirmwareUpdateType.AUTOMATIC || e.data().getType()==FirmwareUpdateType.OBD) {
			int progress = (int) (e.data().getProgress() * 100);
			if (progress < 100 && progress > 0) {
				adapterStatusField.setText("Updating Firmware..." + progress + "%");
			}
			else if (progress >= 100) {
				adapterStatusField.setText("Updating Firmware...Complete");
			}
		}
	}
}
