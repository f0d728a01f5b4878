/*
 * Loads an organization's avatar bitmap. A missing photo value is resolved by looking the
 * organization up in the local data source, and the server is queried only when no local record
 * exists. A fetched organization replaces mOrg, so the cache path and the download below use its
 * data. With a photo value, the cached file is downloaded if it is missing and the network is up,
 * then decoded at 100 by 100. Without one, or on any exception, the default group drawable is
 * returned. syncExecute runs inline, and executeTask starts the work asynchronously.
 */
package com.youdao.note.task.local;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.youdao.corp.R;
import com.youdao.note.YNoteApplication;
import com.youdao.note.data.organization.Organization;
import com.youdao.note.task.AsyncTaskWithExecuteResult;
import com.youdao.note.task.network.DownloadGroupPhotoTask;
import com.youdao.note.task.network.org.GetOrgTask;
import com.youdao.note.task.network.org.GetOrgWithApplicantTask;
import com.youdao.note.ui.config.Consts;
import com.youdao.note.utils.image.ImageUtils;
import com.youdao.note.utils.io.FileUtils;

public class LoadOrgPhotoTask extends AsyncTaskWithExecuteResult<Organization, Long, Bitmap>
        implements Consts.DATA_TYPE, ILoadGroupIconTask {
    private static final int DEFAULT_WIDTH = 100;
    private static final int DEFAULT_HEIGHT = 100;
    private Organization mOrg;
    /**
     * Optional applicant ID. When it is set, the server fetch uses the applicant-aware request
     * instead of the plain one.
     */
    private String mApplicantId;

    public LoadOrgPhotoTask(Organization organization) {
        mOrg = organization;
    }

    public LoadOrgPhotoTask(Organization organization, String applicantId) {
        mOrg = organization;
        mApplicantId = applicantId;
    }

    @Override
    protected Bitmap innerRun(Organization... params) throws Exception {
        Bitmap bitmap;
        YNoteApplication application = YNoteApplication.getInstance();

        try {
            String photoPath = mOrg.getOrgPhoto();
            if (TextUtils.isEmpty(photoPath)) {
                long orgId = mOrg.getId();
                Organization tmpOrg = application.getDataSource().getOrgById(orgId);
                // A local hit leaves photoPath empty, which leads to the default drawable further
                // down.
                if(tmpOrg == null) {
                    Organization fetchedOrg;
                    if (mApplicantId != null) {
                        GetOrgWithApplicantTask task = new GetOrgWithApplicantTask(orgId, mApplicantId);
                        fetchedOrg = task.syncExecute();
                    } else {
                        GetOrgTask getOrgTask = new GetOrgTask(orgId);
                        fetchedOrg = getOrgTask.syncExecute();
                    }
                    // A null result from either request keeps photoPath empty, so execution falls
                    // through to the default drawable.
                    if (fetchedOrg != null) {
                        photoPath = fetchedOrg.getOrgPhoto();
                        mOrg = fetchedOrg;
                    }
                }
            }
            if (!TextUtils.isEmpty(photoPath)) {
                // Reads mOrg after any replacement, so the relative path belongs to the fetched
                // organization when one was fetched.
                String filePath = application.getDataSource().getOrgInfoCache()
                        .getAbsolutePath(mOrg.genPhotoRelativePath());
                if (!FileUtils.exist(filePath) && application.isNetworkAvailable()) {
                    // The organization is handed to the same download task used for group photos.
                    DownloadGroupPhotoTask task = new DownloadGroupPhotoTask(mOrg);
                    task.syncExecute();
                }
                bitmap = ImageUtils.getBitmapFromUri(filePath, DEFAULT_WIDTH, DEFAULT_HEIGHT, true);
            } else {
                bitmap = ImageUtils.getBitmapFromRes(R.drawable.group_image_default);
            }
        } catch (Exception e) {
            bitmap = ImageUtils.getBitmapFromRes(R.drawable.group_image_default);
        }
        return bitmap;
    }

    @Override
    protected void onSucceed(Bitmap result) {

    }

    @Override
    protected void onFailed(Exception e) {

    }

    @Override
    protected Bitmap syncExecute() {
        Bitmap result = doInBackground();
        onPostExecute(result);
        return result;
    }

    @Override
    public void executeTask() {
        execute();
    }
}
