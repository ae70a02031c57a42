/*
 * Stand-in for the oral-evaluation SDK, which no registry serves. It evaluates no speech: it has
 * no recorder, engine or server, and keeps only the members that the Cordova plugin calls.
 */
package com.unisound.edu.oraleval.sdk.sep15;

/** One evaluation session, as OralEvalSDKFactory.start returns it. */
public interface IOralEvalSDK {

    /** Ends the session; ICallback.onStop follows. */
    void stop();

    /** Drops the session; ICallback.onCancel follows. */
    void cancel();

    /** The session's log when the config had bufferLog on, else "". */
    String getLog();

    /** Why a session ended, as onStop reports it. */
    enum EndReason {
        UserAction, VoiceEnd, InputStreamEnd, NoVoice
    }

    /** The offline engine's error codes. */
    enum OfflineSDKError {
        NOERROR(0), UNKNOWN(-1), WRONG_STATE(-2), WRONG_REFERENCE(-3), WRONG_DATA(-4),
        OUT_OF_MEMORY(-5), OUT_OF_VOC(-6), TEXT_TOO_LONG(-7), TEXT_EMPTY(-8), EXPIR(-9),
        CANNT_WRITE_DIR(1), WRONG_MODEL(2), TIMEOUT(-100);

        private final int code;

        OfflineSDKError(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /** A session's events; each comes later on the main looper, never inside the call that caused it. */
    interface ICallback {
        void onStart(IOralEvalSDK oralEvalSDK, int audioRecorderSessionId);

        void onError(IOralEvalSDK oralEvalSDK, SDKError sdkError, OfflineSDKError offlineSDKError);

        void onStop(IOralEvalSDK oralEvalSDK, String result, boolean isOffline, String url, EndReason endReason);

        void onVolume(IOralEvalSDK oralEvalSDK, int vol);

        void onAudioData(IOralEvalSDK oralEvalSDK, byte[] buffer, int offset, int len);

        void onOpusData(IOralEvalSDK oralEvalSDK, byte[] buffer, int offset, int len);

        void onAsyncResult(IOralEvalSDK oralEvalSDK, String s);

        void onCancel();

        void onStartOralEval();
    }
}
