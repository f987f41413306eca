/*
 * Shows a full-screen splash dialog with one random image out of a numbered series of drawables,
 * chosen by device type and orientation, and closes through the start button or a timer. onCreate
 * decides whether to auto-dismiss from a code stored in shared preferences, then counts the
 * series. onCreateView picks one image and loads it, scaled to the screen height and centred
 * horizontally. onResume broadcasts the show intent and schedules the delayed dismissal, and
 * onPause cancels it. dismissSplash broadcasts the dismiss intent before closing.
 */
package com.zendelix.showcase.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.OAGlide;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.modules.ChristmasPresentDialog;

import java.util.Locale;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class SplashFragment extends BaseDialogFragment {

	/**
	 * Created in onCreate on the calling thread's looper; it runs the delayed dismissal.
	 */
	private Handler handler;
	/**
	 * A single instance is kept so that removeCallbacks in onPause matches the one posted in
	 * onResume.
	 */
	private Runnable dismissRunnable;
	/**
	 * Highest index, counted up from 0 without a gap, that has a drawable; -1 when there is none.
	 */
	private int maxImageIndex;
	private ImageView splashImage;

	private boolean autoDismiss;

	public static SplashFragment newInstance() {
		return new SplashFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, R.style.AppTheme_Dialog_FullscreenTransparent);

		// Auto dismiss once this version has been started before; on its first start only if no proceed button is shown
		SharedPreferences preferences = requireContext().getSharedPreferences("splash_screen_module_preferences", Context.MODE_PRIVATE);
		int savedVersionCode = preferences.getInt("splash_version_code", -1);

		// A stored code at or above the constant means the first start already happened; a
		// restored state then keeps the earlier choice.
		if (savedVersionCode != -1 && 2585602 <= savedVersionCode) {
			if (savedInstanceState != null) {
				autoDismiss = savedInstanceState.getBoolean("auto_dismiss");
			} else {
				autoDismiss = true;
			}
		} else {
			// On the first start, auto-dismiss unless the proceed button is configured. Once the
			// code is written, any later creation takes the branch above.
			autoDismiss = !getResources().getBoolean(R.bool.splash__show_proceed_button);

			preferences.edit()
				.putInt("splash_version_code", 2585602)
				.apply();
		}

		handler = new Handler();
		dismissRunnable = this::dismissIfResumed;

		maxImageIndex = -1;
		// Checks indices 0 to 11 and stops at the first missing one. Example: with 0, 1 and 2
		// present and 3 missing, the result is 2 even if 5 exists.
		for (int i = 0; i < 12; i++) {
			if (ResourceUtils.hasResource(getContext(), imageResourceName(i), "drawable")) {
				maxImageIndex = i;
			} else {
				break;
			}
		}
		// With no image at all, the splash closes straight away.
		if (maxImageIndex < 0) {
			dismissSplash();
		}
	}

	private void dismissIfResumed() {
		// Only dismiss while the fragment is still resumed and not being removed
		if (!isRemoving() && isResumed()) {
			dismissSplash();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_splash_screen_module, inflater, container);

		ImageView zendelixLogo = holder.findView(R.id.image_part_of_zendelix);

		// The logo is hidden when the package matches the configured name; otherwise a header
		// drawable replaces it if one exists, since an id of 0 means it was not found.
		if (getContext() != null && getString(R.string.oa_app_package_name).equals(getContext().getPackageName())) {
			zendelixLogo.setVisibility(View.GONE);
		} else {
			int headerImageResId = ResourceUtils.getResourceId(requireContext(), "splash__header", "drawable");
			if (headerImageResId != 0) {
				Drawable drawable = getResources().getDrawable(headerImageResId, null);
				zendelixLogo.setImageDrawable(drawable);
			}
		}

		splashImage = holder.findView(R.id.image_splash);

		if (maxImageIndex >= 0) {
			// nextInt(bound) returns 0 to bound-1, so with maxImageIndex 2 the index is 0, 1 or 2.
			int index = new Random().nextInt(maxImageIndex + 1);

			int resId = ResourceUtils.getResourceId(getContext(), imageResourceName(index), "drawable");

			if (resId != 0) {
				OAGlide.with(this)
				            .load(ResourceUtils.getResourceUri(getContext(), resId))
				            .listener(new RequestListener<Drawable>() {
					            @Override
					            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
						            // Returning false lets Glide handle the failure in its default
						            // way.
						            return false;
					            }

					            @Override
					            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
						            Matrix matrix = splashImage.getImageMatrix();

						            float heightRatio = resource.getIntrinsicHeight();
						            float screenHeight = getResources().getDisplayMetrics().heightPixels;
						            // Scales the image to the screen height. Example: an image
						            // 1000x2000 on a 1080x1920 screen gives scale 0.96 and width
						            // 960.
						            float scaleFactor = screenHeight / heightRatio;
						            matrix.postScale(scaleFactor, scaleFactor);

						            float imageWidth = resource.getIntrinsicWidth();
						            float screenWidth = getResources().getDisplayMetrics().widthPixels;
						            // Centres the scaled image: -(960 - 1080) / 2 = 60, leaving
						            // 60px on each side; a wider image gets a negative offset and
						            // is cut equally on both sides.
						            float xOffset = -((imageWidth * scaleFactor) - screenWidth) / 2;
						            // postTranslate keeps the scale applied just before and adds
						            // the offset after it.
						            matrix.postTranslate(xOffset, 0);

						            splashImage.setImageMatrix(matrix);
						            // Returning false lets Glide still set the drawable on the
						            // target.
						            return false;
					            }
				            })
				            .into(splashImage);

				// The button is wired only when an image resource was found; otherwise it stays as
				// inflated.
				Button startButton = holder.findView(R.id.button_start);
				startButton.setOnClickListener(this::onStartClicked);
				if (autoDismiss) {
					startButton.setVisibility(View.GONE);
				}
			}
		}

		if (ChristmasPresentDialog.shouldShow(requireContext())) {
			ImageView snowFlakes = holder.findView(R.id.image_snow_flakes);
			snowFlakes.setVisibility(View.VISIBLE);
		}

		return holder.getView();
	}

	private void onStartClicked(View view) {
		dismissSplash();
	}

	@Override
	public void onResume() {
		super.onResume();

		LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(SplashScreenReceiver.getShowSplashIntent());

		if (autoDismiss) {
			// The duration resource is in seconds, so 3 becomes 3000 ms.
			handler.postDelayed(dismissRunnable,
				TimeUnit.SECONDS.toMillis(getResources().getInteger(R.integer.splash__duration)));
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The pending dismissal is dropped, and the next onResume schedules a new one with the
		// full duration.
		handler.removeCallbacks(dismissRunnable);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Read back in onCreate on the branch for a start that already happened.
		outState.putBoolean("auto_dismiss", autoDismiss);
	}

	private void dismissSplash() {
		// Without a context, neither the broadcast nor the dismissal happens.
		if (getContext() != null) {
			LocalBroadcastManager.getInstance(getContext()).sendBroadcast(SplashScreenReceiver.getDismissSplashIntent());

			dismiss();
		}
	}

	private String orientationName() {
		int orientation = getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
	}

	private String deviceType() {
		boolean isTablet = getResources().getBoolean(R.bool.is_tablet);
		return isTablet ? "pad" : "phone";
	}

	private String imageResourceName(int index) {
		// Example: index 0 on a phone in portrait gives "splash__images_phone_portrait__0";
		// Locale.ENGLISH keeps the digits ASCII.
		return String.format(Locale.ENGLISH, "splash__images_%s_%s__%d", deviceType(), orientationName(), index);
	}

}
