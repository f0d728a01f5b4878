/*
 * Payment state: a positive service value means isPU, and -2 means refunding.
 */
package com.youdao.note.data;

public class PaymentStatus {
    public static final int FREE = 0;

    public int service = 0;
    public long end;

    public boolean isPU() {
        return service > 0;
    }

    public boolean isRefunding() {
        return service == -2;
    }
}
