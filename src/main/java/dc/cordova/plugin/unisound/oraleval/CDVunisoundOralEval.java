/*
 * Bridges a Cordova web view to the oral evaluation SDK. JavaScript calls execute with an action
 * name to store settings, register listener callbacks, or start, stop and cancel an evaluation.
 * Settings live in fields that resetOralEval fills with defaults, and generateOralEvalSDKConfig
 * copies them into a new StartConfig on each start, so a change applies only to the next start.
 * The plugin passes itself as the SDK callback, and the ICallback methods forward each event to
 * the context registered for it, sending the final result or error to the latest start caller.
 * setUid must succeed before start, and stop, cancel and getLog need a session to have been
 * started.
 */
package dc.cordova.plugin.unisound.oraleval;

import android.Manifest;
import android.util.Log;

import com.unisound.edu.oraleval.sdk.sep15.IOralEvalSDK;
import com.unisound.edu.oraleval.sdk.sep15.OralEvalSDKFactory;
import com.unisound.edu.oraleval.sdk.sep15.SDKError;

import java.io.InputStream;
import java.util.HashMap;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ICallback, so the same instance drives the SDK from execute and also receives its
 * events; all state below belongs to one plugin instance.
 */
public class CDVunisoundOralEval extends CordovaPlugin implements IOralEvalSDK.ICallback {
    
    /**
     * Request codes passed to requestPermission in initialize, one per permission. Nothing here
     * reads them back, because onRequestPermissionResult only delegates to the base class.
     */
    private static final int PLUGIN_PERMISSIONS_REQUEST_INTERNET = 300170000;
    private static final int PLUGIN_PERMISSIONS_REQUEST_RECORD_AUDIO = 300170001;
    private static final int PLUGIN_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE = 300170002;
    private static final int PLUGIN_PERMISSIONS_REQUEST_ACCESS_WIFI_STATE = 300170003;
    private static final int PLUGIN_PERMISSIONS_REQUEST_CHANGE_NETWORK_STATE = 300170004;
    private static final int PLUGIN_PERMISSIONS_REQUEST_READ_PHONE_STATE = 300170005;
    private static final int PLUGIN_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 300170007;
    private static final int PLUGIN_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 300170008;
    private static final int PLUGIN_PERMISSIONS_MOUNT_UNMOUNT_FILESYSTEMS = 300170009;
    private static final int PLUGIN_PERMISSIONS_CAPTURE_AUDIO_OUTPUT = 300170010;

    /**
     * Stored in initialize; start and onDestroy get the application context from its activity.
     */
    private CordovaInterface cordova;

    /**
     * The last instance returned by OralEvalSDKFactory.start. Nothing here sets it back to null,
     * so after a session ends, stop, cancel and getLog still act on that last instance.
     */
    private IOralEvalSDK oralEvalSDK;

    /**
     * Context of the most recent "start" call. It receives the final result or error for that
     * evaluation from onStop or onError; its cancel arrives through canceledCallbackContext.
     */
    private CallbackContext oralEvalCallbackContext;
    /**
     * Start caller of the session cancelled last. Its onCancel comes later, after a new "start"
     * may have replaced oralEvalCallbackContext.
     */
    private CallbackContext canceledCallbackContext;
    /**
     * Listener contexts stored by the matching on*Callback actions. A later registration replaces
     * the earlier one, and each SDK callback forwards to its context only when it is non-null.
     */
    private CallbackContext onStartCallbackContext;
    private CallbackContext onStopCallbackContext;
    private CallbackContext onErrorCallbackContext;
    private CallbackContext onCancelCallbackContext;
    private CallbackContext onVolumeCallbackContext;
    private CallbackContext onAudioDataCallbackContext;
    private CallbackContext onOpusDataCallbackContext;
    private CallbackContext onAsyncResultCallbackContext;
    private CallbackContext onStartOralEvalCallbackContext;

    /**
     * Start settings written by the set* actions and read by generateOralEvalSDKConfig on each
     * start; resetOralEval gives them their defaults.
     */
    private String uid;
    private String online_ip;
    private boolean vadEnable;
    private int vadBeforeMs;
    private int vadAfterMs;
    private boolean useOfflineWhenFailedToConnectToServer;
    private String oralText;
    private float scoreAdjuest;
    private String serviceType;
    private boolean volumeReport;
    private int connectTimeout;
    private InputStream audioStream;
    private boolean mp3Audio;
    private boolean bufferLog;
    private boolean asyncRecognize;
    private boolean retry;


