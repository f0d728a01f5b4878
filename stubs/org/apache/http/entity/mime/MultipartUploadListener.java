// Stands in for the upload progress listener that the app's patched httpmime carried; no served
// httpmime (org.apache.httpcomponents:httpmime) has it. The app's request bodies call it as bytes go
// out (task/network/base/FileRequestBody, StringFileRequestBody and ProgressRequestBody).
package org.apache.http.entity.mime;

public interface MultipartUploadListener {
    /**
     * Called after each chunk of the request body is written.
     *
     * @param bytes the number of bytes written by this chunk (not a running total)
     */
    void onUploaded(long bytes);
}
