/*
 * Declares one call that loads a logo by image id, given Glide requests, hosts, object type and a
 * location.
 */
package com.zendelix.showcase.content.verbose.views;

import com.zendelix.sdk.GlideRequests;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

public interface LogoImageLoader
{

	void loadLogo(GlideRequests glideRequests, String host, String staticHost, OoiType ooiType, String logoImageId, ApiLocation referencePoint);

}
