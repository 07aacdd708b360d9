/*
 * Drives the make-request calls, sync and async, against the local server and checks the callback
 * lines they print. Kind 1 is expected when the server answered, even with a 500; kind 2 when it
 * could not be reached; and kind 3 on cancel. For makeRequest, the answer is expected as a script
 * call carrying the callback id.
 */
package com.galratix.android.sdk.olgid.cocos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MakerequestTest extends HostSupport {
    /**
     * Posted as the form a=1&b=x+y, which the server echoes back in the body.
     */
    private static final String FIELDS = "{\"a\":\"1\",\"b\":\"x y\"}";

    private void assertEchoed(String line) {
        // The line is passed as the message so that a failure shows what was printed.
        assertTrue(line, line.contains("\"makeRequestSuccess\":true") && line.contains("\"status\":200")
                && line.contains("\"url\":\"" + server + "echo\"") && line.contains("\"body\":\"got a=1&b=x+y\"")
                && line.contains("\"headers\":\"{") && line.contains("Content-length"));
    }

    @Test
    public void asyncRequestAnswersWhatTheServerGot() throws Exception {
        DmmCocos2dxOlgidActivity.requestMakerequestAsync(FIELDS, server + "echo");
        assertEchoed(awaitLine("onSocialApiRequestResult(1, "));
    }

    @Test
    public void syncRequestAnswersWhatTheServerGot() throws Exception {
        DmmCocos2dxOlgidActivity.requestMakerequestSync(FIELDS, server + "echo");
        assertEchoed(awaitLine("onSocialApiRequestResult(1, "));
    }

    @Test
    public void valuesThatAreNotStringsArePostedAsTheirJson() throws Exception {
        // Non-string values go as their JSON text, URL-encoded: {"k":"v"} becomes
        // %7B%22k%22%3A%22v%22%7D.
        DmmCocos2dxOlgidActivity.requestMakerequestSync("{\"n\":1,\"t\":true,\"o\":{\"k\":\"v\"}}", server + "echo");
        String line = awaitLine("onSocialApiRequestResult(1, ");
        assertTrue(line, line.contains("\"body\":\"got n=1&t=true&o=%7B%22k%22%3A%22v%22%7D\""));
    }

    @Test
    public void cancelWhileTheServerHoldsTheRequest() throws Exception {
        // /slow holds its answer until slowRelease, which this test never releases, so the cancel
        // lands while the request is still open.
        DmmCocos2dxOlgidMakerequest request = DmmCocos2dxOlgidMakerequest.requestMakerequestAsync(FIELDS, server + "slow");
        request.cancelMakerequest();
        assertEquals("onSocialApiRequestResult(3, \"cancel\")", awaitLine("onSocialApiRequestResult(3, "));
    }

    @Test
    public void serverErrorsAndUnreachableServersAreTold() throws Exception {
        DmmCocos2dxOlgidActivity.requestMakerequestSync(FIELDS, server + "fail");
        String answered = awaitLine("onSocialApiRequestResult(1, ");
        assertTrue(answered, answered.contains("\"makeRequestSuccess\":false") && answered.contains("\"status\":500"));
        // A refused connection is expected to report status 0 and the exception's message.
        DmmCocos2dxOlgidActivity.requestMakerequestSync(FIELDS, closedPortUrl());
        assertEquals("onSocialApiRequestResult(2, {\"isCancel\":false,\"errorMessage\":\"Connection refused\",\"isFailure\":true,\"isSuccess\":false,\"httpStatusCode\":0})",
                awaitLine("onSocialApiRequestResult(2, "));
    }

    @Test
    public void makeRequestHandsTheAnswerToTheScript() throws Exception {
        // Distinct ids 7, 8 and 9 keep awaitLine from matching an earlier call's line. The body
        // "null" posts an empty form, and an unreachable server gives an empty object.
        DmmCocos2dxOlgidActivity.makeRequest(server + "echo", "{\"a\":\"1\"}", 7);
        String script = awaitLine("evalString: sakura.dmm_make_request_callback({\"rc\":200,\"body\":\"got a=1\",\"headers\":{");
        assertTrue(script, script.endsWith("},7);"));
        DmmCocos2dxOlgidActivity.makeRequest(server + "echo", "null", 8);
        assertTrue(awaitLine("evalString: sakura.dmm_make_request_callback({\"rc\":200,\"body\":\"got \",").endsWith("},8);"));
        DmmCocos2dxOlgidActivity.makeRequest(closedPortUrl(), "{\"a\":\"1\"}", 9);
        assertEquals("evalString: sakura.dmm_make_request_callback({},9);", awaitLine("evalString: sakura.dmm_make_request_callback({},"));
    }
}
