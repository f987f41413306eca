/*
 * Draws a Rajawali 3D overlay of marker labels, plus navigation arrows while navigating, over a
 * camera view, and turns taps on that overlay into marker detail screens. On each frame, onRender
 * turns the camera with the orientation provider's quaternion and narrows the field of view by the
 * surface view's pinch zoom factor, then draws the scene while holding a shared lock. setModels
 * compares the incoming view models with the labels map: labels whose model is gone animate out,
 * labels whose model is dirty refresh, and new labels load on a single-thread executor and join
 * the scene once loading completes. A one-finger tap that ends in ACTION_UP is sent to the color
 * picker, which reports back through onObjectPicked or onNoObjectPicked.
 */
package com.zendelix.skyline.main.opengl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import com.zendelix.location3.EmptyPlace;
import com.zendelix.location3.GeoPoint;
import com.zendelix.skyline.R;
import com.zendelix.skyline.debugsettings.DebugSettingsFragment;
import com.zendelix.skyline.dummys.NavigatorController;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.main.OnLabelTouchedListener;
import com.zendelix.skyline.main.VECameraView;
import com.zendelix.skyline.main.VEMainActivity;
import com.zendelix.skyline.main.VEMarkerController;
import com.zendelix.skyline.main.opengl.labels.IAnimatedObject;
import com.zendelix.skyline.main.opengl.labels.Label3D;
import com.zendelix.skyline.main.opengl.labels.LabelLoader;
import com.zendelix.skyline.main.screenshot.VEScreenshotManager;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;
import com.zendelix.skyline.markerdetails.VEMarkerDetailsActivity;
import com.zendelix.skyline.misc.VEUtils;
import com.zendelix.skyline.orientationProvider.SkylineAbstractOrientationProvider;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.lights.DirectionalLight;
import org.rajawali3d.loader.ALoader;
import org.rajawali3d.loader.async.IAsyncLoaderCallback;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.Texture;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Line3D;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.scene.Scene;
import org.rajawali3d.util.OnObjectPickedListener;
import org.rajawali3d.util.ObjectColorPicker;

