package com.zendelix.skyline.main;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.zendelix.geo2.MutableGeoPoint;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.testValuesDialog.VEDebugValues;

import rx.functions.Func1;
import rx.Observable;
import rx.subjects.ReplaySubject;
import rx.Subscriber;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Frontend to the Camera view
 */

public class VECameraView extends FrameLayout {

	/**
	 * Camera surface view
	 */
	private class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * True while the surface exists, so the camera may be opened
		 */
		private boolean surfaceReady = false;

		/**
		 * Camera itself
		 */
		public Camera camera;

		/**
		 * Snapshot stream waiting for a preview frame
		 */
		private ReplaySubject pendingSnapshot;

		/**
		 * If true, the camera could not be opened
		 */
		private boolean cameraFailed = false;

		/**
		 * Activity we're living in
		 */
		private Activity activity;

		public CameraPreview(Activity context)
		{
			super(context);
			this.activity = context;

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			this.getHolder().addCallback(this);
			this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void openCamera()
		{
			// Opening is deferred until surfaceCreated sets surfaceReady; that callback calls
			// openCamera again, so an early start() is not lost.
			if (!surfaceReady) {
				return;
			}

			// Without the permission the camera is never opened; cameraFailed lets init() retry
			// later, once the permission may have been granted.
			if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				cameraFailed = true;
				return;
			}

			try
			{
				Observable.just(null)
						.delay(100L, TimeUnit.MILLISECONDS)
						.observeOn(rx.schedulers.Schedulers.computation())
						.map(new Func1<Object, Camera>()
						{
							@Override
							public Camera call(Object o)
							{
								// The open runs about 100 ms later on another thread; if the
								// surface was destroyed in the meantime, null is emitted and
								// onCameraReady ignores it, so no camera is opened without a
								// surface to show it.
								if (!surfaceReady) {
									return null;
								}
								// The check-and-open runs under mCameraSynchronize so
								// releaseCamera and the FoV code never see a half-opened camera,
								// and a second openCamera call reuses the camera already held
								// instead of opening it twice.
								synchronized (mCameraSynchronize)
								{
									if (!surfaceReady || !mStarted) {
										return null;
									}
									if (camera != null) {
										return camera;
									}
									camera = Camera.open();
									return camera;
								}
							}
						})
						.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
						.subscribe(new Subscriber<Camera>()
						{
							@Override
							public void onCompleted()
							{

							}

							@Override
							public void onError(Throwable e)
							{
								cameraFailed = true;
								try
								{
									// failing to show the message is not critical
									Toast.makeText(activity, "Error: unable to open camera", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
								catch (Exception xe)
								{
									xe.printStackTrace();
								}
							}

							@Override
							public void onNext(Camera camera)
							{
								onCameraReady(camera);
							}

							public void onCameraReady(Camera camera)
							{
								if (camera == null) {
									return;
								}
								cameraFailed = false;

								updateDimensions();
							}
						});

			}
			catch (Exception xe)
			{
			}
		}


		/**
		 * Stops the preview and releases the camera
		 */
		public void releaseCamera()
		{
			synchronized (mCameraSynchronize)
			{
				if (this.camera == null) {
					return;
				}
				// Callbacks are cleared before release so no preview frame reaches a callback
				// after the camera is gone.
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.setOneShotPreviewCallback(null);
				if (pendingSnapshot != null) {
					pendingSnapshot.onCompleted();
					pendingSnapshot = null;
				}
				camera.release();
				camera = null;
			}
		}


		public double getMaxZoomRatio()
		{
			if (camera == null) {
				return Double.NaN;
			}
			if (!camera.getParameters().isZoomSupported()) {
				return Double.NaN;
			}
			// Zoom ratios are listed in hundredths and indexed by zoom step; the entry at
			// getMaxZoom is the largest. Example: 220 gives 2.2.
			return camera.getParameters().getZoomRatios().get(camera.getParameters().getMaxZoom()) / 100.0;
		}

		public double setZoomRatio(double ratio)
		{
			if (camera == null) {
				return 1;
			}
			if (!camera.getParameters().isZoomSupported()) {
				return 1;
			}

			// Picks the supported ratio closest to the request, keeping the first on ties.
			// Example: request 1.5 with 1.0, 1.42, 1.6 available selects 1.42, which is returned
			// so callers know the real zoom.
			int lowestErrorIndex = 0;
			double lowestErrorMatchingZoomRatio = Double.NaN;
			double lowestErrorValue = Double.NaN;

			int i = 0;
			for (Integer v : camera.getParameters().getZoomRatios()) {
				double zoomRatio = v / 100.0;
				double deltaRatio = Math.abs(ratio - zoomRatio);
				if (Double.isNaN(lowestErrorValue) || lowestErrorValue > deltaRatio) {
					lowestErrorValue = deltaRatio;
					lowestErrorMatchingZoomRatio = zoomRatio;
					lowestErrorIndex = i;
				}
				i++;
			}

			if (!Double.isNaN(lowestErrorMatchingZoomRatio)) {
				Camera.Parameters parameters = camera.getParameters();
				parameters.setZoom(lowestErrorIndex);
				camera.setParameters(parameters);
			}

			// Returns NaN if the camera lists no zoom ratios.
			return lowestErrorMatchingZoomRatio;
		}

		public double getZoomRatio()
		{
			if (camera == null) {
				return 1;
			}
			if (!camera.getParameters().isZoomSupported()) {
				return 1;
			}
			// getZoom returns an index into getZoomRatios, not a ratio; the lookup turns it into
			// one.
			double zoomRatio = camera.getParameters().getZoom();
			return camera.getParameters().getZoomRatios().get((int)zoomRatio) / 100.0;
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder)
		{
			// A surface created while stopped does not open the camera; start() opens it later,
			// since surfaceReady stays set.
			surfaceReady = true;
			if (!mStarted) {
				return;
			}
			openCamera();
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder)
		{
			surfaceReady = false;
			releaseCamera();
			mCurrentCameraRotation = -1;
		}

		private void configurePreview(int rotation, Camera.Size bestPreviewSize)
		{
			if (camera == null) {
				return;
			}

			SurfaceHolder holder = getHolder();

			camera.setDisplayOrientation(rotation);

			try
			{
				camera.stopPreview();

				Camera.Parameters parameters = camera.getParameters();
				parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);

				// configure also the picture size to match the preview
				Camera.Size pictureTestSize = getMatchingPictureSize(bestPreviewSize.width, bestPreviewSize.height, parameters);
				parameters.setPictureSize(pictureTestSize.width, pictureTestSize.height);

				/* The "flo" device keeps its default focus mode. */
				if (!Build.DEVICE.equals("flo")) {
					List<String> supportedFocusModes =  parameters.getSupportedFocusModes();
					// Infinity is skipped when continuous-picture applies, so continuous-picture
					// wins whenever the setting is on and the mode is supported; otherwise
					// infinity is used if supported.
					boolean useContinuous = UserSettings.getInstance().isSkylineFocusModeEnabled()
							&& supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					for (String focusMode : supportedFocusModes) {
						if (focusMode.equals(Camera.Parameters.FOCUS_MODE_INFINITY) && !useContinuous) {
							parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
						}
						/* Set continuous-picture only if this feature is enabled in the user settings. */
						if (UserSettings.getInstance().isSkylineFocusModeEnabled()) {
							if (focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
								parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
							}
						}
					}
				}

				camera.setParameters(parameters);
				// mCurrentCameraRotation is set only after the new parameters were accepted; if
				// setParameters throws, the rotation stays old and the next updateDimensions tries
				// again.
				mCurrentCameraRotation = rotation;

				camera.setPreviewDisplay(holder);
				camera.startPreview();

				// Cached FoV values depend on the preview size and rotation just set, so both
				// caches are reset here.
				fovCalculateNoSwap.clear();
				fovCalculateSwap.clear();

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			requestLayout();
		}


		public Observable<Bitmap> captureBitmap()
		{
			final ReplaySubject subject = ReplaySubject.create();
			if (this.camera == null) {
				return Observable.just((Bitmap) null);
			}
			try {
				pendingSnapshot = subject;
				this.camera.setOneShotPreviewCallback(new Camera.PreviewCallback()
				{
					@Override
					public void onPreviewFrame(byte[] data, Camera c)
					{
						// Completing also when the camera was released makes the returned stream
						// finish instead of waiting forever.
						if (c == null || camera == null) {
							subject.onCompleted();
							return;
						}
						try {
							Camera.Parameters parameters = c.getParameters();
							int format = parameters.getPreviewFormat();

							// Only these YUV formats can go through YuvImage; other formats
							// complete the stream without emitting a bitmap.
							if (format == ImageFormat.NV21
									|| format == ImageFormat.YUY2
									|| format == ImageFormat.NV16) {
								int w = parameters.getPreviewSize().width;
								int h = parameters.getPreviewSize().height;

								// Get the YuV image
								YuvImage yuv_image = new YuvImage(data, format, w, h, null);
								// Convert YuV to Jpeg
								Rect rect = new Rect(0, 0, w, h);
								ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
								yuv_image.compressToJpeg(rect, 100, output_stream);

								byte[] byt = output_stream.toByteArray();
								final Bitmap b = BitmapFactory.decodeByteArray(byt, 0, byt.length);
								subject.onNext(b);
							}
						}
						catch (Exception e) {
							e.printStackTrace();
						}
						subject.onCompleted();
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return Observable.just((Bitmap) null);
			}

			return subject.asObservable().subscribeOn(rx.schedulers.Schedulers.computation());
		}

	}



	public VECameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public VECameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VECameraView(Context context) {
		super(context);
	}


	/**
	 * Whether this view was initialized once
	 */
	private boolean mInitialized = false;

	/**
	 * Surface view. Primary member of this layout object
	 */
	private CameraPreview mSurfaceView = null;

	/**
	 * Currently configured preview rotation
	 */
	private int mCurrentCameraRotation = -1;

	private long mCurrentCameraRotationWorkingTimestamp = -1;

	/*
	 * Scaled size of the camera preview; it can be larger than this view,
	 * so part of the camera view gets cut off
	 */
	private int mScaledWidth = -1;
	private int mScaledHeight = -1;

	/**
	 * True if this is currently started
	 */
	private boolean mStarted = false;

	/**
	 * If true, then the camera view gets shrunk to fit inside the parent view.
	 * If false, then the camera view gets zoomed to fill the parent view.
	 */
	private boolean mShrinkToFit = false;

	private final Object mCameraSynchronize = new Object();

	private static Camera.CameraInfo sCameraInfo;

	/**
	 * Initialize the view; add the child views
	 *
	 * If already initialized, retries opening the camera if it failed before
	 */
	public void init() {
		if (mInitialized) {
			if (mSurfaceView.cameraFailed) {
				mSurfaceView.openCamera();
			}
			return;
		}

		this.addView(mSurfaceView = new CameraPreview((Activity)getContext()));
		mInitialized = true;
	}


	/**
	 * Set the "shrinkToFit" flag
	 *
	 * shrinkToFit means the image is shrunk to fit inside the view
	 * instead of filling the entire width and height
	 */
	public void setShrinkToFit(boolean shrinkToFit) {
		mShrinkToFit = shrinkToFit;
	}

	/**
	 * Layout child view to ensure any processing from the parent layout still gets applied
	 * and update the camera view dimensions
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (mInitialized) {
			updateDimensions();
		}
		// Until a scaled size is known, the default FrameLayout layout applies.
		if (mScaledWidth < 0 || mScaledHeight < 0) {
			super.onLayout(changed, left, top, right, bottom);
			return;
		}
		int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() != GONE)
			{
				// ignore left, top, right, bottom
				int diffX = (mScaledWidth - this.getWidth())/2;
				int diffY = (mScaledHeight - this.getHeight())/2;
						child.layout(-diffX, -diffY, (right-left)+diffX, (bottom-top)+diffY);
			}
		}
	}

	public synchronized void updateDimensions() {
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();

		Camera camera = null;
		synchronized (mCameraSynchronize) {
			camera = mSurfaceView.camera;
		}
		if (camera == null) {
			return;
		}

		// test which direction the device is rotated
		int rotation = this.getCameraRotation();

		int testHeight = height;
		int testWidth = width;
		boolean rotated = false;
		if (rotation == 90 || rotation == 270) {
			// rotate width x height by 90 degree; test again
			testHeight = width;
			testWidth = height;
			rotated = true;
		}

		Camera.Size bestPreviewSize = getBestPreviewSize(testWidth, testHeight, camera.getParameters());

		// Preview sizes are reported in sensor (landscape) orientation; after this step testHeight
		// holds the extent along the view's width and testWidth the extent along its height.
		if (rotated) {
			testHeight = bestPreviewSize.height;
			testWidth = bestPreviewSize.width;
		}
		else {
			testHeight = bestPreviewSize.width;
			testWidth = bestPreviewSize.height;
		}

		// we want to fill the entire screen if possible

		double rescale = 0;
		// Example: view 1080x1920, preview 1280x720 mapped to 720 across and 1280 down. 1280 <
		// 1920 gives rescale 1.5, so 1080 across and 1920 down, filling the view. The second check
		// then scales up further only if the width is still short.
		if (testWidth < height) {
			// rescale to fill height
			rescale = (double)height / (double)testWidth;
			testWidth = (int)(testWidth * rescale);
			testHeight = (int)(testHeight * rescale);
		}
		if (testHeight < width) {
			// rescale to fill width
			rescale = (double)width / (double)testHeight;
			testWidth = (int)(testWidth * rescale);
			testHeight = (int)(testHeight * rescale);
		}

		// now shrink again if we don't want the fullscreen preview
		if (mShrinkToFit) {
			// make sure the image is fully inside the view
			if (testHeight > width) {
				rescale = (double) width / (double) testHeight;
				testWidth = (int)(testWidth * rescale);
				testHeight = (int)(testHeight * rescale);
			}

			if (testWidth > height) {
				rescale = (double)height / (double)testWidth;
				testWidth = (int)(testWidth * rescale);
				testHeight = (int)(testHeight * rescale);
			}
		}

		// testHeight is the horizontal extent, testWidth the vertical one
		if (this.setScaledDimension(width, height, testHeight, testWidth) || rotation != mCurrentCameraRotation) {
			mSurfaceView.configurePreview(rotation, bestPreviewSize);
		}
	}

	/**
	 * @param measuredWidth View width
	 * @param measuredHeight View height
	 * @param scaledWidth Scaled width
	 * @param scaledHeight Scaled height
	 * @return true if the dimensions were changed
	 */
	private boolean setScaledDimension(int measuredWidth, int measuredHeight, int scaledWidth, int scaledHeight) {
		if (scaledWidth == mScaledWidth && scaledHeight == mScaledHeight) {
			return false;
		}

		mScaledWidth = (int) scaledWidth;
		mScaledHeight = (int) scaledHeight;

		return true;
	}


	public int getScaledWidth() {
		return mScaledWidth;
	}

	public int getScaledHeight() {
		return mScaledHeight;
	}

	/**
	 * Returns the best preview size for use
	 *
	 * approximates the vertical/horizontal ratio, and preferably goes for higher resolution than the viewport
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters params) {
		final int bestMaxWidth = 1400;

		Camera.Size bestSize = null;
		int testWidth = Math.max(width, height); // longer side
		int testHeight = Math.min(width, height);

		// The wanted aspect comes from the camera's view angles, not the view size. Example: 60 by
		// 44 degrees gives about 1.36.
		float testRatio = (float)(params.getHorizontalViewAngle() / params.getVerticalViewAngle());
		float diffRatio = Float.POSITIVE_INFINITY;
		float testDiffRatio = 0;
		float testAccumRatio = 0;

		log("previewtest: what we want: width: " + width + "; height: " + height + "; aspect: " + testRatio);

		Collection<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

		for (Camera.Size size: previewSizes) {
			int currentWidth = Math.max(size.width, size.height);
			int currentHeight = Math.min(size.width, size.height);

			log("previewtest: available: " + size.width + " x " + size.height);

			// only consider sizes within the factor 1.3 (or bestMaxWidth pixels) on at least one side
			if (currentHeight <= Math.max(bestMaxWidth, testHeight * 1.3) || currentWidth <= Math.max(bestMaxWidth, testWidth * 1.3)) {
				testAccumRatio = (float)(currentWidth / (float) currentHeight);

				testDiffRatio = Float.isNaN(testRatio) ? 0 : Math.abs(testAccumRatio - testRatio);
				log("previewtest:  considering: aspect:  " + testAccumRatio + "; diff: " + testDiffRatio);

				if (bestSize == null) {
					// if there's no best size, it's this one.

					log("previewtest:  pick this one because best is null");
					bestSize = size;
					diffRatio = testDiffRatio;
				}
				else {
					// if we can get a larger image size, take it

					if (
							(size.width > bestSize.width // plain larger
									|| bestSize.width > testWidth && bestSize.width > bestMaxWidth // or the best one is still > test and > bestMaxWidth
							)
									&& testDiffRatio <= diffRatio + 0.2) { // never let the ratio go more than 0.2 off the ideal ratio
						log("previewtest: pick this one because size is larger");

						bestSize = size;
						diffRatio = testDiffRatio;
					}
					else if (size.width < bestSize.width && testDiffRatio < diffRatio - 0.2 && size.width > testWidth / 2) { // do NOT go down in size just because the various aspects are a bit more towards our ideal ratio
						log("previewtest: pick this one because aspect diff is lower");
						bestSize = size;
						diffRatio = testDiffRatio;
					}

				}
			}
		}
		// Fails with a NullPointerException if no supported size passed the filter.
		log("previewtest: returning best: " + bestSize.width + "x" + bestSize.height);
		return bestSize;
	}

	/**
	 * Get the picture size that matches the aspect ratio as best as possible
	 */
	private Camera.Size getMatchingPictureSize(int width, int height, Camera.Parameters parameters)
	{
		// Ties keep the first listed size; null is returned only for an empty size list.
		float expectedRatio = (float)width/height;
		float testRatio;
		float diffRatio = Float.POSITIVE_INFINITY;
		float testDiffRatio  = 0;

		Camera.Size currentBestSize = null;
		Collection<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
		for (Camera.Size size: pictureSizes) {
			int currentWidth = Math.max(size.width, size.height);
			int currentHeight = Math.min(size.width, size.height);

			testRatio = (float)((float)currentWidth / (float)currentHeight);

			testDiffRatio = Float.isNaN(expectedRatio) ? 0 : Math.abs(testRatio - expectedRatio);

			if (currentBestSize == null || testDiffRatio < diffRatio) {
				diffRatio = testDiffRatio;
				currentBestSize = size;
			}
		}
		return currentBestSize;
	}

	private static Camera.CameraInfo getCameraInfo() {
		if (sCameraInfo == null) {
			// Camera 0 is used and its info is cached for the process lifetime.
			Camera.getCameraInfo(0, sCameraInfo = new Camera.CameraInfo());
		}

		return sCameraInfo;
	}

	/**
	 * Get current rotation
	 */
	public int getCameraRotation() {
		Camera.CameraInfo info = getCameraInfo();

		int screenRotation = 0;

		Activity activity = (Activity) getContext();
		int displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		switch (displayRotation) {
			case Surface.ROTATION_0: screenRotation = 0; break;
			case Surface.ROTATION_90: screenRotation = 90; break;
			case Surface.ROTATION_180: screenRotation = 180; break;
			case Surface.ROTATION_270: screenRotation = 270; break;
		}

		int rotation = 0;
		// Adding 360 keeps the result in 0..359. Example: sensor orientation 90 with the screen at
		// 270 gives 180.
		rotation = (info.orientation - screenRotation + 360) % 360;
		return rotation;
	}


	/**
	 * Get the current zoom ratio
	 * @return zoom ratio
	 */
	public double getZoomRatio() {
		return mSurfaceView.getZoomRatio();
	}

	/**
	 * Returns the maximum zoom ratio, but cap it at 2.2
	 * @return double
	 */
	public double getMaxZoomRatio() {
		// If zoom is unsupported, Math.min passes NaN through, so callers get NaN rather than 2.2.
		return Math.min(2.2, mSurfaceView.getMaxZoomRatio());
	}

	/**
	 * Attempts to set the zoom ratio
	 * @param ratio double
	 * @return The zoom ratio that is actually set
	 */
	public double setZoomRatio(double ratio) {
		return mSurfaceView.setZoomRatio(ratio);
	}

	/**
	 * Get the current camera view rotation in degree. Either -1 (meaning: not known yet), 0, 90, 180 or 270 (degree)
	 */
	public int getCurrentCameraRotation() {
		return mCurrentCameraRotation;
	}

	/**
	 * Halt the camera preview
	 */
	public void stop() {
		mStarted = false;
		mSurfaceView.releaseCamera();
		mCurrentCameraRotation = -1;
	}

	public void start() {
		mStarted = true;
		mSurfaceView.openCamera();
	}

	public boolean hasCameraFailed()
	{
		return mSurfaceView.cameraFailed;
	}

	/**
	 * Takes a snapshot and draws it onto the canvas
	 *
	 * runs asyncronously
	 */
	public Observable<Bitmap> takeSnapshot(final Canvas canvas, final int width, final int height) {
		Observable<Bitmap> task = mSurfaceView.captureBitmap()
				.map(new Func1<Bitmap, Bitmap>()
				{
					@Override
					public Bitmap call(Bitmap b)
					{
						return crop(b);
					}

					public Bitmap crop(Bitmap b) {

						if (b == null) {
							return null;
						}
						// rotate bitmap
						Matrix m = new Matrix();
						m.postRotate(VECameraView.this.getCameraRotation());

						Bitmap bitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);

						// Uses the same centring offset as onLayout so the snapshot is cropped
						// like the on-screen preview.
						int diffX = (mScaledWidth-width)/2;
						int diffY = (mScaledHeight-height)/2;
						Rect src = new Rect(0, 0, bitmap.getWidth() - 1, bitmap.getHeight() - 1);
						Rect dst = new Rect(-diffX, -diffY, width+diffX, height+diffY);
						canvas.drawBitmap(bitmap, src, dst, null);

						// return a full size bitmap for future code references
						return bitmap;
					}
		});

		return task;
	}

	private class FovCalculator {
		private Float cachedFov = Float.NaN;
		private int cachedWidth = -1;
		private int cachedHeight = -1;

		public
		Float resolveFoV(int width, int height, boolean swapped) {
			Float newFov = null;

			// check if we have an option from previous calls
			if (Float.isNaN(cachedFov) || cachedWidth < 0 || cachedHeight < 0 || width != cachedWidth || height != cachedHeight) {
				newFov = calculateFoV(width, height, swapped);
				if (newFov != null && !Float.isNaN(newFov)) {
					cachedFov = newFov;
					cachedWidth = width;
					cachedHeight = height;
				}
			}
			// in all cases, return the cached (last working) fov
			newFov = cachedFov;
			return newFov;
		}

		public void clear() {
			cachedFov = Float.NaN;
			cachedWidth = -1;
			cachedHeight = -1;
		}

		private Float calculateFoV(int width, int height, boolean swapped) {
			Float newFov = null;
			synchronized (mCameraSynchronize)
			{
				if (mSurfaceView == null || mSurfaceView.camera == null) {
					return null;
				}

				Camera.Parameters parameters = null;

				try
				{
					parameters = mSurfaceView.camera.getParameters();
				} catch (Exception e) {
					return null;
				}

				if (parameters == null) {
					return null;
				}

				float horizontalFov = 0;
				float verticalFov = 0;
				MutableGeoPoint devicefov = getDeviceFoV();
				if (devicefov != null) {
					horizontalFov = (float)devicefov.latitude;
					verticalFov = (float)devicefov.longitude;
				}
				else {
					horizontalFov = parameters.getHorizontalViewAngle();
					verticalFov = parameters.getVerticalViewAngle();

					// Angles of 179 degrees or more cannot serve for the projection below, so
					// fixed defaults of 60 by 44 are used.
					if (horizontalFov >= 179 || verticalFov >= 179) {
						// fall back to typical values when the reported angles are unusable
						horizontalFov = 60;
						verticalFov = 44;
					}
				}

				// Values from VEDebugValues override both the device table and the camera; a
				// non-numeric value throws NumberFormatException.
				if(VEDebugValues.verticalFoV != null && !VEDebugValues.verticalFoV.isEmpty()) {
					verticalFov = Float.parseFloat(VEDebugValues.verticalFoV);
					Log.i("VEDebugValues_Camera_f", verticalFov + "");
				}

				if(VEDebugValues.horizontalFoV != null && !VEDebugValues.horizontalFoV.isEmpty()) {
					horizontalFov = Float.parseFloat(VEDebugValues.horizontalFoV);
					Log.i("VEDebugValues_Camera_fh", horizontalFov + "");
				} else {
					Log.i("VEDebugValues_Camera", "NO VALUE");
				}

				// calculate the fov for our current device dimensions
				int rotation = mCurrentCameraRotation;
				float viewWidth = width;
				float viewHeight = height;
				float fov;
				float otherFov;
				if (rotation != 90 && rotation != 270) {
					// unrotated: the vertical fov is the result
					fov = verticalFov;
					otherFov = horizontalFov;
				}
				else {
					fov = horizontalFov;
					otherFov = verticalFov;
					if (swapped) {
						// we have to swap the dimensions back to non-swapped values
						viewWidth = height;
						viewHeight = width;
					}
				}

				// Example: view 1080x1920 unrotated with 60 by 44 degrees: 0.5625 / 1.364 is about
				// 0.41, not above 1, so 44 is returned unchanged. Above 1 the view is wider than
				// the camera image, so the crop narrows the angle: tan(fov/2) is divided by that
				// factor.
				double aspectRatioDelta = viewWidth / viewHeight / (otherFov / fov);
				if (aspectRatioDelta > 1) {
					// transform the fov around the 2D projection
					newFov = (float)(2 * Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov / 2)) * 2 / aspectRatioDelta / 2)));
				}
				else {
					newFov = fov;
				}
			}
			return newFov;
		}

