/*
 * Defines the actions a project page section can ask for, each carrying itself out on a host
 * fragment. OPEN_DESCRIPTION shows the page description as a dialog tagged with the action's name.
 */
package com.zendelix.showcase.content.projectpage;

import android.view.View;

import androidx.core.util.Pair;

import com.zendelix.sdk.objects.project.ProjectPage;
import com.zendelix.showcase.content.DescriptionBottomSheetFragment;
import com.zendelix.showcase.framework.ModuleFragment;

import java.util.List;

/**
 * actions triggered by content views from project pages
 */
public enum ProjectPageAction
{
	OPEN_DESCRIPTION,
	;

	public void perform(ModuleFragment fragment, ProjectPage projectPage, List<Pair<View, String>> sharedElementList)
	{
		switch (this) {
			case OPEN_DESCRIPTION:
				fragment.showDialog(DescriptionBottomSheetFragment.newInstanceForProjectPage(projectPage), OPEN_DESCRIPTION.name());
				break;
			default:
				break;
		}
	}
}
