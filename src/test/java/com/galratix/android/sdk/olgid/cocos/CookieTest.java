/*
 * Tests the cookie helper against the platform CookieManager for two hosts, a .com one and a
 * .co.jp one. It covers setting a pair, carrying cookies over on reset, clearing them on logout,
 * taking the debug flag from a preference, and reading one value out of a cookie string. It ends
 * with the activity's static URL-encoding and stream-reading helpers.
 */
package com.galratix.android.sdk.olgid.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.CookieManager;

import com.galratix.android.sdk.olgid.net.cookie.DmmOlgIdCookieUtil;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class CookieTest extends HostSupport {
    /**
     * These are the cookies expected on the .co.jp host, in this order; debug-level reads 0 unless
     * the debug preference is set, as the later test shows with 1.
     */
    private static final String FIXED = "dmm_app=1; debug-level=0; ap_declared_age_check=1";
    private final DmmOlgIdCookieUtil util = new DmmOlgIdCookieUtil();

    @Test
    public void setCookieWritesThePairBesideTheFixedCookies() {
        // The pair is expected after the fixed cookies on the .co.jp host, but alone on the .com
        // host.
        util.setCookie(activity, "guest_id", "g1");
        assertEquals(FIXED + "; guest_id=g1", util.getCookie(activity, "dmm.co.jp"));
        assertEquals("guest_id=g1", util.getCookie(activity, "galratix.com"));
    }

    @Test
    public void resetCookieCarriesTheSitesCookiesOver() {
        CookieManager manager = CookieManager.getInstance();
        // Cookies are planted straight into CookieManager. After the reset, each host is expected
        // to list its own guest_id and INT_SESID first and then the fixed cookies, while secid is
        // only checked to survive on the https form.
        manager.setCookie(DmmOlgIdCookieUtil.HTTPS_URL_COM, "guest_id=c1");
        manager.setCookie(DmmOlgIdCookieUtil.HTTPS_URL_COM, "INT_SESID=s1");
        manager.setCookie(DmmOlgIdCookieUtil.HTTPS_URL_CO_JP, "guest_id=j1");
        manager.setCookie(DmmOlgIdCookieUtil.HTTPS_URL_CO_JP, "INT_SESID=s2");
        manager.setCookie(DmmOlgIdCookieUtil.HTTPS_URL_CO_JP, "secid=x9");
        util.resetCookie(activity);
        assertEquals("guest_id=c1; INT_SESID=s1; " + FIXED, util.getCookie(activity, "galratix.com"));
        assertEquals("guest_id=j1; INT_SESID=s2; " + FIXED, util.getCookie(activity, "dmm.co.jp"));
        assertTrue(util.getCookie(activity, "https://dmm.co.jp/").contains("secid=x9"));
        assertNull(util.getCookie(activity, DmmOlgIdCookieUtil.HTTPS_URL_COM));
    }

    @Test
    public void resetCookieForLogoutLeavesNone() {
        util.setCookie(activity, "guest_id", "g1");
        util.resetCookieForLogout(activity);
        assertNull(util.getCookie(activity, "dmm.co.jp"));
        assertNull(util.getCookie(activity, "galratix.com"));
    }

    @Test
    public void debugLevelComesFromThePreference() {
        // The test relies on the helper reading this file name and key; commit stores the value
        // before setCookie runs.
        activity.getSharedPreferences("sdk_pref_cookie_util", Activity.MODE_PRIVATE).edit()
                .putBoolean(DmmOlgIdCookieUtil.DEBUG_KEY, true).commit();
        util.setCookie(activity, "guest_id", "g1");
        assertEquals("dmm_app=1; debug-level=1; ap_declared_age_check=1; guest_id=g1", util.getCookie(activity, "dmm.co.jp"));
    }

    @Test
    public void emptyOrNullTextSetsNothing() {
        // Both the literal text "null" and an empty value are expected to leave both hosts with no
        // cookies, whichever boolean is passed.
        util.setCookie(activity, "INT_SESID", "null", true);
        util.setCookie(activity, "INT_SESID", "", false);
        assertNull(util.getCookie(activity, "dmm.co.jp"));
        assertNull(util.getCookie(activity, "galratix.com"));
    }

    @Test
    public void getCookieValueTakesTheFirstMatch() {
        // With guest_id listed twice, "xyz" wins over "2"; a missing name and the text "null" both
        // give null.
        assertEquals("xyz", util.getCookieValue("a=1; guest_id=xyz; guest_id=2", "guest_id"));
        assertNull(util.getCookieValue("a=1", "guest_id"));
        assertNull(util.getCookieValue("null", "a"));
    }

    @Test
    public void helpersEncodeAndRead() throws Exception {
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("b", "x y");
        map.put("a", "1&2");
        // LinkedHashMap keeps b before a; form encoding turns a blank into + and & into %26, as in
        // the single-string case below.
        assertEquals("b=x+y&a=1%262", DmmCocos2dxOlgidActivity.urlEncodeUTF8(map));
        assertEquals("a+b%26c", DmmCocos2dxOlgidActivity.urlEncodeUTF8("a b&c"));
        assertEquals("text", DmmCocos2dxOlgidActivity.InputStream2String(new ByteArrayInputStream("text".getBytes(StandardCharsets.UTF_8))));
    }
}
