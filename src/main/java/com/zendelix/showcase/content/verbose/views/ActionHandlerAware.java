/*
 * Lets a detail-page loader be handed the DetailedCallback through which it reports user actions.
 */
package com.zendelix.showcase.content.verbose.views;

import com.zendelix.showcase.content.OoiDetailedLoader;
import com.zendelix.showcase.content.verbose.DetailedCallback;

public interface ActionHandlerAware extends OoiDetailedLoader
{

	void setActionHandler(DetailedCallback detailedCallback);

}