    private String resultText = "";

    /**
     * Resets the settings before any action can run, then requests each listed permission that is
     * not yet held, each with its own code. No result is awaited here, so actions may run before
     * the user has answered.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Log.d(getClass().getSimpleName(), "cordova-plugin-unisound-oraleval initialize");
        super.initialize(cordova, webView);
        this.cordova = cordova;

        resetOralEval();

        // Each check-and-request pair is independent, so several permission requests can be issued
        // in one pass.
        if (!cordova.hasPermission(Manifest.permission.INTERNET)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_INTERNET, Manifest.permission.INTERNET);
        }
        if (!cordova.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_RECORD_AUDIO, Manifest.permission.RECORD_AUDIO);
        }
        if (!cordova.hasPermission(Manifest.permission.ACCESS_NETWORK_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        }
        if (!cordova.hasPermission(Manifest.permission.ACCESS_WIFI_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_ACCESS_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        }
        if (!cordova.hasPermission(Manifest.permission.CHANGE_NETWORK_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_CHANGE_NETWORK_STATE, Manifest.permission.CHANGE_NETWORK_STATE);
        }
        if (!cordova.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_READ_PHONE_STATE, Manifest.permission.READ_PHONE_STATE);
        }
        if (!cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!cordova.hasPermission(Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_MOUNT_UNMOUNT_FILESYSTEMS, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS);
        }
        if (!cordova.hasPermission(Manifest.permission.CAPTURE_AUDIO_OUTPUT)) {
            cordova.requestPermission(this, PLUGIN_PERMISSIONS_CAPTURE_AUDIO_OUTPUT, Manifest.permission.CAPTURE_AUDIO_OUTPUT);
        }
    }

    /**
     * Only delegates to the base class; a granted or denied result changes no state in this
     * plugin.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults)
            throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Dispatches on the action name. A known action returns true whether it succeeded or reported
     * an error through callbackContext. An unknown action returns false, which Cordova reports to
     * JavaScript as an invalid action. Setters answer at once, while the on*Callback actions,
     * start, stop and cancel keep their context for a later SDK event.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("start".equals(action)) {
            // A missing argument list, an empty one, or a JSON null first element fails with an
            // error before any field changes.
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                String oralText = args.getString(0);
                // The start text replaces any text stored earlier by "setOralText".
                this.oralText = oralText;
                // uid has no default after resetOralEval, so start creates no session until setUid
                // has succeeded.
                if (this.uid != null) {
                    Log.d(getClass().getSimpleName(), "current VadEnabled status: " + this.vadEnable);
                    OralEvalSDKFactory.StartConfig config = generateOralEvalSDKConfig(oralText);
                    // A running session is cancelled before the new one replaces it. Its onCancel
                    // reaches the previous start's caller, kept in canceledCallbackContext.
                    if (this.oralEvalSDK != null) {
                        this.canceledCallbackContext = this.oralEvalCallbackContext;
                        this.oralEvalSDK.cancel();
                    }
                    // The SDK reports this session's events to this plugin, and it receives the
                    // application context rather than the activity.
                    this.oralEvalSDK = OralEvalSDKFactory.start(cordova.getActivity().getApplicationContext(), config, this);
                    // Saved only after start returns, so the new caller replaces the previous one,
                    // which was moved to canceledCallbackContext above.
                    this.oralEvalCallbackContext = callbackContext;
                } else {
                    // No session is created or cancelled on this path, but oralText has already
                    // been overwritten with the start text.
                    callbackContext.error("uid is required.");
                }
            } else {
                callbackContext.error("oralText is required.");
            }
            return true;
        } else if ("stop".equals(action)) {
            // The SDK is only asked to finish here; the outcome arrives later through onStop.
            if (this.oralEvalSDK != null) {
                this.oralEvalSDK.stop();
                // Replaces any context registered by onStopCallback, so onStop now answers this
                // stop caller until another onStopCallback registration takes the slot back.
                this.onStopCallbackContext = callbackContext;
            } else {
                callbackContext.error("unisound oralEvalSDK not initialized. ");
            }
            return true;
        } else if ("cancel".equals(action)) {
            if (this.oralEvalSDK != null) {
                // The same hand-off as in start: this start caller later gets an error from
                // onCancel, while the cancel caller gets success.
                this.canceledCallbackContext = this.oralEvalCallbackContext;
                this.oralEvalSDK.cancel();
                this.onCancelCallbackContext = callbackContext;
            } else {
                callbackContext.error("unisound oralEvalSDK not initialized. ");
            }
            return true;
        } else if ("getLog".equals(action)) {
            if (this.oralEvalSDK != null) {
                // Answers at once with the log string of the last started instance.
                callbackContext.success(this.oralEvalSDK.getLog());
            } else {
                callbackContext.error("unisound oralEvalSDK not initialized. ");
            }
            return true;
        } else if ("setUid".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // getString turns a non-string value into its text, so a number 42 is stored as
                // "42".
                this.uid = args.getString(0);
                callbackContext.success();
            } else {
                callbackContext.error("uid cannot be null.");
            }
            return true;
        } else if ("setOnline_ip".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // Optional: while it is null, generateOralEvalSDKConfig leaves it out of the
                // config.
                this.online_ip = args.getString(0);
                callbackContext.success();
            } else {
                callbackContext.error("online_ip cannot be null.");
            }
            return true;
        } else if ("setVadEnable".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // org.json getBoolean accepts true/false or the strings "true"/"false". Any other
                // value throws JSONException, which leaves execute before success or error is
                // sent.
                Log.d(getClass().getSimpleName(), "will set vadEnable to " + args.getBoolean(0));
                this.vadEnable = args.getBoolean(0);
                callbackContext.success();
            } else {
                // args may be null here, in which case the log shows "null".
                Log.d(getClass().getSimpleName(), "set vadEnable failed " + args);
                callbackContext.error("vadEnable cannot be null.");
            }
            return true;
        } else if ("setVadBeforeMs".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // getInt truncates a fractional number, so 1500.9 is stored as 1500. There is no
                // range check, so zero or negative values reach the SDK as given.
                this.vadBeforeMs = args.getInt(0);
                callbackContext.success();
            } else {
                callbackContext.error("vadBeforeMs cannot be null.");
            }
            return true;
        } else if ("setVadAfterMs".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                this.vadAfterMs = args.getInt(0);
                callbackContext.success();
            } else {
                callbackContext.error("vadAfterMs cannot be null.");
            }
            return true;
        } else if ("set_useOfflineWhenFailedToConnectToServer".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // Also decides, when the plugin is destroyed, whether the offline SDK is cleaned
                // up.
                this.useOfflineWhenFailedToConnectToServer = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("useOfflineWhenFailedToConnectToServer cannot be null.");
            }
            return true;
        } else if ("setOralText".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                this.oralText = args.getString(0);
                callbackContext.success();
            } else {
                callbackContext.error("oralText cannot be null.");
            }
            return true;
        } else if ("setScoreAdjuest".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // Read as a double and narrowed to float, so a value such as 0.1 is stored as the
                // nearest float.
                this.scoreAdjuest = (float) args.getDouble(0);
                callbackContext.success();
            } else {
                callbackContext.error("scoreAdjuest cannot be null.");
            }
            return true;
        } else if ("setServiceType".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // Any string is accepted; "E" is the default set by resetOralEval.
                this.serviceType = args.getString(0);
                callbackContext.success();
            } else {
                callbackContext.error("serviceType cannot be null.");
            }
            return true;
        } else if ("setConnectTimeout".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                // Stored unchecked, like the VAD timings.
                this.connectTimeout = args.getInt(0);
                callbackContext.success();
            } else {
                callbackContext.error("connectTimeout cannot be null.");
            }
            return true;
        } else if ("setVolumeReport".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                this.volumeReport = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("volumeReport cannot be null.");
            }
            return true;
        } else if ("setAudioStream".equals(action)) {
            // Answers with an error without reading args, and audioStream keeps its value.
            callbackContext.error("not supported yet.");
            return true;
        } else if ("setMp3Audio".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                this.mp3Audio = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("mp3Audio cannot be null.");
            }
            return true;
        } else if ("setBufferLog".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                this.bufferLog = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("bufferLog cannot be null.");
            }
            return true;
        } else if ("setAsyncRecognize".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                this.asyncRecognize = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("asyncRecognize cannot be null.");
            }
            return true;
        } else if ("setRetry".equals(action)) {
            if (args != null && args.length() > 0 && !args.isNull(0)) {
                this.retry = args.getBoolean(0);
                callbackContext.success();
            } else {
                callbackContext.error("retry cannot be null.");
            }
            return true;
        } else if ("onVolumeCallback".equals(action)) {
            // No reply is sent now. The context stays pending until the matching SDK event and is
            // used for events of any later session until it is replaced.
            this.onVolumeCallbackContext = callbackContext;
            return true;
        } else if ("onStartCallback".equals(action)) {
            this.onStartCallbackContext = callbackContext;
            return true;
        } else if ("onStopCallback".equals(action)) {
            this.onStopCallbackContext = callbackContext;
            return true;
        } else if ("onErrorCallback".equals(action)) {
            this.onErrorCallbackContext = callbackContext;
            return true;
        } else if ("onAudioDataCallback".equals(action)) {
            this.onAudioDataCallbackContext = callbackContext;
            return true;
        } else if ("onOpusDataCallback".equals(action)) {
            this.onOpusDataCallbackContext = callbackContext;
            return true;
        } else if ("onAsyncResultCallback".equals(action)) {
            this.onAsyncResultCallbackContext = callbackContext;
            return true;
        } else if ("onStartOralEvalCallback".equals(action)) {
            this.onStartOralEvalCallbackContext = callbackContext;
            return true;
        }

        // Unknown actions fall through to false.
        return false;
    }

    /**
     * Cancels a running session the same way the cancel action does, handing the start caller to
     * canceledCallbackContext, then may release offline SDK resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.oralEvalSDK != null) {
            this.canceledCallbackContext = this.oralEvalCallbackContext;
            this.oralEvalSDK.cancel();
        }

        // Read at destroy time, so the flag's current value decides, not the value used by the
        // last start.
        if (this.useOfflineWhenFailedToConnectToServer) {
            OralEvalSDKFactory.cleanupOfflineSDK(cordova.getActivity().getApplicationContext());
        }
    }

    /**
     * Called only from initialize, so these defaults hold until a set* action changes them. uid
     * stays null, which makes start fail until setUid succeeds.
     */
    private void resetOralEval() {
        this.uid = null;
        this.online_ip = null;
        this.vadEnable = true;
        this.vadBeforeMs = 2000;
        this.vadAfterMs = 2000;
        this.useOfflineWhenFailedToConnectToServer = false;
        this.oralText = null;
        this.scoreAdjuest = 1f;
        this.serviceType = "E";
        this.connectTimeout = 1000;
        this.volumeReport = true;
        this.audioStream = null;
        this.mp3Audio = true;
        this.bufferLog = true;
        this.asyncRecognize = false;
        this.retry = false;

        // Cancels without moving the start caller into canceledCallbackContext, so onCancel
        // answers only whatever that field already holds.
        if (this.oralEvalSDK != null) {
            this.oralEvalSDK.cancel();
        }
    }

