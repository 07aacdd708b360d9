package com.pitayagames.host;

import com.galratix.android.sdk.olgid.cocos.DmmCocos2dxOlgidMakerequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the game's C++ side of DmmCocos2dxOlgidMakerequest: each native call is
 * printed as one line.
 */
@Implements(DmmCocos2dxOlgidMakerequest.class)
public class ShadowDmmCocos2dxOlgidMakerequest {
    @Implementation
    protected static void onSocialApiRequestResult(int resultKind, String result) {
        ShadowDmmCocos2dxOlgidActivity.print("onSocialApiRequestResult", resultKind, result);
    }
}
