package com.zendelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The SDK's configuration comes from the meta-data of the app's manifest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ManifestConfigurationTest {

    @Before
    @After
    public void resetSharedConfiguration() {
        OA.setSharedConfiguration(null);
    }

    @Test
    public void readsProjectKeyAndServerFromManifest() {
        final Application context = RuntimeEnvironment.getApplication();
        final Configuration configuration = ManifestReader.getConfiguration(context);

        assertEquals("erzgebirge", configuration.getProjectId());
        assertEquals("stand-in-key", configuration.getApiKey());
        // A server name other than production/approval/development is taken as a host.
        assertEquals("127.0.0.1:8443", configuration.getApiServer().getValue());
        assertTrue(configuration.getApiServer().isOther());
        // No username and password in the manifest: no basic auth.
        assertNull(configuration.getCredentials());
        // The first configuration read is shared by every later call.
        assertSame(configuration, ManifestReader.getConfiguration(context));
    }
}
