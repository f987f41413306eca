/*
 * Builds the app's settings screen from an XML preference resource, then wires, hides or removes
 * each entry by its key and by boolean resource flags. onCreate obtains a fragment-scoped user
 * view model. On root-level screens, onActivityCreated shows a loading overlay and observes the
 * user through a private lifecycle owner that this fragment's view callbacks advance, and every
 * delivered user rebuilds the account entries. Navigation, dialogs and the community screen are
 * handed to the parent fragment, cast to SettingsModuleFragment. Developer entries switch the API
 * server (logging out a signed-in user), share or delete log files, move the map resource cache
 * and show tokens, and onDestroy deletes sync log files once writing them is switched off.
 */
package com.zendelix.showcase.settings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.storage.FileSource;
import com.zendelix.erzgebirge.R;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.logging.FileLogger;
import com.zendelix.sdk.logging.Logger;
import com.zendelix.sdk.logging.StackedLogger;
import com.zendelix.sdk.objects.community.authentication.LoginResult;
import com.zendelix.sdk.objects.community.authentication.LogoutResult;
import com.zendelix.sdk.objects.community.authentication.Session;
import com.zendelix.sdk.objects.ooi.TranslationPreference;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.showcase.ContextSingleton;
import com.zendelix.showcase.CrashReporter;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.viewmodel.UserViewModel2;
import com.zendelix.showcase.community.auth.LogoutFragment;
import com.zendelix.showcase.content.audioguide.player.AudioGuidePreferences;
import com.zendelix.showcase.content.image.ImageFiles;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.ModuleFragment;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.dialog.BaseDialogFragment;
import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;
import com.zendelix.showcase.framework.navigation.NavigationHelper;
import com.zendelix.showcase.framework.views.LoadingStateView;
import com.zendelix.showcase.modules.ConnectedAccountsFragment;
import com.zendelix.showcase.modules.EditUserPreferenceFragment;
import com.zendelix.showcase.modules.NotificationSettingsModule;
import com.zendelix.showcase.modules.OfflineModule;
import com.zendelix.showcase.modules.PrivacySettingsModule;
import com.zendelix.showcase.offline.OfflineMapDownloadTask;
import com.zendelix.showcase.purchase.PurchaseSettings;
import com.zendelix.units.PlaceholderBuilder;

import java.io.File;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;

/**
 * Implements the preference screen
 */
