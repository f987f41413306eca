/*
 * Shows compass calibration progress as a bar and closes the host activity once the bar is full
 * and the device then moves. Compass accuracy levels arrive from a CompassProvider observable into
 * mCurrentAccuracy. Accelerometer events drive everything else: each one goes through
 * startProgress, which turns the accuracy level plus a fraction below 1 into a score. That score
 * is smoothed into mVisibleAccuracy and scaled onto the bar. onResume starts the subscription and
 * the sensor listener, and onPause or the dismiss button stops them.
 */
package com.zendelix.skyline.compasscalibrate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zendelix.skyline.R;
import com.zendelix.skyline.misc.CompassProvider;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.internal.util.SubscriptionList;

public class CompassCalibrateFragment extends Fragment {

    /**
     * Replaced in each onResume because a SubscriptionList cannot be reused once it has been
     * unsubscribed.
     */
    SubscriptionList mSubscriptions = null;
    Button mDismissButton;
    ProgressBar mProgressBar;
    SensorManager mSensorManager;
    Sensor mSensor;
    /**
     * xLast and yLast hold the baseline x and y from the first event after the bar fills. Later
     * events measure movement from that baseline, which is never updated afterwards.
     */
    float xLast;
    float yLast;

    /**
     * The last reading that counted as a large change. It is only replaced when a change is
     * counted, so slow drift adds up against a fixed reference.
     */
    float[] mPreviousAccelerometerValues = null;
    int mPreviousAccuracy = -2; // Default - fixes update always at the beginning
    /**
     * The fraction that startProgress adds to the accuracy level. It grows by 0.01 per large move
     * and is reset to 1, 0 or 0.5 when the accuracy level changes.
     */
    double mPreviousFakedFineAccuracy = 0d;

    /**
     * A value of -1 means nothing has been shown yet.
     */
    double mVisibleAccuracy = -1;

    /**
     * Stays -1 until the observable first emits; startProgress clamps it to 0.
     */
    int mCurrentAccuracy = -1;
    boolean start = true; //Variable to give the first reading
    /**
     * Once set, it stays set, because the activity is finished in the same event.
     */
    boolean motiondetected = false;

    public static CompassCalibrateFragment newInstance() {

        return new CompassCalibrateFragment();
    }

