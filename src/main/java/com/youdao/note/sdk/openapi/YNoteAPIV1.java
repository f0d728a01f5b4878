/*
 * Client side of an app-to-app open API. It checks the target package (YNOTE_PACKAGE_NAME) by
 * comparing its signing certificate with a stored string, reads settings and note metadata from
 * that app's content provider, launches its entry activity with request bundles, and talks to its
 * bound service over Messenger. Most public methods first call isYNoteAppInstalled, which is the
 * signature check, so a package with that name but another certificate counts as absent. The
 * messaging methods depend on bindYNoteOpenService having connected: mMessenger stays null until
 * onServiceConnected runs, and while it is null those methods send nothing and their listeners are
 * never called.
 */
package com.youdao.note.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * YNoteAPI implementation.
 */
public class YNoteAPIV1 implements IYNoteAPI {

    /**
     * Expected signing certificate in the form returned by Signature.toCharsString();
     * checkYNoteSignature compares each installed signature against it.
     */
    private final String YNOTE_SIGNATURE = "3082021930820182a00302010202044e79b89a300d06092a864886f70d01010505003050310f300d06035504080c06e58c97e4baac310f300d06035504070c06e58c97e4baac31153013060355040a0c0ce7bd91e69893e69c89e9819331153013060355040b0c0ce7bd91e69893e69c89e981933020170d3131303932313130313234325a180f32303631303930383130313234325a3050310f300d06035504080c06e58c97e4baac310f300d06035504070c06e58c97e4baac31153013060355040a0c0ce7bd91e69893e69c89e9819331153013060355040b0c0ce7bd91e69893e69c89e9819330819f300d06092a864886f70d010101050003818d0030818902818100b16e8818d99c7f08624fbe86b633b1757eee788d999107417ec901bd02c4b964324930589b2c5f02aeed74526ac113b10935b0b4f320be187028cf7baa006cf88ac144695318bcd027befb37db3fe1daa4c6453db7690199764c568da7fb4f57e7aa61cf65688ca3ac3e0bc31c137a04053a9c7e93711230b680a5ae55000a590203010001300d06092a864886f70d010105050003818100b12421613918efe9e9eb8e78a5b2f00820f0cd9ad51a914cd2ddfdeaafb2beb2bfd7829b23cf0198b20c0e3746e281fe474206aadd380e882eae3918a7157812106486e515b0d5f6951e56f81670ca9de6047965182baebaf4d90dfafa16bca7880c9d9f0737039b3a92c1bbdcbd8a02156b5ef8f46d526a7a3fa7e0cff4e0ed";
    private final String YNOTE_API_VERSION_STRING = "ynote_api_version";
    /**
     * Columns requested from both content URIs; "value" is later looked up by name in the cursor.
     */
    private final String[] SHARE_PREFERENCES_PROJECTION = new String[] { "key", "value" };

    private static final String YNOTE_PACKAGE_NAME = "com.youdao.note";

    private static final Uri SHARE_PREFERENCES_URI = Uri.parse("content://com.youdao.note.openapi.plugin.share/sharedpreference");
    private static final Uri NOTEBOOK_URI = Uri.parse("content://com.youdao.note.openapi.plugin.share/notebook");

    private static final String ACTION_REGISTER_APP = "com.youdao.note.openapi.Intent.ACTION_REGISTER";
    private static final String ACTION_UNREGISTER_APP = "com.youdao.note.openapi.Intent.ACTION_UNREGISTER";

    private Messenger mMessenger = null;
    /**
     * Created on the thread that constructs this object, and every reply handler reuses its
     * looper, so replies arrive on that thread; construction therefore needs a thread that has a
     * Looper.
     */
    private Handler mHandler = new Handler();
    private IYNoteOpenServiceBoundListener mOpenServiceBindListener;