public class RJRenderer extends FixedRenderer implements
        View.OnTouchListener, OnObjectPickedListener {

    /**
     * Ticked once for every onRender call.
     */
    public final FPSCounter fpsCounter = new FPSCounter("GL");

    /**
     * Sentinel for activePointer meaning that no one-finger tap is currently being tracked.
     */
    private static final int INVALID_POINTER_ID = -1;

    private final VEMainActivity activity;
    private final Context context;
    private final VERJSurfaceView surfaceView;
    private final VECameraView cameraView;
    private final SkylineAbstractOrientationProvider orientationProvider;
    private final VEMarkerController markerController;
    private final FixedObjectColorPicker mPicker;
    private Camera currentCamera;
    private FixedScene scene;

    private boolean screenshot;

    /**
     * NaN means unset; updateCamera clears it whenever the field of view changes, and reset clears
     * it too.
     */
    private Double currentViewModelsAzimuth = Double.NaN;

    /**
     * Held while the scene renders and while labels or loading change, so a label is never added
     * or removed in the middle of a draw.
     */
    private final Object lock = new Object();

    /**
     * An entry is only added when a label's loader completes, so models that are still loading are
     * absent here and tracked in loading instead.
     */
    private ConcurrentHashMap<VEBaseMarkerViewModel, IAnimatedObject> labels = new ConcurrentHashMap<>();
    /**
     * Full vertical field of view in degrees after zoom; stays NaN until the first updateCamera
     * call.
     */
    private Float scaledFov = Float.NaN;
    /**
     * Starts at -1 so the first frame always counts as a rotation change and pushes the rotation
     * to the orientation provider.
     */
    private int currentScreenOrientation = -1;

    private ArrayList<Arrow> arrows = new ArrayList<>();

    OnLabelTouchedListener mTouchListener;

    /**
     * Incremented for every label load request and passed to loadModel.
     */
    private int tag = 0;

    /**
     * Models whose label is being loaded, so a repeated setModels call does not start a second
     * load for the same model.
     */
    private ArrayList<VEBaseMarkerViewModel> loading = new ArrayList<>();

    private Scheduler renderScheduler;

    /**
     * A single thread, so label loads run one at a time in the order they were submitted; destroy
     * shuts it down.
     */
    private ExecutorService renderExecutor;

    /**
     * Pointer id of the finger that began the current gesture; a second finger resets it, so a
     * pinch never ends in a pick.
     */
    private int activePointer = INVALID_POINTER_ID;

    /**
     * The activity must also implement OnLabelTouchedListener, or the cast below throws
     * ClassCastException.
     */
    public RJRenderer(final VEMainActivity activity, VERJSurfaceView surfaceView, SkylineAbstractOrientationProvider orientationProvider, VECameraView cameraView, VEMarkerController markerController) {
        super(activity);

        this.activity = activity;
        this.context = activity;
        this.surfaceView = surfaceView;
        this.cameraView = cameraView;
        this.orientationProvider = orientationProvider;
        this.markerController = markerController;
        this.mPicker = new FixedObjectColorPicker(this);
        this.mPicker.setOnObjectPickedListener(this);
        this.mTouchListener = (OnLabelTouchedListener) activity;
        // Cached once at construction; the getCurrentCamera override below always returns this
        // same camera.
        this.currentCamera = super.getCurrentCamera();

        mMaterialManager.setContext(activity.getApplicationContext());
        renderExecutor = Executors.newFixedThreadPool(1);
        renderScheduler = Schedulers.from(renderExecutor);
    }

    @Override
    protected Scene getNewDefaultScene() {
        // The reference is kept so that addLabel can call sortLabels after each label joins the
        // scene.
        scene = new FixedScene(this);
        return scene;
    }

    @Override
    protected void initScene() {
        // Adds nothing unless navigation is active at the moment the scene initialises.
        setupArrows(4);

        DirectionalLight key = new DirectionalLight();
        key.setPosition(0, 4, 3);
        key.setColor(Color.WHITE);
        key.setPower(5f);
        getCurrentScene().addLight(key);
        // The camera stays at the origin and only its rotation changes afterwards, so the scene is
        // seen from the user's position.
        getCurrentCamera().setPosition(0.0, 0.0, 0.0);
    }

    /**
     * Builds a two-point line of thickness 2 with a solid color material; the caller must add it
     * to a scene itself.
     */
    public static Line3D addLine(int x1, int y1, int z1, int x2, int y2, int z2, int color) {
        Stack<Vector3> points = new Stack<>();
        points.add(new Vector3(x1, y1, z1));
        points.add(new Vector3(x2, y2, z2));
        Line3D line = new Line3D(points, 2, color);

        Material line1Material = new Material();
        line1Material.setColor(color);
        line.setMaterial(line1Material);
        return line;
    }

    /**
     * Same as the six-argument form, with the line starting at the origin.
     */
    public static Line3D addLine(int x1, int y1, int z1, int color) {
        return addLine(0, 0, 0, x1, y1, z1, color);
    }

    public void start() {
        startRendering();
    }

    /**
     * Labels are removed before rendering stops, so a restart rebuilds them through setModels.
     */
    public void stop() {
        reset();
        stopRendering();
    }

    /**
     * Drops the context references held by the renderer and both managers, and shuts down the
     * label loading executor.
     */
    public void destroy() {
        mContext = null;
        getTextureManager().setContext((Context) null);
        mMaterialManager.setContext((Context) null);
        renderExecutor.shutdown();
    }

    public void setupArrows(int arrowCount) {

        // no need to add arrow in non navi-mode
        if (!NavigatorController.getInstance().isNavigating()) {
            return;
        }

        // One texture is decoded and registered, then shared by every arrow created in the loop.
        Bitmap texture = BitmapFactory.decodeResource(this.getContext().getResources(), R.raw.arrow_texture);

        ATexture arrowTexture = this.getTextureManager().addTexture(new Texture("arrow_texture", texture));

        for (int i = 0; i < arrowCount; i++) {
            arrows.add(new Arrow(this, i == 0 ? 1.28f : 2f, arrowTexture, i));
        }
    }

    /**
     * Arrow i takes entry i of arrowDatas, and arrows with no entry are hidden; with 4 arrows and
     * 2 entries, arrows 0 and 1 show while 2 and 3 hide, and a null list hides all of them.
     * Entries beyond the number of arrows are ignored.
     */
    public void updateArrows(ArrayList<Arrow.ArrowData> arrowDatas) {
        for (int i = 0; i < arrows.size(); i++) {
            Arrow arrow = arrows.get(i);

            if (arrowDatas != null && i < arrowDatas.size()) {
                if (!arrow.isVisible()) {
                    arrow.setVisible(true);
                }

                arrow.setData(arrowDatas.get(i));
            } else {
                arrow.setVisible(false);
            }
        }
    }

    @Override
    public void onRenderSurfaceCreated(EGLConfig config, GL10 gl, int w, int h) {
        super.onRenderSurfaceCreated(config, gl, w, h);

        // Anything closer than 0.5 or farther than 5000 scene units is clipped.
        getCurrentCamera().setNearPlane(0.5d);
        getCurrentCamera().setFarPlane(5000.0d);
    }

    @Override
    public void onRender(long timeInMs, double deltaStepTimeInMs) {
        // The camera is updated outside the lock, before the locked scene draw.
        updateCamera();
        fpsCounter.logFrame();

        synchronized (lock) {
            super.onRender(timeInMs, deltaStepTimeInMs);
        }
    }

    @Override
    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        try {
            // If the base resize throws, the activity is recreated on the main thread instead of
            // the exception propagating out of the GL callback.
            super.onRenderSurfaceSizeChanged(gl, width, height);
        } catch (Exception e) {

            Observable.just(null)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object result) {
                            activity.recreate();
                        }
                    });
        }
    }

    /**
     * Runs on the render thread once per frame, through onRender.
     */
    private void updateCamera() {
        // Display rotation, one of 0 to 3.
        int newScreenOrientation = ((Activity) getContext()).getWindowManager().getDefaultDisplay().getRotation();

        // update screen orientation and wait for next layout pass
        Observable observable;
        if (newScreenOrientation != currentScreenOrientation) {
            // A 90° turn swaps the view's width and height, so updateDimensions waits for the next
            // layout pass of cameraView.
            observable = VEUtils.getOnceTreeObservable(cameraView);

            // check if orientation is at opposite side of 180° and no initialisation
            // only opposite orientation have satisfy the condition e.g. 0,2 or 1,3
            if (newScreenOrientation % 2F == currentScreenOrientation % 2F && currentScreenOrientation != -1) {
                // tree observers has only affect in other than 180° orientation changes
                observable = Observable.just(null);
            }

            currentScreenOrientation = newScreenOrientation;
            // The provider gets the new rotation before this frame's quaternion is read below.
            orientationProvider.setScreenOrientation(newScreenOrientation);
            observable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Object>() {
                        @Override
                        public void call(Object result) {
                            cameraView.updateDimensions();
                        }
                    });
        }

        // Update orientation
        getCurrentCamera().setRotation(orientationProvider.getQuaternionCorrectedForMagneticFieldDeclination());

        // At least 1, because the pinch listener clamps it.
        double zoom = surfaceView.getScaleFactor();

        // Half of the unzoomed vertical field of view, in degrees.
        double fov = cameraView.getVerticalScreenFoV(getViewportWidth(), getViewportHeight()) / 2;

        // Zoom divides the tangent rather than the angle: with a half angle of 30° and a zoom of
        // 2, tan 30° ≈ 0.577 becomes 0.289, atan gives about 16.1°, and the full field of view
        // becomes about 32.2°.
        scaledFov = (float) Math.toDegrees(Math.atan(Math.tan(Math.toRadians(fov)) / zoom)) * 2;

        // Labels are refreshed and the azimuth marked unset only when the zoomed field of view
        // actually changes.
        if (getCurrentCamera().getFieldOfView() != scaledFov) {
            currentViewModelsAzimuth = Double.NaN;
            getCurrentCamera().setFieldOfView(scaledFov);
            for (IAnimatedObject label : labels.values()) {
                label.update();
            }
        }
    }

    /**
     * models must not be null. Membership is decided by contains and containsKey, so it follows
     * the view model's equals; removing entries while iterating the ConcurrentHashMap key set is
     * allowed by its weakly consistent iterator.
     */
    public void setModels(ArrayList<VEBaseMarkerViewModel> models) {

        for (VEBaseMarkerViewModel model : labels.keySet()) {
            if (!models.contains(model)) {
                synchronized (lock) {
                    IAnimatedObject label = labels.get(model);

                    if (label != null) {
                        label.animateOutAndRemove();
                        labels.remove(model);
                    }
                }
            }
        }

        for (VEBaseMarkerViewModel model : models) {
            synchronized (lock) {
                if (labels.containsKey(model)) {
                    // A dirty model gets both a position update and a bitmap redraw; the dirty
                    // flag is not cleared here.
                    if (model.dirty) {
                        IAnimatedObject label = labels.get(model);
                        label.update();
                        label.updateBitmap();
                    }
                } else {
                    // Only models that are neither shown nor already loading start a new load.
                    if (!loading.contains(model)) {
                        addLabel(model);
                    }
                }
            }
        }
    }

    /**
     * The model is recorded in loading at once, on the calling thread, then the loader runs on
     * renderScheduler. On completion, the label is stored under the lock, added to the scene,
     * removed from loading, animated in, and the scene's labels are resorted.
     */
    private void addLabel(VEBaseMarkerViewModel model) {
        loading.add(model);
        Observable.just(model)
                .observeOn(renderScheduler)
                .subscribeOn(renderScheduler)
                .subscribe(new Action1<VEBaseMarkerViewModel>() {
                    @Override
                    public void call(final VEBaseMarkerViewModel viewModel) {

                        LabelLoader loader = new LabelLoader(RJRenderer.this, viewModel);
                        loadModel(loader, new IAsyncLoaderCallback() {

                            @Override
                            public void onModelLoadComplete(ALoader loader) {
                                LabelLoader myLoader = (LabelLoader) loader;
                                if (myLoader.getLabel() != null) {
                                    synchronized (lock) {
                                        IAnimatedObject label = myLoader.getLabel();
                                        if (label != null) {
                                            labels.put(viewModel, label);
                                            label.addToScene(RJRenderer.this.getCurrentScene());
                                            loading.remove(viewModel);
                                            label.animateIn();
                                            // Resorted after every insertion so the draw order
                                            // includes the new label.
                                            scene.sortLabels();
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onModelLoadFailed(ALoader loader) {

                            }
                        }, tag++);

                    }
                });

    }

    /**
     * A hit counts only if it is a Plane whose parent is a Label3D and whose model object is a
     * GeoPoint or an EmptyPlace. The work is posted to the main thread, because starting an
     * activity is done from there.
     */
    @Override
    public void onObjectPicked(final Object3D object) {
        if (object.getName() != null) {
            String text = object.getName();
        }

        Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                Object3D parent = object.getParent();
                VEBaseMarkerViewModel model = null;
                if (object instanceof Plane && parent != null && parent instanceof Label3D) {
                    model = ((Label3D) parent).getModel();
                }
                if (model != null && (model.object instanceof GeoPoint || model.object instanceof EmptyPlace)) {
                    Intent intent = VEMarkerDetailsActivity.createIntent(getContext(), model.object);
                    // createIntent gives null for places it has no details screen for
                    if (intent != null) {
                        getContext().startActivity(intent);
                        if (getContext() instanceof Activity) {
                            ((Activity) getContext()).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                }
            }
        })
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    @Override
    public void onNoObjectPicked() {
        // Forwarded to the activity, which was cast to OnLabelTouchedListener in the constructor.
        mTouchListener.onLabelNotTouched();
    }

    /**
     * A pick fires only for a DOWN followed by an UP with no second finger in between. When debug
     * options are on, a third finger opens the debug settings dialog instead.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointer = event.getPointerId(0);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (UserSettings.getInstance().isDebugOptionEnabled()) {
                    if (event.getPointerCount() == 3) {
                        // three finger tap: open debug settings
                        DebugSettingsFragment fragment = new DebugSettingsFragment();
                        activity.getSupportFragmentManager().beginTransaction().add(fragment, "debug_dialog").commit();
                        return true;
                    }
                }
                // When a second finger joins a tracked tap, the parent is told not to intercept
                // the gesture and the tap is dropped, so the pinch is not taken as a pick.
                if (activePointer != INVALID_POINTER_ID) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    activePointer = INVALID_POINTER_ID;
                    return true;
                }
                activePointer = INVALID_POINTER_ID;
                break;
            case MotionEvent.ACTION_UP:
                if (activePointer != INVALID_POINTER_ID) {
                    mPicker.getObjectAt(event.getX(), event.getY());
                    activePointer = INVALID_POINTER_ID;
                }
                // ACTION_UP is always consumed, whether or not a pick was made.
                return true;
            case MotionEvent.ACTION_CANCEL:
                activePointer = INVALID_POINTER_ID;
                break;
        }
        return false;
    }

    public ObjectColorPicker getPicker() {
        return mPicker;
    }

    /**
     * When the flag is set, the frame is drawn and then captured from the same GL context before
     * the flag is cleared, so each request yields one screenshot.
     */
    @Override
    public void onRenderFrame(GL10 gl) {
        if (screenshot) {
            super.onRenderFrame(gl);

            // screenshot of gl surface
            VEScreenshotManager screenShotManager = new VEScreenshotManager();
            screenShotManager.takeScreenshot(this.context,
                    gl,
                    getViewportWidth(),
                    getViewportHeight(),
                    cameraView,
                    markerController.getUserPos(),
                    orientationProvider,
                    getScaledFov());


            setScreenshot(false);
        } else {
            super.onRenderFrame(gl);
        }
    }

    /**
     * Returns the camera cached at construction, not the scene's current camera.
     */
    @Override
    public Camera getCurrentCamera() {
        return currentCamera;
    }

    public void setScreenshot(boolean screenshot) {
        this.screenshot = screenshot;
    }

    public boolean getScreenshot() {
        return screenshot;
    }

    public Float getScaledFov() {
        return scaledFov;
    }

    /**
     * Unboxes the stored Double, so the result is NaN until an azimuth is set.
     */
    public double getCurrentViewModelsAzimuth() {
        return currentViewModelsAzimuth;
    }

    public void setCurrentViewModelsAzimuth(Double azimuth) {
        currentViewModelsAzimuth = azimuth;
    }

    /**
     * Unlike setModels, labels are removed at once with no out animation, while holding the lock.
     */
    public void reset() {
        currentViewModelsAzimuth = Double.NaN;
        synchronized (lock) {
            for (VEBaseMarkerViewModel model : labels.keySet()) {
                labels.get(model).remove();
                labels.remove(model);
            }
        }
    }
}
