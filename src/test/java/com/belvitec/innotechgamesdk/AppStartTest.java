/*
 * Checks at start-up that the manifest's application is AFApplication and that the AppsFlyer
 * switch in SDKConfig is on.
 */
package com.belvitec.innotechgamesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvitec.innotechgamesdk.constants.SDKConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void manifestApplicationStartsAppsFlyer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AFApplication);
        assertTrue(SDKConfig.OpenAppsFlayer);
        // AppsFlyer tracks only once initialised with the AF_DEV_KEY; the stand-in then reports no conversion data
        List<String> logged = ShadowLog.getLogsForTag("AF_LOG").stream().map(l -> l.msg).collect(Collectors.toList());
        // Exactly one AF_LOG entry, the conversion-data error, is allowed at start-up.
        assertEquals(1, logged.size());
        assertTrue(logged.get(0), logged.get(0).startsWith("error getting conversion data: "));
    }
}
