/*
 * Callbacks through which an upload reports progress, success, or failure with an error type,
 * reason, code and message, each time passing its IMUploaderContext.
 */
package com.im.imlogic.uploader;

public interface IMUploadListener {
    void onIMUploadProgress(IMUploaderContext context);
    void onIMUploadSuccessed(IMUploaderContext context);
    void onIMUploadFailed(IMUploaderContext context,
                          int errorType,
                          String errorReason,
                          int errorCode,
                          String errorMessage);
}
