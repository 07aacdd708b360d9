/*
 * Brings up a fresh app for each test. startApp routes standard output into a buffer, starts a
 * local HTTP server, points the bridge root at it and signs out, all before building the activity,
 * so setup already sees this server and nobody signed in. Tests then call the activity's statics
 * and find the callback lines it prints with awaitLine. stopServer frees held requests and
 * restores standard output.
 */
package com.galratix.android.sdk.olgid.cocos;

import static org.junit.Assert.fail;

import com.galratix.android.sdk.olgid.DmmOlgId;
import com.pitayagames.bridge.Bridge;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as the console does, with nobody signed in, a local game server and the lines
 * that reach the game's side captured.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostSupport {
    protected DmmCocos2dxOlgidActivity activity;
    protected String server;
    /**
     * Holds /slow answers; it is counted down in stopServer so that a held exchange ends with the
     * test.
     */
    protected final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer httpServer;
    private PrintStream stdout;
    /**
     * Holds every byte printed since startApp; it is guarded by its own lock because callbacks can
     * print from other threads while awaitLine reads.
     */
    private final ByteArrayOutputStream lines = new ByteArrayOutputStream();

    @Before
    public void startApp() throws Exception {
        stdout = System.out;
        // Tees each byte to the saved real output and to the buffer, so stdout must be saved
        // before this replacement.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                stdout.write(b);
                synchronized (lines) {
                    lines.write(b);
                }
            }
        }, true));
        // /olgidtokens.php answers a token made from the olgid, /fail 500, /slow once released,
        // anything else echoes the form it got.
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // For example, a form "olgid=abc" sent to /olgidtokens.php gets "token-for-abc", and a
            // form "a=1" sent anywhere else gets "got a=1".
            byte[] body = (path.endsWith("olgidtokens.php") ? "token-for-" + form.substring("olgid=".length()) : "got " + form)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        httpServer.start();
        // The port the system picked for the port-0 bind above.
        server = "http://127.0.0.1:" + httpServer.getAddress().getPort() + "/";
        Bridge.setJSURLRoot(server);
        // The sign-in singleton outlives each test, so it is signed out before the activity is
        // built.
        DmmOlgId.getInstance().logout();
        activity = Robolectric.buildActivity(DmmCocos2dxOlgidActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Released before the stop so a /slow handler that is still waiting returns instead of
        // holding for its 10 s.
        slowRelease.countDown();
        httpServer.stop(0);
        System.setOut(stdout);
    }

    /** The first line captured since the test began that starts with the prefix, waited for. */
    protected String awaitLine(String prefix) throws InterruptedException {
        // Polls 200 times, 50 ms apart, about 10 s in all. The buffer is never cleared, so an
        // earlier line with the same prefix wins; tests pick prefixes that only the wanted line
        // has.
        for (int tries = 0; tries < 200; tries++) {
            String text;
            synchronized (lines) {
                text = lines.toString(StandardCharsets.UTF_8);
            }
            // Only complete lines count, since text after the last newline may still be growing;
            // with no newline yet, the text becomes empty.
            text = text.substring(0, text.lastIndexOf('\n') + 1);
            for (String line : text.split("\n")) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(50);
        }
        fail("no line starting with " + prefix);
        return null;
    }

    protected static String closedPortUrl() throws Exception {
        // The socket binds a free port and closes on leaving the block, so the URL names a local
        // port with nothing listening, which the tests expect to give a refused connection.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }
}