    /**
     * Sets mMessenger once the bind completes, then notifies the listener given to
     * bindYNoteOpenService. A disconnect clears both, so if the service reconnects, mMessenger is
     * restored but no listener is told until bindYNoteOpenService is called again.
     */
    private ServiceConnection ynoteOpenServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMessenger = new Messenger(service);
            if (mOpenServiceBindListener != null) {
                mOpenServiceBindListener.onBind();
            }
        }
        public void onServiceDisconnected(ComponentName name) {
            mOpenServiceBindListener = null;
            mMessenger = null;
        }
    };

    private Context mContext;
    private String mUserCode;

    /**
     * The context is used for package lookups, content queries, broadcasts, activity starts and
     * binding; userCode goes into every set of verification extras.
     */
    public YNoteAPIV1(Context context, String userCode) {
        mContext = context;
        mUserCode = userCode;
    }

    /**
     * True as soon as any one certificate matches. A null array would throw here, and the caller's
     * catch turns that into false.
     */
    private boolean checkYNoteSignature(Signature[] signatures) {
        boolean valid = false;
        for(Signature signature : signatures) {
            if(YNOTE_SIGNATURE.equals(signature.toCharsString())){
                valid = true;
                break;
            }
        }
        return valid;
    }

    @Override
    public final boolean isYNoteAppInstalled() {
        boolean ret = false;
        if (mContext != null) {
            try {
                PackageManager pm = mContext.getPackageManager();
                // Throws NameNotFoundException when the package is absent; the catch below maps
                // that, and any other failure, to false.
                PackageInfo localPackageInfo = pm.getPackageInfo(YNOTE_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
                // check signatures
                ret = checkYNoteSignature(localPackageInfo.signatures);
            } catch (Exception e) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * get the version of YNote API supported, it is used to check if YNote supports current API
     * @return max value of Integer if YNote doesn't exist
     */
    @Override
    public final int getSupportAPIVersion() {
        // Integer.MAX_VALUE is returned when the app is missing, the query gives no cursor or no
        // row, or the stored value isn't a number.
        int version = Integer.MAX_VALUE;
        if (isYNoteAppInstalled()) {
            Cursor cursor = mContext.getContentResolver().query(SHARE_PREFERENCES_URI, SHARE_PREFERENCES_PROJECTION,
                    "key = '" + YNOTE_API_VERSION_STRING + "'", null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String value = cursor.getString(cursor.getColumnIndex("value"));
                        // A non-numeric value makes Integer.valueOf throw NumberFormatException;
                        // it is caught below and the default is kept.
                        version = Integer.valueOf(value);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        return version;
    }

    @Override
    public final boolean isYNoteAppSupportAPI() {
        // True only when the reported version is at most 1. A reported 1 gives true and 2 gives
        // false; a missing app reports MAX_VALUE, so the result is false.
        return 1 >= getSupportAPIVersion();
    }

    @Override
    public final boolean openYNoteApp() {
        boolean response = false;
        if (isYNoteAppInstalled()) {
            try {
                // Any failure in getting or starting the launch intent is caught below and
                // reported as false.
                Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(YNOTE_PACKAGE_NAME);
                mContext.startActivity(launchIntent);
                response = true;
            }catch (Exception e) {
                response = false;
            }
        }
        return response;
    }

    @Override
    public final void registerApp() {
        if (isYNoteAppInstalled()) {
            // The broadcast goes out only when the signature check passes; nothing reports whether
            // the other app received it.
            sendBroadcastAction(ACTION_REGISTER_APP);
        }
    }

    @Override
    public final void unregisterApp() {
        if (isYNoteAppInstalled()) {
            sendBroadcastAction(ACTION_UNREGISTER_APP);
        }
    }

    @Override
    public boolean isRegistered() {
        if (isYNoteAppInstalled()) {
            // A row keyed by this app's package name with value 'registered' counts as registered.
            // The early return still runs the finally, so the cursor is closed.
            Cursor cursor = mContext.getContentResolver().query(SHARE_PREFERENCES_URI, SHARE_PREFERENCES_PROJECTION,
                    "key = '" + mContext.getPackageName() + "' and value = 'registered'", null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

    /**
     * Always returns true, and registerApp and unregisterApp ignore the result.
     */
    private boolean sendBroadcastAction(String _action) {
        Intent intent = new Intent(_action);
        addVerificationParam(intent);
        mContext.sendBroadcast(intent);
        return true;
    }

    /**
     * Broadcasts, requests and service binds all get these four extras: API version 1, the
     * caller's package, mUserCode, and an MD5 checksum over mUserCode, the caller's package and
     * YNOTE_PACKAGE_NAME joined in that order.
     */
    private void addVerificationParam(Intent _intent) {
        _intent.putExtra("ynote_openapi_version", 1);
        _intent.putExtra("ynote_openapi_userPackageName", mContext.getPackageName());
        _intent.putExtra("ynote_openapi_userCode", mUserCode);
        _intent.putExtra("ynote_openapi_userCheckSum", getDigestStr(mUserCode + mContext.getPackageName() + YNOTE_PACKAGE_NAME));
    }

    /**
     * Lower-case hex MD5 of the input's bytes in the platform default charset. Each byte is masked
     * to 0..255 and printed as two digits; for example, byte -1 becomes 255, written "ff", so the
     * result has 32 characters. If MD5 is unavailable, the input is returned unchanged.
     */
    private String getDigestStr(String input) {
        String digest = input;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());
            byte[] byteDigest = md.digest();
            StringBuilder buf = new StringBuilder();
            for(int i = 0; i < byteDigest.length; i++) {
                int tempInt = byteDigest[i] & 0xff;
                buf.append(String.format("%02x", tempInt));
            }
            digest = buf.toString();
        } catch (NoSuchAlgorithmException e) {
            ;
        }

        return digest;
    }

    @Override
    public final boolean sendRequest(BaseMessage request) {
        boolean response = false;
        if (isYNoteAppInstalled()) {
            Bundle bundle = new Bundle();
            // The request writes its own fields into the bundle. The bundle is merged into the
            // intent after the verification extras, so a request key with the same name as one of
            // them would replace it.
            request.toBundle(bundle);

            Intent intent = new Intent();
            intent.setClassName( YNOTE_PACKAGE_NAME , "com.youdao.note.openapi.YNoteEntryActivity");
            addVerificationParam(intent);
            intent.putExtras(bundle);
            // NEW_TASK lets a non-Activity context start the activity, and together with
            // MULTIPLE_TASK each launch may open its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                mContext.startActivity(intent);
                response = true;
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
        return response;
    }

    @Override
    public final boolean sendResponse(BaseMessage response) {
        // Sends nothing and returns true for any input.
        return true;
    }

    @Override
    public final boolean bindYNoteOpenService(IYNoteOpenServiceBoundListener listener) {
        Intent intent = new Intent("com.youdao.note.export.service.ynoteopenservice");
        intent.setPackage(YNOTE_PACKAGE_NAME);
        addVerificationParam(intent);
        // The listener is stored before binding so onServiceConnected can call it. The return
        // value only tells whether binding started, not whether it has connected.
        mOpenServiceBindListener = listener;
        return mContext.bindService(intent, ynoteOpenServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public final void unBindYNoteOpenService() {
        // unbindService throws IllegalArgumentException when this connection isn't bound, so call
        // this only after a bind. Clearing mMessenger turns the messaging methods into no-ops
        // until the next connection.
        mContext.unbindService(ynoteOpenServiceConnection);
        mOpenServiceBindListener = null;
        mMessenger = null;
    }

    @Override
    public final void loadSnippet(final String noteId, final IGetSnippetListener listener) {
        if (mMessenger != null) {
            // Each call creates a new reply handler bound to this listener. It acts only on a
            // reply with what 10000 and reads the path from "noteSnippedPath"; any other code is
            // ignored.
            Handler handler = new Handler(mHandler.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 10000:
                            if(listener != null) {
                                listener.onSnippetFetched(msg.getData().getString("noteSnippedPath"));
                            }
                            break;
                    }
                }
            };
            Message msg = Message.obtain(null, 10000);
            Bundle bundle = new Bundle();
            bundle.putString("noteId", noteId);
            msg.setData(bundle);
            msg.replyTo = new Messenger(handler);
            try {
                // A RemoteException is dropped silently, and the listener is then never called.
                mMessenger.send(msg);
            } catch (RemoteException e) {
                ;
            }
        }
    }

    @Override
    public final void getYNoteLoginUserName(final IGetYNoteLoginUserInfoListener listener) {
        if (mMessenger != null) {
            // Reply handler for this call only; it acts on what 10001 and passes the "userName"
            // string on.
            Handler handler = new Handler(mHandler.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 10001:
                            if(listener != null) {
                                listener.onLoginUserNameFetched(msg.getData().getString("userName"));
                            }
                            break;
                    }
                }
            };
            Message msg = Message.obtain(null, 10001);
            // This request carries no data, only the reply Messenger.
            msg.replyTo = new Messenger(handler);
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                ;
            }
        }
    }

    @Override
    public final boolean handleIntent(Intent intent, IYNoteEventHandler eventHandler) {
        Bundle bundle = intent.getExtras();
        // getExtras returns null for an intent without extras, and this line would then throw; a
        // missing type key reads as 0.
        int messageType = bundle.getInt("com.yodao.note.openapi.message.type");

        // Edit and open requests both go to handleRequest, responses go to handleResponse, and
        // other types are ignored, yet true is returned in every case.
        switch (messageType) {
            case BaseMessage.TYPE_EDIT_NOTE:
                eventHandler.handleRequest(intent);
                break;
            case BaseMessage.TYPE_OPEN_NOTE:
                eventHandler.handleRequest(intent);
                break;
            case BaseMessage.TYPE_RESPONSE:
                eventHandler.handleResponse(intent);
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public List<NoteMeta> getNoteMetaList() {
        List<NoteMeta> oList = new ArrayList<NoteMeta>();
        Cursor cursor = getNoteMetaCursor();
        // An empty or failed query gives an empty list, never null, and the cursor is closed on
        // this path as well.
        if ( cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
            return oList;
        }

        try {
            // Each row becomes one NoteMeta filled by fromCursor; the finally closes the cursor
            // even if fromCursor throws.
            while (cursor.moveToNext()) {
                NoteMeta cMeta = new NoteMeta();
                cMeta.fromCursor(cursor);
                oList.add(cMeta);
            }
        } finally {
            cursor.close();
        }
        return oList;
    }
    private Cursor getNoteMetaCursor() {
        Cursor cursor = null;
        String[] selectionArgs = { mContext.getPackageName(), mUserCode};
        // Query failures are printed and yield null, which getNoteMetaList treats like an empty
        // result.
        try {
            cursor = mContext.getContentResolver().query(NOTEBOOK_URI, SHARE_PREFERENCES_PROJECTION,
                    "key = '" + YNOTE_API_VERSION_STRING + "'", selectionArgs, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    @Override
    public final void isYNoteLogin(final IYNoteLoginStateCheckListener listener) {
        if (mMessenger != null) {
            // Acts on reply 10002 and passes on the "isLogin" int, which is 0 if the key is
            // missing.
            Handler handler = new Handler(mHandler.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 10002:
                            if(listener != null) {
                                listener.onCheck(msg.getData().getInt("isLogin"));
                            }
                            break;
                    }
                }
            };
            Message msg = Message.obtain(null, 10002);
            msg.replyTo = new Messenger(handler);
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                ;
            }
        }
    }

    @Override
    public final void isAllNoteBooksEncrypt(final String packageName, final INotebooksEncryptCheckListener privilegeCheckListener) {
        if (mMessenger != null) {
            // Acts on reply 10003; a missing "isAllNoteBooksEncrypt" flag is reported as false.
            Handler handler = new Handler(mHandler.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 10003:
                            if(privilegeCheckListener != null) {
                                privilegeCheckListener.onCheck(msg.getData().getBoolean("isAllNoteBooksEncrypt", false));
                            }
                            break;
                    }
                }
            };
            Message msg = Message.obtain(null, 10003);
            // The package name to check goes to the service in the message bundle.
            Bundle bundle = new Bundle();
            bundle.putString("packageName", packageName);
            msg.setData(bundle);
            msg.replyTo = new Messenger(handler);
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                ;
            }
        }

    }

    @Override
    public final void syncYNote(final IYNoteSyncListener listener) {
        if (mMessenger != null) {
            // One request can get two replies on the same handler: 10004 calls onSyncStart and
            // 10005 calls onSyncFinished, each with a "syncResult" flag that defaults to false.
            Handler handler = new Handler(mHandler.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 10004:
                            if(listener != null) {
                                listener.onSyncStart(msg.getData().getBoolean("syncResult", false));
                            }
                            break;
                        case 10005:
                            if(listener != null) {
                                listener.onSyncFinished(msg.getData().getBoolean("syncResult", false));
                            }
                            break;
                    }
                }
            };
            Message msg = Message.obtain(null, 10004);
            msg.replyTo = new Messenger(handler);
            try {
                mMessenger.send(msg);
            } catch (RemoteException e) {
                ;
            }
        }
    }

    @Override
    public void createNewNote() {
        // Goes through sendRequest, so nothing happens when the app fails the signature check, and
        // the boolean result is dropped.
        sendRequest(new CreateNoteRequest());
    }

    @Override
    public void login() {
        // Like createNewNote, this sends a request whose outcome the caller never learns.
        sendRequest(new LoginRequest());
    }

    @Override
    public void openNote(String noteId) {
        // The note id goes into the request, and the request writes it into the bundle that
        // sendRequest sends.
        OpenNoteRequest req = new OpenNoteRequest(noteId);
        sendRequest(req);
    }
}
