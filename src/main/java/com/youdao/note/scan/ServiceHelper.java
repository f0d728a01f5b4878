/*
 * Sends a result code, and optionally an Intent, back through the PendingIntent a caller gave to a
 * Service. A null PendingIntent and every send failure are only logged, so the caller of
 * sendResult never sees an exception.
 */
package com.youdao.note.scan;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;

import com.youdao.note.utils.L;

public class ServiceHelper {
    //返回结果
    public static void sendResult(Service service, PendingIntent pendingIntent, int RESULT_OK, Intent resultIntent) {
        if (pendingIntent == null) {
            L.w(service.getClass().getName(), "Can't send result: pendingResult is null");
        } else {
            try {
                L.d(service.getClass().getName(), "send result: " + service.getClass().getName());
                // Without a result intent only the code is sent; with one, the service is the
                // Context that fills the intent into the pending one.
                if(resultIntent == null){
                    pendingIntent.send(RESULT_OK);
                }else{
                    pendingIntent.send(service, RESULT_OK, resultIntent);
                }
            } catch (PendingIntent.CanceledException e) {
                L.w(service.getClass().getName(), "Failed to send result to calling activity " + e.toString());
            }
            catch (Exception e) {
                L.w(service.getClass().getName(), "Failed to send result to calling activity " + e.toString());
            }
        }
    }

    private ServiceHelper(){}
}
