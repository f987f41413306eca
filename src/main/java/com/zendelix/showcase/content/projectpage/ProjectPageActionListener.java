package com.zendelix.showcase.content.projectpage;

/**
 * Listener that is triggered from elements that contain a {@link ProjectPageSection} in the UI when
 * an action is triggered from a {@code View} (button, click).
 */
public interface ProjectPageActionListener
{
	/**
	 * Called by a section with the action that the user's click asked for.
	 */
	void onAction(ProjectPageAction action);
}
