/*
 * A post-registration screen for an account that still awaits activation. The user name comes in
 * through the arguments and onCreate rejects a fragment without it. The resend button disables
 * itself until the activation-email request reports back, and the result is shown as a Toast. The
 * start-now button closes the screen unless the host is already on the discover page.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.community.authentication.ResendActivationResult;
import com.zendelix.showcase.loader.LoaderUtils;
import com.zendelix.showcase.framework.ModuleFragment;

public class PendingActivationModuleFragment extends ModuleFragment {

    private View resendButton;

    public static PendingActivationModuleFragment newInstance(String userName) {
        Bundle args = new Bundle();
        // The title is always the register string.
        args.putInt("module_title_id", R.string.register);
        args.putString("login_user_name", userName);

        PendingActivationModuleFragment fragment = new PendingActivationModuleFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails at creation rather than later, when the resend request would need the user name.
        if (getArguments() == null || !getArguments().containsKey("login_user_name")) {
            throw new IllegalArgumentException("Can not be started without username argument");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_pending_activation_module, inflater, container);
        bindToolbar(holder.findView(R.id.toolbar));

        resendButton = holder.findView(R.id.button_resend_activation_email);
        resendButton.setOnClickListener(this::onResendClicked);

        holder.findView(R.id.button_start_now).setOnClickListener(this::onStartNowClicked);

        View view = holder.getView();
        markInsetsApplied(view);

        return view;
    }

    private void onResendClicked(View view) {
        // Disabled while a request is running, so repeated taps cannot queue more emails;
        // onResendResult re-enables it whatever the outcome.
        resendButton.setEnabled(false);

        // The arguments carry the "login_user_name" entry checked in onCreate.
        LoaderUtils.resendActivationEmail(this, getArguments(), true, this::onResendResult);
    }

    private void onResendResult(ResendActivationResult result) {
        String message;

        // A null result is shown as missing connectivity. Otherwise the server message is shown,
        // or a generic error or success text when the message is null.
        if (result == null) {
            message = getString(R.string.no_internet_connect);
        }
        else if (!result.isSuccess()) {
            message = result.getMessage() != null ? result.getMessage() : getString(R.string.unknown_error);
        }
        else {
            message = result.getMessage() != null ? result.getMessage() : getString(R.string.success);
        }

        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

        resendButton.setEnabled(true);
    }

    private void onStartNowClicked(View view) {
        // Closes the screen unless the host's current page is "discover_page", in which case the
        // click does nothing.
        if (!getHostCallbacks().isCurrentPage("discover_page")) {
            close();
        }
    }
}
