/*
 * Shows an object's text sections and action buttons in the base detail screen's container.
 * onCreateView builds the section and button views and observes the sections LiveData through a
 * SectionsObserver. onOoiLoaded turns the object's texts into label and text pairs and posts them
 * to that LiveData. For a challenge, it also shows the sign-up button when a sign-up action is
 * available. bindSections redraws the sections and sets the booking and inquire buttons from the
 * object the fragment holds at that moment.
 */
package com.zendelix.showcase.content.verbose.detail;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.MutableLiveData;

import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.objects.ooi.Texts;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.showcase.content.verbose.OoiAction;
import com.zendelix.showcase.content.verbose.OoiDetailedUtils;
import com.zendelix.showcase.framework.LayoutBuilder;
import com.zendelix.showcase.framework.views.StandardButton;
import com.zendelix.showcase.livedata.UserProfileLiveData;

import java.util.ArrayList;
import java.util.List;

/**
 * The details of an object in sections (fee, business hours, location, pricing, terms, key
 * description, rules, prizes), with buttons to book or to inquire where the object offers them, and
 * for a challenge a button to sign up (or to log in first).
 */
public class OoiDetailedSectionsFragment extends OoiDetailBaseFragment {

    /**
     * Holds the label resource and text of each non-empty section in display order. It is set in
     * onOoiLoaded and observed from onCreateView.
     */
    private final MutableLiveData<List<Pair<Integer, String>>> sections = new MutableLiveData<>();

    /**
     * Kept as a field because onOoiLoaded sets its visibility and click action later. It is null
     * until onCreateView runs.
     */
    private StandardButton signupButton;

    public static OoiDetailedSectionsFragment newInstance() {
        Bundle arguments = new Bundle();
        arguments.putInt("module_title_id", R.string.details);
        OoiDetailedSectionsFragment fragment = new OoiDetailedSectionsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /** True when the object has details to show or a booking link. */
    public static boolean isBookingVisible(@NonNull OoiDetailed item) {
        Pair<String, String> booking = OoiDetailedUtils.getBookingInfo(item);
        // A booking pair whose first value is null or empty counts as no link. Such a pair gives
        // false unless hasInfo is true.
        return OoiDetailedUtils.hasInfo(item) || (booking != null && booking.first != null && !booking.first.isEmpty());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        LinearLayout sectionsLayout = new LinearLayout(requireContext());
        sectionsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout buttonsLayout = new LinearLayout(requireContext());
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        StandardButton bookingButton = new StandardButton(requireContext());
        bookingButton.setText(R.string.booking);
        StandardButton inquireButton = new StandardButton(requireContext());
        inquireButton.setText(R.string.inquire);
        buttonsLayout.addView(bookingButton);
        buttonsLayout.addView(inquireButton);
        signupButton = new StandardButton(requireContext());
        signupButton.setText(R.string.challenge_signup);
        signupButton.setVisibility(View.GONE);
        // The base view is returned, and the new views go into the base container in this order:
        // sign-up button, sections, buttons.
        getContainer().addView(signupButton);
        getContainer().addView(sectionsLayout);
        getContainer().addView(buttonsLayout);
        // With the view's lifecycle owner, updates stop once the view is destroyed. A value set
        // earlier is delivered when the view becomes active.
        sections.observe(getViewLifecycleOwner(), new SectionsObserver(
                view, bookingButton, this, sectionsLayout, buttonsLayout, inquireButton));
        return view;
    }

    @Override
    protected void onOoiLoaded(@NonNull OoiDetailed detailed) {
        // Sections keep this fixed order, and add drops null or empty texts. An object without
        // texts posts an empty list, which clears the sections.
        List<Pair<Integer, String>> list = new ArrayList<>();
        Texts texts = detailed.getTexts();
        if (texts != null) {
            add(list, R.string.fee, texts.getFee());
            add(list, R.string.businessHours, texts.getBusinessHours());
            add(list, R.string.locationDescription, texts.getLocationDescription());
            add(list, R.string.pricing, texts.getPricing());
            add(list, R.string.terms, texts.getTerms());
            add(list, R.string.keyDesc, texts.getKeyDesc());
            add(list, R.string.rules, texts.getRules());
            add(list, R.string.challenges_prizes, texts.getPrizes());
        }
        sections.setValue(list);

        // The null check skips the sign-up setup when onOoiLoaded runs before onCreateView has
        // built the button.
        if (signupButton != null && detailed instanceof Challenge) {
            Challenge challenge = (Challenge) detailed;
            // Either the direct sign-up or the request-to-sign-up action makes the button visible.
            // A non-challenge object leaves the button as it was.
            boolean canSignUp = OoiAction.CHALLENGE_SIGNUP.isActionAvailable(requireContext(), challenge)
                    || OoiAction.REQUEST_CHALLENGE_SIGNUP.isActionAvailable(requireContext(), challenge);
            signupButton.setVisibility(canSignUp ? View.VISIBLE : View.GONE);
            // Signed-in users sign up; others are asked to log in first.
            signupButton.setOnClickListener(v -> new ChallengeSignupCallback(challenge, this).invoke(
                    UserProfileLiveData.Companion.getInstance((Application) requireContext().getApplicationContext()).getValue() != null));
        }
    }

    private static void add(List<Pair<Integer, String>> list, int label, @Nullable String text) {
        if (text != null && !text.isEmpty()) {
            list.add(new Pair<>(label, text));
        }
    }

    /** Binds the sections and shows the booking and inquire buttons the loaded object offers. */
    static void bindSections(View view, StandardButton bookingButton, OoiDetailedSectionsFragment fragment,
                             LinearLayout sectionsLayout, LinearLayout buttonsLayout, StandardButton inquireButton,
                             List<Pair<Integer, String>> sections) {
        // Cleared first so each new list replaces the rows instead of adding to them. A null list
        // leaves the sections empty.
        sectionsLayout.removeAllViews();
        if (sections != null) {
            for (Pair<Integer, String> section : sections) {
                LayoutBuilder.addHeaderRow(view.getContext(), sectionsLayout, section.first, section.second);
            }
        }
        // The object is read from the fragment when the list arrives. With no object, both buttons
        // and their row are hidden.
        OoiDetailed ooi = fragment.getOoi();
        boolean booking = ooi != null && OoiAction.OPEN_BOOKING.isActionAvailable(view.getContext(), ooi);
        boolean inquire = ooi != null && OoiAction.OPEN_INQUIRE.isActionAvailable(view.getContext(), ooi);
        bookingButton.setVisibility(booking ? View.VISIBLE : View.GONE);
        bookingButton.setOnClickListener(v -> fragment.notifyAction(OoiAction.OPEN_BOOKING));
        inquireButton.setVisibility(inquire ? View.VISIBLE : View.GONE);
        inquireButton.setOnClickListener(v -> fragment.notifyAction(OoiAction.OPEN_INQUIRE));
        // The row is hidden as a whole when neither action is available, so it takes no space.
        buttonsLayout.setVisibility(booking || inquire ? View.VISIBLE : View.GONE);
    }
}
