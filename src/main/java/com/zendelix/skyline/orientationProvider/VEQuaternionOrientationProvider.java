package com.zendelix.skyline.orientationProvider;

import android.util.Log;

import org.c.g.e;

/**
 * Older orientation path that derives yaw, pitch and roll in radians from fixed offset products
 * and camOffset.
 */
@Deprecated
public class VEQuaternionOrientationProvider {

    public e mCameraOrientation;
    public e camOffset = new e();
    private e camCompass = new e();
    public e output = new e();
    private e input = new e();
    private e inputOffset = new e();
    public e tempQuat = new e();
    public e orientationQuat = new e();
    public e mScratchQuaternion1 = new e();
    public double myBearingRoll;
    public double myBearingPitch;
    public double myBearingYaw;
    public boolean notLocked = true;
    private e mScratchQuaternion2 = new e();

    public SkylineAbstractOrientationProvider mRenderOrientationProvider;

    public VEQuaternionOrientationProvider(SkylineAbstractOrientationProvider pRenderOrientationProvider) {
        // notLocked is initialised to true, so this assignment always runs in the constructor.
        if(notLocked)
            mRenderOrientationProvider = pRenderOrientationProvider;
        genInputQuaternions();
    }

    /**
     * Modifies the passed object in place, because mTempQuat refers to it, and stores the results
     * in the myBearing fields.
     */
    public void GetAllBearings(e mSkylineOrientationQuat) {
        e mPitchQuat = new e();
        e mTempQuat;
        double result;

        mSkylineOrientationQuat.a();

        mTempQuat = mSkylineOrientationQuat;

        mPitchQuat.a(org.c.g.a.a_2.a_3.Y, 90);

        mTempQuat.b(mPitchQuat);

        // Keep other results along the way for future concurrent use
        double resultPitch;
        double resultRoll;
        // test is half the sine of pitch. Beyond ±0.499 (pitch near ±90°), yaw and roll cannot be
        // separated, so roll is set to 0 and yaw is taken from b and a alone.
        double test = mTempQuat.b * mTempQuat.c + mTempQuat.d * mTempQuat.a;
        if (test > 0.499) { // singularity at north pole
            result = 2 * Math.atan2(mTempQuat.b, mTempQuat.a);
            resultPitch = Math.PI / 2;
            resultRoll = 0;
        } else if (test < -0.499) { // singularity at south pole
            result = -2 * Math.atan2(mTempQuat.b, mTempQuat.a);
            resultPitch = -Math.PI / 2;
            resultRoll = 0;
        } else {
            double sqx = mTempQuat.b * mTempQuat.b;
            double sqy = mTempQuat.c * mTempQuat.c;
            double sqz = mTempQuat.d * mTempQuat.d;
            result = Math.atan2(2 * mTempQuat.c * mTempQuat.a - 2 * mTempQuat.b * mTempQuat.d, 1 - 2 * sqy - 2 * sqz);
            // |2 * test| stays below 0.998 in this branch, so asin never gets an out-of-range
            // argument.
            resultPitch = Math.asin(2 * test);
            resultRoll = Math.atan2(2 * mTempQuat.b * mTempQuat.a - 2 * mTempQuat.c * mTempQuat.d, 1 - 2 * sqx - 2 * sqz);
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
    private void genInputQuaternions(){
        e yawUp45 = new e(0.7171, 0, 0, 0.7171);

        e flipX = new e(0.7171, 0.0000, 0.7171, 0);
        e flipX2 = new e(0.7171, 0, 0.7171, 0);
        e pitchUp45 = new e(0.7171, 0.7171, 0, 0);

        // orientationQuat and tempQuat are fixed products built once from the constructor.
        // Reordering the multiplications changes the result.
        inputOffset.d();
        orientationQuat = e.e();
        orientationQuat.b(flipX);
        orientationQuat.b(flipX2);
        orientationQuat.b(pitchUp45);
        orientationQuat.b(yawUp45);
        orientationQuat.b(flipX);
        orientationQuat.b(flipX);

        tempQuat.b(pitchUp45);
        tempQuat = e.e();
        tempQuat.b(flipX);
        tempQuat.b(flipX2);
        tempQuat.b(pitchUp45);
        tempQuat.b(yawUp45);

        tempQuat.b(pitchUp45);
        tempQuat.b(flipX);
        tempQuat.b(flipX);
    }
    public void getNewBearings() {
        // While notLocked is set, input and offset are reset on each call, so the camera
        // orientation depends only on the fixed products and camOffset.
        if(notLocked){
            inputOffset.d();
            input = new e(1,0,0,0);
        }
        mCameraOrientation = inputOffset.b(input);
        mCameraOrientation.b(orientationQuat);
        // A componentwise copy, so the following multiplications leave camOffset unchanged.
        camCompass = new e(camOffset.a, camOffset.b, camOffset.c, camOffset.d);
        camCompass.b(tempQuat);
        camCompass.b(mCameraOrientation);
        output.a(camCompass, .9);
        output.a();

        try {
            if (output == null) {
                Log.e("VERender",
                        "FAILING TO UPDATE FROM SENSORS");
            } else {
                mScratchQuaternion1.a(org.c.g.a.a_2.a_3.X, -90.0);
                mScratchQuaternion1.b(output);
                mScratchQuaternion2.a(org.c.g.a.a_2.a_3.Z, -90.0);
                mScratchQuaternion1.b(mScratchQuaternion2);

                mCameraOrientation.a(mScratchQuaternion1);

                GetAllBearings(mScratchQuaternion1);
            }
        } catch (Exception e) {
            // Just catch the exception and continue without damaging anything
        }
    }
    private Double GetBearing() {
        e mTempQuat = new e();
        double result;

        double test = mTempQuat.b * mTempQuat.c + mTempQuat.d * mTempQuat.a;
        if (test > 0.499) { // singularity at north pole
            result = 2 * Math.atan2(mTempQuat.b, mTempQuat.a);
        } else if (test < -0.499) { // singularity at south pole
            result = -2 * Math.atan2(mTempQuat.b, mTempQuat.a);
        } else {
            double sqx = mTempQuat.b * mTempQuat.b;
            double sqy = mTempQuat.c * mTempQuat.c;
            double sqz = mTempQuat.d * mTempQuat.d;
            result = Math.atan2(2 * mTempQuat.c * mTempQuat.a - 2 * mTempQuat.b * mTempQuat.d, 1 - 2 * sqy - 2 * sqz);
            Math.asin(2 * test);
            Math.atan2(2 * mTempQuat.b * mTempQuat.a - 2 * mTempQuat.c * mTempQuat.d, 1 - 2 * sqx - 2 * sqz);
        }
        return result;
    }
    /**
     * Returns yaw in radians for the fixed offset products alone, with no sensor input. Extraction
     * is the same as in GetAllBearings, and pitch and roll are discarded.
     */
    public double getCompassOnly() {
        e mPitchQuat = new e();
        e mSkylineOrientationQuat = new e();
        e mTempQuat2 = new e();
        e mTempQuat;
        double result;

        mSkylineOrientationQuat.a();
        mSkylineOrientationQuat.b(orientationQuat);
        mTempQuat = new e();
        mTempQuat.b(tempQuat);
        mTempQuat.b(mSkylineOrientationQuat);
        output = mTempQuat;
        output.a();

        try {
            if (output == null) {
                Log.e("VERender", "FAILING TO UPDATE FROM SENSORS");
            } else {
                mPitchQuat.a(org.c.g.a.a_2.a_3.X, -90.0);
                mPitchQuat.b(output);
                mTempQuat2.a(org.c.g.a.a_2.a_3.Z, -90.0);
                mPitchQuat.b(mTempQuat2);
            }
        } catch (Exception e) {
            // Just catch the exception and continue without damaging anything
        }

        mTempQuat = mPitchQuat;

        double resultPitch;
        double resultRoll;
        double test = mTempQuat.b * mTempQuat.c + mTempQuat.d * mTempQuat.a;
        if (test > 0.499) { // singularity at north pole
            result = 2 * Math.atan2(mTempQuat.b, mTempQuat.a);
            resultPitch = Math.PI / 2;
            resultRoll = 0;
        } else if (test < -0.499) { // singularity at south pole
            result = -2 * Math.atan2(mTempQuat.b, mTempQuat.a);
            resultPitch = -Math.PI / 2;
            resultRoll = 0;
        } else {
            double sqx = mTempQuat.b * mTempQuat.b;
            double sqy = mTempQuat.c * mTempQuat.c;
            double sqz = mTempQuat.d * mTempQuat.d;
            result = Math.atan2(2 * mTempQuat.c * mTempQuat.a - 2 * mTempQuat.b * mTempQuat.d, 1 - 2 * sqy - 2 * sqz);
            resultPitch = Math.asin(2 * test);
            resultRoll = Math.atan2(2 * mTempQuat.b * mTempQuat.a - 2 * mTempQuat.c * mTempQuat.d, 1 - 2 * sqx - 2 * sqz);
        }

        return result;
    }
}
