/*
 * Tracks device orientation from sensor callbacks handled by subclasses, keeping it as a
 * quaternion and a matching rotation matrix guarded by syncToken. Subclasses add sensors to
 * sensorList in their constructors, and start and stop register or unregister them. Listeners on
 * getObservable are told when updates happen. Readers take a cloned quaternion, which can be
 * rotated by a screen-orientation quaternion, and derive a compass azimuth from it. A declination
 * looked up from the last known location turns magnetic north into true north.
 */
package com.zendelix.skyline.orientationProvider;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;

import com.zendelix.location2.LocationProvider;
import com.zendelix.skyline.main.opengl.FPSCounter;
import com.zendelix.util.AngleMath;

import rx.Observable;
import rx.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

public abstract class SkylineAbstractOrientationProvider implements SensorEventListener {
    protected SensorManager sensorManager;

    protected final Matrix4 currentOrientationRotationMatrix;
    protected final Quaternion currentOrientationQuaternion;

    protected final Quaternion screenOrientationQuaternion;
    protected final Quaternion preciseScreenRotationQuaternion;

    protected PublishSubject<Void> listenerSubject = PublishSubject.create();
    /**
     * Starting at -1 means a millisecond clock minus this value exceeds a 100 ms threshold on the
     * first check, so the first update gets published.
     */
    protected long listenerSubjectTimestamp = -1;

    /**
     * Lock for the two currentOrientation fields; writers set the quaternion and matrix together
     * under it so readers see both from the same update.
     */
    protected final Object syncToken = new Object();

    protected List<Sensor> sensorList = new ArrayList<Sensor>();

    public SkylineAbstractOrientationProvider(SensorManager sensorManager) {
        super();
        this.sensorManager = sensorManager;
        currentOrientationRotationMatrix = new Matrix4();
        currentOrientationQuaternion = new Quaternion();
        screenOrientationQuaternion = new Quaternion();
        preciseScreenRotationQuaternion = new Quaternion();
    }

