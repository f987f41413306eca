/*
 * Shows a captured screenshot file in a near-full-screen dialog with a share button, and saves it
 * to the gallery once. The file comes in through the arguments bundle from newInstance and is read
 * in onCreate. onCreate also pauses the host's 3D view, and onStop restarts it and turns rotation
 * back on, so the host activity must be a VEMainActivity. On resume the dialog is sized, made
 * non-modal to outside touches and undimmed, and the first resume triggers the gallery save.
 */
package com.zendelix.skyline.main.screenshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.zendelix.skyline.Analytics;
import com.zendelix.skyline.R;
import com.zendelix.skyline.dummys.UserSettings;
import com.zendelix.skyline.main.VEMainActivity;
import com.zendelix.skyline.misc.ScreenUtils;
import com.zendelix.skyline.misc.VEUtils;

import java.io.File;

public class VEScreenshotFragment extends DialogFragment {

    private View mView;
    private Uri imageUri;
    private File imageFile;

    private boolean triedToSaveToGallery = false;

    public static VEScreenshotFragment newInstance(File screenshot) {

        Bundle args = new Bundle();
        VEScreenshotFragment fragment = new VEScreenshotFragment();
        // The File travels as a Serializable so the fragment can be recreated from its arguments.
        args.putSerializable("file", screenshot);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stop rendering of VE
        if (getActivity() != null) {
            ((VEMainActivity) getActivity()).stopVirtualEye();
        }

        if (getArguments() != null) {
            imageFile = (File) getArguments().getSerializable("file");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and reused, so listeners and the image are set up only the
        // first time.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_ve_screenshot, container, false);

            ImageView image = (ImageView) mView.findViewById(R.id.actualImage);

            // Loading the image could be a problem when the activity gets destroyed in background
            // and loses the intent data while the screenshot is still visible.
            if (imageFile != null) {
                imageUri = Uri.fromFile(imageFile);
                image.setImageURI(imageUri);
            }

            mView.findViewById(R.id.shareButton)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.skyline_screenshot_title));
                            sendIntent.putExtra(Intent.EXTRA_TEXT,
                                    getString(R.string.skyline_screenshot_share_text));

                            // The intent is built before this check, but nothing is sent when
                            // there is no activity or image.
                            if (getActivity() == null || imageUri == null || imageUri.getPath() == null) {
                                return;
                            }

                            String authority = UserSettings.getInstance()
                                    .getFileProviderAuthority();
                            // The file is shared through a FileProvider content URI with a read
                            // grant, not as the file URI shown in the ImageView.
                            Uri screenshotURI = FileProvider.getUriForFile(
                                    getActivity(), authority, new File(imageUri.getPath()));

                            sendIntent.setType("image/jpeg");
                            sendIntent.putExtra(Intent.EXTRA_STREAM, screenshotURI);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            getActivity().startActivity(sendIntent);

                            Analytics.userSharedSkylinePhoto();
                        }
                    });
        } else {
            // A reused view may still be attached to an earlier parent; it must be detached before
            // it is returned, or adding it again would fail.
            if (container != null) {
                container.removeView(mView);
            }
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }

        }

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs here because the dialog exists by this point; it hides the loading spinner and
        // installs the back-key handling.
        backDismissed();

        // Set the overlay gradients at top and bottom.
        int starColor = 0xCC000000;
        int endColor = 0x00000000;
        int[] gradientColors = new int[]{starColor, endColor};

        GradientDrawable topDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        view.findViewById(R.id.topGroup).setBackground(topDrawable);

        GradientDrawable bottomDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
        view.findViewById(R.id.bottomGroup).setBackground(bottomDrawable);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Re-start rendering of VE
        if (getActivity() != null) {
            ((VEMainActivity) getActivity()).startVirtualEye();
        }

        VEUtils.enableRotation(getActivity());
    }

    @Override
    public void onResume() {
        // Sizing runs before super.onResume on every resume, so an orientation change gets the
        // matching layout.
        resizeDialog();

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            window.setBackgroundDrawableResource(android.R.color.black);
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window pass to the windows
            // behind it, and clearing DIM_BEHIND leaves those windows undimmed.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        super.onResume();

        // Try to save to gallery only once per screenshot.
        if (!triedToSaveToGallery) {
            triedToSaveToGallery = true;
            saveToMediaFolder(imageFile);
        }
    }

    private void saveToMediaFolder(File file) {
        try {
            Activity activity = getActivity();

            // The saved-text view changes only when savephotos returns true. A false result leaves
            // the layout as it is, and an exception shows an error dialog instead.
            if (VEScreenshotManager.savephotos(activity, file)) {
                TextView textView = (TextView) mView.findViewById(R.id.screenshot_saved_text);

                // On Android 10 and above the saved-to-gallery text slides in; on older versions
                // it is hidden.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Set the "saved to gallery" text as visible on Android 10 and above
                    textView.setVisibility(View.VISIBLE);
                    textView.startAnimation(AnimationUtils.loadAnimation(activity,
                            R.anim.slide_in_down));
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.skyline_screenshot_save_error)
                    .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    private void resizeDialog() {
        Dialog dialog = this.getDialog();

        // Before the dialog or activity exists there is nothing to size, so the method returns.
        if (dialog == null || getActivity() == null) {
            return;
        }

        // Size the dialog to the screen minus a small margin.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Window window = dialog.getWindow();

        // Portrait uses an 8 dp margin on both axes, and landscape uses 4 dp on width and 8 dp on
        // height. Any other orientation value skips setLayout, and only the gravity is set.
        switch (getActivity().getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                int portraitWidth = Math.min(WindowManager.LayoutParams.MATCH_PARENT, displayMetrics.widthPixels - (int) ScreenUtils.dp(8, getActivity()));
                int portraitHeight = Math.min(WindowManager.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels - (int) ScreenUtils.dp(8, getActivity()));
                dialog.getWindow().setLayout(portraitWidth, portraitHeight);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                int landscapeWidth = Math.min(WindowManager.LayoutParams.MATCH_PARENT, displayMetrics.widthPixels - (int) ScreenUtils.dp(4, getActivity()));
                int landscapeHeight = Math.min(WindowManager.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels - (int) ScreenUtils.dp(8, getActivity()));
                dialog.getWindow().setLayout(landscapeWidth, landscapeHeight);
                break;
        }

        window.setGravity(Gravity.CENTER);
    }

    private void backDismissed() {
        if (getActivity() != null) {
            // Hide the loading spinner
            ((VEMainActivity) getActivity()).hideLoadingSpinner();
        }

        if (getDialog() != null) {
            getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && getDialog() != null) {
                        getDialog().dismiss();
                    }
                    return true;
                }
            });
        }
    }
}
