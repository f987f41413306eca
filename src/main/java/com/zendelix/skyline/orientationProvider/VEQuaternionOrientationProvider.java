/*
 * Derives a camera orientation and its yaw, pitch and roll from fixed correction quaternions. The
 * constructor builds orientationQuat and tempQuat once. getNewBearings chains the input with those
 * and with camOffset, moves the output field toward the result, rotates it by -90° about X and Z
 * and hands it to GetAllBearings, which writes the three angle fields. getCompassOnly repeats the
 * chain on new quaternions and returns only the yaw.
 */
package com.zendelix.skyline.orientationProvider;

import android.util.Log;

import org.rajawali3d.math.Quaternion;

@Deprecated
public class VEQuaternionOrientationProvider {

    public Quaternion mCameraOrientation;
    public Quaternion camOffset = new Quaternion();
    private Quaternion camCompass = new Quaternion();
    public Quaternion output = new Quaternion();
    private Quaternion input = new Quaternion();
    private Quaternion inputOffset = new Quaternion();
    public Quaternion tempQuat = new Quaternion();
    public Quaternion orientationQuat = new Quaternion();
    public Quaternion mScratchQuaternion1 = new Quaternion();
    public double myBearingRoll;
    public double myBearingPitch;
    public double myBearingYaw;
    /**
     * When cleared, getNewBearings keeps the existing input and inputOffset instead of resetting
     * them to identity.
     */
    public boolean notLocked = true;
    private Quaternion mScratchQuaternion2 = new Quaternion();

    public SkylineAbstractOrientationProvider mRenderOrientationProvider;

    /**
     * Field initializers run before this body, so notLocked is true here and the provider is
     * always stored.
     */
    public VEQuaternionOrientationProvider(SkylineAbstractOrientationProvider pRenderOrientationProvider) {
        if(notLocked)
            mRenderOrientationProvider = pRenderOrientationProvider;
        genInputQuaternions();
    }

