/*
 * Keeps the fields used to authenticate the group push connection, namely user id, expiry, nonce,
 * signature, host, port, product key and domain, and persists them as a single JSON string through
 * the application instance. fromJsonObject parses the server form. store writes the current
 * fields, hex-encoding a non-empty product key, and restore reads them back and hex-decodes the
 * key, so the two must stay symmetric. clear blanks every field and stores at once, which also
 * overwrites the saved copy. isEmpty looks only at userId.
 */
package com.youdao.note.data.group;

import android.text.TextUtils;

import com.youdao.note.YNoteApplication;
import com.youdao.note.utils.EncryptUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupPushAuthMeta implements Serializable {
    private static final long serialVersionUID = -1399872752898377480L;
    private static final String NAME_UID = "uid";
    private static final String NAME_EXPIRE = "expire";
    private static final String NAME_NONCE = "nonce";
    private static final String NAME_SIGN = "sign";
    private static final String NAME_HOST = "host";
    private static final String NAME_PORT = "port";
    private static final String NAME_KEY = "productKey";
    private static final String NAME_DOMAIN = "domain";

    private String userId;
    private long expireTime;
    private String nonce;
    private String sign;
    private String host;
    private int port;
    private String productKey;
    private String domain;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void clear() {
        userId = "";
        expireTime = 0;
        nonce = "";
        sign = "";
        host = "";
        port = 0;
        productKey = "";
        domain = "";
        store();
    }

    /**
     * Uses the same key names as the server JSON, so restore and fromJsonObject read the same
     * layout; only the product key differs, being hex text here.
     */
    public void store() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(NAME_UID, userId);
            jsonObject.put(NAME_EXPIRE, expireTime);
            jsonObject.put(NAME_NONCE, nonce);
            jsonObject.put(NAME_SIGN, sign);
            jsonObject.put(NAME_HOST, host);
            jsonObject.put(NAME_PORT, port);
            // An empty or null key is written unencoded, and restore applies the same test, so it
            // leaves such a key unchanged.
            if (!TextUtils.isEmpty(productKey)) {
                productKey = new String(EncryptUtils.hexEncode(productKey.getBytes()));
            }
            jsonObject.put(NAME_KEY, productKey);
            jsonObject.put(NAME_DOMAIN, domain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        YNoteApplication.getInstance().storeGroupPushAuth(jsonObject.toString());
    }

    /**
     * A missing or empty saved string leaves every field as it was. Fields are assigned one by
     * one, so a parse failure halfway keeps the new values read before it and the old values after
     * it.
     */
    public void restore() {
        String groupPushAuth = YNoteApplication.getInstance().reStoreGroupPushAuth();
        if (!TextUtils.isEmpty(groupPushAuth)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(groupPushAuth);
                userId = jsonObject.getString(NAME_UID);
                expireTime = jsonObject.getLong(NAME_EXPIRE);
                nonce = jsonObject.getString(NAME_NONCE);
                sign = jsonObject.getString(NAME_SIGN);
                host = jsonObject.getString(NAME_HOST);
                port = jsonObject.getInt(NAME_PORT);
                productKey = jsonObject.getString(NAME_KEY);
                if (!TextUtils.isEmpty(productKey)) {
                    productKey = new String(EncryptUtils.hexDecode(productKey.getBytes()));
                }
                domain = jsonObject.getString(NAME_DOMAIN);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * All eight keys are required, and a missing one throws JSONException. The product key is kept
     * as received, with no hex decoding.
     */
    public static GroupPushAuthMeta fromJsonObject(JSONObject jsonObject) throws JSONException {
        GroupPushAuthMeta groupPushAuthMeta = new GroupPushAuthMeta();
        groupPushAuthMeta.setUserId(jsonObject.getString(NAME_UID));
        groupPushAuthMeta.setExpireTime(jsonObject.getLong(NAME_EXPIRE));
        groupPushAuthMeta.setNonce(jsonObject.getString(NAME_NONCE));
        groupPushAuthMeta.setSign(jsonObject.getString(NAME_SIGN));
        groupPushAuthMeta.setHost(jsonObject.getString(NAME_HOST));
        groupPushAuthMeta.setPort(jsonObject.getInt(NAME_PORT));
        groupPushAuthMeta.setProductKey(jsonObject.getString(NAME_KEY));
        groupPushAuthMeta.setDomain(jsonObject.getString(NAME_DOMAIN));
        return groupPushAuthMeta;
    }

    /**
     * Only userId decides this, so a fresh instance, or one after clear, reports empty whatever
     * the other fields hold.
     */
    public boolean isEmpty(){
        return TextUtils.isEmpty(userId);
    }
}
