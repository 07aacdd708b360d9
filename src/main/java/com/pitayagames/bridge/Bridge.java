package com.pitayagames.bridge;

/**
 * The game's bridge to its server. The game's side sets the server's root URL at run time.
 */
public class Bridge {
    private static String jsUrlRoot;

    public static void setJSURLRoot(String url) {
        jsUrlRoot = url;
    }

    /**
     * The root URL of the game's server, ending with "/".
     */
    public static String getJSURLRoot() {
        return jsUrlRoot;
    }
}
