/*
 * Performs one polling pass on the wakeful worker thread each time the polling alarm fires. It
 * first fetches the notice list without logging in, drops notices already shown and reschedules
 * the rest through PushManager. Then, only when an account exists and push is on, it logs in if
 * there is no session and fetches push discounts for the same polling duration. The two steps fail
 * independently: a notice error is only logged, while a discount error also resets polling to the
 * retry delay.
 */
package com.draronia.android.apps.ablightning.push;

import android.content.Intent;
import android.util.Log;

import com.draronia.android.apps.ablightning.Ablightning;
import com.draronia.android.apps.ablightning.types.DiscountList;
import com.draronia.android.apps.ablightning.types.Notice;
import com.draronia.android.apps.ablightning.types.NoticeList;
import com.draronia.android.apps.ablightning.types.User;

import java.util.Iterator;
import java.util.List;

public class PushPollingService extends WakefulIntentService {
    
    private static final String TAG = "PushPollingService";
    private static final boolean DEBUG = false;

    public PushPollingService() {
        super(TAG);
    }

    @Override
    void doWakefulWork(Intent intent) {
        Ablightning app = (Ablightning) getApplication();
        
        // Runs the application's one-off network check before any request; its result is not read
        // here.
        app.testNetworkOnce();
        
        // 首先更新notices，不需要登录
        try {
            NoticeList nl = app.getHttpService().getNoticeList(
                    true, app.getPushPollingDuration());
            
            if (nl != null) {
                List<Notice> ns = nl.getNotices();
                // Already-notified ids are dropped so their alarms are not set again. Removing
                // through the iterator avoids ConcurrentModificationException.
                for (Iterator<Notice> it = ns.iterator(); it.hasNext();) {
                    Notice notice = it.next();
                    if (app.isNoticeNotified(notice.getId())) {
                        it.remove();
                    }
                }
                PushManager.updateNotices(app, nl.getNotices());
            }
        } catch (Exception e) {
            Log.e(TAG, "cannot get notice list. Error: " + e.getMessage());
        }
        
        // 然后更新pushes，需要登录
        if (app.hasAccount() && app.isPushOn()) {
            try {
                // login is passed 1 as its last argument. A null user leaves the session unset,
                // and the discount request is made all the same.
                if (!app.getHttpService().hasSession()) {
                    User user = app.getHttpService().login(
                          app.getUserName(),
                          app.getUserPassword(),
                          1);
                    if (user != null) {
                        app.getHttpService().setSession(user.getSession());
                    }
                }
                DiscountList dl = app.getHttpService().getPushDiscounts(
                        app.getUserUid(), app.getPushPollingDuration());
                
                if (dl != null) {
                    // Replaces the whole pending discount schedule, which cancels the alarms of
                    // discounts not in the new list.
                    PushManager.updatePushes(app, dl.getDiscounts());
                }
            } catch (Exception e) {
                Log.e(TAG, "cannot get push discounts. Error: " + e.getMessage());
                // 失败后启动轮询失败重试服务
                PushPollingManager.retryPollingService(app);
            }
        }
    }
}
