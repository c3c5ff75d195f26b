/*
 * Receives the outcome of an upload token query: either the raw response or error details.
 */
package com.im.imlogic.uploader;

public interface IMUploadTokenListener {
    void onIMUploadTokenQuerySuccessed(Object response);
    void onIMUploadTokenFailed(int errorType, String errorDesc, int errorCode, String errorMessage);
}