    /**
     * Builds a new StartConfig from the current fields on each start. Nullable settings are copied
     * only when they are set, so otherwise the StartConfig keeps its own values for them.
     */
    private OralEvalSDKFactory.StartConfig generateOralEvalSDKConfig(String oralText) {
        OralEvalSDKFactory.StartConfig config = new OralEvalSDKFactory.StartConfig(oralText);

        if (this.uid != null) {
            config.setUid(this.uid);
        }

        if (this.online_ip != null) {
            config.setOnline_ip(this.online_ip);
        }

        // Boolean and numeric settings are always copied, so the defaults from resetOralEval reach
        // the SDK even when no setter was called.
        config.setVadEnable(this.vadEnable);
        config.setVadBeforeMs(this.vadBeforeMs);
        config.setVadAfterMs(this.vadAfterMs);
        config.set_useOfflineWhenFailedToConnectToServer(this.useOfflineWhenFailedToConnectToServer);
        // "start" stores its own text here first, so setOralText's value never replaces it.
        if (this.oralText != null) {
            config.setOralText(this.oralText);
        }
        config.setServiceType(this.serviceType);
        config.setScoreAdjuest(this.scoreAdjuest);
        config.setConnectTimeout(this.connectTimeout);
        config.setVolumeReport(this.volumeReport);
        if (this.audioStream != null) {
            config.setAudioStream(this.audioStream);
        }
        config.setMp3Audio(this.mp3Audio);
        config.setBufferLog(this.bufferLog);
        config.setAsyncRecognize(this.asyncRecognize);
        config.setReTry(this.retry);

        return config;
    }

