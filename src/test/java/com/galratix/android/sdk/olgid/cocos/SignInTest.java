/*
 * Covers sign-in and the calls that depend on it. These are login and logout, the configure chain
 * that ends by handing the server's token to the script, getOlgId posting to a given URL, the
 * access-token calls and their failure kinds, the user IDs, and the register screens whose results
 * come back through the activity's onActivityResult. Results are read from the printed callback
 * lines.
 */
package com.galratix.android.sdk.olgid.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;

public class SignInTest extends HostSupport {
    /**
     * The server answers /olgidtokens.php with token-for- plus whatever follows olgid=, and the
     * olgid is expected to begin with the app ID and an encoded colon.
     */
    private static final String TOKEN_SCRIPT = "evalString: sakura.ReceiveAccessToken(\"token-for-sakura%3A";

    @Test
    public void loginSignsInOnceAndLogoutSignsOut() {
        assertFalse(DmmCocos2dxOlgidActivity.isLoggedIn());
        // Login is expected to return false on the first call, yet leave the user signed in.
        assertFalse(DmmCocos2dxOlgidActivity.login());
        assertTrue(DmmCocos2dxOlgidActivity.isLoggedIn());
        DmmCocos2dxOlgidActivity.logout();
        assertFalse(DmmCocos2dxOlgidActivity.isLoggedIn());
    }

    @Test
    public void configureChainHandsTheServersTokenToTheScript() throws Exception {
        DmmCocos2dxOlgidActivity.configure();
        String failure = awaitLine("onConfigureResult(2, ");
        assertTrue(failure, failure.contains("\"errorKind\":\"NotLoggedIn\"") && failure.contains("\"errorCode\":401"));

        DmmCocos2dxOlgidActivity.login();
        // A second login returns true. The configure chain is expected to post the olgid to the
        // token page and pass the answer to ReceiveAccessToken.
        assertTrue(DmmCocos2dxOlgidActivity.login());
        // Checking the end makes sure the whole quoted token and the closing parenthesis were
        // printed.
        assertTrue(awaitLine(TOKEN_SCRIPT).endsWith("\")"));
    }

    @Test
    public void getOlgIdReportsTheServersStatusAndBody() throws Exception {
        DmmCocos2dxOlgidActivity.login();
        // The server echoes the posted form, so the body shows that the olgid was sent as olgid=.
        DmmCocos2dxOlgidActivity.getOlgId(server + "x");
        String success = awaitLine("onGetOlgIdResult(1, ");
        assertTrue(success, success.contains("\"callbackStatusCode\":200") && success.contains("\"callbackResponseBody\":\"got olgid=sakura%3A"));

        DmmCocos2dxOlgidActivity.getOlgId(server + "fail");
        String failure = awaitLine("onGetOlgIdResult(2, ");
        // A 500 answer is kind 2 carrying the status, with a null stack trace, unlike the refused
        // connection in the next test.
        assertTrue(failure, failure.contains("\"callbackStatusCode\":500") && failure.contains("\"errorStackTrace\":null"));
    }

    @Test
    public void getOlgIdFailureCarriesTheCauseAndItsStackTrace() throws Exception {
        DmmCocos2dxOlgidActivity.login();
        DmmCocos2dxOlgidActivity.getOlgId(closedPortUrl());
        String failure = awaitLine("onGetOlgIdResult(2, ");
        // The stack trace arrives inside JSON text, so its newline and tab show escaped.
        assertTrue(failure, failure.contains("\"causeMessage\":\"Connection refused\"")
                && failure.contains("\"errorStackTrace\":\"java.net.ConnectException: Connection refused\\n\\tat "));
    }

    @Test
    public void accessTokenIsPublishedRenewedAndExtended() throws Exception {
        // The expiry is zero while signed out. After publishing the session it is expected to lie
        // in the future, and extending must move it later.
        assertEquals(0, DmmCocos2dxOlgidActivity.getAccessTokenExpiryDate());
        DmmCocos2dxOlgidActivity.login();
        DmmCocos2dxOlgidActivity.publishInternalSession();
        assertTrue(awaitLine("onOlgIdAccessTokenResult(1, ").contains("\"kind\":\"PublishInternalSession\""));
        assertFalse(DmmCocos2dxOlgidActivity.isAccessTokenExpired());
        assertTrue(DmmCocos2dxOlgidActivity.isAbleUpdateAccessToken());
        long expiry = DmmCocos2dxOlgidActivity.getAccessTokenExpiryDate();
        assertTrue(expiry > System.currentTimeMillis());
        DmmCocos2dxOlgidActivity.extendAccessTokenExpiration();
        assertTrue(DmmCocos2dxOlgidActivity.getAccessTokenExpiryDate() > expiry);
    }

