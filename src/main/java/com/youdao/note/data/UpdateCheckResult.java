/*
 * Carries what the update check found: whether a newer version exists, its download url and
 * feature text. The version name is not taken by either constructor and is filled only through
 * setNewVersionName.
 */
package com.youdao.note.data;

/**
 * Result of the update check. The no-argument form means no newer version was found.
 */
public class UpdateCheckResult extends BaseData {
    private static final long serialVersionUID = 4630542718840637385L;

    private boolean newVersionFound;
    private String updateUrl;
    private String newFeatures;
    private String newVersionName;

    /**
     * Not found, with url and features null.
     */
    public UpdateCheckResult() {
        this(false, null, null);
    }

    public UpdateCheckResult(boolean newVersionFound, String updateUrl, String newFeatures) {
        this.newVersionFound = newVersionFound;
        this.updateUrl = updateUrl;
        this.newFeatures = newFeatures;
    }

    public boolean isNewVersionFoun() {
        return newVersionFound;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public String getNewFeatures() {
        return newFeatures;
    }

    public String getNewVersionName() {
        return newVersionName;
    }

    public void setNewVersionName(String newVersionName) {
        this.newVersionName = newVersionName;
    }
}
