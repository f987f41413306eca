/*
 * Shows a bottom sheet dialog whose size and behaviour come from the fragment arguments once the
 * dialog is on screen. onCreateDialog registers setupBottomSheet as the show listener. That method
 * sets the window and the design_bottom_sheet frame for landscape or portrait, keeps the sheet's
 * BottomSheetBehavior, and passes on to applyArguments for locking and expansion.
 */
package com.zendelix.showcase.framework.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.skyline.R;

public class BottomSheetFragment extends BaseDialogFragment {

  /**
   * Null until the dialog has been shown and setupBottomSheet found the sheet; applyArguments does
   * nothing before that.
   */
  private BottomSheetBehavior behavior;

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final BottomSheetDialog dialog = new BottomSheetDialog(requireContext(), getTheme());

    // Setup waits for the show event because the sheet frame and its layout params belong to the
    // dialog's own layout.
    dialog.setOnShowListener(this::setupBottomSheet);

    return dialog;
  }

  @SuppressWarnings("ConstantConditions")
  private void setupBottomSheet(DialogInterface dialogInterface) {
    final BottomSheetDialog dialog = (BottomSheetDialog) dialogInterface;

    final FrameLayout bottomSheet = dialog.findViewById(R.id.design_bottom_sheet);
    // Without the material sheet frame there is nothing to size, and behavior stays null.
    if (bottomSheet == null) {
      return;
    }

    final Window window = dialog.getWindow();

    if (window != null) {
      window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    if (LayoutBuilder.isLandscape(dialog.getContext())) {
      if (window != null) {
        // With full_width the sheet fills the window; otherwise the width wraps the content, and
        // either way the minimum width from getGoldenWidth applies.
        if (getArguments() != null && getArguments().getBoolean("full_width", false)) {
          window.setLayout(
              WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        } else {
          window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
              WindowManager.LayoutParams.MATCH_PARENT);
        }
      }
      bottomSheet.setMinimumWidth(LayoutBuilder.getGoldenWidth(dialog.getContext()));
    }

    // Height from the arguments, reduced by the activity's visible top offset
    if (!LayoutBuilder.isLandscape(dialog.getContext())
        && getArguments() != null && getArguments().containsKey("max_height_portrait")) {
      ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
      // For example, a max_height_portrait of 1600 with a visible top of 80 gives a sheet 1520
      // pixels tall.
      params.height =
          getArguments().getInt("max_height_portrait", ViewGroup.LayoutParams.MATCH_PARENT)
              - DisplayUtils.getVisibleTop(getActivity());
      bottomSheet.setLayoutParams(params);
    }

    if (LayoutBuilder.isLandscape(dialog.getContext())
        && getArguments() != null && getArguments().containsKey("max_height_landscape")) {
      ViewGroup.LayoutParams params = bottomSheet.getLayoutParams();
      params.height =
          getArguments().getInt("max_height_landscape", ViewGroup.LayoutParams.MATCH_PARENT)
              - DisplayUtils.getVisibleTop(getActivity());
      bottomSheet.setLayoutParams(params);
    }

    // Stored so that applyArguments, which subclasses may override or call again, can reach the
    // behaviour.
    behavior = BottomSheetBehavior.from(bottomSheet);
    applyArguments();
  }

  protected void applyArguments() {
    if (behavior == null) {
      return;
    }

    // lock_bottom_sheet can only turn hiding off, never on.
    if (behavior.isHideable()) {
      if (getArguments() != null && getArguments().getBoolean("lock_bottom_sheet", false)) {
        behavior.setHideable(false);
      }
    }
    // start_expanded defaults to true, but only when the fragment has arguments; with no arguments
    // at all the sheet keeps its default state and is not forced open.
    if (getArguments() != null && getArguments().getBoolean("start_expanded", true)) {
      behavior.setSkipCollapsed(true);
      behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // findViewById yields null when the content has no app_bar view.
    LayoutBuilder.setForceDarkAllowed(view.findViewById(com.zendelix.erzgebirge.R.id.app_bar));
  }

}
