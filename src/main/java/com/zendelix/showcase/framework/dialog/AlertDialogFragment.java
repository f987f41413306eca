/*
 * Builds an alert dialog from the Bundle that its Builder fills, and reads every setting back from
 * the arguments in onCreateDialog, so a recreated fragment looks the same. Buttons, list items, a
 * progress bar, a text field and a checkbox appear only when their keys are set. The checkbox
 * state lives in a field that is saved with the instance state and read back before the views are
 * built. Clicks go to one private method, which forwards them to the listener.
 */
package com.zendelix.showcase.framework.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.zendelix.showcase.framework.BaseFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Alert dialog built from arguments, so it survives recreation. Button clicks report the
 * {@link DialogInterface} button code, list clicks the item index, to the
 * {@link OnButtonClickListener} found among the target fragment, parent fragment or activity; the
 * listener tells dialogs apart by their tag.
 */
public class AlertDialogFragment extends BaseDialogFragment {

  /**
   * Buttons report the negative DialogInterface codes (BUTTON_POSITIVE is -1, BUTTON_NEGATIVE -2,
   * BUTTON_NEUTRAL -3), while list items report their zero-based index, so one callback can tell
   * them apart by sign.
   */
  public interface OnButtonClickListener {
    void onButtonClick(@NonNull AlertDialogFragment fragment, int which);
  }

  /**
   * While this is null, onClick drops every click without error.
   */
  @BaseFragment.FragmentDependency
  private OnButtonClickListener listener;

  /**
   * Both views are created only in onCreateDialog and only when their option is set; before that,
   * or without the option, they stay null.
   */
  private CheckBox checkBox;
  private EditText input;
  /**
   * Holds the checkbox state apart from the view, so isChecked still answers after the dialog is
   * gone and the value can be saved.
   */
  private boolean checked;

