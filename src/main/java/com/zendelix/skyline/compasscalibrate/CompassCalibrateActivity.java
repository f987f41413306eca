/*
 * Hosts the compass calibration screen as a small dimmed window over the previous screen and
 * closes on a tap outside it. onCreate sets the layout and the dimming, wires the background tap
 * to finish, sizes the content frame and puts a CompassCalibrateFragment into it. The fragment
 * does the calibration work and finishes this activity itself.
 */
package com.zendelix.skyline.compasscalibrate;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.zendelix.skyline.BaseActivity;
import com.zendelix.skyline.R;
import com.zendelix.skyline.misc.ScreenUtils;

/**
 * Activity, worked as a dialog
 */
public class CompassCalibrateActivity extends BaseActivity {

    public static Intent createIntent(Context context) {

        return new Intent(context, CompassCalibrateActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_compass_calibrate);

        // The dim amount only shows because FLAG_DIM_BEHIND is added on the next line.
        getWindow().getAttributes().dimAmount = 0.5f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        // The background view fills the area around the content frame, so tapping outside the card
        // closes the screen.
        findViewById(R.id.background).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });

        // A new fragment is created on every onCreate, but it is only added on first creation
        // below.
        CompassCalibrateFragment compassCalibrateFragment = CompassCalibrateFragment.newInstance();

        // The content frame gets a fixed size from ScreenUtils.dp for 290 and 320, and the
        // fragment then fills that frame.
        int width = ScreenUtils.dp(290, this);
        int height = ScreenUtils.dp(320, this);

        FrameLayout content = (FrameLayout) findViewById(R.id.content);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) content.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        content.setLayoutParams(layoutParams);

        // Added on first creation only; the fragment manager restores it after recreation.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.content, compassCalibrateFragment).commit();
        }
    }

    /**
     * Both overrides below only call through to the superclass.
     */
    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
    }
}
