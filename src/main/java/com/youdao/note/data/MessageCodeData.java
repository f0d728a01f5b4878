/*
 * Holds three numbers from a message-code reply (expire, wait and res), all zero until set; this
 * class fixes no units.
 */
package com.youdao.note.data;

public class MessageCodeData extends BaseData {
    private static final long serialVersionUID = -6602663129910021542L;

    private long expire;
    private long wait;
    private int res;

    public long getExpire() {
        return expire;
    }
    
    public void setExpire(long expire) {
        this.expire = expire;
    }
    
    public long getWait() {
        return wait;
    }
    
    public void setWait(long wait) {
        this.wait = wait;
    }
    
    public int getRes() {
        return res;
    }
    
    public void setRes(int res) {
        this.res = res;
    }
    
}
