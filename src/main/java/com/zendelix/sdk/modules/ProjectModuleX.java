package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.project.CmsProjectSettings;
import com.zendelix.sdk.objects.project.FlightVideoCreationResponse;
import java.io.InputStream;
import java.util.List;

/**
 * The project requests of {@link ProjectModule} plus the portal pages, the CMS settings and the
 * flight views, with an optional {@link DataSource} in front of the remote one.
 */
public interface ProjectModuleX extends ProjectModule {

    BaseRequest<CmsProjectSettings> cmsProjectSettings();

    BaseRequest<CmsProjectSettings> cmsProjectSettings(CachingOptions cachingOptions);

    BaseRequest<String> flight3DUrl(String ooiId, boolean virtualReality);

    BaseRequest<InputStream> portalPage(PortalPage portalPage);

    BaseRequest<InputStream> portalPage(PortalPage portalPage, CachingOptions cachingOptions);

    String portalPageUrl(PortalPage portalPage);

    String inquireUrl(OoiSnippet ooiSnippet);

    BaseRequest<List<FlightVideoCreationResponse>> requestFlightVideoCreation(String ooiId, String ooiType, String title, String audio, boolean oneMinuteVideo, boolean publishToYouTube, int directDownload);

    /**
     * A source asked before the remote one; a null result hands the call on to the remote source.
     */
    interface DataSource {

        BaseRequest<String> flight3DUrl(DataSource defaultDataSource, String ooiId, boolean virtualReality);

        BaseRequest<List<FlightVideoCreationResponse>> requestFlightVideoCreation(DataSource defaultDataSource, String ooiId, String ooiType, String title, String audio, boolean oneMinuteVideo, boolean publishToYouTube, int directDownload);
    }

    /**
     * The pages of the project's portal.
     */
    enum PortalPage {
        IMPRINT,
        PRIVACY,
        TERMS_AND_CONDITIONS,
        IMAGE_HANDLING,
        MAP_COPYRIGHT,
        CUSTOMER_INFORMATION,
        RIGHT_OF_REVOCATION,
        TERMS_OF_PAYMENT,
        PRO,
        COMMUNITY
    }
}
