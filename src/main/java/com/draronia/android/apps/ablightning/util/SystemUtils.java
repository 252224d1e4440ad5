/*
 * Wraps common Android intents (mail, SMS, dialing, map display, text sharing and browsing) as
 * static helpers that each build an Intent and start it from the caller's Context. It also checks
 * for this app's running task, relaunches it, and reads system properties. The helpers share no
 * state beyond constants. The map helper tries several installed map apps in a fixed order, each
 * with its own URI format. The property reader runs the getprop shell command and returns its
 * first output line.
 */
package com.draronia.android.apps.ablightning.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.ui.BootActivity;
import com.draronia.android.apps.ablightning.ui.NearbyDiscountsActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class SystemUtils {

    private static final boolean DEBUG = false;
    
    private static final String TAG = "SystemUtils";

    public static void sendMail(Context context, String mailAddress,
                                String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("plain/text");
        intent.setData(Uri.parse("mailto:" + mailAddress));
        // Subject and body are added as extras only when they are non-null, and the chooser lets
        // the user pick which mail app handles the mailto URI.
        if (subject != null)
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (body != null)
            intent.putExtra(Intent.EXTRA_TEXT, body);
        context.startActivity(Intent.createChooser(intent, "发送邮件"));
    }

    public static void sms(Context context, String body) {
        Intent intent;
        // An sms: URI with no number opens an empty compose screen, and the text travels in the
        // sms_body extra rather than in the URI.
        intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"));
        intent.putExtra("sms_body", body);
        context.startActivity(intent);
    }

    public static void dial(Context context, String tel) {
        // ACTION_DIAL only fills in the dialer and does not place the call, so no call permission
        // is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        context.startActivity(intent);
    }

    /**
     * 使用地图软件来展示地址
     */
    public static void geo(Context context, int latE6, int lngE6, String name) {
        // The label is wrapped in ASCII parentheses in the query, so any parentheses inside it are
        // swapped for full-width ones. A null name throws NullPointerException here, before any
        // app is tried.
        String newname = name.replace('(', '（');
        newname = newname.replace(')', '）');
        StringBuilder sb = new StringBuilder();
        sb.append("geo:");
        // E6 values are degrees times one million, so latE6 39904200 becomes 39.9042 and the URI
        // reads geo:lat,lng?q=lat,lng(label).
        sb.append((double)latE6 / 1e6);
        sb.append(',');
        sb.append((double)lngE6 / 1e6);
        sb.append("?q=");
        sb.append((double)latE6 / 1e6);
        sb.append(',');
        sb.append((double)lngE6 / 1e6);
        sb.append("(");
        sb.append(newname);
        sb.append(")");
        String googlemap_pkg = "com.google.android.apps.maps";
        String brut_googlemap_pkg = "brut.googlemaps";
        // getPackageInfo throws NameNotFoundException when the package is not installed, which
        // moves control into the catch that tries the next app in the order.
        try {
            context.getPackageManager().getPackageInfo(googlemap_pkg, PackageManager.GET_ACTIVITIES);
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
            it.setClassName(googlemap_pkg, "com.google.android.maps.MapsActivity");
            context.startActivity(it);
        } catch (PackageManager.NameNotFoundException e) {
            try {
                context.getPackageManager().getPackageInfo(brut_googlemap_pkg, PackageManager.GET_ACTIVITIES);
                Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                it.setClassName(brut_googlemap_pkg, "com.google.android.maps.MapsActivity");
                context.startActivity(it);
            } catch (PackageManager.NameNotFoundException e1) {
                // This catch and the next one take any Exception, so a failure to start this app
                // also falls through to the next one.
                try {
                    context.getPackageManager().getPackageInfo("com.mapbar.android.maps", PackageManager.GET_ACTIVITIES);
                    // The builder is cleared and rebuilt in this app's own comma-separated form.
                    // It uses the original name, not the copy with swapped parentheses.
                    sb.setLength(0);
                    sb.append("geo:");
                    sb.append((double)latE6 / 1e6);
                    sb.append(',');
                    sb.append((double)lngE6 / 1e6);
                    sb.append(',');
                    sb.append(name);
                    sb.append(',');
                    sb.append("0");
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(sb.toString()));
                    it.setClassName("com.mapbar.android.maps", "com.mapbar.android.maps.OutCallMapViewActivity");
                    context.startActivity(it);
                }
                catch (Exception e2) {
                    // The last app is started through a custom action instead of a component name,
                    // with zoom fixed at z=15. If it is missing or fails to start, the error is
                    // swallowed and nothing opens.
                    try {
                        context.getPackageManager().getPackageInfo("com.autonavi.minimap", PackageManager.GET_ACTIVITIES);
                        sb.setLength(0);
                        sb.append("geo:");
                        sb.append((double)latE6 / 1e6);
                        sb.append(',');
                        sb.append((double)lngE6 / 1e6);
                        sb.append(',');
                        sb.append(name);
                        sb.append(',');
                        sb.append("addr");
                        sb.append(',');
                        sb.append("0");
                        sb.append('?');
                        sb.append("z=15");
                        Intent it = new Intent("com.autonavi.minimap.ACTION", Uri.parse(sb.toString()));
                        context.startActivity(it);
                    }
                    catch (Exception e3) { 

                    }
                }
            }
        }
    }

    /**
     * 分享文本内容:
     * 
     * @param content
     *            即将分享的内容
     */
    public static void share(Context context, String content) {
        Intent it = new Intent(Intent.ACTION_SEND);
        it.setType("text/plain");
        it.putExtra(Intent.EXTRA_TEXT, content);
        // The chooser title comes from the share string resource, and any app that accepts plain
        // text can receive the content.
        context.startActivity(Intent.createChooser(it, context.getResources()
                .getString(R.string.share)));
    }

    /**
     * 用浏览器打开一个网址:
     * 
     * @param url
     *            即将打开的网址
     */
    public static void browse(Context context, String url) {
        // The string is parsed as given, so a URL without a scheme such as http may match no
        // browser.
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(it);
    }

    /**
     * 判断本应用以附近优惠界面为根的任务是否已在运行
     */
    public static boolean isTaskAlreadyRunning(Context context) {

        ActivityManager am = (ActivityManager) context
                .getApplicationContext().getSystemService(
                        Context.ACTIVITY_SERVICE);
        // Only the 30 most recent tasks are scanned. On newer platform versions getRunningTasks
        // may return only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(30);
        for (int i = 0; i < taskInfo.size(); i++) {

            ActivityManager.RunningTaskInfo rti = taskInfo.get(i);
            // A task counts only when its base (root) activity is NearbyDiscountsActivity from
            // this package. The scan stops at the first match.
            if ("com.draronia.android.apps.ablightning".equals(rti.baseActivity
                    .getPackageName())
                    && NearbyDiscountsActivity.class.getName().equals(
                            rti.baseActivity.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static void startOrBringTaskToFront(Context context) {
        // Using the same MAIN/LAUNCHER intent the launcher sends, with NEW_TASK and
        // RESET_TASK_IF_NEEDED, brings an existing task to the front rather than stacking a new
        // BootActivity. If no task exists, BootActivity starts fresh.
        Intent intent = new Intent(context, BootActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }


    public static final String SYS_PROP_MOD_VERSION = "ro.modversion";

    /**
     * 获得ROM版本
     */
    public static String getModVersion() {
        String modv = getSystemProperty(SYS_PROP_MOD_VERSION);
        // A null result (read failure) and an empty line (property not set) both map to "Unknown".
        return modv == null || modv.length() == 0 ? "Unknown" : modv;
    }

    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            // getprop runs as a child process and only its first output line is read. readLine
            // returns null if the command prints nothing.
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(
                    p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
            p.destroy();
        }
        catch (IOException ex) {
            Log.e(TAG, "Unable to read sysprop " + propName, ex);
            // Read failures are logged and return null, and the finally block still closes the
            // reader.
            return null;
        }
        finally {
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
        return line;
    }
}
