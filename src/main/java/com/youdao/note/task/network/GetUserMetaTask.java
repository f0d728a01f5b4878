/*
 * Fetches the user's metadata, then enriches it before the result is posted. It runs a payment
 * query synchronously to set senior-account status and deadline, carries the last sync time over
 * from the stored meta, and flags the app to prepare recovery data when the meta asks for it. Both
 * constructors request multilevel support; the second also sends the forceIncrement flag.
 */
package com.youdao.note.task.network;

import com.youdao.note.YNoteApplication;
import com.youdao.note.data.PaymentStatus;
import com.youdao.note.data.UserMeta;
import com.youdao.note.task.network.base.FormPostHttpRequest;
import com.youdao.note.utils.network.NetworkUtils;

import org.json.JSONException;

public class GetUserMetaTask extends FormPostHttpRequest<UserMeta> {

    public GetUserMetaTask() {
        super(NetworkUtils.getYNoteMAPI("user", "get", null), new Object[] {
                "multilevelEnable",true,

        });
    }
    //强制服务器端增长笔记本版本号
    public GetUserMetaTask(boolean foreIncreaseServerNBVersion){
        super(NetworkUtils.getYNoteMAPI("user", "get", null), new Object[] {
                "multilevelEnable",true,
                FORCE_INCREASE_NB_VERSION, foreIncreaseServerNBVersion
        });
    }
    
    private static final String FORCE_INCREASE_NB_VERSION = "forceIncrement";

    @Override
    public UserMeta handleResponse(String json) throws JSONException {
        UserMeta userMeta = UserMeta.fromJsonString(json);
        return userMeta;
    }

    @Override
    protected void handleResultBeforePostIfNeed(UserMeta userMeta) {
        QueryPaymentTask task = new QueryPaymentTask();
        // The payment query reuses this task's cookie, when one is set, so it runs under the same
        // session.
        if (mCookie != null) {
            task.setCookie(mCookie);
        }
        PaymentStatus paymentStatus = task.syncExecute();
        // Payment fields are applied only when the query succeeded; otherwise the meta keeps what
        // the server sent.
        if (userMeta != null && task.isSucceed()) {
            userMeta.setIsSeniorAccount(paymentStatus.isPU());
            userMeta.setSeniorAccountDeadLine(paymentStatus.end);
        }
        UserMeta oldMeta = YNoteApplication.getInstance().getDataSource()
                .getUserMeta();
        if (userMeta != null && oldMeta != null) {
            // Copied from the stored meta so the fresh meta keeps the locally recorded sync time.
            userMeta.setLastSynceTime(oldMeta.getLastSynceTime());
        }
        if (userMeta != null && userMeta.needRecoverDataToServer()) {
            YNoteApplication.getInstance().updateNeedPrepareRecoverDataToServerState(true);
        }
    }
}