    public void start() {
        // After a restart, readers see no rotation until a subclass writes its first orientation.
        currentOrientationQuaternion.identity();

        for (Sensor sensor : sensorList) {
            // Each listed sensor is requested at the fastest rate; the list stays empty unless a
            // subclass filled it.
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void stop() {
        for (Sensor sensor : sensorList) {
            sensorManager.unregisterListener(this, sensor);
        }
    }


    public FPSCounter fpsCounter = new FPSCounter("orientation");

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d("Rotation Vector", " sensor " + sensor.getType() + " Accuracy " + accuracy);
        // Only the magnetic field sensor sets or clears the flag; accuracy changes from other
        // sensors are just logged. Any value below medium, such as low or unreliable, marks
        // accuracy as low.
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            accurancyLow = true;
        } else if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            accurancyLow = false;
        }
    }

    /**
     * Set the current screen orientation. 0 = no turn for normal screen
     * orientation, 1 = 90-degree turn etc
     *
     * @param screenOrientation int screen rotation [0; 3]
     */
    public void setScreenOrientation(int screenOrientation) {
        // The rotation index times 90 gives the third Euler angle in degrees, so 1 yields 90 and 3
        // yields 270.
        screenOrientationQuaternion.fromEuler(0, 0, screenOrientation * 90);
    }

    protected abstract Context getContext();

    /**
     * assumes external synchronization!
     */
    public Matrix4 getRotationMatrix() {
        synchronized (syncToken) {
            // The matrix handed out is the live shared instance that subclasses overwrite on every
            // update.
            return currentOrientationRotationMatrix;
        }
    }

    /**
     * assumes no external synchronization
     */
    public Quaternion getQuaternion() {
        synchronized (syncToken) {
            // Returns a clone taken under the lock rather than the shared field.
            return currentOrientationQuaternion.clone();
        }
    }

    public Quaternion getMappedQuat() {
        // The screen quaternion is multiplied on the left of a fresh clone, so the shared
        // orientation is not altered; normalizing removes drift from the product.
        Quaternion result = getQuaternion().multiplyLeft(screenOrientationQuaternion);
        result.normalize();
        return result;
    }

    private Quaternion resultQuat = new Quaternion();
    private Quaternion declQuat = new Quaternion();

    public Quaternion getQuaternionCorrectedForMagneticFieldDeclination() {
        double mDeclination = getMagneticFieldDeclination();

        // without decl correction
        Quaternion noDelc = getMappedQuat();

        // resultQuat is an instance field reused on each call, so every caller receives the same
        // object and the previous result is overwritten.
        resultQuat.setAll(noDelc.w, noDelc.x, noDelc.y, noDelc.z);

        // with no location the uncorrected quaternion is returned
        if (Double.isNaN(mDeclination)) {
            return resultQuat;
        }

        // Declination in degrees becomes the first Euler angle; for example, 3 degrees gives a 3
        // degree turn applied to the left of the mapped orientation.
        declQuat.fromEuler(mDeclination, 0, 0);

        // multiply declination quaternion
        return resultQuat.multiplyLeft(declQuat);
    }

    private double mMagneticFieldDeclinationCache = Double.NaN;

    public double getMagneticFieldDeclination() {
        // if cache is valid
        if (!Double.isNaN(mMagneticFieldDeclinationCache)) {
            // NaN marks "not computed"; once a location has produced a value, it is reused for the
            // rest of this provider's lifetime.
            return mMagneticFieldDeclinationCache;
        }

        double result;
        boolean mCacheValid = false;
        Location loc = LocationProvider.getInstance(getContext()).getLastKnownLocation(-1L);
        // if a location is known
        if (loc != null) {
            mCacheValid = true;
        }

        if (loc != null) {
            // Sea-level altitude and the current time are passed in; the field model returns
            // declination in degrees, positive to the east.
            GeomagneticField field = new GeomagneticField((float) loc.getLatitude(), (float) loc.getLongitude(), 0, System.currentTimeMillis());
            result = field.getDeclination();

            // cache the declination value only once a location is known
            if (mCacheValid) {
                mMagneticFieldDeclinationCache = result;
            }
        } else {
            // NaN tells callers no location is known; the cache stays NaN, so the next call tries
            // again.
            result = Double.NaN;
        }

        return result;

    }

    public void setPreciseScreenRotation(int i) {
        // Unlike setScreenOrientation, the argument is used directly as degrees, so 45 gives 45.
        preciseScreenRotationQuaternion.fromEuler(0, 0, i);
    }

    public double getMagneticNorthAzimuth() {
        Quaternion q = getQuaternion().clone();
        Quaternion result = q.multiplyLeft(preciseScreenRotationQuaternion);

        // quaternion to heading angle
        double x = result.x;
        double y = result.y;
        double z = result.z;
        double zx = result.w;
        // Derives a heading in radians from the quaternion components with atan2; zx holds the w
        // component.
        double roll = Math.atan2(2 * y * zx - 2 * x * z, 1 - 2 * y * y - 2 * z * z);

        return AngleMath.normalizeRadians(roll);
    }


    public double getTrueNorthAzimuth() {
        double declination = getMagneticFieldDeclination();
        double azimuth = getMagneticNorthAzimuth();
        if (!Double.isNaN(declination)) {
            // Declination is in degrees, so it is converted first; for example, an azimuth of 1.0
            // rad with 3 degrees of declination gives about 1.052 rad before normalizing.
            azimuth = azimuth + Math.toRadians(declination);
        }
        return AngleMath.normalizeRadians(azimuth);
    }


    public Observable<Void> getObservable() {
        // asObservable hides the subject, so subscribers cannot push values into it.
        return listenerSubject.asObservable();
    }

    boolean accurancyLow = false;

    public boolean isAccuracyLow() {
        return accurancyLow;
    }

    boolean compassUnreasonable = false;

    public boolean isCompassUnreasonable() {
        return compassUnreasonable;
    }

    /**
     * Converts nanoseconds to seconds; for example, a 20,000,000 ns interval times this is 0.02 s.
     */
    protected static final double NS2S = 1.0 / 1000000000.0;
}
