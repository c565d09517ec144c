/*
 * Lets the user pick a car color from a horizontal single-choice strip, previews it on a top-down
 * car image and hands the choice back to the hosting activity. onCreate reads the starting color
 * from the arguments, and onCreateView builds the strip, renders the preview and checks the
 * matching swatch. Each item click replaces carColor and redraws the preview. onContinue returns
 * carColor as an OK result, onGoBack cancels, and both finish the activity.
 */
package com.peltanor.ui.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.peltanor.R;
import com.peltanor.ui.views.TwoWayView;

public class VehicleColorPickerFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * Stands in when the incoming color is -1, the value VehicleSettingsFragment sends before any
	 * color has been chosen.
	 */
	private static final int defaultColor = Color.parseColor("#D9DADE");
	ImageView carImage;
	TwoWayView colorList;

	private ColorAdapter adapter;
	private int carColor;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key yields 0 from getInt, which is not remapped to the default below.
		carColor = getArguments().getInt("car_color");
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_color_picker, container, false);
		ButterKnife.inject(this, root);

		colorList.setOrientation(TwoWayView.Orientation.HORIZONTAL);
		colorList.setChoiceMode(TwoWayView.ChoiceMode.SINGLE);
		colorList.setHorizontalScrollBarEnabled(false);
		colorList.setOverScrollMode(View.OVER_SCROLL_NEVER);
		colorList.setOnItemClickListener(this);
		adapter = new ColorAdapter(getActivity());
		colorList.setAdapter(adapter);

		// As an ARGB int, -1 is also opaque white (0xFFFFFFFF), so white cannot be passed in; it
		// always shows as the gray default.
		carColor = (carColor == -1) ? defaultColor : carColor;
		updateCarImage();
		// Uses the adapter's index for carColor, so the strip opens on the current color.
		colorList.setItemChecked(adapter.indexOfColor(carColor), true);
		return root;
	}

	@Override public void onResume() {
		super.onResume();
	}

	// Fills the car mask with the chosen color, then draws the highlight layer on top.
	private void updateCarImage() {
		Resources res = getResources();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, R.drawable.topdown_mask, options);
		// Both real decodes share these options, so they return full-size (sample size 1), mutable
		// bitmaps.
		options.inJustDecodeBounds = false;
		options.inSampleSize = 1;

		Bitmap carPic = BitmapFactory.decodeResource(res, R.drawable.topdown_mask, options);
		Bitmap carOutliner = BitmapFactory.decodeResource(res, R.drawable.topdown_hilite, options);
		// The overlay takes the mask's size, and both layers are drawn at the origin.
		Bitmap bmOverlay = Bitmap.createBitmap(carPic.getWidth(), carPic.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmOverlay);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(carColor);

		canvas.drawRect(0, 0, carPic.getWidth(), carPic.getHeight(), paint);
		// With DST_ATOP over the opaque fill, the result keeps the fill color only where the mask
		// has alpha, giving a car-shaped silhouette in carColor.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
		canvas.drawBitmap(carPic, 0, 0, paint);

		// Clears the mode so the highlight composites normally over the tinted silhouette.
		paint.setXfermode(null);
		canvas.drawBitmap(carOutliner, 0, 0, paint);

		carImage.setImageBitmap(bmOverlay);
	}

	@Override public void onDestroyView() {
		ButterKnife.reset(this);
		super.onDestroyView();
	}

	public void onContinue() {
		Intent data = new Intent();
		// car_color is the key VehicleSettingsFragment reads from the returned Intent.
		data.putExtra("car_color", carColor);
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	public void onGoBack() {
		getActivity().setResult(Activity.RESULT_CANCELED);
		getActivity().finish();
	}

	@Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The preview updates at once, but nothing reaches the caller until onContinue.
		carColor = adapter.getColorValue(position);
		updateCarImage();
	}
}
