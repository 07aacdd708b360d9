package com.pitayagames.host;

import com.galratix.android.sdk.olgid.cocos.DmmCocos2dxOlgidActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host stand-in for the game's C++ side of DmmCocos2dxOlgidActivity: each native call is printed
 * as one line, name(kind, text).
 */
@Implements(DmmCocos2dxOlgidActivity.class)
public class ShadowDmmCocos2dxOlgidActivity extends ShadowActivity {
    static void print(String name, int resultKind, String result) {
        System.out.println(name + "(" + resultKind + ", " + result + ")");
    }

    @Implementation
    protected static void onConfigureResult(int resultKind, String result) {
        print("onConfigureResult", resultKind, result);
    }

    @Implementation
    protected static void onRegisterProfileResult(int resultKind, String result) {
        print("onRegisterProfileResult", resultKind, result);
    }

    @Implementation
    protected static void onOlgIdAccessTokenResult(int resultKind, String result) {
        print("onOlgIdAccessTokenResult", resultKind, result);
    }

    @Implementation
    protected static void onGetOlgIdResult(int resultKind, String result) {
        print("onGetOlgIdResult", resultKind, result);
    }
}
