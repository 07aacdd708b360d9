package com.pitayagames.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galratix.android.sdk.olgid.cocos.DmmCocos2dxOlgidActivity;

import net.arnx.jsonic.JSON;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Host stand-in: the console that plays the game's C++/JS side. Robolectric starts the app from
 * its manifest and DmmCocos2dxOlgidActivity; then each line of standard input is a command:
 * "Class.method arg ..." calls what the game's side would call by name, and
 * "result CODE [key=value ...]" finishes the screen last started for a result. At the end of its
 * input it waits for callbacks still on their way.
 */
@RunWith(RobolectricTestRunner.class)
public class GameConsole {
    private static final String[] PACKAGES = {
            "com.galratix.android.sdk.olgid.cocos",
            "com.galratix.android.sdk.olgid.net.cookie",
            "com.galratix.android.sdk.olgid",
            "com.galratix.android.api.opensocial",
            "com.galratix.android.api.opensocial.makerequest",
            "com.galratix.android.api.opensocial.payment",
            "com.pitayagames.bridge",
            "org.cocos2dx.lib",
    };
    private static final long CALLBACK_WAIT_MILLIS = 30000;

    private final Map<Class<?>, Object> lastReturned = new HashMap<Class<?>, Object>();
    private Activity activity;

    public static void main(String[] args) {
        Result result = new JUnitCore().run(GameConsole.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("error: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        activity = Robolectric.buildActivity(DmmCocos2dxOlgidActivity.class).setup().get();
        lastReturned.put(DmmCocos2dxOlgidActivity.class, activity);
        Set<Thread> hostThreads = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            try {
                execute(line);
            } catch (InvocationTargetException e) {
                System.out.println("error: " + e.getCause());
            } catch (Exception e) {
                System.out.println("error: " + e.getMessage());
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitForCallbacks(hostThreads);
    }

    private void execute(String line) throws Exception {
        int space = line.indexOf(' ');
        String target = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1).trim();
        List<int[]> words = split(rest);
        if (target.equals("result")) {
            finishScreen(rest, words);
            return;
        }
        int dot = target.lastIndexOf('.');
        if (dot < 0) {
            throw new IllegalArgumentException("not a command: " + target);
        }
        Class<?> type = findClass(target.substring(0, dot));
        String name = target.substring(dot + 1);
        for (boolean wholeLine : new boolean[]{true, false}) {
            for (Method method : candidates(type, name)) {
                Object[] args = arguments(method, rest, words, wholeLine);
                if (args != null) {
                    call(type, method, args);
                    return;
                }
            }
        }
        throw new IllegalArgumentException("no method " + target + " takes " + words.size() + " words like those");
    }

    private void call(Class<?> type, Method method, Object[] args) throws Exception {
        Object self = null;
        if (!Modifier.isStatic(method.getModifiers())) {
            self = lastReturned.get(type);
            if (self == null) {
                self = type.getDeclaredConstructor().newInstance();
                lastReturned.put(type, self);
            }
        }
        method.setAccessible(true);
        Object value = method.invoke(self, args);
        if (type.isInstance(value)) {
            lastReturned.put(type, value);
        }
        if (method.getReturnType() != void.class) {
            System.out.println(value);
        }
    }

    private static Class<?> findClass(String name) throws ClassNotFoundException {
        if (name.contains(".")) {
            return Class.forName(name);
        }
        for (String pkg : PACKAGES) {
            try {
                return Class.forName(pkg + "." + name);
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        throw new ClassNotFoundException("no class " + name);
    }

    /**
     * The methods of that name, those whose words take a Map or InputStream before those that
     * take any text.
     */
    private static List<Method> candidates(Class<?> type, String name) {
        List<Method> methods = new ArrayList<Method>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name)) {
                    methods.add(method);
                }
            }
        }
        methods.sort((a, b) -> countStrings(a) - countStrings(b));
        return methods;
    }

    private static int countStrings(Method method) {
        int count = 0;
        for (Class<?> type : method.getParameterTypes()) {
            count += type == String.class ? 1 : 0;
        }
        return count;
    }

