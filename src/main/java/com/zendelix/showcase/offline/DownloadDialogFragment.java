/*
 * Shows the progress of the offline save service in a dialog and closes it when the download ends.
 * onCreateView binds the views and builds a DownloadProgressReceiver whose hooks write each
 * received DownloadState into them. onResume registers that receiver with LocalBroadcastManager
 * and asks a running SaveOfflineService to broadcast progress, or dismisses at once when none is
 * running. onPause unregisters the receiver. The OK button only closes the dialog, while the
 * cancel button also sends a cancel request to the service.
 */
package com.zendelix.showcase.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zendelix.erzgebirge.R;
import com.zendelix.formatter.FormatterFactoryAccess;
import com.zendelix.framework.views.DialogButtonBar;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.showcase.framework.AppReviewRequestFragment;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;

public class DownloadDialogFragment extends BaseDialogFragment {

    private ProgressBar progressBar;

    private TextView titleView;

    private TextView subtitleView;

    private TextView messageView;

    private TextView percentView;

    /**
     * Created once per view in onCreateView but registered only from onResume to onPause, so the
     * views receive updates only while the dialog is resumed.
     */
    private BroadcastReceiver progressReceiver;

    public static DownloadDialogFragment newInstance() {
        return new DownloadDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LayoutHolder root = LayoutHolder.inflate(R.layout.fragment_save_offline_dialog, inflater, container);

        progressBar = root.findView(R.id.activity_saveoffline_progressbar);
        titleView = root.findView(R.id.activity_saveoffline_textview_title);
        subtitleView = root.findView(R.id.activity_saveoffline_textview_subtitle);
        messageView = root.findView(R.id.activity_saveoffline_textview_message);
        percentView = root.findView(R.id.activity_saveoffline_textview_percent);

        DialogButtonBar buttonBar = root.findView(R.id.dialog_button_bar);
        buttonBar.setPositiveButtonClickListener(this::onOkClicked);
        buttonBar.setNegativeButtonClickListener(this::onCancelClicked);

        progressReceiver = new DownloadProgressReceiver() {
            @Override
            protected void onProgress(DownloadState progressState) {
                // A negative percent marks unknown progress, which switches the bar to
                // indeterminate; DownloadStateTracker stores -1 while nothing measurable has
                // arrived.
                final boolean indeterminate = progressState.getPercent() < 0;
                progressBar.setIndeterminate(indeterminate);

                titleView.setText(progressState.getTitle());

                final String subtitle = progressState.getDetail();
                // A null detail hides the subtitle row instead of leaving an empty line; a later
                // state that has a detail shows the row again.
                if (subtitle == null) {
                    subtitleView.setVisibility(View.GONE);
                }
                else {
                    subtitleView.setVisibility(View.VISIBLE);
                    subtitleView.setText(subtitle);
                }
                messageView.setText(progressState.getMessage());

                // Unknown progress is shown as 0, so a state with -1 sets both the bar and the
                // percent text to 0 rather than to a negative value.
                final int percent = indeterminate ? 0 : progressState.getPercent();
                percentView.setText(
                        FormatterFactoryAccess.fromContext(requireContext()).createPercentFormatter()
                                .setPercent(percent).formatDefault()
                );

                progressBar.setProgress(percent);
            }

            @Override
            protected void onCancelled(DownloadState progressState) {
                dismiss();
            }

            @Override
            protected void onFailed(DownloadState progressState) {
                Toast.makeText(getContext(), progressState.getMessage(), Toast.LENGTH_LONG).show();
                dismiss();
            }

            @Override
            protected void onSuccess(DownloadState progressState) {
                Toast.makeText(getContext(), progressState.getMessage(), Toast.LENGTH_LONG).show();

                // getParentFragmentManager or show can throw IllegalStateException when the dialog
                // is detached or its state is already saved; the exception is only logged, and the
                // finally block dismisses the dialog in every case.
                try {
                    final FragmentManager fm = getParentFragmentManager();
                    AppReviewRequestFragment.newInstance()
                            .show(fm, AppReviewRequestFragment.class.getName());
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } finally {
                    dismiss();
                }
            }
        };

        return root.getView();
    }

    private void onOkClicked(View button) {
        dismiss();
    }

    /**
     * Without a context no cancel request is sent, but the dialog is still dismissed.
     */
    private void onCancelClicked(View button) {
        final Context context = getContext();
        if (context != null) {
            // Tell the service to cancel the download
            context.startService(new Intent(context, SaveOfflineService.class)
                    .putExtra("cancel", true));

            // Kill the notification
            NotificationManagerCompat.from(context).cancel(9);
        }
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the progress request is sent keeps the receiver ready for the first
        // broadcast that request may trigger.
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(progressReceiver, DownloadProgressReceiver.createIntentFilter());
        // Request broadcasts from the service
        if (SaveOfflineService.isRunning()) {
            requireContext().startService(new Intent(getContext(), SaveOfflineService.class)
                    .putExtra("broadcast_progress", true));
        }
        else {
            // With no running service there is no progress to show, so the dialog closes itself.
            dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the registration in onResume; the receiver is registered again on the next
        // resume.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(progressReceiver);
    }

}