		private MutableGeoPoint getDeviceFoV() {
			MutableGeoPoint point = null;

			String vendor = Build.DEVICE;
			if (vendor.equals("herolte")) {
				// Needed for S7
				point = new MutableGeoPoint(63.8, 50.7);
			}
			else if (vendor.equals("flo")) {
				// Needed for Nexus 7 (2013)
				point = new MutableGeoPoint(61, 48);
			}
			return point;
		}

	}

	private FovCalculator fovCalculateSwap = new FovCalculator();
	private FovCalculator fovCalculateNoSwap = new FovCalculator();

	/**
	 * Vertical field of view of the camera
	 */
	public Float getFOV() {
		return getVerticalCameraFoV();
	}

	/**
	 * Get vertical FoV - screen based one
	 */
	public Float getVerticalScreenFoV(int width, int height) {
		return getFoV(width, height, false);
	}

	public Float getVerticalCameraFoV() {
		if (mSurfaceView == null || mSurfaceView.camera == null) {
			return null;
		}

		try
		{
			// The preview size is in sensor orientation, hence swapped = true, which uses the
			// separate cache.
			Camera.Parameters parameters = mSurfaceView.camera.getParameters();
			if (parameters == null) {
				return null;
			}
			return getFoV(parameters.getPreviewSize().width, parameters.getPreviewSize().height, true);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Get fov
	 */
	public Float getFoV(int width, int height, boolean swapped) {
		if (swapped) {
			return fovCalculateSwap.resolveFoV(width, height, swapped);
		}
		return fovCalculateNoSwap.resolveFoV(width, height, swapped);
	}

	private void log(String message) {
		System.out.println(message);
	}
}
