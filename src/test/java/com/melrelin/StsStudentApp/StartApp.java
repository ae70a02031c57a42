/*
 * Drives the plugin through Cordova's own bridge instead of calling it directly. Robolectric
 * builds and sets up the activity, a gap_init prompt returns the bridge secret, and each call goes
 * through ExposedJsApi.exec with that secret and a new callback id. After each exec the main
 * looper is idled so that events the session posts can run, and retrieveJsMessages then collects
 * the messages they queued. The secret has to be fetched before the first exec, and the activity
 * is destroyed at the end so the plugins go through teardown.
 */
package com.melrelin.StsStudentApp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.cordova.ExposedJsApi;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command: runs the app under Robolectric and plays the JavaScript page's part. It
 * opens Cordova's bridge as cordova.js does, sends each call of the calls file (-Dcalls, default
 * sample.calls; one call a line: the action, then its JSON arguments) to the plugin, and prints
 * each call and every message that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String SERVICE = "CDVunisoundOralEval";

    @Test
    public void run() throws Exception {
        // Sends Android log output to the console, so the plugin's log lines appear next to the
        // printed calls.
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = app.get().findViewById(100);
        ShadowWebView page = shadowOf(webView);
        System.out.println("MainActivity started, page " + page.getLastLoadedUrl());

        int secret = openBridge(webView);
        ExposedJsApi bridge = (ExposedJsApi) page.getJavascriptInterface("_cordovaNative");

        int callbackId = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "sample.calls")))) {
            // Splits the line at the first whitespace into at most two parts, so 'start ["hello"]'
            // gives the action start and the arguments '["hello"]', and any later spaces stay
            // inside the JSON.
            String[] call = line.trim().split("\\s+", 2);
            // A blank or all-space line trims to "", and splitting that gives one empty element,
            // so the line is skipped.
            if (call[0].isEmpty()) {
                continue;
            }
            String args = call.length > 1 ? call[1] : "[]";
            // The pre-increment makes the ids CDVunisoundOralEval1, CDVunisoundOralEval2 and so
            // on, so each call's answers can be told apart in the output.
            String id = SERVICE + ++callbackId;
            System.out.println("> " + call[0] + " " + args + " (" + id + ")");
            // exec returns only the messages that were queued while the call itself ran.
            print(bridge.exec(secret, SERVICE, call[0], id, args));
            // Runs the events the call posted to the main looper, so that the next line can
            // collect the messages they produced.
            shadowOf(Looper.getMainLooper()).idle();
            print(bridge.retrieveJsMessages(secret, false));
        }
        // Destroying the activity makes Cordova call the plugins' onDestroy, so anything a session
        // posts during teardown still shows in the output.
        app.destroy();
        System.out.println("MainActivity destroyed");
    }

    /** Opens Cordova's bridge as cordova.js does, and returns the bridge secret that exec needs. */
    public static int openBridge(WebView webView) {
        // The prompt result ignores its receiver; only the string that the bridge confirms into it
        // is read back.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "",
                "gap_init:0", prompt);
        // If the bridge confirmed no number, getStringResult has nothing to parse and this throws,
        // which ends the run before any exec.
        return Integer.parseInt(prompt.getStringResult());
    }

    /**
     * Prints the bridge's encoded messages: length, S or F (success or failure), keep-callback,
     * status, callback id, value.
     */
    private static void print(String messages) {
        // A null or empty string means nothing was queued, so nothing is printed.
        if (messages != null && !messages.isEmpty()) {
            System.out.println("< " + messages);
        }
    }
}
