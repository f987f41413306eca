/*
 * Lets the user edit a homepage link and seven social profile links, one text field per
 * SocialLinkType. buildFieldValues turns a User into a map keyed by SocialLinkType, and
 * createWithArguments writes each entry into the argument Bundle under the constant's name.
 * onCreateView reads those keys back into the matching fields. Each field then reports edits
 * through its own debounced watcher to the OnFieldChangedListener dependency, passing the link
 * type and the field's whole current text.
 */
package com.zendelix.showcase.community.userprofile.selection;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.erzgebirge.R;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.sdk.objects.ooi.WebProfile;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DebouncedTextWatcher;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.TextViewUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the web and social media related profile configuration.
 */
public class WebAndSocialFragment extends ModuleFragment {

    /**
     * Called once per debounced edit with the complete text of one field, which can be an empty
     * string when the user clears it.
     */
    public interface OnFieldChangedListener {
        void onFieldChanged(SocialLinkType type, String value);
    }

    /**
     * Marked as a fragment dependency; createTextWatcher checks it for null on each callback, so
     * edits made while it is unset are dropped rather than queued.
     */
    @BaseFragment.FragmentDependency
    private OnFieldChangedListener listener;

    /**
     * Creates a new instance for the given user
     *
     * @param user the user instance or {@code null}
     * @return a new instance with prefilled fields
     */
    @NonNull
    public static WebAndSocialFragment createForUser(@Nullable User user) {
        // A null user, or one with no contact and no web profile, gives an empty map, so every
        // field starts without prefilled text.
        return createWithArguments(buildFieldValues(user));
    }

    /**
     * Creates a new instance with the given arguments
     *
     * @param arguments the arguments for the fragment
     * @return a new instance of this fragment
     */
    @NonNull
    public static WebAndSocialFragment createWithArguments(Map<SocialLinkType, String> arguments) {
        Bundle bundle = new Bundle();

        // Module
        bundle.putInt("module_title_id", R.string.web_and_social_media);

        // Arguments
        for (Map.Entry<SocialLinkType, String> entry : arguments.entrySet()) {
            // The key is the enum constant's name, for example "LINKED_IN", and onCreateView looks
            // values up by that same name, so renaming a constant changes the key on both sides at
            // once.
            bundle.putString(entry.getKey().name(), entry.getValue());
        }

        WebAndSocialFragment webAndSocialFragment = new WebAndSocialFragment();
        webAndSocialFragment.setArguments(bundle);

        return webAndSocialFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutHolder holder = LayoutHolder.inflate(R.layout.fragment_edit_web_and_social_module, inflater, container);

        bindToolbar((Toolbar) holder.findView(R.id.toolbar));

        EditText websiteEditText = holder.findEditText(R.id.website);
        EditText googleEditText = holder.findEditText(R.id.google);
        EditText facebookEditText = holder.findEditText(R.id.facebook);
        EditText twitterEditText = holder.findEditText(R.id.twitter);
        EditText instagramEditText = holder.findEditText(R.id.instagram);
        EditText youtubeEditText = holder.findEditText(R.id.youtube);
        EditText xingEditText = holder.findEditText(R.id.xing);
        EditText linkedInEditText = holder.findEditText(R.id.linkedin);

        // A key missing from the Bundle returns null from getString, which happens for every link
        // that buildFieldValues filtered out as empty.
        if (getArguments() != null) {
            TextViewUtils.setTextIfUnfocused(websiteEditText, getArguments().getString(SocialLinkType.WEBSITE.name()));
            TextViewUtils.setTextIfUnfocused(googleEditText, getArguments().getString(SocialLinkType.GOOGLE.name()));
            TextViewUtils.setTextIfUnfocused(facebookEditText, getArguments().getString(SocialLinkType.FACEBOOK.name()));
            TextViewUtils.setTextIfUnfocused(twitterEditText, getArguments().getString(SocialLinkType.TWITTER.name()));
            TextViewUtils.setTextIfUnfocused(instagramEditText, getArguments().getString(SocialLinkType.INSTAGRAM.name()));
            TextViewUtils.setTextIfUnfocused(youtubeEditText, getArguments().getString(SocialLinkType.YOUTUBE.name()));
            TextViewUtils.setTextIfUnfocused(xingEditText, getArguments().getString(SocialLinkType.XING.name()));
            TextViewUtils.setTextIfUnfocused(linkedInEditText, getArguments().getString(SocialLinkType.LINKED_IN.name()));
        }

        // The watchers are attached only after the prefill above, so setting the initial texts
        // does not report them to the listener as user edits.
        websiteEditText.addTextChangedListener(createTextWatcher(SocialLinkType.WEBSITE));
        googleEditText.addTextChangedListener(createTextWatcher(SocialLinkType.GOOGLE));
        facebookEditText.addTextChangedListener(createTextWatcher(SocialLinkType.FACEBOOK));
        twitterEditText.addTextChangedListener(createTextWatcher(SocialLinkType.TWITTER));
        instagramEditText.addTextChangedListener(createTextWatcher(SocialLinkType.INSTAGRAM));
        youtubeEditText.addTextChangedListener(createTextWatcher(SocialLinkType.YOUTUBE));
        xingEditText.addTextChangedListener(createTextWatcher(SocialLinkType.XING));
        linkedInEditText.addTextChangedListener(createTextWatcher(SocialLinkType.LINKED_IN));

        View view = holder.getView();
        markInsetsApplied(view);

        return view;
    }

