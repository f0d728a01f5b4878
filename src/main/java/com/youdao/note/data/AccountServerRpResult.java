/*
 * Holds two string values, pci and pc, behind plain getters and setters; both start null and take
 * part in BaseData's reflective equals and toString.
 */
package com.youdao.note.data;

public class AccountServerRpResult extends BaseData {
    private static final long serialVersionUID = -7550655620576366167L;
    private String mPci;
    private String mPc;

    public String getPci() {
        return mPci;
    }

    public void setPci(String mPIK) {
        this.mPci = mPIK;
    }

    public String getPc() {
        return mPc;
    }

    public void setPc(String mRP) {
        this.mPc = mRP;
    }

}