    /**
     * Forwards only the event to the onStart listener; the recorder session id is logged but not
     * passed on.
     */
    @Override
    public void onStart(IOralEvalSDK oralEvalSDK, int audioRecorderSessionId) {
        Log.d(getClass().getSimpleName(), "onStart: audioRecorderSessionId: " + audioRecorderSessionId);
        if (this.onStartCallbackContext != null) {
            this.onStartCallbackContext.success();
        }
    }

    /**
     * Turns the SDK error into a JSON object with category, errno and HTTP fields, then notifies
     * two parties: the onError listener and the latest start caller.
     */
    @Override
    public void onError(IOralEvalSDK oralEvalSDK, SDKError sdkError, IOralEvalSDK.OfflineSDKError offlineSDKError) {
        JSONObject error = null;
        JSONObject offlineError = null;
        JSONObject errorResult = null;
        // offline error details are currently not reported
        boolean reportOfflineError = false;

        try {

            // When sdkError is null nothing is added here and errorResult stays null, which
            // selects the "Empty response." messages below.
            if (sdkError != null) {
                error = new JSONObject();
                error.put("category", sdkError.category);
                error.put("errno", sdkError.errno);
                error.put("httpResponseCode", sdkError.httpResponseCode);
                error.put("httpErrorMessage", sdkError.httpErrorMessage);
                Log.d(getClass().getSimpleName(), "onError: error:" + sdkError);

                if (errorResult == null) {
                    errorResult = new JSONObject();
                }
                errorResult.put("error", error);
            }

            if (reportOfflineError) {
                offlineError = new JSONObject();
                offlineError.put("errno", offlineSDKError.getCode());
                switch (offlineSDKError.getCode()) {
                    case -5:
                        offlineError.put("message", "OUT_OF_MEMORY");
                        break;
                    case 1:
                        offlineError.put("message", "CANNT_WRITE_DIR");
                        break;
                    case 2:
                        offlineError.put("message", "WRONG_MODEL");
                        break;
                    case -4:
                        offlineError.put("message", "WRONG_DATA");
                        break;
                    case -3:
                        offlineError.put("message", "WRONG_REFERENCE");
                        break;
                    case -2:
                        offlineError.put("message", "WRONG_STATE");
                        break;
                    case -1:
                        offlineError.put("message", "UNKNOWN");
                        break;
                    case 0:
                        offlineError.put("message", "NOERROR");
                        break;
                    case -6:
                        offlineError.put("message", "OUT_OF_VOC");
                        break;
                    case -9:
                        offlineError.put("message", "EXPIR");
                        break;
                    case -7:
                        offlineError.put("message", "TEXT_TOO_LONG");
                        break;
                    case -8:
                        offlineError.put("message", "TEXT_EMPTY");
                        break;
                    case -100:
                        offlineError.put("message", "TIMEOUT");
                        break;
                    default:
                        offlineError.put("message", "DEFAULT_UNKNOWN");
                        break;
                }
                Log.d(getClass().getSimpleName(), "onError: offlineError:" + offlineSDKError);

                if (errorResult == null) {
                    errorResult = new JSONObject();
                }
                errorResult.put("offlineError", offlineError);
            }
        } catch (JSONException e) {
            Log.d(getClass().getSimpleName(), "onError JSON parse exception", e);
        }

        // The listener gets the error object through success, so its JavaScript side sees it as a
        // normal result. The start caller gets the same object through error.
        if (this.onErrorCallbackContext != null) {
            if (errorResult != null) {
                this.onErrorCallbackContext.success(error);
            } else {
                this.onErrorCallbackContext.error("Empty response.");
            }
        }
        if (this.oralEvalCallbackContext != null) {
            if (errorResult != null) {
                this.oralEvalCallbackContext.error(error);
            } else {
                this.oralEvalCallbackContext.error("Empty response.");
            }
        }
    }