    /**
     * Each watcher captures its own key, so a single listener can tell the eight fields apart; the
     * listener field is read when the callback fires, not when the watcher is created.
     */
    private TextWatcher createTextWatcher(SocialLinkType key) {
        return new DebouncedTextWatcher() {
            @Override
            public void onDebouncedTextChanged(Editable s) {
                if (listener != null) {
                    listener.onFieldChanged(key, s.toString());
                }
            }
        };
    }

    /**
     * The constant names double as Bundle keys in createWithArguments and onCreateView; each
     * constant also carries a string resource for its display title.
     */
    public enum SocialLinkType {
        WEBSITE(R.string.poi_webAddress),
        GOOGLE(R.string.google),
        FACEBOOK(R.string.facebook),
        TWITTER(R.string.twitter),
        INSTAGRAM(R.string.instagram),
        YOUTUBE(R.string.youtube),
        XING(R.string.xing),
        LINKED_IN(R.string.linkedin);

        private final int mTitleResId;

        SocialLinkType(@StringRes int titleResId) {
            mTitleResId = titleResId;
        }

        @StringRes
        public int getTitleResId() {
            return mTitleResId;
        }
    }

    /**
     * Builds the fields values for the given {@code user}
     *
     * @param user the user instance or {@code null}
     * @return the map of field values
     */
    @NonNull
    public static Map<SocialLinkType, String> buildFieldValues(@Nullable User user) {
        // A LinkedHashMap keeps insertion order, so createWithArguments iterates the website first
        // and then the profile links in the order they are put below.
        Map<SocialLinkType, String> arguments = new LinkedHashMap<>();

        // Web address
        String websiteLink = (user != null && user.getContact() != null) ? user.getContact().getHomepage() : null;
        arguments.put(SocialLinkType.WEBSITE, websiteLink);

        // Web profile
        WebProfile webProfile = user != null ? user.getWebProfile() : null;
        // Without a web profile only the website entry can survive the filtering below.
        if (webProfile != null) {
            arguments.put(SocialLinkType.GOOGLE, webProfile.getGoogle());
            arguments.put(SocialLinkType.FACEBOOK, webProfile.getFacebook());
            arguments.put(SocialLinkType.TWITTER, webProfile.getTwitter());
            arguments.put(SocialLinkType.INSTAGRAM, webProfile.getInstagram());
            arguments.put(SocialLinkType.YOUTUBE, webProfile.getYoutube());
            arguments.put(SocialLinkType.XING, webProfile.getXing());
            arguments.put(SocialLinkType.LINKED_IN, webProfile.getLinkedIn());
        }

        // Remove entries with empty values
        arguments.values().removeAll(Arrays.asList("", null));

        // Before this return, values().removeAll deleted every entry whose value is null or ""
        // from the map itself; for example, homepage null, Facebook "" and Twitter "x" leave a
        // single TWITTER entry.
        return arguments;
    }

}