    public CompassCalibrateFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_compass_calibrate, container, false);

        mProgressBar = view.findViewById(R.id.progress_bar);

        Drawable d = ContextCompat.getDrawable(getContext(),R.drawable.progressbarstyle);
        mProgressBar.setProgressDrawable(d);

        mDismissButton = view.findViewById(R.id.btn_dismiss);

        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                unRegisterListeners();
                getActivity().finish();
            }
        });

        mSensorManager = (SensorManager) view.getContext().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        return view;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Drops the subscription left from an earlier resume before a new one is made, so only one
        // feeds mCurrentAccuracy.
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }

        mSubscriptions = new SubscriptionList();
        mSubscriptions.add(getAccuracy());
        mSensorManager.registerListener(mMovementListener, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onPause() {

        super.onPause();

        unRegisterListeners();
    }

    /**
     * The dismiss button calls this before finish, so no further events arrive while the activity
     * closes; onPause calls it again.
     */
    private void unRegisterListeners() {

        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }

        if (mSensorManager != null) {
            mSensorManager.unregisterListener(mMovementListener);
        }
    }

    private Subscription getAccuracy() {

        // Gets compass accuracy levels on the main thread, which is where the sensor callback
        // reads mCurrentAccuracy.
        return CompassProvider.getInstance(getActivity().getApplicationContext())
                .getAccuracyObservable(false)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer value) {

                        mCurrentAccuracy = value;
                    }
                });
    }

    SensorEventListener mMovementListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // The buffer is allocated once and reused; startProgress clones it whenever it
                // keeps a reading.
                if (mLastGravityValues == null) {
                    mLastGravityValues = new float[event.values.length];
                }
                System.arraycopy(event.values, 0, mLastGravityValues, 0, event.values.length);

                double checkedAccuracy = startProgress(mLastGravityValues);

                // Skips the event once the activity is gone or finishing, or when the score is
                // NaN.
                if (getActivity() == null || getActivity().isFinishing() || Double.isNaN(checkedAccuracy)) {
                    // We do not want to get out of range (e.g. if we get Infinity values)
                    return;
                }

                // The visible value moves at most 0.1 toward the score per event. From -1 with a
                // score of 3.0 it becomes -0.9; because that is negative, the blend below replaces
                // it with 3.0, so the first reading shows at once.
                if (checkedAccuracy > mVisibleAccuracy) {
                    //increase the visible accuracy slower than the actual one so we gain a more visual return
                    mVisibleAccuracy = Math.min(mVisibleAccuracy + 0.1d, checkedAccuracy);
                } else if (checkedAccuracy < mVisibleAccuracy) {
                    mVisibleAccuracy = Math.max(mVisibleAccuracy - 0.1d, checkedAccuracy);
                }

                //make a slower approach than a too fast
                double newVisibleAccuracy = 0d <= mVisibleAccuracy ? 0.8d * mVisibleAccuracy + 0.2d * checkedAccuracy : checkedAccuracy;

                // After the first event this blends the stepped value with the score. For example,
                // with visible 3.0 and score 3.5, the step gives 3.1 and the blend gives 0.8*3.1 +
                // 0.2*3.5 = 3.18.
                mVisibleAccuracy = newVisibleAccuracy;

                if (null == mProgressBar) {
                    return;
                }

                int fullWidth = mProgressBar.getWidth();
                // The maximum sits 30 above the width, leaving room to push the bar past full once
                // motion is found.
                mProgressBar.setMax(fullWidth + 30);
                double maxAccelExpected = 3.9d;
                // A score of 3.9 or more fills the bar. With width 600 and score 3.0, the result
                // is 3.0 / 3.9 * 600 = 461.
                int currentStep = Math.min(fullWidth, (int) (newVisibleAccuracy / maxAccelExpected * fullWidth));
                mProgressBar.setProgress(currentStep);
                if (currentStep >= fullWidth) {

                    // Before layout the width is 0, so currentStep is also 0 and passes the check
                    // above. This guard keeps motion detection off until the bar has a size.
                    if (fullWidth != 0) {

                        //prevent motion detection before full progress
                        float[] values = event.values;

                        float x = values[0];
                        float y = values[1];

                        if (start) {
                            xLast = x;
                            yLast = y;
                            start = false;
                        } else {
                            float changeInX = xLast - x;
                            float changeInY = yLast - y;

                            float changeBetweenXY;
                            // The test sqrt(d*d/2) > 2 holds when |d| > 2*sqrt(2), about 2.83. The
                            // x and y axes are tested separately.
                            changeBetweenXY = (float) Math.sqrt(changeInX * changeInX / 2);
                            if (Math.abs(changeBetweenXY) > 2) {
                                motiondetected = true;
                            }
                            changeBetweenXY = (float) Math.sqrt(changeInY * changeInY / 2);
                            if (Math.abs(changeBetweenXY) > 2) {
                                motiondetected = true;
                            }
                        }

                        if (motiondetected) {
                            // Sets the progress to the values from currentStep + 1 up to
                            // currentStep + 29 before finishing.
                            for (int step = 1; step < 30; ++step) {
                                mProgressBar.setProgress(currentStep + step);
                            }

                            unRegisterListeners();
                            getActivity().finish();
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    private float[] mLastGravityValues = null;

    /**
     * Updates the fraction and level fields and returns level + (1 - 1/x²), where x = fraction *
     * curveParam + 1. A null input returns 0 and changes nothing.
     */
    private double startProgress(float[] values) {

        //calculate metric for "automatically" progress bar and motion detection

        double completedProgress = 0d;
        if (null == values) {
            return completedProgress;
        }

        // Compare with previous values and increase mPreviousFakedFineAccuracy if accelerometer values have changed enough
        if (mPreviousAccelerometerValues != null) {
            // The change is the sum of the absolute differences on the three axes, measured
            // against the last kept reading and not the previous event.
            float sumValues = Math.abs(values[0] - mPreviousAccelerometerValues[0]);
            sumValues += Math.abs(values[1] - mPreviousAccelerometerValues[1]);
            sumValues += Math.abs(values[2] - mPreviousAccelerometerValues[2]);
            if (sumValues > 4d) {
                mPreviousFakedFineAccuracy += 0.01d; // So 100 measurements correspond to 1 completed progress

                mPreviousAccelerometerValues = values.clone();
            }
        } else {
            mPreviousAccelerometerValues = values.clone();
        }

        // Load current accuracy
        int accuracy = Math.max(0, mCurrentAccuracy); // So 0 is the worst and 3 is the best
        // The first call only records the level and sets the fraction to 1 for HIGH or 0 for any
        // other level.
        if (mPreviousAccuracy == -2) {
            // First run
            // The idea is to wait for a FINE accuracy and after that for a significant rotation of the device
            // The other cases are just the minimum amount of time that has to pass in addition
            if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                mPreviousFakedFineAccuracy = 1d;
            } else {
                mPreviousFakedFineAccuracy = 0d;
            }

            mPreviousAccuracy = accuracy;
        } else if (accuracy > mPreviousAccuracy) {
            // new accuracy is higher than last one
            if (accuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                mPreviousFakedFineAccuracy = 1d;
            }
            else {
                mPreviousFakedFineAccuracy = 0d;
            }

            mPreviousAccuracy = accuracy;
        } else if (accuracy < mPreviousAccuracy) {
            // Decrease most important value (penalty)
            mPreviousFakedFineAccuracy = 0.5d;

            // On a drop, the fraction becomes 0.5 whatever its old value, and the lower level is
            // stored.
            mPreviousAccuracy = accuracy;
        }

        // At HIGH with fraction 0: x = 1, so the score is 3.0. With fraction 0.22: x = 3.2 and y ≈
        // 0.098, so the score ≈ 3.90 and the bar is full. At level 2 with fraction 1: x = 3, so
        // the score ≈ 2.89, and only HIGH can fill the bar.
        double curveParam = 2d;
        if (mPreviousAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            curveParam = 10d;
        }

        double x = mPreviousFakedFineAccuracy * curveParam + 1d;
        double y = 1d / Math.pow(x, 2d);
        completedProgress = mPreviousAccuracy + (1d - y);

        return completedProgress;
    }
}
