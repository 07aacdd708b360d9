package com.pitayagames.host;

import com.galratix.android.sdk.olgid.cocos.DmmCocos2dxOlgidPayment;

import net.arnx.jsonic.JSON;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the game's C++ side of DmmCocos2dxOlgidPayment: each native call is printed
 * as one line.
 */
@Implements(DmmCocos2dxOlgidPayment.class)
public class ShadowDmmCocos2dxOlgidPayment {
    @Implementation
    protected static void onSocialApiRequestResult(int kind, String resultStr) {
        ShadowDmmCocos2dxOlgidActivity.print("onSocialApiRequestResult", kind, resultStr);
    }

    @Implementation
    protected static void onOpenPaymentResult(int kind, String paymentId, String err) {
        ShadowDmmCocos2dxOlgidActivity.print("onOpenPaymentResult", kind, JSON.encode(paymentId) + ", " + JSON.encode(err));
    }
}