    /**
     * The angles are radians from atan2 and asin, written to myBearingYaw, myBearingPitch and
     * myBearingRoll.
     */
    public void GetAllBearings(Quaternion mSkylineOrientationQuat) {
        Quaternion mPitchQuat = new Quaternion();
        Quaternion mTempQuat;
        double result;

        mSkylineOrientationQuat.normalize();

        // This is the argument object itself, so the normalize above and the multiply below change
        // the caller's quaternion.
        mTempQuat = mSkylineOrientationQuat;

        mPitchQuat.fromAngleAxis(org.rajawali3d.math.vector.Vector3.Axis.Y, 90);

        mTempQuat.multiply(mPitchQuat);

        // Keep other results along the way for future concurrent use
        double resultPitch;
        double resultRoll;
        // test is half the sine of the pitch; beyond ±0.499 the pitch is near ±90°, yaw and roll
        // cannot be told apart, so roll is set to 0 and yaw takes the whole rotation. For the
        // identity quaternion test is 0 and all three angles come out 0.
        double test = mTempQuat.x * mTempQuat.y + mTempQuat.z * mTempQuat.w;
        if (test > 0.499) { // singularity at north pole
            result = 2 * Math.atan2(mTempQuat.x, mTempQuat.w);
            resultPitch = Math.PI / 2;
            resultRoll = 0;
        } else if (test < -0.499) { // singularity at south pole
            result = -2 * Math.atan2(mTempQuat.x, mTempQuat.w);
            resultPitch = -Math.PI / 2;
            resultRoll = 0;
        } else {
            double sqx = mTempQuat.x * mTempQuat.x;
            double sqy = mTempQuat.y * mTempQuat.y;
            double sqz = mTempQuat.z * mTempQuat.z;
            result = Math.atan2(2 * mTempQuat.y * mTempQuat.w - 2 * mTempQuat.x * mTempQuat.z, 1 - 2 * sqy - 2 * sqz);
            resultPitch = Math.asin(2 * test);
            resultRoll = Math.atan2(2 * mTempQuat.x * mTempQuat.w - 2 * mTempQuat.y * mTempQuat.z, 1 - 2 * sqx - 2 * sqz);
        }

        myBearingYaw = result;
        myBearingPitch = resultPitch;
        myBearingRoll = resultRoll;

        if (myBearingRoll > 180) {
            myBearingRoll = myBearingRoll - 360;
        }
        if (myBearingRoll < -180) {
            myBearingRoll = myBearingRoll + 360;
        }
    }
    /**
     * orientationQuat and tempQuat are fixed products of the constants below; quaternion
     * multiplication does not commute, so reordering any call changes them. tempQuat has an extra
     * pitchUp45 before its last two flipX factors.
     */
    private void genInputQuaternions(){
        Quaternion yawUp45 = new Quaternion(0.7171, 0, 0, 0.7171);

        Quaternion flipX = new Quaternion(0.7171, 0.0000, 0.7171, 0);
        Quaternion flipX2 = new Quaternion(0.7171, 0, 0.7171, 0);
        Quaternion pitchUp45 = new Quaternion(0.7171, 0.7171, 0, 0);

        inputOffset.identity();
        orientationQuat = Quaternion.getIdentity();
        orientationQuat.multiply(flipX);
        orientationQuat.multiply(flipX2);
        orientationQuat.multiply(pitchUp45);
        orientationQuat.multiply(yawUp45);
        orientationQuat.multiply(flipX);
        orientationQuat.multiply(flipX);

        tempQuat.multiply(pitchUp45);
        tempQuat = Quaternion.getIdentity();
        tempQuat.multiply(flipX);
        tempQuat.multiply(flipX2);
        tempQuat.multiply(pitchUp45);
        tempQuat.multiply(yawUp45);

        tempQuat.multiply(pitchUp45);
        tempQuat.multiply(flipX);
        tempQuat.multiply(flipX);
    }
    /**
     * With notLocked set, input and inputOffset are reset to identity on every call, so the chain
     * starts from identity times orientationQuat.
     */
    public void getNewBearings() {
        if(notLocked){
            inputOffset.identity();
            input = new Quaternion(1,0,0,0);
        }
        mCameraOrientation = inputOffset.multiply(input);
        mCameraOrientation.multiply(orientationQuat);
        // A fresh copy, so the multiplies below leave camOffset unchanged.
        camCompass = new Quaternion(camOffset.w, camOffset.x, camOffset.y, camOffset.z);
        camCompass.multiply(tempQuat);
        camCompass.multiply(mCameraOrientation);
        // Moves output 90% of the way toward camCompass; with a fixed target the remaining angle
        // falls to a tenth per call, e.g. 20° to 2° to 0.2°.
        output.slerp(camCompass, .9);
        output.normalize();

        try {
            if (output == null) {
                Log.e("VERender",
                        "FAILING TO UPDATE FROM SENSORS");
            } else {
                // The result is a -90° X rotation, then output, then a -90° Z rotation, the same
                // as in getCompassOnly.
                mScratchQuaternion1.fromAngleAxis(org.rajawali3d.math.vector.Vector3.Axis.X, -90.0);
                mScratchQuaternion1.multiply(output);
                mScratchQuaternion2.fromAngleAxis(org.rajawali3d.math.vector.Vector3.Axis.Z, -90.0);
                mScratchQuaternion1.multiply(mScratchQuaternion2);

                mCameraOrientation.setAll(mScratchQuaternion1);

                GetAllBearings(mScratchQuaternion1);
            }
        } catch (Exception e) {
            // Just catch the exception and continue without damaging anything
        }
    }
    /**
     * Uses the yaw formula of GetAllBearings on a newly created quaternion instead of on an
     * argument.
     */
    private Double GetBearing() {
        Quaternion mTempQuat = new Quaternion();
        double result;

        double test = mTempQuat.x * mTempQuat.y + mTempQuat.z * mTempQuat.w;
        if (test > 0.499) { // singularity at north pole
            result = 2 * Math.atan2(mTempQuat.x, mTempQuat.w);
        } else if (test < -0.499) { // singularity at south pole
            result = -2 * Math.atan2(mTempQuat.x, mTempQuat.w);
        } else {
            double sqx = mTempQuat.x * mTempQuat.x;
            double sqy = mTempQuat.y * mTempQuat.y;
            double sqz = mTempQuat.z * mTempQuat.z;
            result = Math.atan2(2 * mTempQuat.y * mTempQuat.w - 2 * mTempQuat.x * mTempQuat.z, 1 - 2 * sqy - 2 * sqz);
            Math.asin(2 * test);
            Math.atan2(2 * mTempQuat.x * mTempQuat.w - 2 * mTempQuat.y * mTempQuat.z, 1 - 2 * sqx - 2 * sqz);
        }
        return result;
    }
    /**
     * The local output hides the field of that name, so the result depends only on orientationQuat
     * and tempQuat, not on camOffset, input or earlier getNewBearings calls.
     */
    public double getCompassOnly() {
        Quaternion mPitchQuat = new Quaternion();
        Quaternion mSkylineOrientationQuat = new Quaternion();
        Quaternion mTempQuat2 = new Quaternion();
        Quaternion mTempQuat;
        double result;

        mSkylineOrientationQuat.normalize();
        mSkylineOrientationQuat.multiply(orientationQuat);
        mTempQuat = new Quaternion();
        mTempQuat.multiply(tempQuat);
        mTempQuat.multiply(mSkylineOrientationQuat);
        Quaternion output = mTempQuat;
        output.normalize();

        try {
            if (output == null) {
                Log.e("VERender", "FAILING TO UPDATE FROM SENSORS");
            } else {
                // If these rotations throw, mPitchQuat keeps whatever value it had reached and the
                // yaw is still computed from it.
                mPitchQuat.fromAngleAxis(org.rajawali3d.math.vector.Vector3.Axis.X, -90.0);
                mPitchQuat.multiply(output);
                mTempQuat2.fromAngleAxis(org.rajawali3d.math.vector.Vector3.Axis.Z, -90.0);
                mPitchQuat.multiply(mTempQuat2);
            }
        } catch (Exception e) {
            // Just catch the exception and continue without damaging anything
        }

        mTempQuat = mPitchQuat;

        double resultPitch;
        double resultRoll;
        double test = mTempQuat.x * mTempQuat.y + mTempQuat.z * mTempQuat.w;
        if (test > 0.499) { // singularity at north pole
            result = 2 * Math.atan2(mTempQuat.x, mTempQuat.w);
            resultPitch = Math.PI / 2;
            resultRoll = 0;
        } else if (test < -0.499) { // singularity at south pole
            result = -2 * Math.atan2(mTempQuat.x, mTempQuat.w);
            resultPitch = -Math.PI / 2;
            resultRoll = 0;
        } else {
            double sqx = mTempQuat.x * mTempQuat.x;
            double sqy = mTempQuat.y * mTempQuat.y;
            double sqz = mTempQuat.z * mTempQuat.z;
            result = Math.atan2(2 * mTempQuat.y * mTempQuat.w - 2 * mTempQuat.x * mTempQuat.z, 1 - 2 * sqy - 2 * sqz);
            resultPitch = Math.asin(2 * test);
            resultRoll = Math.atan2(2 * mTempQuat.x * mTempQuat.w - 2 * mTempQuat.y * mTempQuat.z, 1 - 2 * sqx - 2 * sqz);
        }

        // Only the yaw is returned, in radians; unlike GetAllBearings no field is updated.
        return result;
    }
}