  /**
   * Each of the four factory methods returns a fresh, empty Builder.
   */
  public static Builder builder() {
    return new Builder();
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public static Builder confirmBuilder() {
    return new Builder();
  }

  public static Builder createConfirmBuilder() {
    return new Builder();
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
    final Bundle args = getArguments() != null ? getArguments() : new Bundle();
    // Saved state wins over the argument, so a box the user ticked stays ticked after rotation
    // even if the Builder set it to false.
    checked = savedInstanceState != null
        ? savedInstanceState.getBoolean("checked") : args.getBoolean("checkbox_checked");
    // Without the key, the dialog can be cancelled with back.
    setCancelable(args.getBoolean("cancelable", true));

    final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
    builder.setTitle(args.getString("title"));
    builder.setMessage(args.getString("message"));

    // One listener serves all three buttons and the plain list; it passes on only the which value.
    final DialogInterface.OnClickListener onClick = (dialog, which) -> onClick(which);
    // A button appears only when its text was set; a null text leaves it out.
    if (args.getString("positive") != null) {
      builder.setPositiveButton(args.getString("positive"), onClick);
    }
    if (args.getString("negative") != null) {
      builder.setNegativeButton(args.getString("negative"), onClick);
    }
    if (args.getString("neutral") != null) {
      builder.setNeutralButton(args.getString("neutral"), onClick);
    }

    final ArrayList<String> items = args.getStringArrayList("items");
    if (items != null) {
      final CharSequence[] entries = items.toArray(new CharSequence[0]);
      // Defaults to -1 when no selection was given, which falls through to the plain list below.
      final int selected = args.getInt("selected", -1);
      // For example, items(list, 2) without listMode shows radio buttons with the third entry
      // checked, while items(list) or listMode(true) gives a plain list.
      if (selected >= 0 && !args.getBoolean("list_mode")) {
        builder.setSingleChoiceItems(entries, selected, (dialog, which) -> {
          onClick(which);
          // Without auto_dismiss the dialog stays open after a choice, and the listener may get a
          // call for each change.
          if (args.getBoolean("auto_dismiss")) {
            dismissAllowingStateLoss();
          }
        });
      } else {
        // A plain list closes on a click by itself.
        builder.setItems(entries, onClick);
      }
    }

    final LinearLayout content = new LinearLayout(requireContext());
    content.setOrientation(LinearLayout.VERTICAL);
    // 20 dp in pixels. For example, at density 3 this gives 60 px sides, 30 px top and no bottom
    // padding.
    final int padding = (int) (20 * getResources().getDisplayMetrics().density);
    content.setPadding(padding, padding / 2, padding, 0);
    if (args.getBoolean("progress")) {
      content.addView(new ProgressBar(requireContext()));
    }
    if (args.getBoolean("input")) {
      // The field is kept so that getInputText can read it after a button click.
      input = new EditText(requireContext());
      input.setInputType(args.getInt("input_type", InputType.TYPE_CLASS_TEXT));
      input.setHint(args.getString("input_hint"));
      content.addView(input, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    // A checkbox text alone is enough to show the box, even if checkbox was never set.
    if (args.getBoolean("checkbox") || args.getString("checkbox_text") != null) {
      checkBox = new CheckBox(requireContext());
      checkBox.setText(args.getString("checkbox_text"));
      checkBox.setChecked(checked);
      // Keeps the field in step with the box, so the saved state and isChecked reflect the user's
      // toggles.
      checkBox.setOnCheckedChangeListener((button, isChecked) -> checked = isChecked);
      content.addView(checkBox);
    }
    // The container is attached only when it holds a view, so a plain message dialog gets no empty
    // padded area.
    if (content.getChildCount() > 0) {
      builder.setView(content);
    }

    final AlertDialog dialog = builder.create();
    // Touching outside does not cancel the dialog unless the Builder asked for it.
    dialog.setCanceledOnTouchOutside(args.getBoolean("cancelable_on_touch_outside", false));
    return dialog;
  }

  private void onClick(int which) {
    if (listener != null) {
      listener.onButtonClick(this, which);
    }
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    // Read back in onCreateDialog under the same key.
    outState.putBoolean("checked", checked);
  }

  public boolean isChecked() {
    return checked;
  }

  /**
   * Returns the same value as isChecked. It holds the argument or saved value even when no
   * checkbox is shown.
   */
  public boolean isCheckboxChecked() {
    return checked;
  }

  @Nullable
  public String getInputText() {
    // Null when no input was requested, or before onCreateDialog has run.
    return input != null ? input.getText().toString() : null;
  }

  @Nullable
  public List<String> getItems() {
    return getArguments() != null ? getArguments().getStringArrayList("items") : null;
  }

  /**
   * The dialog does not show the tags; they ride along in the arguments for the listener to read
   * back.
   */
  @Nullable
  public List<String> getTags() {
    return getArguments() != null ? getArguments().getStringArrayList("tags") : null;
  }

  @Nullable
  public String[] getItemValues() {
    // A new array is built from the stored list on every call.
    final ArrayList<String> values =
        getArguments() != null ? getArguments().getStringArrayList("item_values") : null;
    return values != null ? values.toArray(new String[0]) : null;
  }

  /**
   * Collects the dialog's arguments; both the short and the "set" names are in use.
   */
  public static class Builder {

    /**
     * Setters overwrite earlier values for the same key, so the last call wins.
     */
    private final Bundle args = new Bundle();

    public Builder title(String title) {
      args.putString("title", title);
      return this;
    }

    public Builder setTitle(String title) {
      return title(title);
    }

    public Builder message(String message) {
      args.putString("message", message);
      return this;
    }

    public Builder setMessage(String message) {
      return message(message);
    }

    public Builder positiveButton(String text) {
      args.putString("positive", text);
      return this;
    }

    public Builder setPositiveButton(String text) {
      return positiveButton(text);
    }

    public Builder negativeButton(String text) {
      args.putString("negative", text);
      return this;
    }

    public Builder setNegativeButton(String text) {
      return negativeButton(text);
    }

    public Builder neutralButton(String text) {
      args.putString("neutral", text);
      return this;
    }

    public Builder setNeutralButton(String text) {
      return neutralButton(text);
    }

    public Builder cancelable(boolean cancelable) {
      args.putBoolean("cancelable", cancelable);
      return this;
    }

    public Builder setCancelable(boolean cancelable) {
      return cancelable(cancelable);
    }

    public Builder setCancelable2(boolean cancelable) {
      return cancelable(cancelable);
    }

    public Builder cancelableOnTouchOutside(boolean cancelable) {
      args.putBoolean("cancelable_on_touch_outside", cancelable);
      return this;
    }

    public Builder cancelOnTouchOutside(boolean cancelable) {
      return cancelableOnTouchOutside(cancelable);
    }

    public Builder setCancelableOnTouchOutside(boolean cancelable) {
      return cancelableOnTouchOutside(cancelable);
    }

    public Builder setCanceledOnTouchOutside(boolean cancelable) {
      return cancelableOnTouchOutside(cancelable);
    }

    /**
     * Copies the list, so later changes by the caller do not reach the dialog; a null list throws
     * when ArrayList copies it.
     */
    public Builder items(List<String> items) {
      args.putStringArrayList("items", new ArrayList<>(items));
      return this;
    }

    public Builder setItems(List<String> items) {
      return items(items);
    }

    /**
     * Items with one of them preselected; the list then keeps open on a click unless
     * {@link #autoDismissOnSingleChoice} is set.
     */
    public Builder items(List<String> items, int selected) {
      // The index is stored before the items, and a later call to items(list) keeps it, so the
      // list stays single-choice.
      args.putInt("selected", selected);
      return items(items);
    }

    public Builder singleChoiceItems(List<String> items, int selected) {
      return items(items, selected);
    }

    public Builder itemValues(List<String> values) {
      args.putStringArrayList("item_values", new ArrayList<>(values));
      return this;
    }

    public Builder tags(List<String> tags) {
      args.putStringArrayList("tags", new ArrayList<>(tags));
      return this;
    }

    /**
     * The array is wrapped and then copied by tags(List).
     */
    public Builder tags(String[] tags) {
      return tags(Arrays.asList(tags));
    }

    public Builder setTags(List<String> tags) {
      return tags(tags);
    }

    public Builder listMode(boolean listMode) {
      args.putBoolean("list_mode", listMode);
      return this;
    }

    public Builder autoDismissOnSingleChoice(boolean dismiss) {
      args.putBoolean("auto_dismiss", dismiss);
      return this;
    }

    public Builder setAutoDismissOnSingleChoice(boolean dismiss) {
      return autoDismissOnSingleChoice(dismiss);
    }

    public Builder dismissOnItemClick(boolean dismiss) {
      return autoDismissOnSingleChoice(dismiss);
    }

    public Builder progress(boolean progress) {
      args.putBoolean("progress", progress);
      return this;
    }

    public Builder setProgress(boolean progress) {
      return progress(progress);
    }

    public Builder showProgress(boolean progress) {
      return progress(progress);
    }

    public Builder checkbox(boolean visible) {
      args.putBoolean("checkbox", visible);
      return this;
    }

    public Builder setCheckbox(boolean visible) {
      return checkbox(visible);
    }

    public Builder setCheckboxVisible(boolean visible) {
      return checkbox(visible);
    }

    public Builder checkboxText(String text) {
      args.putString("checkbox_text", text);
      return this;
    }

    public Builder setCheckboxText(String text) {
      return checkboxText(text);
    }

    public Builder setCheckboxChecked(boolean checked) {
      args.putBoolean("checkbox_checked", checked);
      return this;
    }

    public Builder showInput(boolean input) {
      args.putBoolean("input", input);
      return this;
    }

    public Builder textInput(boolean input) {
      return showInput(input);
    }

    public Builder inputEnabled(boolean input) {
      return showInput(input);
    }

    public Builder inputType(int type) {
      args.putInt("input_type", type);
      return this;
    }

    public Builder inputHint(String hint) {
      args.putString("input_hint", hint);
      return this;
    }

    /**
     * Kept for callers that ask for a bottom sheet; the dialog shows as an alert.
     */
    public Builder bottomSheet(boolean bottomSheet) {
      args.putBoolean("bottom_sheet", bottomSheet);
      return this;
    }

    public AlertDialogFragment build() {
      final AlertDialogFragment fragment = new AlertDialogFragment();
      // The arguments are copied into a new Bundle, so Builder calls made after build do not
      // change fragments already built.
      fragment.setArguments(new Bundle(args));
      return fragment;
    }

    public AlertDialogFragment create() {
      return build();
    }
  }
}
