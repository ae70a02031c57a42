/*
 * Checks the CDVunisoundOralEval plugin's actions and events inside a MainActivity that
 * Robolectric builds again before every test. Most tests go through call, which runs execute with
 * a recording Caller and then idles the main looper, so the answers that come from posted session
 * events are already in place when it returns. Some tests call the plugin's ICallback methods
 * directly, to play events such as a NoVoice end or a null error that the session's own stop and
 * start never produce. Messages and log lines are compared as exact text, so any change to the
 * plugin's wording or log format has to be made here too.
 */
package dc.cordova.plugin.unisound.oraleval;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.webkit.WebView;

import com.melrelin.StsStudentApp.MainActivity;
import com.melrelin.StsStudentApp.StartApp;
import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK.EndReason;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The plugin as the app joins it: MainActivity starts, Cordova loads the plugin from config.xml. */
@RunWith(RobolectricTestRunner.class)
public class CDVunisoundOralEvalTest {
    /**
     * The trailing space is part of the plugin's message, and assertAnswer compares the text
     * exactly.
     */
    private static final String NOT_INITIALIZED = "unisound oralEvalSDK not initialized. ";

    private ActivityController<MainActivity> app;
    private CDVunisoundOralEval plugin;

    /** Records what the plugin sends to one JavaScript call. */
    private static class Caller extends CallbackContext {
        final List<PluginResult> results = new ArrayList<>();

        Caller() {
            super("test", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /**
         * Reads only the first result. A string message is returned unquoted through
         * getStrMessage, and any other type as its encoded text, so the volume 42 reads as "42".
         */
        String message() {
            PluginResult result = results.get(0);
            return result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        }

        /**
         * Requires exactly one result, so a second answer to the same caller fails the check.
         * Status is compared by ordinal because PluginResult keeps its status as an int.
         */
        void assertAnswer(Status status, String message) {
            assertEquals(1, results.size());
            assertEquals(status.ordinal(), results.get(0).getStatus());
            assertEquals(message, message());
        }
    }

    /**
     * Each test gets a new activity and looks up the plugin again from that activity's
     * PluginManager, so settings and sessions from earlier tests do not carry over through the
     * plugin.
     */
    @Before
    public void startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        plugin = pluginOf(app);
    }

    private static CDVunisoundOralEval pluginOf(ActivityController<MainActivity> app) {
        CordovaWebViewEngine.EngineView view = app.get().findViewById(100);
        return (CDVunisoundOralEval) view.getCordovaWebView().getPluginManager().getPlugin("CDVunisoundOralEval");
    }

    /**
     * execute has to return true, which means the action was recognized. No arguments give an
     * empty array, and call(action, (Object) null) gives an array that holds one null.
     */
    private Caller call(String action, Object... args) throws JSONException {
        Caller caller = new Caller();
        assertTrue(plugin.execute(action, new JSONArray(Arrays.asList(args)), caller));
        shadowOf(Looper.getMainLooper()).idle();
        return caller;
    }

    /**
     * Sets the uid first because start refuses to run without one.
     */
    private Caller start(String text) throws JSONException {
        call("setUid", "u1");
        return call("start", text);
    }

