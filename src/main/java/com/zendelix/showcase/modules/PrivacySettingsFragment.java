/*
 * A web-view screen with two switches that read and write the analytics and error-reporting
 * settings through AnalyticsFacade. Each toggle writes its setting at once, and trackAppUpdate is
 * called once the activity has been created.
 */
package com.zendelix.showcase.modules;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.showcase.AnalyticsFacade;

public class PrivacySettingsFragment extends WebViewFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        AnalyticsFacade.trackAppUpdate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_privacy_switch_webview_module, inflater, container);

        setupWebView(holder, savedInstanceState);

        // The switches are wired only while attached to an activity. Each state is set before its
        // listener is attached, so the initial setChecked does not write the setting back.
        if (getActivity() != null) {
            Switch privacySwitch = holder.findView(R.id.privacy_switch);
            privacySwitch.setChecked(AnalyticsFacade.isAnalyticsEnabled(getActivity().getApplication()));
            privacySwitch.setOnCheckedChangeListener(this::onPrivacySwitchChanged);

            Switch errorReportSwitch = holder.findView(R.id.error_report_switch);
            errorReportSwitch.setChecked(AnalyticsFacade.isErrorReportingEnabled(getActivity().getApplication()));
            errorReportSwitch.setOnCheckedChangeListener(this::onErrorReportSwitchChanged);
        }

        View view = holder.getView();
        markInsetsApplied(view);

        return view;
    }

    private void onPrivacySwitchChanged(CompoundButton buttonView, boolean isChecked) {
        // Each change is passed to AnalyticsFacade immediately, with the application as context.
        AnalyticsFacade.setAnalyticsEnabled(getActivity().getApplication(), isChecked);
    }

    private void onErrorReportSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        AnalyticsFacade.setErrorReportingEnabled(getActivity().getApplication(), isChecked);
    }

}
