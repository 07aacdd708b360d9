/*
 * Builds cookie header strings and writes them into the WebView CookieManager for two domains,
 * COOKIE_URL and COOKIE_ADULT_URL. Each public method calls startSync first and sync last, and
 * setAcceptCookie(true) and removeExpiredCookie run before the caller's cookie is written;
 * startSync and removeExpiredCookie are empty overridable hooks here. A flag stored under
 * DEBUG_KEY in a private SharedPreferences file sets the debug-level cookie value. resetCookie
 * takes a snapshot of both domains, wipes every cookie, and writes back only guest_id, INT_SESID
 * and secid together with the fixed app cookies, using getCookieValue to pull single values out of
 * the snapshot strings.
 */
package com.galratix.android.sdk.olgid.net.cookie;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cookieの取得・設定を行うユーティリティ
 */
public class DmmOlgIdCookieUtil {

    /** Debugモードを保持するPrefの名前 */
    protected static final String PREF_NAME = "sdk_pref_cookie_util";

    /** Debugモードを保持するPrefのキー */
    public static final String DEBUG_KEY = "DEBUG_MODE_KEY";

    /** 設定すべきCookieのURLキーとURLとCookie値 */
    protected static final String COOKIE_SP_DECLARED_AGE_CHECK_KEY = "ap_declared_age_check";
    protected static final String COOKIE_DEBUG_LEVEL_KEY = "debug-level";
    protected static final String COOKIE_DMM_APP_KEY = "dmm_app";
    protected static final String COOKIE_ADULT_URL = "dmm.co.jp";
    protected static final String COOKIE_URL = "galratix.com";

    /**
     * Values written to the debug-level cookie; DEBUG_MODE_ENABLE is also the fixed value of the
     * dmm_app cookie.
     */
    protected static final String DEBUG_MODE_ENABLE = "1";
    protected static final String DEBUG_MODE_DISABLE = "0";

    /** resetCookieで引き継ぐCookieのKey */
    protected static final String GUEST_ID = "guest_id";
    /**
     * With GUEST_ID, these are the only cookie names resetCookie carries across its wipe.
     */
    public static final String INT_SESSION_NAME = "INT_SESID";
    public static final String SECURE_ID_NAME = "secid";
    public static final String LICENSE_UID_NAME = "licenseUID";
    /**
     * resetCookie reads its snapshots from these URLs, one for each domain.
     */
    public static final String HTTPS_URL_COM = "https://www.galratix.com/";
    public static final String HTTPS_URL_CO_JP = "https://www.dmm.co.jp/";

    /**
     * Matches each name=value pair: group 1 is a name without '=', ';' or whitespace, and group 2
     * runs up to the next ';'. For "a=1; b=2" the second match is b and 2, because the space
     * before b cannot start a name.
     */
    private static final Pattern PATTERN_GET_COOKIE_VALUE = Pattern.compile("([^=;\\s]*)=([^;]*)");

    /**
     * The domain is given without the dot. Key "k", value "v" and domain "galratix.com" give "k=v;
     * domain=.galratix.com".
     */
    private static final String FORMAT_COOKIE_URL_VALUE = "%s=%s; domain=.%s";
    /**
     * Same as the format above with "; secure" appended, which limits the cookie to HTTPS
     * requests.
     */
    private static final String FORMAT_SECURE_COOKIE_URL_VALUE = "%s=%s; domain=.%s; secure";

    /**
     * getAdultURLCookieValueをCookieValue文字列を生成し返却します。
     * @param key cookieと定義するプロパティ名
     * @param value cookieに定義する値
     * @return 日本語DMM.comサイトURLで使用する、Cookieの文字列
     */
    protected String getAdultURLCookieValue(final String key, final String value) {
        return getCookieValue(key, value, COOKIE_ADULT_URL);
    }

    /**
     * getGeneralURLCookieValueをCookieValue文字列を生成し返却します。
     * @param key cookieと定義するプロパティ名
     * @param value cookieに定義する値
     * @return DMM.comサイトURLで使用する、Cookieの文字列
     */
    protected String getGeneralURLCookieValue(final String key, final String value) {
        return getCookieValue(key, value, COOKIE_URL);
    }