    @Test
    public void accessTokenFailuresMapToTheirKinds() throws Exception {
        // Nobody is signed in here, so there is no token for either call to act on.
        DmmCocos2dxOlgidActivity.extendAccessTokenExpiration();
        assertEquals("onOlgIdAccessTokenResult(2, {\"kind\":\"ExtendAccessTokenExpiration\",\"errorMessage\":\"no live access token to extend\",\"errorId\":\"invalid_token\",\"errorKind\":null})",
                awaitLine("onOlgIdAccessTokenResult(2, "));
        DmmCocos2dxOlgidActivity.updateAccessToken();
        assertTrue(awaitLine("onOlgIdAccessTokenResult(2, {\"kind\":\"UpdateAccessToken\"").contains("\"errorKind\":\"NoAccessToken\""));
    }

    @Test
    public void userIdsBelongToTheSignedInUser() {
        assertNull(DmmCocos2dxOlgidActivity.getUniqueID());
        DmmCocos2dxOlgidActivity.login();
        assertNotNull(DmmCocos2dxOlgidActivity.getUniqueID());
        assertNotNull(DmmCocos2dxOlgidActivity.getSecureID());
        assertNotNull(DmmCocos2dxOlgidActivity.getDmmGamesID());
        assertFalse(DmmCocos2dxOlgidActivity.isAdult());
        DmmCocos2dxOlgidActivity.logout();
        assertNull(DmmCocos2dxOlgidActivity.getDmmGamesID());
    }

    @Test
    public void registerUserResultStartsTheConfigureChain() throws Exception {
        DmmCocos2dxOlgidActivity.login();
        assertTrue(DmmCocos2dxOlgidActivity.registerUser());
        // finishScreen checks that the screen was started with this request code; an OK result is
        // expected to run the configure chain up to the token script.
        finishScreen(975914, Activity.RESULT_OK, null);
        awaitLine(TOKEN_SCRIPT);
    }

    @Test
    public void registerProfileResultReachesTheNativeSide() throws Exception {
        // Works without signing in; Activity.RESULT_OK is -1, which is the code printed.
        assertTrue(DmmCocos2dxOlgidActivity.registerProfile());
        finishScreen(374016, Activity.RESULT_OK, null);
        assertEquals("onRegisterProfileResult(-1, {\"result\":\"success\"})", awaitLine("onRegisterProfileResult(-1, "));
    }

    @Test
    public void registerProfileFailuresCarryTheirExtras() throws Exception {
        DmmCocos2dxOlgidActivity.registerProfile();
        // String extras come back under camelCase keys, and the result code is printed as given.
        finishScreen(374016, 238499, new Intent().putExtra("error_code", "E1").putExtra("failing_url", "http://localhost/x"));
        assertEquals("onRegisterProfileResult(238499, {\"result\":\"failure\",\"errorCode\":\"E1\",\"failingUrl\":\"http://localhost/x\"})",
                awaitLine("onRegisterProfileResult(238499, "));

        DmmCocos2dxOlgidActivity.registerProfile();
        // The int extra prints as text, and Throwable extras print as their stack traces, hence
        // the matched "\n\tat ".
        finishScreen(374016, 570534, new Intent().putExtra("http_status", 409).putExtra("already_register", 1)
                .putExtra("network", new IOException("offline")).putExtra("fatal_error", new IllegalStateException("broken")));
        String failure = awaitLine("onRegisterProfileResult(570534, ");
        assertTrue(failure, failure.contains("{\"result\":\"failure\",\"httpStatus\":\"409\",\"alreadyRegister\":\"\",\"network\":\"java.io.IOException: offline\\n\\tat ")
                && failure.contains("\"fatalError\":\"java.lang.IllegalStateException: broken\\n\\tat "));
    }

    /**
     * Takes the next screen started for a result, which consumes it, then hands the given result
     * to the activity as the platform would.
     */
    private void finishScreen(int requestCode, int resultCode, Intent data) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, screen.requestCode);
        shadowOf(activity).callOnActivityResult(requestCode, resultCode, data);
    }
}