    /**
     * The arguments when the method's words fit: as many as there are words (wholeLine), or fewer,
     * the last taking the rest of the line. Null when they don't fit or don't parse.
     */
    private Object[] arguments(Method method, String rest, List<int[]> words, boolean wholeLine) {
        Class<?>[] types = method.getParameterTypes();
        int wordCount = 0;
        for (Class<?> type : types) {
            wordCount += Context.class.isAssignableFrom(type) ? 0 : 1;
        }
        if (wholeLine ? wordCount != words.size() : wordCount == 0 || wordCount >= words.size()) {
            return null;
        }
        Object[] args = new Object[types.length];
        int word = 0;
        try {
            for (int i = 0; i < types.length; i++) {
                if (Context.class.isAssignableFrom(types[i])) {
                    if (!types[i].isInstance(activity)) {
                        return null;
                    }
                    args[i] = activity;
                    continue;
                }
                int[] at = words.get(word++);
                boolean restOfLine = !wholeLine && word == wordCount;
                args[i] = parse(types[i], restOfLine ? unquote(rest.substring(at[0])) : text(rest, at));
            }
        } catch (IllegalArgumentException | ClassCastException e) {
            return null;
        }
        return args;
    }

    private static Object parse(Class<?> type, String text) {
        if (type == String.class) {
            return text;
        } else if (type == int.class || type == Integer.class) {
            return Integer.parseInt(text);
        } else if (type == long.class || type == Long.class) {
            return Long.parseLong(text);
        } else if (type == boolean.class || type == Boolean.class) {
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException("not a boolean: " + text);
            }
            return Boolean.parseBoolean(text);
        } else if (type == InputStream.class) {
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        } else if (type == Map.class) {
            try {
                return (Map<?, ?>) JSON.decode(text);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException(e);
            }
        }
        throw new IllegalArgumentException("no word makes a " + type.getName());
    }

    /**
     * The words of the text, each as its start and end; a word in single quotes may hold blanks.
     */
    private static List<int[]> split(String text) {
        List<int[]> words = new ArrayList<int[]>();
        int i = 0;
        while (i < text.length()) {
            if (Character.isWhitespace(text.charAt(i))) {
                i++;
                continue;
            }
            int end = i;
            if (text.charAt(i) == '\'') {
                int close = text.indexOf('\'', i + 1);
                end = close < 0 ? text.length() : close + 1;
            }
            while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
                end++;
            }
            words.add(new int[]{i, end});
            i = end;
        }
        return words;
    }

    private static String text(String line, int[] word) {
        return unquote(line.substring(word[0], word[1]));
    }

    private static String unquote(String text) {
        return text.length() >= 2 && text.startsWith("'") && text.endsWith("'") ? text.substring(1, text.length() - 1) : text;
    }

    /**
     * result CODE [key=value ...]: a number is put as int, else as text. Without extras the
     * screen gives no data.
     */
    private void finishScreen(String rest, List<int[]> words) {
        int resultCode = Integer.parseInt(text(rest, words.get(0)));
        Intent data = null;
        for (int[] word : words.subList(1, words.size())) {
            String[] pair = text(rest, word).split("=", 2);
            if (data == null) {
                data = new Intent();
            }
            try {
                data.putExtra(pair[0], Integer.parseInt(pair[1]));
            } catch (NumberFormatException e) {
                data.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult screen = shadow.getNextStartedActivityForResult();
        if (screen == null) {
            throw new IllegalStateException("no screen waits for a result");
        }
        shadow.callOnActivityResult(screen.requestCode, resultCode, data);
    }

    /**
     * Waits, up to CALLBACK_WAIT_MILLIS, for the threads that the commands started.
     */
    private static void waitForCallbacks(Set<Thread> hostThreads) throws InterruptedException {
        long deadline = System.currentTimeMillis() + CALLBACK_WAIT_MILLIS;
        boolean waited = true;
        while (waited && System.currentTimeMillis() < deadline) {
            waited = false;
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (!hostThreads.contains(thread) && !thread.isDaemon() && thread.isAlive()) {
                    thread.join(Math.max(1, deadline - System.currentTimeMillis()));
                    waited = true;
                }
            }
        }
    }
}