    /**
     * getCookieValueをCookieValue文字列を生成し返却します。
     * @param key cookieと定義するプロパティ名
     * @param value cookieに定義する値
     * @param domain domain
     * @return Cookieの文字列
     */
    protected String getCookieValue(final String key, final String value, final String domain) {
        return getCookieValue(key, value, domain, false);
    }

    /**
     * getAdultURLSecureCookieValueをCookieValue文字列を生成し返却します。
     * @param key cookieと定義するプロパティ名
     * @param value cookieに定義する値
     * @return 日本語DMM.comサイトURLで使用する、Cookieの文字列
     */
    protected String getAdultURLSecureCookieValue(final String key, final String value) {
        return getSecureCookieValue(key, value, COOKIE_ADULT_URL);
    }

    /**
     * getGeneralURLSecureCookieValueをCookieValue文字列を生成し返却します。
     * @param key cookieと定義するプロパティ名
     * @param value cookieに定義する値
     * @return DMM.comサイトURLで使用する、Cookieの文字列
     */
    protected String getGeneralURLSecureCookieValue(final String key, final String value) {
        return getSecureCookieValue(key, value, COOKIE_URL);
    }

    /**
     * getSecureCookieValueをSecure付きのCookieValue文字列を生成し返却します。
     * @param key cookieと定義するプロパティ名
     * @param value cookieに定義する値
     * @param domain domain
     * @return Cookieの文字列
     */
    protected String getSecureCookieValue(final String key, final String value, final String domain) {
        return getCookieValue(key, value, domain, true);
    }

    /**
     * getCookieValueをCookieValue文字列を生成し返却します。
     * @param key cookieと定義するプロパティ名
     * @param value cookieに定義する値
     * @param domain domain ("galratix.com"のように先頭の"."なしで指定して下さい)
     * @param isSecure trueを指定するとSecure付きの文字列が生成されます
     * @return Cookieの文字列
     */
    protected String getCookieValue(final String key, final String value, final String domain, final boolean isSecure) {
        final String format;
        if (isSecure) {
            format = FORMAT_SECURE_COOKIE_URL_VALUE;
        } else {
            format = FORMAT_COOKIE_URL_VALUE;
        }
        return String.format(format, key, value, domain);
    }

    /**
     * 引数で指定するCookieValueを指定のドメインに通常のCookieとして、CookieManagerに格納します。
     * 内部的な処理としては引数で指定するCookie値以外に以下の値もCookieとして設定しています。
     * ・dmm_app
     * ・debug-level
     * ・ap_declared_age_check
     * @param context Activityのコンテキスト
     * @param key DmmOlgIDCookieUtilのCOOKIE定数で指定する形
     * @param value Cookieに設定する値
     * @see DmmOlgIdCookieUtil
     */
    public void setCookie(Context context, final String key, final String value) {
        //Debugフラグ取得
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        // Defaults to false when the key was never written, which gives a debug-level of 0.
        boolean isDebugMode = pref.getBoolean(DEBUG_KEY, false);

        //Debugフラグ生成
        String debugLevel = DEBUG_MODE_DISABLE;
        if(isDebugMode) {
            debugLevel = DEBUG_MODE_ENABLE;
        }

        //前準備
        startSync(context);

        //Cookieを設定
        CookieManager cookieManager = CookieManager.getInstance();

        //以下の値も渡す
        CookieManager.getInstance().setCookie(COOKIE_ADULT_URL, getAdultURLCookieValue(COOKIE_DMM_APP_KEY, DEBUG_MODE_ENABLE));
        CookieManager.getInstance().setCookie(COOKIE_ADULT_URL, getAdultURLCookieValue(COOKIE_DEBUG_LEVEL_KEY, debugLevel));
        CookieManager.getInstance().setCookie(COOKIE_ADULT_URL, getAdultURLCookieValue(COOKIE_SP_DECLARED_AGE_CHECK_KEY, "1"));

        //引数値
        removeExpiredCookie();
        // The three fixed cookies above go to COOKIE_ADULT_URL only, while the caller's pair below
        // goes to both domains without the secure attribute.
        cookieManager.setAcceptCookie(true);
        CookieManager.getInstance().setCookie(COOKIE_URL, getGeneralURLCookieValue(key, value));
        CookieManager.getInstance().setCookie(COOKIE_ADULT_URL, getAdultURLCookieValue(key, value));
        sync();
    }

