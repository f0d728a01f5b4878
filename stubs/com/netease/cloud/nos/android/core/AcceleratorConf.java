// Stand-in for the NOS (object store) Android upload SDK's AcceleratorConf, which no registry
// serves. Holds the settings of the small HTTP uploader in this package.
package com.netease.cloud.nos.android.core;

public class AcceleratorConf {
    /** System property that names the upload host, e.g. http://localhost:8089 */
    public static final String PROP_UPLOAD_HOST = "nos.upload.host";
    public static final String DEFAULT_UPLOAD_HOST = "http://localhost:8089";

    private String uploadHost = System.getProperty(PROP_UPLOAD_HOST, DEFAULT_UPLOAD_HOST);
    private int chunkSize = 128 * 1024;
    private int connectionTimeout = 10 * 1000;
    private int soTimeout = 30 * 1000;

    public String getUploadHost() {
        return uploadHost;
    }

    public void setUploadHost(String uploadHost) {
        this.uploadHost = uploadHost;
    }

    public int getChunkSize() {
        return chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public int getSoTimeout() {
        return soTimeout;
    }
}
