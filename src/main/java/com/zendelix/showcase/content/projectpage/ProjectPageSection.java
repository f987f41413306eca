package com.zendelix.showcase.content.projectpage;

import com.zendelix.format.FormatterFactory;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.objects.project.ProjectPage;

/**
 * Project page sections are bindable views that display content of a specific project page.
 */
public interface ProjectPageSection
{
	/**
	 * Binds this section to the backend, the {@code FormatterFactory} and the project page.
	 */
	void bind(OAX backend, FormatterFactory formatters, ProjectPage projectPage);

	/**
	 * Sets an implementation for listening to actions triggered inside this project page section.
	 */
	void setActionListener(ProjectPageActionListener listener);
}