    /**
     * ドメインやURLを指定してCookieを引き継ぐ場合に使用します
     * @param context Activityコンテキスト
     * @param key Cookie引き継ぐ際に設定するキー
     * @param value Cookieの値
     * @param isJapanDomain 日本版のドメインでCookieを引き継ぐ場合 : true, グローバル : false
     */
    public void setCookie(Context context, final String key, final String value, final boolean isJapanDomain) {
        // isEmpty also rejects the literal text "null", so a name that resetCookie did not find,
        // which comes back as null, skips the write instead of being stored.
        if (isEmpty(value)) {
            //値が空の場合はCookieを引き継がず終了
            return;
        }

        //前準備
        startSync(context);

        CookieManager cookieManager = CookieManager.getInstance();
        removeExpiredCookie();
        cookieManager.setAcceptCookie(true);

        //デフォルトでグローバル版ドメインを指定
        String domain = COOKIE_URL;
        if (isJapanDomain) {
            //引数でtrueが渡された場合は、日本版のドメインに変更
            domain = COOKIE_ADULT_URL;
        }
        // domain is both the CookieManager URL and the domain attribute, so isJapanDomain true
        // gives "key=value; domain=." followed by COOKIE_ADULT_URL.
        CookieManager.getInstance().setCookie(domain, getCookieValue(key, value, domain));
        sync();
    }

    /**
     * 引数で指定するCookieValueを指定のドメインにSecure属性つきのCookieとして、CookieManagerに格納します。
     * @param context Activityのコンテキスト
     * @param key DmmOlgIDCookieUtilのCOOKIE定数で指定する形
     * @param value Cookieに設定する値
     * @see DmmOlgIdCookieUtil
     */
    public void setCookieSecure(Context context, final String key, final String value) {
        //前準備
        startSync(context);

        CookieManager cookieManager = CookieManager.getInstance();
        removeExpiredCookie();
        cookieManager.setAcceptCookie(true);
        // Written to both domains with the secure attribute; no empty check is made here, so
        // resetCookie checks secid itself before calling.
        CookieManager.getInstance().setCookie(COOKIE_URL, getGeneralURLSecureCookieValue(key, value));
        CookieManager.getInstance().setCookie(COOKIE_ADULT_URL, getAdultURLSecureCookieValue(key, value));
        sync();
    }

    /**
     * Cookieの取得を行う
     * @param context Activityのコンテキスト
     * @param url Cookieを取得するURL
     * @return Cookieが返却
     */
    public String getCookie(Context context, final String url) {
        //前準備
        startSync(context);

        //Cookie取得
        CookieManager cookieManager = CookieManager.getInstance();
        removeExpiredCookie();
        cookieManager.setAcceptCookie(true);
        // CookieManager returns null when no cookies exist for url, and getCookieValue accepts
        // that null.
        return cookieManager.getCookie(url);
    }

