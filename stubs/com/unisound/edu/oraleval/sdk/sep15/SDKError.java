/*
 * Stand-in for the oral-evaluation SDK, which no registry serves. It evaluates no speech: it has
 * no recorder, engine or server, and keeps only the members that the Cordova plugin calls.
 */
package com.unisound.edu.oraleval.sdk.sep15;

/** An error that a session reports through ICallback.onError. */
public class SDKError {
    public final String category;
    public final int errno;
    public final int httpResponseCode;
    public final String httpErrorMessage;

    public SDKError(String category, int errno, int httpResponseCode, String httpErrorMessage) {
        this.category = category;
        this.errno = errno;
        this.httpResponseCode = httpResponseCode;
        this.httpErrorMessage = httpErrorMessage;
    }

    @Override
    public String toString() {
        return "SDKError{category=" + category + ", errno=" + errno + ", httpResponseCode=" + httpResponseCode
                + ", httpErrorMessage=" + httpErrorMessage + "}";
    }
}
