package com.zendelix.showcase.framework;

import android.os.Handler;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zendelix.showcase.framework.extensions.FragmentExtensionsKt;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Helper class for observing, adjusting and responding to changes in a {@see FragmentManager} back stack
 *
 */
public class BackStackListener implements FragmentManager.OnBackStackChangedListener {

	/**
	 * Tags whose hidden fragment gets an extra pop when a pop leaves it on top.
	 */
	private final Set<String> watchedTags;
	private final ModuleFragment host;
	private final FragmentManager fragmentManager;

	private final Handler handler;

	private int lastBackStackCount;
	private String lastTag;

	public BackStackListener(ModuleFragment host) {
		this.host = host;

		fragmentManager = host.getChildFragmentManager();
		handler = host.getHandler();

		lastBackStackCount = fragmentManager.getBackStackEntryCount();
		lastTag = getTopTag(fragmentManager);

		watchedTags = new HashSet<>();
	}

	public BackStackListener watchTags(String... tags) {
		if (tags != null) {
			watchedTags.addAll(Arrays.asList(tags));
		}
		return this;
	}

	@Override
	public void onBackStackChanged() {
		int backStackCount = fragmentManager.getBackStackEntryCount();
		String tag = getTopTag(fragmentManager);

		// After a pop, if a watched fragment that is hidden is now on top, it is popped too. The
		// counters are updated first, so the second change is compared against this state.
		if (lastBackStackCount > backStackCount && watchedTags.contains(tag)) {
			Fragment fragment = fragmentManager.findFragmentByTag(tag);
			// need to do extra pop to get rid of the current item
			if (fragment != null && fragment.isHidden() && FragmentExtensionsKt.isFragmentSafe(host)) {
				lastBackStackCount = backStackCount;
				lastTag = tag;
				fragmentManager.popBackStack();
				return;
			}
		}

		final int oldCount = lastBackStackCount;
		final String oldTag = lastTag;
		// Old values are captured before the fields change, and subclasses are notified later on
		// the host handler.
		handler.post(() -> dispatchBackStackChange(tag, oldTag, backStackCount, oldCount));

		lastBackStackCount = backStackCount;
		lastTag = tag;
	}

	private void dispatchBackStackChange(String topTag, String oldTag, int newCount, int oldCount) {
		// By the time the posted change runs, the host may no longer be in a usable state.
		if (!FragmentExtensionsKt.isFragmentSafe(host)) {
			return;
		}
		onTagBackStackChanged(topTag, oldTag, newCount, oldCount);
	}

	/**
	 * Retrieves the top-most tag in this backstack. This is the perceived foreground fragment.
	 *
	 * @param fragmentManager the fragment manager to inspect
	 * @return the top-most tag, or null if the back stack is empty
	 */
	static String getTopTag(FragmentManager fragmentManager) {
		// The top entry is the last index, count - 1.
		return fragmentManager.getBackStackEntryCount() > 0
			? fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName()
			: null;
	}

	/**
	 * Notifies subclasses when the specified back stack has changed
	 *
	 * @param currentTag      the current top tag
	 * @param previousTag     the previous top tag
	 * @param currentCount    count of the current back stack
	 * @param previousCount   count of the previous back stack
	 */
	protected void onTagBackStackChanged(String currentTag, String previousTag, int currentCount, int previousCount) {
	}
}
