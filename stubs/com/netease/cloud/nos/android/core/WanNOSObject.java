// Stand-in for the NOS (object store) Android upload SDK's WanNOSObject, which no registry serves:
// the target of one upload (token, bucket, object name).
package com.netease.cloud.nos.android.core;

public class WanNOSObject {
    private String uploadToken;
    private String nosBucketName;
    private String nosObjectName;

    public String getUploadToken() {
        return uploadToken;
    }

    public void setUploadToken(String uploadToken) {
        this.uploadToken = uploadToken;
    }

    public String getNosBucketName() {
        return nosBucketName;
    }

    public void setNosBucketName(String nosBucketName) {
        this.nosBucketName = nosBucketName;
    }

    public String getNosObjectName() {
        return nosObjectName;
    }

    public void setNosObjectName(String nosObjectName) {
        this.nosObjectName = nosObjectName;
    }
}