    /**
     * CookieManagerに設定されているCookieを、一度クリアしてCookieManagerに再設定します。
     * @param context Activityのコンテキスト
     */
    public void resetCookie(Context context) {
        //前準備
        startSync(context);

        //Cookie取得
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        // These snapshots are taken before the wipe and are the only copies of the values that
        // resetCookie restores.
        String normalCookie = cookieManager.getCookie(HTTPS_URL_COM);
        String adultCookie = cookieManager.getCookie(HTTPS_URL_CO_JP);

        //一度Cookieをクリア
        removeAllCookie();
        // Flushes right after the wipe, so the removal is persisted before any cookie is written
        // again.
        sync();

        //guest_id
        String guestIdValue = getCookieValue(normalCookie, GUEST_ID);
        // Each name is looked up in its own domain's snapshot, and a name missing there yields
        // null, which the four-argument setCookie skips.
        String guestIdAdultValue = getCookieValue(adultCookie, GUEST_ID);

        //INT_SESID
        String intSessionAdultValue = getCookieValue(adultCookie, INT_SESSION_NAME);
        String intSessionNormalValue = getCookieValue(normalCookie, INT_SESSION_NAME);

        //secid
        String secIdValue = getCookieValue(adultCookie, SECURE_ID_NAME);

        //「guest_id」値設定
        setCookie(context, GUEST_ID, guestIdValue, false);
        setCookie(context, GUEST_ID, guestIdAdultValue, true);

        //INT_SESId
        setCookie(context, INT_SESSION_NAME, intSessionAdultValue, true);
        setCookie(context, INT_SESSION_NAME, intSessionNormalValue, false);

        //secid
        if (!isEmpty(secIdValue)) {
            // secid is read only from the COOKIE_ADULT_URL snapshot but is restored as a secure
            // cookie on both domains.
            setCookieSecure(context, SECURE_ID_NAME, secIdValue);
        }

        //以下、CookieManagerに設定する値
        //コンテキストからDebugフラグ取得
        final SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Activity.MODE_PRIVATE);
        boolean isDebugMode = pref.getBoolean(DEBUG_KEY, false);

        //Debugフラグ生成
        String debugLevel = DEBUG_MODE_DISABLE;
        if(isDebugMode) {
            debugLevel = DEBUG_MODE_ENABLE;
        }
        // Each three-argument setCookie also sets dmm_app, debug-level and ap_declared_age_check
        // on COOKIE_ADULT_URL, reading the debug flag again each time, and flushes on its own.
        setCookie(context, COOKIE_DMM_APP_KEY, DEBUG_MODE_ENABLE);
        setCookie(context, COOKIE_DEBUG_LEVEL_KEY, debugLevel);
        setCookie(context, COOKIE_SP_DECLARED_AGE_CHECK_KEY, "1");
        sync();
    }

    /**
     * ログアウト時に全てのCookieを削除します。
     *
     * @param context Activityのコンテキスト
     */
    public void resetCookieForLogout(Context context) {
        //前準備
        startSync(context);

        CookieManager cookieManager = CookieManager.getInstance();
        // Unlike resetCookie, nothing is read or restored, so every cookie on both domains is gone
        // after this call.
        cookieManager.setAcceptCookie(true);

        //全てのCookieを削除
        removeAllCookie();
        sync();
    }

    /**
     * getCookie()にて取得した値を指定してCookieの値を取り出します
     * @param cookie Cookieを取得する対象の文字列
     * @param key Cookieのキーとなる値
     * @return キーに該当するCookieの値
     */
    public String getCookieValue(String cookie, final String key) {
        // A null cookie, an empty string, the literal text "null" or a null key all return null.
        if (isEmpty(cookie) || key == null) {
            return null;
        }

        Matcher matcher = PATTERN_GET_COOKIE_VALUE.matcher(cookie);
        String value = null;
        // The first pair whose name equals key exactly, with case counted, wins, and its value is
        // returned untrimmed; key b on "a=1; b=2; b=3" returns 2.
        while (matcher.find()) {
            if (key.equals(matcher.group(1))) {
                value = matcher.group(2);
                break;
            }
        }

        return value;
    }

    /**
     * removeAllCookies and flush exist only from API 21, and TargetApi just stops lint from
     * warning, so callers must run on that level or later.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void removeAllCookie() {
        //全てのCookieを削除
        final CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(null);
    }

    /**
     * Empty hook called before cookies are set or read; subclasses can override it to purge
     * expired entries.
     */
    protected void removeExpiredCookie() {
    }

    /**
     * Empty hook that every public method calls first; subclasses can override it to prepare
     * cookie syncing for the context.
     */
    protected void startSync(Context context) {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void sync() {
        // Cookieを同期させる
        CookieManager.getInstance().flush();
    }
    /**
     * Treats null, "" and the text "null" as empty, while whitespace-only strings such as " "
     * count as present.
     */
    protected static boolean isEmpty(String str) {
        if (null == str) {
            return true;
        }
        if (str.equals("")) {
            return true;
        }
        if ("null".equals(str)) {
            return true;
        }
        return false;
    }
}