    /**
     * Reports completion to the stop context, then uses endReason and vadEnable to decide whether
     * the start caller gets the result or an error.
     */
    @Override
    public void onStop(IOralEvalSDK oralEvalSDK, String result, boolean isOffline, String url, IOralEvalSDK.EndReason endReason) {
        Log.d(getClass().getSimpleName(), "onStop: result: " + result);
        Log.d(getClass().getSimpleName(), "onStop: isOffline: " + isOffline);
        Log.d(getClass().getSimpleName(), "onStop: url: " + url);
        Log.d(getClass().getSimpleName(), "onStop: stopType: " + endReason);
        // Sends success with no payload; only the start caller below receives the result.
        if (this.onStopCallbackContext != null) {
            this.onStopCallbackContext.success();
        }

        if (this.oralEvalCallbackContext != null) {
            // && binds tighter than ||, so with a non-null endReason this succeeds when VAD is on,
            // when the reason is VoiceEnd or InputStreamEnd, or when VAD is off and the reason is
            // UserAction. For example, VAD off with NoVoice fails all four tests and takes the
            // next branch.
            if (endReason != null && (!this.vadEnable && endReason.equals(IOralEvalSDK.EndReason.UserAction) || endReason.equals(IOralEvalSDK.EndReason.VoiceEnd) || endReason.equals(IOralEvalSDK.EndReason.InputStreamEnd) || this.vadEnable)) {
                try {
                    Log.d(getClass().getSimpleName(), "will call oralEvalCallbackContext with success.");
                    // The result string is placed in the "result" field as it arrives, without
                    // being parsed here, next to isOffline and url.
                    JSONObject resultJSON = new JSONObject();
                    resultJSON.put("result", result);
                    resultJSON.put("isOffline", isOffline);
                    resultJSON.put("url", url);
                    this.oralEvalCallbackContext.success(resultJSON);
                } catch (JSONException e) {
                    Log.d(getClass().getSimpleName(), "onStop JSON parse exception", e);
                    this.oralEvalCallbackContext.error("oral eval result json parse error.");
                }
            } else if (endReason != null && !this.vadEnable && endReason.equals(IOralEvalSDK.EndReason.NoVoice)) {
                Log.d(getClass().getSimpleName(), "oral eval cannot detect.");
                this.oralEvalCallbackContext.error("oral eval cannot detect.");
            } else {
                Log.d(getClass().getSimpleName(), "no content.");
                this.oralEvalCallbackContext.error("no content.");
            }
        } else {
            Log.d(getClass().getSimpleName(), "oralEvalCallbackContext is null.");
        }
    }

