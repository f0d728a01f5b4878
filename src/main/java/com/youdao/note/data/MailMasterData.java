/*
 * Holds the parts of one mail passed in from an external mail app: subject, sender, recipients,
 * copies and a link, each a plain string that is null until set. It also names the keys for that
 * hand-off: MAIL_* keys, SERVER_* field names, the app package and a lowest supported version
 * code.
 */
package com.youdao.note.data;

public class MailMasterData extends BaseData {
    private static final long serialVersionUID = 7754946403659215263L;

    /**
     * Package name and download page of the external mail app; MIN_SUPPORT_VERSION_CODE is only
     * declared here and compared nowhere in this class.
     */
    public static final String PACKAGE_NAME = "com.netease.mail";  
    public static final String MAIL_CARBON_COPY = "mail_cc";
    public static final String MAIL_FROM = "mail_from";
    public static final String MAIL_TO = "mail_to";
    public static final String MAIL_BLIND_CARBON_COPY = "mail_bcc";
    public static final String MAIL_MASTER_DOWNLOAD_URL = "http://mail.163.com/dashi/dlpro.html?from=mail15";
    public static final String FROM_MAIL_MASTER = "MailMaster";

    public static final int MIN_SUPPORT_VERSION_CODE = 98;

    /**
     * Server field names; the subject goes out as "title", and "notebook" has no matching field in
     * this class.
     */
    public static final String SERVER_MAIL_CC = "cc";
    public static final String SERVER_MAIL_FROM = "from";
    public static final String SERVER_MAIL_TO = "to";
    public static final String SERVER_MAIL_BCC = "bcc";
    public static final String SERVER_MAIL_NOTEBOOK = "notebook";
    public static final String SERVER_MAIL_SUBJECT = "title";
    public static final String SERVER_MAIL_URL = "url";

    /**
     * Address lists are kept as single strings; nothing here splits or checks them.
     */
    private String mailSubject;
    private String mailFrom;
    private String mailTo;
    private String mailCarbonCopy;
    private String mailBlindCarbonCopy;
    private String mailURL;

    public String getMailSubject() {
        return mailSubject;
    }

    public void setMailSubject(String mailSubject) {
        this.mailSubject = mailSubject;
    }

    public String getMailFrom() {
        return mailFrom;
    }

    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public String getMailTo() {
        return mailTo;
    }

    public void setMailTo(String mailTo) {
        this.mailTo = mailTo;
    }

    public String getMailCarbonCopy() {
        return mailCarbonCopy;
    }

    public void setMailCarbonCopy(String mailCarbonCopy) {
        this.mailCarbonCopy = mailCarbonCopy;
    }

    public String getMailBlindCarbonCopy() {
        return mailBlindCarbonCopy;
    }

    public void setMailBlindCarbonCopy(String mailBlindCarbonCopy) {
        this.mailBlindCarbonCopy = mailBlindCarbonCopy;
    }

    public String getMailURL() {
        return mailURL;
    }

    public void setMailURL(String mailURL) {
        this.mailURL = mailURL;
    }
}
