// Stand-in for the upload progress listener of the app's multipart requests, in httpmime's package;
// no served httpmime (org.apache.httpcomponents:httpmime) has it. The app's request bodies call it
// as bytes go out (task/network/base/FileRequestBody, StringFileRequestBody and
// task/network/ProgressRequestBody).
package org.apache.http.entity.mime;

public interface MultipartUploadListener {
    /**
     * Called after each chunk of the request body is written.
     *
     * @param bytes the number of bytes written by this chunk (not a running total)
     */
    void onUploaded(long bytes);
}