    @Test
    public void appStartLoadsPluginWithDefaultsAndAsksForMissingPermissions() throws JSONException {
        // getLastRequestedPermission shows only the most recent request, so this checks that
        // CAPTURE_AUDIO_OUTPUT was the permission asked for last on the first launch.
        assertArrayEquals(new String[] {Manifest.permission.CAPTURE_AUDIO_OUTPUT},
                shadowOf(app.get()).getLastRequestedPermission().requestedPermissions);
        start("hello");
        assertTrue(call("getLog").message().contains("vadEnable=true\nvadBeforeMs=2000\nvadAfterMs=2000\n"
                + "useOfflineWhenFailedToConnectToServer=false\nserviceType=E\nscoreAdjuest=1.0\nconnectTimeout=1000\n"
                + "volumeReport=true\nmp3Audio=true\nbufferLog=true\nasyncRecognize=false\nreTry=false\n"));

        // Grants every permission here except RECORD_AUDIO, so a second activity has only that one
        // still missing and asks for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.CAPTURE_AUDIO_OUTPUT);
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(second).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void settingsGoIntoTheNextStartConfig() throws JSONException {
        Object[][] settings = {{"setOnline_ip", "localhost"}, {"setVadEnable", false}, {"setVadBeforeMs", 1500},
            {"setVadAfterMs", 2500}, {"set_useOfflineWhenFailedToConnectToServer", true}, {"setOralText", "from setting"},
            {"setScoreAdjuest", 1.5}, {"setServiceType", "A"}, {"setConnectTimeout", 3000}, {"setVolumeReport", false},
            {"setMp3Audio", false}, {"setAsyncRecognize", true}, {"setRetry", true}};
        // Each setter answers "OK" at once; the values show up only in the config of the next
        // start.
        for (Object[] setting : settings) {
            call((String) setting[0], setting[1]).assertAnswer(Status.OK, "OK");
        }
        start("hello");
        // oralText reads hello rather than "from setting" because the text passed to start
        // replaces the one set earlier. The action setRetry shows up as reTry.
        assertTrue(call("getLog").message().contains("oralText=hello\nuid=u1\nonline_ip=localhost\n"
                + "vadEnable=false\nvadBeforeMs=1500\nvadAfterMs=2500\nuseOfflineWhenFailedToConnectToServer=true\n"
                + "serviceType=A\nscoreAdjuest=1.5\nconnectTimeout=3000\nvolumeReport=false\nmp3Audio=false\n"
                + "bufferLog=true\nasyncRecognize=true\nreTry=true\n"));

        // With bufferLog off, the session's getLog gives "", which reaches the caller as an OK
        // answer with an empty message.
        call("setBufferLog", false).assertAnswer(Status.OK, "OK");
        start("hello");
        call("getLog").assertAnswer(Status.OK, "");
    }

    @Test
    public void settingsNeedAnArgument() throws JSONException {
        String[] names = {"uid", "online_ip", "vadEnable", "vadBeforeMs", "vadAfterMs",
            "_useOfflineWhenFailedToConnectToServer", "oralText", "scoreAdjuest", "serviceType", "connectTimeout",
            "volumeReport", "mp3Audio", "bufferLog", "asyncRecognize", "retry"};
        for (String name : names) {
            // Builds each action name, so uid gives setUid; "_" has no upper case, so it gives
            // set_useOfflineWhenFailedToConnectToServer, and the expected message drops the
            // underscore.
            String action = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
            String setting = name.startsWith("_") ? name.substring(1) : name;
            call(action, (Object) null).assertAnswer(Status.ERROR, setting + " cannot be null.");
        }
        // An empty argument array fails in the same way as an explicit null.
        call("setUid").assertAnswer(Status.ERROR, "uid cannot be null.");
        call("setAudioStream", "stream").assertAnswer(Status.ERROR, "not supported yet.");
    }

    @Test
    public void startNeedsTextAndUid() throws JSONException {
        // The text is checked before the uid, so a call with neither reports only the missing
        // text.
        call("start").assertAnswer(Status.ERROR, "oralText is required.");
        call("start", "hello").assertAnswer(Status.ERROR, "uid is required.");
        // A start that failed leaves no session, so getLog still reports that nothing is
        // initialized.
        call("getLog").assertAnswer(Status.ERROR, NOT_INITIALIZED);
    }

    @Test
    public void startCancelsTheRunningSessionAndAnswersItsOwnCaller() throws JSONException {
        Caller first = start("one");
        // The second start cancels the first session, which answers the first caller with an
        // error, while the second caller waits with no answer until its own session stops.
        Caller second = call("start", "two");
        first.assertAnswer(Status.ERROR, "oraleval canceled.");
        assertTrue(second.results.isEmpty());
        call("stop");
        // The start answer is a JSON object whose "result" field is itself JSON text, so it is
        // parsed twice to reach oralText.
        assertEquals("two", new JSONObject(new JSONObject(second.message()).getString("result")).getString("oralText"));
    }

    @Test
    public void stopAnswersTheStopCallerAndTheStartCaller() throws JSONException {
        // Before any start, stop fails and answers only its own caller.
        call("stop").assertAnswer(Status.ERROR, NOT_INITIALIZED);
        Caller started = start("good morning");
        call("stop").assertAnswer(Status.OK, "OK");
        JSONObject answer = new JSONObject(started.message());
        assertEquals(Status.OK.ordinal(), started.results.get(0).getStatus());
        assertEquals("good morning", new JSONObject(answer.getString("result")).getString("oralText"));
        assertFalse(answer.getBoolean("isOffline"));
    }

    @Test
    public void stopOutcomesFollowVadAndEndReason() throws JSONException {
        Caller started = start("t");
        // With VAD enabled, as it is by default, a NoVoice end still gives the start caller an OK
        // answer.
        plugin.onStop(null, "r", false, null, EndReason.NoVoice);
        assertEquals(Status.OK.ordinal(), started.results.get(0).getStatus());

        // VAD off takes effect from the next start. From then on a NoVoice end is an error, a
        // missing end reason gives "no content.", and UserAction remains OK.
        call("setVadEnable", false);
        started = call("start", "t");
        plugin.onStop(null, "r", false, null, EndReason.UserAction);
        assertEquals(Status.OK.ordinal(), started.results.get(0).getStatus());
        started = call("start", "t");
        plugin.onStop(null, "r", false, null, EndReason.NoVoice);
        started.assertAnswer(Status.ERROR, "oral eval cannot detect.");
        started = call("start", "t");
        plugin.onStop(null, "r", false, null, null);
        started.assertAnswer(Status.ERROR, "no content.");
    }

    @Test
    public void cancelAnswersTheCancelCallerAndTheStartCaller() throws JSONException {
        call("cancel").assertAnswer(Status.ERROR, NOT_INITIALIZED);
        Caller started = start("hello");
        call("cancel").assertAnswer(Status.OK, "OK");
        started.assertAnswer(Status.ERROR, "oraleval canceled.");
    }

    @Test
    public void getLogReturnsTheSessionLog() throws JSONException {
        call("getLog").assertAnswer(Status.ERROR, NOT_INITIALIZED);
        start("hello");
        Caller log = call("getLog");
        assertEquals(Status.OK.ordinal(), log.results.get(0).getStatus());
        assertTrue(log.message().contains("oralText=hello\nuid=u1\n"));
    }

    @Test
    public void listenersReceiveTheirEvents() throws JSONException {
        // Listeners are registered with their own actions before start. Each one must get exactly
        // one answer, so an event sent twice would fail the checks below.
        Caller onStart = call("onStartCallback");
        Caller onStartOralEval = call("onStartOralEvalCallback");
        Caller onStop = call("onStopCallback");
        Caller onVolume = call("onVolumeCallback");
        Caller onAudioData = call("onAudioDataCallback");
        Caller onOpusData = call("onOpusDataCallback");
        Caller onAsyncResult = call("onAsyncResultCallback");
        start("hello");
        onStart.assertAnswer(Status.OK, "OK");
        onStartOralEval.assertAnswer(Status.OK, "OK");

        plugin.onStop(null, "r", false, null, EndReason.VoiceEnd);
        plugin.onVolume(null, 42);
        plugin.onAudioData(null, new byte[] {1, 2, 3}, 1, 2);
        plugin.onOpusData(null, new byte[] {4, 5}, 0, 2);
        plugin.onAsyncResult(null, "partial");
        onStop.assertAnswer(Status.OK, "OK");
        onVolume.assertAnswer(Status.OK, "42");
        // The audio-data event also sends its bytes under the key opusData, as a JSON array of
        // numbers together with offset and len.
        assertEquals("{\"opusData\":[1,2,3],\"offset\":1,\"len\":2}", new JSONObject(onAudioData.message()).toString());
        assertEquals("{\"opusData\":[4,5],\"offset\":0,\"len\":2}", new JSONObject(onOpusData.message()).toString());
        onAsyncResult.assertAnswer(Status.OK, "partial");
    }

    @Test
    public void sdkErrorsReachTheErrorListenerAndTheStartCaller() throws JSONException {
        Caller onError = call("onErrorCallback");
        // An empty text passes the plugin's null check and reaches the session, which posts an
        // error with errno -8 (TEXT_EMPTY).
        Caller started = start("");
        String error = onError.message();
        assertEquals(Status.OK.ordinal(), onError.results.get(0).getStatus());
        assertEquals(-8, new JSONObject(error).getInt("errno"));
        assertTrue(new JSONObject(error).has("category"));
        // The error listener gets the error JSON with an OK status, while the start caller gets
        // the same text as an error.
        started.assertAnswer(Status.ERROR, error);
    }

    @Test
    public void errorWithoutAnErrorObjectIsAnEmptyResponse() throws JSONException {
        Caller onError = call("onErrorCallback");
        Caller started = start("hello");
        // A null SDKError makes the plugin answer "Empty response.". This time even the error
        // listener gets an ERROR status, unlike the case above.
        plugin.onError(null, null, null);
        onError.assertAnswer(Status.ERROR, "Empty response.");
        started.assertAnswer(Status.ERROR, "Empty response.");
    }

    @Test
    public void destroyCancelsTheRunningSession() throws JSONException {
        call("set_useOfflineWhenFailedToConnectToServer", true);
        Caller started = start("hello");
        // Destroying the activity reaches the plugin's teardown, and idling then runs the
        // session's posted cancel, which answers the waiting start caller.
        app.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        started.assertAnswer(Status.ERROR, "oraleval canceled.");
    }

    @Test
    public void unknownActionIsAnInvalidAction() throws Exception {
        // An unknown action is reported by execute returning false; the plugin itself sends
        // nothing.
        assertFalse(plugin.execute("noSuchAction", new JSONArray(), new Caller()));

        WebView webView = app.get().findViewById(100);
        int secret = StartApp.openBridge(webView);
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
        // Cordova turns the false into an INVALID_ACTION message. F marks failure, 0 means the
        // callback is not kept, INVALID_ACTION's ordinal 7 gives "F07", and the value is prefixed
        // with s for a string. endsWith is used because the message starts with its length.
        assertTrue(bridge.exec(secret, "CDVunisoundOralEval", "noSuchAction", "cb1", "[]").endsWith(
                "F0" + Status.INVALID_ACTION.ordinal() + " cb1 sInvalid action"));
    }
}
