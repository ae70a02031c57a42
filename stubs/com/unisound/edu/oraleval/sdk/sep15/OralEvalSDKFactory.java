/*
 * Stand-in for the oral-evaluation SDK, which no registry serves. It evaluates no speech: it has
 * no recorder, engine or server, and keeps only the members that the Cordova plugin calls.
 */
package com.unisound.edu.oraleval.sdk.sep15;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Starts evaluation sessions. */
public final class OralEvalSDKFactory {

    private OralEvalSDKFactory() {
    }

    /** Starts a session with the config; its events go to the callback on the main looper. */
    public static IOralEvalSDK start(Context context, StartConfig config, IOralEvalSDK.ICallback callback) {
        return new Session(config, callback);
    }

    /** The stand-in holds no offline engine, so there is nothing to release. */
    public static void cleanupOfflineSDK(Context context) {
    }

    /** A session's settings, kept by name in the order they were set. */
    public static class StartConfig {
        final Map<String, Object> settings = new LinkedHashMap<>();

        public StartConfig(String oralText) {
            settings.put("oralText", oralText);
        }

        public void setUid(String uid) {
            settings.put("uid", uid);
        }

        public void setOnline_ip(String online_ip) {
            settings.put("online_ip", online_ip);
        }

        public void setVadEnable(boolean vadEnable) {
            settings.put("vadEnable", vadEnable);
        }

        public void setVadBeforeMs(int vadBeforeMs) {
            settings.put("vadBeforeMs", vadBeforeMs);
        }

        public void setVadAfterMs(int vadAfterMs) {
            settings.put("vadAfterMs", vadAfterMs);
        }

        public void set_useOfflineWhenFailedToConnectToServer(boolean useOffline) {
            settings.put("useOfflineWhenFailedToConnectToServer", useOffline);
        }

        public void setOralText(String oralText) {
            settings.put("oralText", oralText);
        }

        public void setServiceType(String serviceType) {
            settings.put("serviceType", serviceType);
        }

        public void setScoreAdjuest(float scoreAdjuest) {
            settings.put("scoreAdjuest", scoreAdjuest);
        }

        public void setConnectTimeout(int connectTimeout) {
            settings.put("connectTimeout", connectTimeout);
        }

        public void setVolumeReport(boolean volumeReport) {
            settings.put("volumeReport", volumeReport);
        }

        public void setAudioStream(InputStream audioStream) {
            settings.put("audioStream", audioStream);
        }

        public void setMp3Audio(boolean mp3Audio) {
            settings.put("mp3Audio", mp3Audio);
        }

        public void setBufferLog(boolean bufferLog) {
            settings.put("bufferLog", bufferLog);
        }

        public void setAsyncRecognize(boolean asyncRecognize) {
            settings.put("asyncRecognize", asyncRecognize);
        }

        public void setReTry(boolean reTry) {
            settings.put("reTry", reTry);
        }
    }

    /** One session: it logs its config and calls, and answers each call with its event. */
    private static final class Session implements IOralEvalSDK {
        private static int lastSessionId;

        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final StringBuilder log = new StringBuilder("start\n");
        private final StartConfig config;
        private final ICallback callback;

        Session(StartConfig config, ICallback callback) {
            this.config = config;
            this.callback = callback;
            for (Map.Entry<String, Object> setting : config.settings.entrySet()) {
                log.append(setting.getKey()).append('=').append(setting.getValue()).append('\n');
            }
            Object oralText = config.settings.get("oralText");
            if (oralText == null || oralText.toString().isEmpty()) {
                OfflineSDKError textEmpty = OfflineSDKError.TEXT_EMPTY;
                SDKError error = new SDKError("oralText", textEmpty.getCode(), 0, "the text to evaluate is empty");
                mainHandler.post(() -> callback.onError(this, error, textEmpty));
            } else {
                int sessionId = ++lastSessionId;
                mainHandler.post(() -> {
                    callback.onStart(this, sessionId);
                    callback.onStartOralEval();
                });
            }
        }

        @Override
        public void stop() {
            log.append("stop\n");
            JSONObject result = new JSONObject();
            try {
                for (String name : new String[] {"oralText", "uid", "serviceType", "scoreAdjuest"}) {
                    result.put(name, config.settings.get(name));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            mainHandler.post(() -> callback.onStop(this, result.toString(), false, null, EndReason.UserAction));
        }

        @Override
        public void cancel() {
            log.append("cancel\n");
            mainHandler.post(callback::onCancel);
        }

        @Override
        public String getLog() {
            log.append("getLog\n");
            return Boolean.TRUE.equals(config.settings.get("bufferLog")) ? log.toString() : "";
        }
    }
}
