/*
 * Checks, right after the shared setup builds the activity, that the application object has the
 * expected class and that the app ID and the sandbox and emulator flags come back as configured.
 */
package com.galratix.android.sdk.olgid.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AppStartTest extends HostSupport {
    @Test
    public void configurationXmlReachesTheBridge() {
        assertTrue(activity.getApplication() instanceof DmmCocos2dxOlgIdApplication);
        assertEquals("sakura", DmmCocos2dxOlgidActivity.getApplicationID());
        assertTrue(DmmCocos2dxOlgidActivity.isSandbox());
        assertTrue(DmmCocos2dxOlgidActivity.isEmulator());
    }
}