    /**
     * Forwards each volume level to the volume listener as a plain integer result.
     */
    @Override
    public void onVolume(IOralEvalSDK oralEvalSDK, int vol) {
        Log.d(getClass().getSimpleName(), "onVolume: " + vol);
        if (this.onVolumeCallbackContext != null) {
            this.onVolumeCallbackContext.success(vol);
        }
    }

    /**
     * Sends the whole buffer together with offset and len, so the receiver must take len bytes
     * starting at offset itself. The keys match onOpusData, including "opusData".
     */
    @Override
    public void onAudioData(IOralEvalSDK oralEvalSDK, byte[] buffer, int offset, int len) {
        Log.d(getClass().getSimpleName(), "onAudioData: called.");
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("opusData", buffer);
        result.put("offset", offset);
        result.put("len", len);
        if (this.onAudioDataCallbackContext != null) {
            this.onAudioDataCallbackContext.success(new JSONObject(result));
        }
    }

    /**
     * Uses the same packaging as onAudioData but sends to the Opus data listener.
     */
    @Override
    public void onOpusData(IOralEvalSDK oralEvalSDK, byte[] buffer, int offset, int len) {
        Log.d(getClass().getSimpleName(), "onOpusData: called.");
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("opusData", buffer);
        result.put("offset", offset);
        result.put("len", len);
        if (this.onOpusDataCallbackContext != null) {
            this.onOpusDataCallbackContext.success(new JSONObject(result));
        }
    }

    /**
     * Forwards the SDK string unchanged to the async result listener; the start caller is not
     * involved.
     */
    @Override
    public void onAsyncResult(IOralEvalSDK oralEvalSDK, String s) {
        Log.d(getClass().getSimpleName(), "onAsyncResult: " + s);
        if (this.onAsyncResultCallbackContext != null) {
            this.onAsyncResultCallbackContext.success(s);
        }
    }

    /**
     * Answers the cancel caller with success and the cancelled start caller with error. Neither
     * field is cleared here.
     */
    @Override
    public void onCancel() {
        Log.d(getClass().getSimpleName(), "onCancel called.");
        if (this.onCancelCallbackContext != null) {
            this.onCancelCallbackContext.success();
        }

        if (this.canceledCallbackContext != null) {
            this.canceledCallbackContext.error("oraleval canceled.");
        }
    }

    /**
     * Takes no arguments, so the listener gets a success with no payload.
     */
    @Override
    public void onStartOralEval() {
        Log.d(getClass().getSimpleName(), "onStartOralEval called.");
        if (this.onStartOralEvalCallbackContext != null) {
            this.onStartOralEvalCallbackContext.success();
        }
    }
}