public class SettingsFragment extends PreferenceFragmentCompat
		implements Observer<User>, LogoutFragment.LogoutListener {

	/**
	 * Holds the current user as LiveData; created in onCreate, observed from onActivityCreated and
	 * reloaded after a logout finishes.
	 */
	private UserViewModel2 viewModel;

	/**
	 * Centered spinner laid over the preference list; stays null until onCreateView runs, which is
	 * why setLoading checks it before use.
	 */
	private LoadingStateView loadingView;

	/**
	 * List view returned by the superclass and wrapped in a FrameLayout; setLoading switches it
	 * between VISIBLE and INVISIBLE while the spinner runs.
	 */
	private View contentView;

	// Own lifecycle owner, driven by this fragment's view callbacks
	private FragmentLifecycleOwner lifecycleOwner = new FragmentLifecycleOwner();

	/**
	 * A null user means nobody is signed in, and updateAccountPreferences then shows only the
	 * sign-in entry of the account category.
	 */
	@Override
	public void onChanged(User user) {
		updateAccountPreferences(user);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Scoping the provider to this fragment keeps the model across configuration changes; it
		// must exist before onActivityCreated subscribes to its user.
		viewModel = new ViewModelProvider(this).get(UserViewModel2.class);
	}

	/**
	 * Every lookup below is null-checked because rootKey can select a nested screen of the same
	 * XML, where most keys are absent; each branch binds a summary, a change listener or a click
	 * listener to the entry it finds.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		setPreferencesFromResource(R.xml.preferences, rootKey);

		// Account entries all start hidden; once the user loads, updateAccountPreferences decides
		// which of them become visible.
		PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().
				findPreference(getString(R.string.preference_key_account_category));

		if (accountCategory != null) {
			for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
				Preference preference = accountCategory.getPreference(i);
				preference.setVisible(false);
			}

			// With the community feature off, both the account category and the app category are
			// hidden.
			if (!getResources().getBoolean(R.bool.community__enabled)) {
				accountCategory.setVisible(false);
				PreferenceCategory categoryPreference = (PreferenceCategory) getPreferenceScreen().
						findPreference(getString(R.string.preference_key_app_category));
				categoryPreference.setVisible(false);
			}

			// Removing the buddy beacon entry, rather than hiding it, is why
			// updateAccountPreferences null-checks that key later.
			if (!getResources().getBoolean(R.bool.buddy_beacon__enabled)) {
				accountCategory.removePreference(getPreferenceScreen().findPreference(getString(R.string.preference_key_app_buddybeacon_screen)));
			}
		}

		Preference distancePref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_distance_unit_system));
		if (distancePref != null) {
			// bindPreferenceSummary also runs its listener once at bind time, so the chosen unit
			// label shows as summary on first display, not only after a change.
			bindPreferenceSummary(distancePref);
		}

		Preference temperaturePref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_temperature_unit_system));
		if (temperaturePref != null) {
			bindPreferenceSummary(temperaturePref);
		}

		Preference languageFilterList = findPreference(getString(R.string.preference_key_app_general_language_filter));
		if (languageFilterList != null) {
			// The new value is handed to the view model; an unparsable value returns false, so the
			// stored selection stays as it was.
			languageFilterList.setOnPreferenceChangeListener(this::onLanguageFilterChanged);
		}

		SwitchPreference saveImagePref = (SwitchPreference) getPreferenceManager().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage));
		if (saveImagePref != null) {
			saveImagePref.setOnPreferenceChangeListener(this::onSaveImagesChanged);
		}
		// Called whether or not the switch exists, so the hint shows the current media folder as
		// soon as the screen opens.
		updateSaveImageHint();

		SwitchPreference usingMobileDataPref = (SwitchPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_mobile_data_sync_images));
		if (usingMobileDataPref != null) {
			// The switch value is mirrored into the repository's sync settings, the store the sync
			// code reads, not only into shared preferences.
			usingMobileDataPref.setOnPreferenceChangeListener(this::onMobileDataSyncChanged);
		}

		Preference resetDialogsPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_reset_dialogs));
		if (resetDialogsPref != null) {
			resetDialogsPref.setOnPreferenceClickListener(this::onResetDialogsClicked);
		}

		Preference resyncSettingsPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_resync));
		if (resyncSettingsPref != null) {
			resyncSettingsPref.setOnPreferenceClickListener(this::onResyncClicked);
		}

		Preference clearCachePref = findPreference(getString(R.string.preference_key_app_storage_clear_map_cache));
		if (clearCachePref != null) {
			// The lambda captures clearCachePref, so the handler disables and later re-enables the
			// entry that was clicked.
			clearCachePref.setOnPreferenceClickListener(pref -> onClearMapCacheClicked(clearCachePref, pref));
		}

		SwitchPreference logSynchronizationPref = (SwitchPreference) findPreference(getString(R.string.preference_key_app_general_activate_sync_debug));
		Preference showPref = findPreference(getString(R.string.preference_key_app_general_show_sync_debug));
		if (logSynchronizationPref != null) {
			// Both sync-log entries stay hidden until writing the sync log is already on; they are
			// hidden only when the share entry exists too, and the change listener is bound either
			// way.
			if (!logSynchronizationPref.isChecked()) { // Not yet selected
				if (showPref != null) {
					logSynchronizationPref.setVisible(false);
					showPref.setVisible(false);
				}
			}
			logSynchronizationPref.setOnPreferenceChangeListener(this::onSyncDebugWriteChanged);
		}

		if (showPref != null) {
			showPref.setOnPreferenceClickListener(this::onShareSyncLogClicked);
		}

		Preference offlineContentPref = findPreference(getString(R.string.preference_key_app_storage_offline_content));
		if (offlineContentPref != null) {
			offlineContentPref.setOnPreferenceClickListener(this::onOfflineContentClicked);
		}

		Preference offlineMapsPref = findPreference(getString(R.string.preference_key_app_storage_offline_maps));
		if (offlineMapsPref != null) {
			offlineMapsPref.setOnPreferenceClickListener(this::onOfflineMapsClicked);
		}

		Preference devPreference = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_mode_screen));
		if (devPreference != null) {
			DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
			// The developer screen shows only when developer settings exist and developer mode is
			// on.
			devPreference.setVisible(developerSettings != null && developerSettings.isDeveloperMode());
		}

		CheckBoxPreference writeLogPref = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_write_log));
		ListPreference logPriorityPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_log_priority));
		Preference sendLogPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_send_log));
		if (writeLogPref != null) {
			// At load time log priority and send log follow DeveloperSettings.isWriteLogEnabled;
			// afterwards onSyncLogToggled makes them follow the checkbox value.
			boolean syncLogActive = DeveloperSettings.isWriteLogEnabled();
			if (logPriorityPref != null) {
				logPriorityPref.setEnabled(syncLogActive);
			}
			if (sendLogPref != null) {
				sendLogPref.setEnabled(syncLogActive);
			}
			writeLogPref.setOnPreferenceChangeListener((preference, params) -> onSyncLogToggled(logPriorityPref, sendLogPref, preference, params));
		}
		// Binding needed to set summaries
		if (logPriorityPref != null) {
			bindPreferenceSummary(logPriorityPref);
		}
		if (sendLogPref != null) {
			// The delete entry is wired only inside this branch, so it never gets a handler on
			// screens lacking a send entry.
			sendLogPref.setOnPreferenceClickListener(this::onSendLogClicked);

			Preference deleteLogPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_delete_log));
			if (deleteLogPref != null) {
				deleteLogPref.setOnPreferenceClickListener(this::onDeleteLogClicked);
			}
		}

		// On split-screen layouts the force option is hidden and on others the suppress option, so
		// only the option that can change the current layout is offered.
		boolean isTablet = getResources().getBoolean(R.bool.use_split_screen);
		CheckBoxPreference forceSplitScreen = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_force_split_screen));
		if (forceSplitScreen != null && isTablet) {
			forceSplitScreen.setVisible(false);
		}
		CheckBoxPreference suppressSplitScreen = (CheckBoxPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_suppress_split_screen));
		if (suppressSplitScreen != null && !isTablet) {
			suppressSplitScreen.setVisible(false);
		}

		ListPreference directoryOfflinePref = (ListPreference) findPreference(getString(R.string.preference_key_app_developer_offline_directory));
		if (directoryOfflinePref != null) {
			// Summary shows the cache path currently in use before the list is filled;
			// bindPreferenceListener below then replaces it with the label of the stored value.
			directoryOfflinePref.setSummary(FileSource.getResourcesCachePath(requireContext()));

			// A LinkedHashMap keeps insertion order, so "Internal" is the first choice in the
			// list.
			Map<String, File> directoryMap = new LinkedHashMap<>();
			directoryMap.put("Internal", requireContext().getFilesDir());

			File[] externalDirs = requireContext().getExternalFilesDirs(null);
			if (externalDirs != null && externalDirs.length > 0) {
				for (File externalDir : externalDirs) {
					directoryMap.put("External", externalDir);
				}
			}

			// Labels and paths are filled in step, and null files are skipped from both, so entry
			// i always pairs with entry value i.
			List<String> directoryMapLabels = new ArrayList<>();
			List<String> directoryMapPaths = new ArrayList<>();

			Set<Map.Entry<String, File>> set = directoryMap.entrySet();
			for (Map.Entry<String, File> next : set) {
				if (next != null && next.getValue() != null) {
					directoryMapLabels.add(next.getKey() + ": " + next.getValue().getAbsolutePath());
					directoryMapPaths.add(next.getValue().getAbsolutePath());
				}
			}

			directoryOfflinePref.setEntries(directoryMapLabels.toArray(new CharSequence[0]));
			directoryOfflinePref.setEntryValues(directoryMapPaths.toArray(new CharSequence[0]));

			// Binding preference change listener and call it initially (needed to set summary)
			bindPreferenceListener(directoryOfflinePref, (selectedDirectory, objValue) -> onOfflineDirectoryChanged(directoryOfflinePref, selectedDirectory, objValue));
		}

		ListPreference apiServerPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server));
		EditTextPreference apiServerOtherPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_api_server_other_hostname));
		// Binding preference change listener and call it initially
		if (apiServerPref != null && apiServerOtherPref != null) {
			// The hostname entry keeps a plain summary binding; bindApiServerPreference then sets
			// its enabled state and summary from the selected server.
			bindPreferenceSummary(apiServerOtherPref);
			bindApiServerPreference(apiServerPref, apiServerOtherPref);
		}

		EditTextPreference commandPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_help_me_chuck));
		if (commandPref != null) {
			// The text typed here is read as a command by onChuckCommand and never stored.
			bindHostnamePreference(commandPref);
		}

		EditTextPreference pushTokenPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_push_token));
		// Tokens are fetched only where ContextSingleton reports support; otherwise the entries
		// keep their XML defaults.
		if (pushTokenPref != null && ContextSingleton.isSupported(requireContext())) {
			bindPushToken(pushTokenPref);
		}

		EditTextPreference abTestTokenPref = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_firebase_ab_testing_token));
		if (abTestTokenPref != null && ContextSingleton.isSupported(requireContext())) {
			bindFirebaseToken(abTestTokenPref);
		}

		ListPreference customMapFpsPref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_custom_map_view_fps));
		if (customMapFpsPref != null) {
			// Both developer list entries only need their selected label as summary.
			bindPreferenceSummary(customMapFpsPref);
		}

		ListPreference mapThemePref = (ListPreference) getPreferenceScreen().findPreference(getString(R.string.preference_key_app_developer_map_theme));
		if (mapThemePref != null) {
			bindPreferenceSummary(mapThemePref);
		}

		Preference appPermissionsPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_permissions));
		if (appPermissionsPref != null) {
			appPermissionsPref.setOnPreferenceClickListener(this::onOpenAppSettingsClicked);
		}

		Preference versionPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_version));
		if (versionPref != null) {
			// Summary shows the version string; a tap opens a dialog with fuller build details.
			versionPref.setSummary(VersionInfo.getVersion());
			versionPref.setOnPreferenceClickListener(this::onVersionInfoClicked);

		}

		Preference licensePref = getPreferenceScreen().findPreference(getString(R.string.preference_key_info_licenses));
		if (licensePref != null) {
			// Opens the licenses dialog built from the bundled notices resource.
			licensePref.setOnPreferenceClickListener(this::onLicensesClicked);
		}

	}

	@SuppressWarnings("SameReturnValue")
	private boolean onLanguageFilterChanged(Preference preference, Object newValue) {
		// The value must equal the name of a TranslationPreference constant; valueOf throws
		// IllegalArgumentException for any other string, and the method then falls through to
		// false so the preference keeps its old value.
		if (newValue instanceof String) {
			try {
				TranslationPreference filterMethod = TranslationPreference.valueOf((String) newValue);
				viewModel.setTranslationPreference(filterMethod);
				return true;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private boolean onSaveImagesChanged(Preference preference, Object newValue) {
		// The change listener runs before the switch stores its new value, so the hint is
		// recomputed in a later pass of the main looper, after the value is stored.
		new Handler().post(this::updateSaveImageHint);
		return true;
	}

	@SuppressWarnings("SameReturnValue")
	private boolean onMobileDataSyncChanged(Preference preference, Object newValue) {
		// A SwitchPreference delivers a Boolean, so the unboxing cast holds for this listener.
		boolean useMobileData = (boolean) newValue;
		RepositoryManager.instance(getContext()).set(RepositoryManager.BoolSyncSetting.SYNC_IMAGES_WITH_MOBILE_DATA, useMobileData);
		return true;
	}

	@SuppressWarnings("SameReturnValue")
	private boolean onResetDialogsClicked(Preference resetDialogsPref) {
		// Each reset uses the application context; returning false leaves the click unconsumed,
		// and the toast confirms the reset.
		if (getActivity() != null && getActivity().getApplicationContext() != null) {
			new DialogSettings(getActivity().getApplicationContext()).clearSuppressedDialogs();
			new OnboardingPreferences(getActivity().getApplicationContext()).resetOnboarding();
			new ChallengePreferences(getActivity().getApplicationContext()).resetOnboarding();
			new AudioGuidePreferences(getActivity().getApplicationContext()).resetKnowledgePagesShown();
			Toast.makeText(getContext(), R.string.settings_dialogs_toast, Toast.LENGTH_SHORT).show();
		}
		return false;
	}

	private boolean onResyncClicked(Preference preference) {
		if (getActivity() != null && getActivity().getApplicationContext() != null) {
			// Only builds and shows a confirmation dialog through the parent fragment under the
			// tag reset_sync; nothing in this method reacts to its buttons.
			final AlertDialogFragment alertDialogFragment =
					AlertDialogFragment.builder()
							.setCancelable(true)
							.setTitle(getString(R.string.reset))
							.setMessage(getString(R.string.dialog_resync))
							.setPositiveButton(getString(R.string.ok))
							.setNegativeButton(getString(R.string.cancel))
							.build();

			showDialog(alertDialogFragment, "reset_sync");
		}
		return false;
	}

	private boolean onClearMapCacheClicked(Preference preference, Preference clicked) {
		// The entry is disabled while the ambient cache clears so a second tap cannot start
		// another clear; both callbacks enable it again, except when the fragment is no longer
		// safe to touch on success.
		preference.setEnabled(false);
		OfflineManager.getInstance(getContext()).clearAmbientCache(new OfflineManager.FileSourceCallback() {
			@Override
			public void onSuccess() {
				if (!FragmentExtensionsKt.isFragmentSafe(SettingsFragment.this)) {
					return;
				}
				Toast.makeText(getContext(), getString(R.string.cache_setting_cleared), Toast.LENGTH_LONG).show();
				preference.setEnabled(true);
			}

			@Override
			public void onError(String message) {
				preference.setEnabled(true);
			}
		});
		return false;
	}

	private boolean onSyncDebugWriteChanged(Preference preference, Object newValue) {
		boolean isWriteEnabled = (Boolean) newValue;
		// The same setting decides in onDestroy whether the sync log files are deleted.
		RepositoryManager.instance(getContext()).set(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE, isWriteEnabled);
		return true;
	}

	private boolean onShareSyncLogClicked(Preference clicked) {
		// Gathers the file of each FileLogger inside a StackedLogger, or of a lone FileLogger; one
		// file is shared with a MIME type guessed from its name, several go into a multi-file
		// share intent, and false is returned when nothing is shared.
		List<File> filesToShare = new ArrayList<>();
		Logger syncLogger = RepositoryManager.instance(getContext()).getSyncLogger();
		if (syncLogger instanceof StackedLogger) {
			// First, collect all available logfiles
			for (Logger logger : ((StackedLogger) syncLogger).getLoggers()) {
				if (logger instanceof FileLogger) {
					FileLogger fileLogger = (FileLogger) logger;
					File syncLogFile = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
					if (syncLogFile != null) {
						filesToShare.add(syncLogFile);
					}
				}
			}
		} else if (syncLogger instanceof FileLogger) {
			FileLogger fileLogger = (FileLogger) syncLogger;
			final File syncLogFile = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
			if (syncLogFile != null) {
				filesToShare.add(syncLogFile);
			}
		}

		// Share available logfiles if any
		if (filesToShare.isEmpty()) {
			Toast.makeText(getContext(), "There is no sync log available yet. Please start syncing...", Toast.LENGTH_LONG).show();
			return false;
		} else {
			if (filesToShare.size() > 1) {
				Intent shareLogIntent = IntentFactory.createShareFilesIntent(requireContext(), filesToShare, getString(R.string.share));
				if (shareLogIntent == null) {
					return false;
				}
				startActivity(shareLogIntent);
			} else {
				File firstElement = filesToShare.get(0);
				// guessContentTypeFromName works from the file extension alone and returns null
				// for names it does not know; that value is passed on as it is.
				String fileType = URLConnection.guessContentTypeFromName(firstElement.getName());
				Intent shareLogIntent = IntentFactory.createShareFileIntent(requireContext(), firstElement, fileType, getString(R.string.share));
				if (shareLogIntent == null) {
					return false;
				}
				startActivity(shareLogIntent);
			}
		}

		return true;
	}

	@SuppressWarnings("SameReturnValue")
	private boolean onOfflineContentClicked(Preference preference) {
		// Both offline entries open the same module and differ only in the download type, content
		// here and maps below.
		showNavigationTarget(OfflineModule.newInstance(requireContext(), OfflineMapDownloadTask.DownloadType.OOI));
		return true;
	}

	@SuppressWarnings("SameReturnValue")
	private boolean onOfflineMapsClicked(Preference preference) {
		showNavigationTarget(OfflineModule.newInstance(requireContext(), OfflineMapDownloadTask.DownloadType.MAP));
		return true;
	}

	/**
	 * Static because it touches only the passed preferences; returning true lets the checkbox
	 * store its new state.
	 */
	private static boolean onSyncLogToggled(ListPreference logPriorityPref, Preference sendLogPref, Preference preference, Object newValue) {
		boolean isActivated = (Boolean) newValue;
		if (logPriorityPref != null) {
			logPriorityPref.setEnabled(isActivated);
		}
		if (sendLogPref != null) {
			sendLogPref.setEnabled(isActivated);
		}
		return true;
	}

	private boolean onSendLogClicked(Preference preference) {
		// Shares only files whose name maps to text/plain, such as a ".txt" file; with zero
		// matching files nothing is started and the method still returns true.
		File logDirectory = FileLogger.getLogFolder(getContext());
		if (logDirectory == null) {
			Toast.makeText(getContext(), "There is no log available yet which can be shared.", Toast.LENGTH_LONG).show();
			return false;
		}

		// Collecting all files which can be shared
		File[] filesToShare = logDirectory.listFiles(SettingsFragment::isPlainTextLogFile);

		// Share collected logfiles
		if (filesToShare.length > 1) {
			Intent shareLogIntent = IntentFactory.createShareFilesIntent(requireContext(), Arrays.asList(filesToShare), getString(R.string.share));
			if (shareLogIntent == null) {
				return false;
			}
			startActivity(shareLogIntent);
		} else if (filesToShare.length == 1) {
			String fileType = URLConnection.guessContentTypeFromName(filesToShare[0].getName());
			Intent shareLogIntent = IntentFactory.createShareFileIntent(requireContext(), filesToShare[0], fileType, getString(R.string.share));
			if (shareLogIntent == null) {
				return false;
			}
			startActivity(shareLogIntent);
		}

		return true;
	}

	/**
	 * Judged by name only: guessContentTypeFromName never opens the file, so contents play no
	 * part.
	 */
	private static boolean isPlainTextLogFile(File file) {
		String logFileType = URLConnection.guessContentTypeFromName(file.getName());
		return "text/plain".equals(logFileType);
	}

	private boolean onDeleteLogClicked(Preference preference) {
		// Deletes each plain-text file and then the folder; File.delete removes a directory only
		// if it is empty, so the success toast shows only when no other files remained, while true
		// is returned once the listing worked.
		File logDirectory = FileLogger.getLogFolder(requireContext());
		boolean didDeleteLog = false;
		if (logDirectory != null) {
			File[] filesToDelete = logDirectory.listFiles(SettingsFragment::isPlainTextFile);
			if (filesToDelete != null) {
				for (File file : filesToDelete) {
					file.delete();
				}
				boolean folderDeleted = logDirectory.delete();
				didDeleteLog = true;
				if (folderDeleted) {
					Toast.makeText(getContext(), "Logfiles deleted successfully.", Toast.LENGTH_LONG).show();
				}
			}
		}
		return didDeleteLog;
	}

	/**
	 * Same name-based text/plain test as isPlainTextLogFile, used to pick files for deletion.
	 */
	private static boolean isPlainTextFile(File file) {
		String fileType = URLConnection.guessContentTypeFromName(file.getName());
		return "text/plain".equals(fileType);
	}

	private boolean onOfflineDirectoryChanged(ListPreference pref, Preference selectedDirectory,
			Object value) {
		// Returning true stores the choice at once, before FileSource reports back; on error the
		// list value is set back to the path still in use, and the message is shown only in
		// developer mode.
		FileSource.setResourcesCachePath(value.toString(), new FileSource.ResourcesCachePathChangeCallback() {
			@Override
			public void onSuccess(String resourceCachePath) {
				// NOP
			}

			@Override
			public void onError(String message) {
				DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
				if (developerSettings != null && developerSettings.isDeveloperMode()) {
					Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show();
				}
				// restore the current path in error case
				if (getContext() != null) {
					pref.setValue(FileSource.getResourcesCachePath(requireContext()));
				}
			}
		});
		return true;
	}

	@SuppressWarnings("SameReturnValue")
	private boolean onOpenAppSettingsClicked(Preference preference) {
		// Opens the system app-details page for this package, where permissions can be changed;
		// nothing opens when no activity is attached.
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		if (getActivity() != null) { // context might be null
			intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
			requireContext().startActivity(intent);
		}
		return false;
	}

	@SuppressWarnings("SameReturnValue")
	private boolean onVersionInfoClicked(Preference versionPref) {
		// The negative button carries the copy-to-clipboard label; the dialog goes through the
		// parent, so its button handling sits there.
		final AlertDialogFragment alertDialogFragment =
				AlertDialogFragment.builder()
						.setCancelable(true)
						.setTitle(getString(R.string.version_info))
						.setMessage(VersionInfo.buildInfo(requireContext()))
						.setPositiveButton(getString(R.string.ok))
						.setNegativeButton(getString(R.string.action_copy_to_clipboard))
						.build();

		showDialog(alertDialogFragment, "version_info_dialog_fragment");
		return true;
	}

	private boolean onLicensesClicked(Preference licensePref) {
		// Shown through the child fragment manager, with the preference key as tag.
		new de.psdev.licensesdialog.LicensesDialogFragment.Builder(requireContext())
				.setNotices(R.raw.notices)
				.build()
				.show(getChildFragmentManager(), licensePref.getKey());

		return true;
	}

	private BaseFragment.HostCallbacks getCallbackHost() {
		// Host callbacks of the parent fragment, or null when the fragment has no parent.
		final SettingsModuleFragment callbackFragment = (SettingsModuleFragment) getCallbackFragment();
		return callbackFragment != null ? callbackFragment.getHostCallbacks() : null;
	}

	private void showNavigationTarget(ModuleFragment moduleFragment) {
		// Does nothing when no host callbacks are available.
		final BaseFragment.HostCallbacks hostCallbacks = getCallbackHost();
		if (hostCallbacks != null) {
			hostCallbacks.startActivityWithElements(moduleFragment, null);
		}
	}

	private void showDialog(BaseDialogFragment dialog, String tag) {
		// Dialogs are shown by the parent, so their results reach the parent and not this
		// fragment.
		final SettingsModuleFragment callbackFragment = (SettingsModuleFragment) getCallbackFragment();

		if (callbackFragment != null) {
			callbackFragment.showDialog(dialog, tag);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The superclass list is wrapped in a FrameLayout so the loading view can sit centered on
		// top of it while it is hidden.
		contentView = super.onCreateView(inflater, container, savedInstanceState);

		FrameLayout frameLayout = new FrameLayout(requireContext());
		frameLayout.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		loadingView = new LoadingStateView(getContext());
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		frameLayout.addView(loadingView, lp);

		// With all item animation durations at zero, entries shown or hidden by
		// updateAccountPreferences appear and vanish at once instead of animating.
		if (getListView().getItemAnimator() != null) {
			getListView().getItemAnimator().setAddDuration(0);
			getListView().getItemAnimator().setRemoveDuration(0);
			getListView().getItemAnimator().setMoveDuration(0);
			getListView().getItemAnimator().setChangeDuration(0);
		}

		return frameLayout;
	}

	/**
	 * Shows/hides the loading-indicator
	 *
	 * @param loading If {@code true}, the loading-indicator is shown, otherwise the content
	 */
	public void setLoading(boolean loading) {
		// Calls made before onCreateView, when either view is still null, are ignored.
		if (contentView != null && loadingView != null) {
			if (loading) {
				contentView.setVisibility(View.INVISIBLE);
				loadingView.setState(LoadingStateView.LoadingState.BUSY);
			} else {
				contentView.setVisibility(View.VISIBLE);
				loadingView.setState(LoadingStateView.LoadingState.IDLE);
			}
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set the loading state only at the root screen level.
		if (getRootScreenKeys().contains(getPreferenceScreen().getKey()) && getFragmentLifecycleOwner() != null) {

			setLoading(true);

			// Observing through the private owner ties the subscription to this view: the owner is
			// CREATED after onViewCreated and delivery starts when onStart moves it to STARTED.
			viewModel.getUser().observe(getFragmentLifecycleOwner(), this);
		}
	}

	@Override
	public Fragment getCallbackFragment() {
		// The parent fragment receives dialogs and navigation; callers cast it to
		// SettingsModuleFragment.
		return getParentFragment();
	}

	private static void bindPreferenceSummary(Preference preference) {
		// With a null external listener, the stored value is only turned into a summary, never
		// vetoed.
		bindPreferenceListener(preference, null);
	}

	private static void bindPreferenceListener(Preference preference, Preference.OnPreferenceChangeListener externalListener) {
		// The wrapped listener is installed and then called once with the stored string (default
		// "") so the summary matches the stored state from the start; this read assumes the key
		// holds a string.
		Preference.OnPreferenceChangeListener listener = wrapChangeListener(externalListener);
		preference.setOnPreferenceChangeListener(listener);
		listener.onPreferenceChange(preference, PreferenceManager.getDefaultSharedPreferences(preference.getContext())
				.getString(preference.getKey(), ""));
	}

	private static Preference.OnPreferenceChangeListener wrapChangeListener(Preference.OnPreferenceChangeListener listener) {
		// The wrapper runs the optional caller listener first; its result decides whether the
		// value is accepted and the summary updated.
		return (preference, value) -> applyPreferenceValue(listener, preference, value);
	}

	private static boolean applyPreferenceValue(Preference.OnPreferenceChangeListener listener, Preference preference,
			Object value) {
		// A caller listener that returns false vetoes the change, and the summary stays as it was.
		if (listener != null && !listener.onPreferenceChange(preference, value)) {
			return false;
		}

		String stringValue = value.toString();
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			// For list entries the summary is the label at the matching value index; e.g. entries
			// ["Metric","Imperial"] with values ["m","i"] and value "i" give index 1 and summary
			// "Imperial", and an unknown value gives -1 and a null summary.
			int prefIndex = listPreference.findIndexOfValue(stringValue);
			preference.setSummary(prefIndex >= 0 ? listPreference.getEntries()[prefIndex] : null);
		} else {
			// Other preference types show the raw value, such as the hostname typed into an
			// EditTextPreference.
			preference.setSummary(stringValue);
		}
		return true;
	}

	private void updateSaveImageHint() {
		Preference hintPref = getPreferenceScreen().findPreference(getString(R.string.preference_key_app_general_save_images_to_storage_hint));
		if (hintPref != null) {
			// An empty summary is shown when there is no media folder; otherwise the folder path
			// fills the hint's placeholder.
			File imagePath = ImageFiles.getMediaFolder(this, false);
			String summary = "";
			if (imagePath != null) {
				PlaceholderBuilder placeholderBuilder = PlaceholderBuilder.ofResource(requireContext(), R.string.settings_save_photo_android_hint);
				summary = placeholderBuilder.putValue(imagePath.getPath()).getText();
			}
			hintPref.setSummary(summary);
		}
	}

	private void bindApiServerPreference(ListPreference apiServerPref,
			EditTextPreference apiServerOtherPref) {
		Configuration configuration = OA.getSharedConfiguration();
		// Without a shared configuration the production server is assumed, and the label of the
		// configured server is computed once for the summaries below.
		Configuration.ApiServer apiServer = configuration != null ? configuration.getApiServer() :
				Configuration.ApiServer.production();

		// Five stored values: "production" holds the default choice, which shows the configured
		// server in brackets, while "productive" is only the label for that bracket.
		String production = getString(R.string.preference_value_app_developer_api_server_default);
		String productive = getString(R.string.preference_value_app_developer_api_server_production);
		String approval = getString(R.string.preference_value_app_developer_api_server_approval);
		String development = getString(R.string.preference_value_app_developer_api_server_development);
		String other = getString(R.string.preference_value_app_developer_api_server_other);

		final String currentServer;
		if (apiServer.isProduction()) {
			currentServer = productive;
		} else if (apiServer.isApproval()) {
			currentServer = approval;
		} else if (apiServer.isDevelopment()) {
			currentServer = development;
		} else {
			currentServer = other;
		}

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

		// Example: stored value equals the default choice and the configured server is approval,
		// so the summary is "<default> (<approval>)", and the hostname entry is disabled and shows
		// the approval address.
		if (apiServerPref.getValue().equals(production)) {
			apiServerOtherPref.setEnabled(false);
			apiServerOtherPref.setSummary(apiServer.getValue());
			apiServerPref.setSummary(apiServerPref.getValue() + " (" + currentServer + ")");
		} else if (apiServerPref.getValue().equals(approval)) {
			apiServerOtherPref.setEnabled(false);
			apiServerOtherPref.setSummary(Configuration.ApiServer.approval().getValue());
			apiServerPref.setSummary(apiServerPref.getValue());
		} else if (apiServerPref.getValue().equals(development)) {
			apiServerOtherPref.setEnabled(false);
			apiServerOtherPref.setSummary(Configuration.ApiServer.development().getValue());
			apiServerPref.setSummary(apiServerPref.getValue());
		} else if (apiServerPref.getValue().equals(other)) {
			// The custom hostname is editable only in developer mode; its summary comes from the
			// stored hostname.
			DeveloperSettings developerSettings = OAApplication.getDeveloperSettings(getContext());
			if (developerSettings != null) {
				apiServerOtherPref.setEnabled(developerSettings.isDeveloperMode());
			}
			apiServerOtherPref.setSummary(
					sharedPreferences.getString(getString(R.string.preference_key_app_developer_api_server_other_hostname), null)
			);
			apiServerPref.setSummary(apiServerPref.getValue());
		} else {
			apiServerOtherPref.setEnabled(false);
			apiServerOtherPref.setSummary(Configuration.ApiServer.production().getValue());
			apiServerPref.setSummary(apiServerPref.getValue());
		}
		// The listener captures the labels and the configured server computed here, so later
		// changes reuse these values.
		apiServerPref.setOnPreferenceChangeListener((preference, params) -> onApiServerChangeRequested(apiServerPref, production, apiServerOtherPref, apiServer, currentServer, approval, development, other, preference, params));
	}

	private boolean onApiServerChangeRequested(ListPreference apiServerPref, String production,
			EditTextPreference apiServerOtherPref, Configuration.ApiServer apiServer, String currentServer, String approval,
			String development, String other, Preference preference, Object params) {
		// Check, if user is logged in
		new OAX(getContext()).communityX().user().canAutoLogin().async(isLoggedIn ->
				applyApiServerChange(apiServerPref, params, production, apiServerOtherPref, apiServer, currentServer, approval, development, other, isLoggedIn));
		return false;
	}

	private void applyApiServerChange(ListPreference apiServerPref, Object params, String production,
			EditTextPreference apiServerOtherPref, Configuration.ApiServer apiServer, String currentServer, String approval,
			String development, String other, Boolean isLoggedIn) {
		// Changing api server is not allowed if user is still logged in
		if (!getResources().getBoolean(R.bool.dms__enabled) && isLoggedIn != null && isLoggedIn) {
			Toast.makeText(getContext(), "Error: you must logout from your user-account before changing the server",
					Toast.LENGTH_LONG).show();
			return;
		}

		// Store the selected server
		apiServerPref.setValue(params.toString());

		if (params.equals(production)) {
			apiServerOtherPref.setEnabled(false);
			apiServerOtherPref.setSummary(apiServer.getValue());
			apiServerPref.setSummary(params.toString() + " (" + currentServer + ")");
		} else if (params.equals(approval)) {
			apiServerOtherPref.setEnabled(false);
			apiServerOtherPref.setSummary(Configuration.ApiServer.approval().getValue());
			apiServerPref.setSummary(params.toString());
		} else if (params.equals(development)) {
			apiServerOtherPref.setEnabled(false);
			apiServerOtherPref.setSummary(Configuration.ApiServer.development().getValue());
			apiServerPref.setSummary(params.toString());
		} else if (params.equals(other)) {
			// Unlike at bind time, the hostname entry is enabled without a developer-mode check,
			// and its summary shows its current text.
			apiServerOtherPref.setEnabled(true);
			apiServerOtherPref.setSummary(apiServerOtherPref.getText());
			apiServerPref.setSummary(params.toString());
		} else {
			apiServerOtherPref.setEnabled(false);
			apiServerOtherPref.setSummary(Configuration.ApiServer.production().getValue());
			apiServerPref.setSummary(params.toString());
		}

		Toast.makeText(getContext(), "Api-Server changed: You should force-restart the application", Toast.LENGTH_LONG).show();

		// After a switch by a signed-in user, the user is logged out by adding a LogoutFragment,
		// which reports back through onLogoutResult; the spinner stays up until then.
		if (isLoggedIn != null && isLoggedIn) {
			// Automatically logout from user-account when changing the server
			setLoading(true);
			getChildFragmentManager().beginTransaction()
					.add(LogoutFragment.create(), "logout_fragment")
					.commit();
		}
	}

	private void bindHostnamePreference(EditTextPreference hostnamePref) {
		// The change listener returns false, so the text typed into this entry is never saved.
		hostnamePref.setOnPreferenceChangeListener(this::onChuckCommand);
	}

	private boolean onChuckCommand(Preference preference, Object newValue) {
		if (newValue instanceof String) {
			// Only two exact strings do something: one forces a crash, the other logs in again and
			// copies the session to the clipboard; any other text only shows the toast.
			switch ((String) newValue) {
				case "#Chuck#Crash": {
					CrashReporter.produceCrash();
					break;
				}
				case "#Chuck#DumpSession": {
					new OAX(getContext())
							.communityX()
							.user()
							.autoLogin()
							.async(this::copySessionToClipboard);
					break;
				}
			}
		}

		Toast.makeText(getContext(), "Chuck Norris knows what happened", Toast.LENGTH_SHORT).show();

		return false;
	}

	private void copySessionToClipboard(LoginResult result) {
		// A successful login with a null session leaves clip null, so the clipboard is left
		// untouched; a failed or null result copies the no-session text.
		ClipboardManager clipboard = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = null;

		if (result != null && result.isSuccess()) {

			Session session = result.getSession();

			if (session != null) {
				// Session fields go in as key=value lines separated by newlines.
				clip = ClipData.newPlainText(
						"Copied Text",
						"token=" + session.getToken() +
								"\nusername=" + session.getUsername() +
								"\nuserId=" + session.getUserId() +
								"\naccountId=" + session.getAccountId() +
								"\nlastLogin=" + session.getLastLogin()
				);
			}

		} else {
			clip = ClipData.newPlainText("Copied Text", "No valid session");
		}

		if (clipboard != null && clip != null) {

			clipboard.setPrimaryClip(clip);
		}
	}

	private void bindPushToken(EditTextPreference pushTokenPref) {
		// The token arrives through a callback, so the summary fills in later; nothing here checks
		// that the fragment is still attached.
		ContextSingleton.Companion.getInstance(requireContext())
				.fetchValue(token -> showPushToken(pushTokenPref, token));
	}

	private static void showPushToken(EditTextPreference pushTokenPref, String token) {
		// Without a token the summary shows a dash and the text shows a notice.
		if (token != null) {
			pushTokenPref.setSummary(token);
			pushTokenPref.setText(token);
		} else {
			pushTokenPref.setSummary("-");
			pushTokenPref.setText("No token available");
		}
	}

	private void bindFirebaseToken(EditTextPreference firebaseTokenPref) {
		// Same lookup as bindPushToken, shown in the second token entry.
		ContextSingleton.Companion.getInstance(requireContext())
				.fetchValue(token -> showFirebaseToken(firebaseTokenPref, token));
	}

	/**
	 * Returns Unit, here null, because the callback is a Kotlin function type expecting a Unit
	 * result.
	 */
	private static Unit showFirebaseToken(EditTextPreference firebaseTokenPref, String token) {
		if (token != null) {
			firebaseTokenPref.setSummary(token);
			firebaseTokenPref.setText(token);
		} else {
			firebaseTokenPref.setSummary("-");
			firebaseTokenPref.setText("No token available");
		}

		return null;
	}

	public void updateAccountPreferences(User user) {
		//If the logout fragment is shown a infinity progress view should be displayed.
		setLoading(getChildFragmentManager().findFragmentByTag("logout_fragment") != null);

		final String signInPreference = getString(R.string.preference_key_account_sign_in);
		final PreferenceCategory accountCategory = (PreferenceCategory) getPreferenceScreen().findPreference(
				getString(R.string.preference_key_account_category));

		final ListPreference languageFilterPref = (ListPreference) getPreferenceScreen().findPreference(
				getString(R.string.preference_key_app_general_language_filter));

		final PreferenceCategory appCategory = (PreferenceCategory) getPreferenceScreen().findPreference(
				getString(R.string.preference_key_app_category));

		// Screens with the account category rebuild it; screens with only the language filter
		// update that filter instead.
		if (accountCategory != null) {

			if (user == null) {
				// Signed out: only the sign-in entry is visible.
				for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
					Preference preference = accountCategory.getPreference(i);
					preference.setVisible(preference.getKey().equals(signInPreference));
				}

				ButtonPreference signIn = (ButtonPreference) accountCategory.findPreference(
						getString(R.string.preference_key_account_sign_in));
				// Not selectable, so a tap on the row does nothing; the click is handled only by
				// the button's own click listener.
				signIn.setSelectable(false);
				signIn.setClickListener(view -> SettingsFragment.this.openCommunity(view));

			} else {
				// Signed in: every entry except sign-in is visible, then the individual ones are
				// adjusted below.
				for (int i = 0; i < accountCategory.getPreferenceCount(); i++) {
					Preference preference = accountCategory.getPreference(i);
					preference.setVisible(!preference.getKey().equals(signInPreference));
				}

				final Preference membershipPref = accountCategory.findPreference(
						getString(R.string.preference_key_account_membership_screen));
				// Membership shows only when the pro upgrade is enabled for this app.
				membershipPref.setVisible(PurchaseSettings.isProUpgradeEnabled(requireContext()));
				membershipPref.setOnPreferenceClickListener(this::onMembershipClicked);

				ButtonPreference signout = (ButtonPreference) accountCategory.findPreference(
						getString(R.string.preference_key_account_sign_out));
				signout.setSelectable(false);
				signout.setClickListener(view -> SettingsFragment.this.confirmSignOut(view));

				Preference notificationsPreference = accountCategory.findPreference(
						getString(R.string.preference_key_account_notifications));
				notificationsPreference.setOnPreferenceClickListener(this::onNotificationsClicked);

				Preference privacyPreference = accountCategory.findPreference(
						getString(R.string.preference_key_app_privacy_screen));
				privacyPreference.setOnPreferenceClickListener(this::onPrivacyClicked);

				Preference buddyBeaconPreference = accountCategory.findPreference(
						getString(R.string.preference_key_app_buddybeacon_screen));
				if (buddyBeaconPreference != null) {
					buddyBeaconPreference.setOnPreferenceClickListener(this::onBuddyBeaconClicked);
				}

				Preference connectedAccountsPreference = accountCategory.findPreference(
						getString(R.string.preference_key_account_connected_accounts));

				// Connected accounts show only when the user has at least one linked account.
				if (connectedAccountsPreference != null) {
					if (user.getConnectedAccounts().isEmpty()) {
						connectedAccountsPreference.setVisible(false);
					} else {
						connectedAccountsPreference.setVisible(true);
						connectedAccountsPreference.setOnPreferenceClickListener(this::onConnectedAccountsClicked);
					}
				}
			}
		} else if (languageFilterPref != null) {
			if (user != null) {
				// The filter shows the user's stored translation preference, matched by enum name.
				languageFilterPref.setValue(user.getAccountSettings().getTranslationPreference().name());
				languageFilterPref.setSummary(languageFilterPref.getEntry());
			} else { // No user, so hide the language filter
				// Without a user the whole language filter group is hidden.
				MultilinePreferenceCategory languageFilterGroup = (MultilinePreferenceCategory) getPreferenceScreen()
						.findPreference(getString(R.string.preference_key_app_general_language_filter_category));
				languageFilterGroup.setVisible(false);
			}
		}

	}

	private void openCommunity(View view) {
		// The community dialog is opened from the parent fragment, so it is skipped when there is
		// none.
		final SettingsModuleFragment callbackFragment = (SettingsModuleFragment) getCallbackFragment();

		if (callbackFragment != null) {
			NavigationHelper.showCommunityDialog(callbackFragment, false, "community");
		}
	}

	@SuppressWarnings("SameReturnValue")
	private boolean onMembershipClicked(Preference preference) {
		// Returning false leaves the click unconsumed while the membership screen is still opened.
		showNavigationTarget(MembershipModuleFragment.newInstance());

		return false;
	}

	private void confirmSignOut(View view) {
		// The dialog has no title; the parent, which shows it under the tag logout_dialog, handles
		// its answer.
		final AlertDialogFragment alertDialogFragment =
				AlertDialogFragment.builder()
						.setMessage(getResources().getString(R.string.alert_signout))
						.setPositiveButton(getString(R.string.yes))
						.setNegativeButton(getString(R.string.no))
						.build();

		showDialog(alertDialogFragment, "logout_dialog");
	}

	private boolean onNotificationsClicked(Preference preference) {
		showNavigationTarget(NotificationSettingsModule.newInstance());
		return true;
	}

	@SuppressWarnings("SameReturnValue")
	private boolean onPrivacyClicked(Preference preference) {
		showNavigationTarget(PrivacySettingsModule.newInstance());
		return true;
	}

	@SuppressWarnings("SameReturnValue")
	private boolean onBuddyBeaconClicked(Preference clicked) {
		showNavigationTarget(EditUserPreferenceFragment.newInstance());
		return true;
	}

	@SuppressWarnings("SameReturnValue")
	private boolean onConnectedAccountsClicked(Preference clicked) {
		showNavigationTarget(ConnectedAccountsFragment.newInstance());
		return true;
	}

	@Override
	public void onLogoutResult(LogoutFragment fragment, LogoutResult result) {
		// The logout fragment is removed and the user reloaded; the observer then calls
		// updateAccountPreferences, which clears the spinner once the logout fragment is gone.
		getChildFragmentManager().beginTransaction().remove(fragment).commit();
		setLoading(true);
		viewModel.reload();
	}

	private Set<String> getRootScreenKeys() {
		// Keys of the screens that load the user and show the spinner in onActivityCreated; a
		// fresh set is built on each call.
		Set<String> rootScreenKeys = new HashSet<>();
		rootScreenKeys.add(getString(R.string.preference_key_root_screen));
		rootScreenKeys.add(getString(R.string.preference_key_account_membership_screen));
		rootScreenKeys.add(getString(R.string.preference_key_account_change_password));
		rootScreenKeys.add(getString(R.string.preference_key_account_notifications));
		rootScreenKeys.add(getString(R.string.preference_key_app_general_screen));
		return rootScreenKeys;
	}

	private void deleteSyncLogFiles() {
		// Files are deleted only when writing them is switched off, and only those that still
		// exist.
		boolean isWritingLogFiles = RepositoryManager.instance(requireContext()).get(RepositoryManager.BoolSyncSetting.WRITE_SYNC_LOG_TO_FILE);
		if (!isWritingLogFiles) {
			Logger syncLogger = RepositoryManager.instance(requireContext()).getSyncLogger();
			if (syncLogger instanceof StackedLogger) {
				for (Logger logger : ((StackedLogger) syncLogger).getLoggers()) {
					if (logger instanceof FileLogger) {
						FileLogger fileLogger = (FileLogger) logger;
						File syncLogFile = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
						if (syncLogFile != null && syncLogFile.exists()) {
							syncLogFile.delete();
						}
					}
				}
			} else if (syncLogger instanceof FileLogger) {
				FileLogger fileLogger = (FileLogger) syncLogger;
				final File syncLogFile = FileLogger.getLogFile(requireContext(), fileLogger.getLogFileName());
				if (syncLogFile != null && syncLogFile.exists()) {
					syncLogFile.delete();
				}
			}
		}
	}

	//region Lifecycle extension

	/**
	 * Returns the lifecycle owner that follows this fragment's view callbacks.
	 */
	@NonNull
	public LifecycleOwner getFragmentLifecycleOwner() {
		// The field is replaced in onDestroyView, so each view must fetch the owner again instead
		// of keeping an old one.
		return lifecycleOwner;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// ON_CREATE is sent only once the view exists, so observers tie their subscription to this
		// view rather than to the fragment.
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
	}

	@Override
	public void onStart() {
		super.onStart();
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_START);
	}

	@Override
	public void onResume() {
		super.onResume();
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
	}

	@Override
	public void onPause() {
		// Pause, stop and destroy go out before the superclass call so observers react before the
		// fragment itself moves on.
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
		super.onPause();
	}

	@Override
	public void onStop() {
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_STOP);
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// ON_DESTROY removes the LiveData observers; a new owner is created because a registry
		// cannot leave the DESTROYED state, and a re-created view needs a fresh one.
		lifecycleOwner.getRegistry().handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
		lifecycleOwner = new FragmentLifecycleOwner(); // recreate for re-used fragments
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Runs on every destroy, so sync log files remain only while writing them is still
		// switched on.
		deleteSyncLogFiles();
		super.onDestroy();
	}

	//endregion

	static class FragmentLifecycleOwner implements LifecycleOwner {

		/**
		 * The registry names this owner as its own and holds the state the fragment callbacks move
		 * it through.
		 */
		private final LifecycleRegistry registry = new LifecycleRegistry(this);

		@Override
		public Lifecycle getLifecycle() {
			// Observers ask this method for the lifecycle, and it returns the same registry that
			// the fragment callbacks advance.
			return getRegistry();
		}

		public LifecycleRegistry getRegistry() {
			return registry;
		}
	}
}
