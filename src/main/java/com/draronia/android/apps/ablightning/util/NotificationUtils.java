/*
 * Turns an exception into a short toast, or into nothing. The instanceof tests run in order and
 * the first match wins, so a more specific type must stay above a broader one:
 * SocketTimeoutException is tested before SocketException, both before IOException, and the named
 * app exceptions before the AblightningException branch.
 */
package com.draronia.android.apps.ablightning.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.AbortException;
import com.draronia.android.apps.ablightning.error.BindingWeiboException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.LocationException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class NotificationUtils {
    private static final String TAG = "NotificationsUtil";
    private static final boolean DEBUG = false;

    /**
     * A null exception gets the same unknown-error toast as an unmatched type; abort and
     * no-account exceptions show nothing, and a location failure is only logged.
     */
    public static void ToastReasonForFailure(Context context, Exception e) {
        if (e == null) {
            Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
        } else if (e instanceof SocketTimeoutException) {
            Toast.makeText(context, "服务器响应超时", Toast.LENGTH_SHORT).show();
        } else if (e instanceof SocketException) {
            Toast.makeText(context, "服务器没有响应，请检查网络设置", Toast.LENGTH_SHORT).show();
        } else if (e instanceof IOException) {
            Toast.makeText(context, "网络故障", Toast.LENGTH_SHORT).show();
        } else if (e instanceof AbortException) {
            // aborted by the user: no message
        } else if (e instanceof ParseException) {
            Toast.makeText(context, "Parse failed.", Toast.LENGTH_SHORT).show();
        } else if (e instanceof CredentialException) {
            Toast.makeText(context, "认证失败", Toast.LENGTH_SHORT).show();
        } else if (e instanceof BindingWeiboException) {
            Toast.makeText(context, "绑定失败", Toast.LENGTH_SHORT).show();
        } else if (e instanceof NoAccountException) {
            // no account: no message
        } else if (e instanceof LocationException) {
            Log.e(TAG, "geocoder failed." + e.getMessage());
        } else if (e instanceof AblightningException) {
            // With a message, that text is shown as a long toast; without one, fixed text is shown
            // as a short toast.
            String msg = "";
            int duration = Toast.LENGTH_SHORT;
            if (e.getMessage() == null) {
                msg = "Invalid Request";
                duration = Toast.LENGTH_SHORT;
            } else {
                msg = e.getMessage();
                duration = Toast.LENGTH_LONG;
            }
            Toast.makeText(context, msg, duration).show();
        } else {
            Toast.makeText(context, "未知错误", Toast.LENGTH_SHORT).show();
        }
    }
}
