package org.cocos2dx.lib;

/**
 * Stand-in for cocos2d-x's script bridge. There is no script engine here: evalString prints the
 * script that would have run, one line each.
 */
public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        System.out.println("evalString: " + script);
    }
}
