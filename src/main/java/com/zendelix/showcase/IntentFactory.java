/*
 * Builds the Intents the app uses to reach system pickers and choosers, other apps, web pages and
 * its own MainActivity. Every method is static and shares no state with the others, so they can be
 * called in any order. Several methods ask the PackageManager whether any activity can handle the
 * intent and return null when none can, so callers must handle a null result. File shares turn
 * File objects into content URIs through FileProvider under one authority and grant the receiver
 * read access. The Skyline launch wraps preferences, colours and settings in a config object whose
 * getters read their values each time they are called.
 */
package com.zendelix.showcase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.erzgebirge.R;
import com.zendelix.framework.LocationProvider;
import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.sdk.utils.parcelable.ooi.OoiSnippetWrapper;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.BatterySaverHelper;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.skyline.SkylineLaunchConfig;
import com.zendelix.skyline.main.VEMainActivity;
import com.zendelix.units2.UnitSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class IntentFactory {

    public static Intent createOpenDocumentIntent(final BaseFragment fragment, final String[] mimeTypes, final boolean singleSelection) {
        final String defaultMimetype = "*/*";
        final String[] mimeTypesActual;

        if (mimeTypes == null) {
            mimeTypesActual = new String[] {defaultMimetype};
        } else {
            mimeTypesActual = mimeTypes;
        }

        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A one-entry array sets its own type here; the multi-entry case is set again just below
        // together with the type list.
        intent.setType(mimeTypesActual.length == 1 ? mimeTypesActual[0] : defaultMimetype);
        if (mimeTypesActual.length > 1) {
            intent.setType(defaultMimetype);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypesActual);
        }

        // The flag is inverted, so a caller's "true" (single selection) is what the picker
        // receives as EXTRA_ALLOW_MULTIPLE = false.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !singleSelection);

        return intent;
    }

    /**
     * Defaults to single selection, so the picker receives EXTRA_ALLOW_MULTIPLE as false.
     */
    public static Intent createOpenDocumentIntent(final BaseFragment fragment, final String[] mimeTypes) {
        return createOpenDocumentIntent(fragment, mimeTypes, true);
    }

    /**
     * Explicit intent to MainActivity; its action string is what separates it from the other
     * MainActivity intents built in this class.
     */
    public static Intent createOfflineDialogIntent(Context context) {
        Intent result = new Intent(context, MainActivity.class);
        result.setAction("com.zendelix.showcase.OFFLINE_DIALOG_INTENT_ACTION");
        return result;
    }

    public static Intent createOfflineMapsIntent(final Context context) {
        Intent result = new Intent(context, MainActivity.class);
        result.setAction("com.zendelix.showcase.OFFLINE_MAPS_INTENT_ACTION");
        return result;
    }

    public static Intent createOpenSearchIntent(final Context context) {
        Intent result = new Intent(context, MainActivity.class);
        result.setAction("com.zendelix.showcase.OPEN_SEARCH_INTENT_ACTION");
        return result;
    }

    public static Intent createOoiIntent(Context context, String id) {
        String scheme = context.getString(R.string.app__url_scheme) + "://ooi/" + id;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(scheme));
    }

    /**
     * Builds a maps URL with the destination and, when the device has a last known location, a
     * start point, then wraps it in a chooser titled from resources.
     */
    public static Intent createNavigationIntent(final Context context, final ApiLocation location) {
        final UriBuilder uriBuilder = new UriBuilder().scheme("http")
                .authority("maps.google.com")
                .appendPath("maps");

        // Can be null when no fix is known; then saddr is left out and only daddr is sent.
        final Location userLocation = LocationProvider.getLastKnownLocation(context);

        if (userLocation != null) {
            final StringBuilder startLocation =
                    // start location of the navigation
                    new StringBuilder(Double.toString(userLocation.getLatitude()))
                            .append(",")
                            .append(Double.toString(userLocation.getLongitude()));

            // A user at 50.5, 12.9 gives saddr=50.5,12.9; Double.toString always writes a dot as
            // decimal separator, whatever the locale.
            uriBuilder.appendQueryParameter("saddr", startLocation.toString());
        }

        final StringBuilder destinationLocation =
                // destination of the navigation
                new StringBuilder(Double.toString(location.getLatitude()))
                        .append(",")
                        .append(Double.toString(location.getLongitude()));

        uriBuilder.appendQueryParameter("daddr", destinationLocation.toString());

        // The chooser lets the user pick among every handler for the URL instead of going straight
        // to one default.
        return Intent.createChooser(new Intent(Intent.ACTION_VIEW,
                Uri.parse(uriBuilder.build().toString())), context.getString(R.string.gettingThere));
    }

    /**
     * Plain-text share; subject and message go in as given and the chooser title comes from
     * resources.
     */
    public static Intent createShareTextIntent(final Context context, final String message, final String subject) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        return Intent.createChooser(sendIntent, context.getString(R.string.share));
    }

    /**
     * Returns null when FileProvider cannot map the file to a content URI.
     */
    public static Intent createShareFileIntent(final Context context, final File file, final String mime, final String chooserTitle) {
        final Intent sendIntent = new Intent(Intent.ACTION_SEND);
        Uri uri = null;
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the paths
            // configured for this authority; catching it makes the method return null instead of
            // throwing.
            uri = FileProvider.getUriForFile(context, "com.zendelix.erzgebirge.files", file);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (uri == null) {
            return null;
        }

        sendIntent.setType(mime == null ? "*/*" : mime);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

        sendIntent.putExtra(Intent.EXTRA_SUBJECT, file.getName());
        // Without this flag the receiving app could not read the content URI.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return Intent.createChooser(sendIntent, chooserTitle);
    }

    /**
     * A list of exactly one file takes the single-file path, which can return null; any other
     * size, including zero, builds an ACTION_SEND_MULTIPLE intent.
     */
    public static Intent createShareFilesIntent(final Context context, final List<File> files, final String chooseTitle) {
        if (files.size() == 1) {
            return createShareFileIntent(context, files.get(0), null, chooseTitle);
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

            shareIntent.setType("*/*");
            ArrayList<Uri> filesUris = new ArrayList<>();

            for (File file : files) {
                // Unlike the single-file path, an IllegalArgumentException from getUriForFile is
                // not caught here and leaves the method.
                Uri fileUri = FileProvider.getUriForFile(context, "com.zendelix.erzgebirge.files", file);
                filesUris.add(fileUri);
            }

            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesUris);

            // The chooser title also serves as the subject, added only when it is non-null.
            if (chooseTitle != null) {
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, chooseTitle);
            }

            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            return Intent.createChooser(shareIntent, chooseTitle);
        }
    }

    /**
     * Builds a story-sharing intent for the chosen target and returns null when no installed
     * activity resolves it.
     */
    public static Intent createShareStoryIntent(final Context context, final ShareOoiDialog.ShareableAppType shareTarget, final File file) {
        final Uri backgroundAssetUri = FileProvider.getUriForFile(context, "com.zendelix.erzgebirge.files", file);

        // Fill it up with Data and Extras as required
        final Intent intent;
        final String sourceApplication = context.getPackageName();

        // For INSTAGRAM the image travels as an extra, so read access is granted explicitly to
        // that target's package with grantUriPermission. Any other target, FACEBOOK included,
        // sends the URI as data with the grant flag.
        if (shareTarget == ShareOoiDialog.ShareableAppType.INSTAGRAM) {
            intent = new Intent("com.instagram.share.ADD_TO_STORY");
            intent.setType("image/*");
            intent.putExtra("source_application", sourceApplication);
            intent.putExtra("interactive_asset_uri", backgroundAssetUri);
            context.grantUriPermission(ShareOoiDialog.ShareableAppType.INSTAGRAM.getRawValue(),
                    backgroundAssetUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent = new Intent("com.facebook.stories.ADD_TO_STORY");
            intent.setDataAndType(backgroundAssetUri, "image/*");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The extra holds whatever ResourceUtils.getResourceId returns for the string resource
            // named facebook__id.
            intent.putExtra("com.facebook.platform.extra.APPLICATION_ID",
                    ResourceUtils.getResourceId(context, "facebook__id", "string"));
        }

        // Checking resolution first avoids handing the caller an intent that would fail when
        // started.
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            return intent;
        }

        return null;
    }

    /**
     * Scans the activities that accept an image ACTION_SEND and stops at the first package equal
     * to the target's raw value.
     */
    public static Boolean isShareTargetAvailable(final Context context, final ShareOoiDialog.ShareableAppType shareTarget) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(shareIntent, 0);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            switch (shareTarget) {
                case FACEBOOK:
                    if (packageName.equals(ShareOoiDialog.ShareableAppType.FACEBOOK.getRawValue())) {
                        // For FACEBOOK a matching package is not enough: the facebook__enabled
                        // boolean must be true and a string resource named facebook__id must
                        // exist.
                        return context.getResources().getBoolean(R.bool.facebook__enabled) &&
                                ResourceUtils.hasResource(context, "facebook__id", "string");
                    }
                    break;
                case INSTAGRAM:
                    if (packageName.equals(ShareOoiDialog.ShareableAppType.INSTAGRAM.getRawValue())) {
                        return true;
                    }
                    break;
            }
        }

        // Reached when no listed package matches the target, or when the list is empty.
        return false;
    }

    /**
     * Parses the string and delegates, so the result is null whenever nothing handles the parsed
     * URI.
     */
    public static Intent createViewUrlIntent(final Context context, final String url) {
        final Uri uri = Uri.parse(url);

        return createViewUriIntent(context, uri);
    }

    /**
     * Returns null for a null uri or when no activity handles ACTION_VIEW for it, for example an
     * unhandled custom scheme.
     */
    public static Intent createViewUriIntent(final Context context, final Uri uri) {
        if (uri == null) {
            return null;
        }

        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return intent;
        }

        return null;
    }

    /**
     * The video id is appended as the "v" query value exactly as passed.
     */
    public static Intent createYoutubeIntent(final String videoId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call.
     */
    public static Intent createDialIntent(final String phoneNumber) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
    }

    public static Intent createEmailIntent(final Context context, final String emailAddress) {
        // The bare "mailto:" data limits handlers to email apps; the address travels in
        // EXTRA_EMAIL as a one-element array.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {emailAddress});

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return intent;
        }

        return null;
    }

    /**
     * The menu item name travels in the target_menu_item extra.
     */
    public static Intent createMenuItemIntent(final Context context, final String itemName) {
        Intent result = new Intent(context, MainActivity.class);
        result.setAction("com.zendelix.showcase.MENU_ITEM_INTENT_ACTION");
        result.putExtra("target_menu_item", itemName);
        return result;
    }

    /**
     * Bounds, map identifier and style variant travel as extras; a null variant name is stored as
     * a null extra rather than left out.
     */
    public static Intent createShowMapIntent(final Context context, final LatLngBounds bounds, final String mapIdentifier,
            final BaseMapStyle.Name mapStyleVariantName) {
        Intent result = new Intent(context, MainActivity.class);
        result.setAction("com.zendelix.showcase.SHOW_MAP_INTENT_ACTION");
        result.putExtra("lat_lng_bounds", bounds);
        result.putExtra("base_map_identifier", mapIdentifier);
        result.putExtra("base_map_variant_identifier",
                mapStyleVariantName != null ? mapStyleVariantName.mRawValue : null);
        return result;
    }

    public static Intent createShowSnippetIntent(final Context context, final OoiSnippet source) {
        Intent result = new Intent(context, MainActivity.class);
        result.setAction("com.zendelix.showcase.SHOW_SNIPPET_INTENT_ACTION");
        // The snippet is put into the extra wrapped in OoiSnippetWrapper rather than as the
        // OoiSnippet itself.
        result.putExtra("ooi_snippet", new OoiSnippetWrapper(source));
        return result;
    }

    /**
     * Tries the market: URI for this package first; when nothing resolves it, a web URL with the
     * same id is returned, so the result is never null.
     */
    public static Intent createRateAppIntent(final Context context) {
        Intent rateIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.ENGLISH, "market://details?id=%s", context.getPackageName())));

        if (rateIntent.resolveActivity(context.getPackageManager()) == null) {
            // Fallback to http in case the app is NOT installed
            rateIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(String.format(Locale.ENGLISH, "http://play.google.com/store/apps/details?id=%s", context.getPackageName())));
        }

        return rateIntent;
    }

    public static Intent createGetContentIntent(final String chooserTitle, final String type) {

        Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        if (type.equals("image/*")) {
            fileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }

        fileIntent.setType(type);
        final Intent res = Intent.createChooser(fileIntent, chooserTitle);

        return res;
    }

    /**
     * Returns null when no text-to-speech engine activity handles the check action.
     */
    public static Intent createCheckTtsDataIntent(Context context) {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }

    /**
     * Returns null when no text-to-speech engine activity handles the install action.
     */
    public static Intent createInstallTtsDataIntent(Context context) {
        Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return intent;
    }

    /**
     * Where BatterySaverHelper reports custom battery saver settings, its intent is used, with
     * general settings when it returns null; otherwise the platform battery saver screen opens.
     */
    public static Intent createBatterySaverSettingsIntent(final Context context) {
        if (BatterySaverHelper.hasCustomBatterySaverSettings()) {
            Intent intent = BatterySaverHelper.getBatterySaverSettingsIntent(context);
            if (intent == null) {
                intent = new Intent(Settings.ACTION_SETTINGS);
            }

            return intent;
        }

        return new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
    }

    /**
     * Returns an intent only when the named package is installed and its token-request action with
     * the custom URI resolves; otherwise null.
     */
    public static Intent createViewRangerTokenRequestIntent(final Context context) {
        Intent intent = null;

        try {
            final PackageManager packageManager = context.getPackageManager();
            // Throws NameNotFoundException when the package is absent, which skips building the
            // intent and leaves it null.
            packageManager.getPackageInfo("com.augmentra.viewranger.android", 0);
            intent = new Intent("com.augmentra.viewranger.android.OA_TOKEN_REQUEST_INTENT_ACTION",
                    Uri.parse("viewrangeroa://token"));

            if (intent.resolveActivity(packageManager) == null) {
                intent = null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The ViewRanger app is not installed
        }

        return intent;
    }

    public static Intent createSkylineIntent(final Context context, final boolean firebaseAnalyticsEnabled) {
        // The getters below read these preferences and this context each time they are called, not
        // when the intent is built.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        final SkylineLaunchConfig skylineLaunchConfig = new SkylineLaunchConfig() {
            @Override
            protected boolean getPersistSkylinePhotos() {
                // Defaults to true when the preference has never been set.
                return preferences.getBoolean(context.getString(R.string.preference_key_app_general_save_images_to_storage), true);
            }

            @Override
            public boolean getUserLikesImperialUnits() {
                // True only when the resolved unit system is IMPERIAL; any other system counts as
                // metric.
                return FormatterFactory.fromContext(context).resolveUnitSystem() == UnitSystem.IMPERIAL;
            }

            @Override
            protected int getFabColor() {
                return ContextCompat.getColor(context, R.color.customer_colors__group_a);
            }

            @Override
            protected int getTextColor() {
                return ContextCompat.getColor(context, R.color.customer_colors__group_a_text);
            }

            @Override
            protected int getIconOnWhiteColor() {
                return ContextCompat.getColor(context, R.color.customer_colors__group_b);
            }

            @Override
            protected boolean isDebugOptionEnabled() {
                // Developer mode counts only when developer settings are available; a null result
                // yields false.
                DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(context);
                if (developerSettings != null) {
                    return developerSettings.isDeveloperMode();
                }

                return false;
            }

            @Override
            protected boolean isFirebaseAnalyticsEnabled() {
                return firebaseAnalyticsEnabled;
            }

            @Override
            protected int getScreenshotWatermark() {
                return ResourceUtils.getResourceId(context, "skyline__screenshot_watermark", "drawable");
            }

            @Override
            protected String getFileProviderAuthority() {
                // Matches the authority used by the share methods above.
                return "com.zendelix.erzgebirge.files";
            }
        };

        return VEMainActivity.createIntent(context, skylineLaunchConfig);
    }

    /**
     * The hashtag is put into the path as given.
     */
    public static Intent createInstagramTagIntent(String hashtag) {
        final Uri uri = Uri.parse("https://www.instagram.com/explore/tags/" + hashtag);

        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
