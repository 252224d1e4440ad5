/*
 * Turns PushManager's alarm broadcasts into status-bar notifications, running on the wakeful
 * worker thread after OnPushReceiver forwards the intent. For ADD_NOTIFICATION it reads the URI
 * authority. A discount id is moved to the notified list and one combined push notification is
 * rebuilt from that list. A notice id is taken off the pending list, recorded as notified and
 * shown under its own notification id. CLEAR_NOTIFICATIONS, sent when the push notification is
 * dismissed, empties the notified list so the next push starts a fresh count.
 */
package com.draronia.android.apps.ablightning.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.draronia.android.apps.ablightning.Ablightning;
import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.intent.Action;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.Notice;

import java.util.List;

public class PushService extends WakefulIntentService {
	
	private static final String TAG = "PushService";
	private static final boolean DEBUG = false;
	
	/**
	 * Fixed ids, so each new push or notice replaces the single notification of its kind instead
	 * of stacking.
	 */
	private static final int PUSH_NOTIFICATION_ID = 10;
    private static final int NOTICE_NOTIFICATION_ID = 11;

	public PushService() {
		super(TAG);
	}
	
	@Override
	void doWakefulWork(Intent intent) {
		String action = intent.getAction();
		if (Action.ADD_NOTIFICATION.equals(action)) {
		    Uri uri = intent.getData();
		    if ("discount".equals(uri.getAuthority())) {
		        String id = uri.getQueryParameter("id");
	            Discount push = PushManager.notifyPush(id);
	            
	            if (push != null) {
	                // Clear the previous push notification
	                NotificationManager mgr = (NotificationManager)this
	                        .getSystemService(NOTIFICATION_SERVICE);
	                mgr.cancel(PUSH_NOTIFICATION_ID);
	                List<Discount> pushes = PushManager.getNotifiedPushes();
	                // notifyPush has just added or replaced push, so the list holds at least one
	                // item when this point is reached from there.
	                if (pushes == null || pushes.size() == 0) {
	                    return;
	                }
	                
	                Notification push_note = new Notification(
	                        R.drawable.icon,
	                        push.getTitle(),
	                        System.currentTimeMillis());
	                
	                String title = getResources().getString(R.string.app_name);
	                // The text comes from the count, so three notified pushes fill the format with
	                // 3. A single push shows its own title instead.
	                String content = String.format(
	                        getResources().getString(R.string.notification_multi_pushes),
	                        pushes.size());
	                if (pushes.size() == 1) {
	                    content = push.getTitle();
	                }
	                // Tapping broadcasts to OnShowPushReceiver. With flags 0 and an unchanged
	                // intent, the same PendingIntent is reused each time.
	                PendingIntent contentIntent = PendingIntent.getBroadcast(
	                        this, 0, new Intent(this, OnShowPushReceiver.class), 0);

	                push_note.flags |= Notification.FLAG_AUTO_CANCEL;
	                push_note.setLatestEventInfo(this, title, content, contentIntent);
	                push_note.deleteIntent = PushManager.makePushClearPendingIntent(this);
	                // The badge number is set only for two or more pushes.
	                if (pushes.size() > 1) {
	                    push_note.number = pushes.size();
	                }

	                // by default will notify user with vibration
	                push_note.defaults |= Notification.DEFAULT_VIBRATE;
	                // Send the notification.
	                mgr.notify(PUSH_NOTIFICATION_ID, push_note);
	            }
		    } else if ("notice".equals(uri.getAuthority())) {
		        String id = uri.getQueryParameter("id");
	            Notice notice = PushManager.removeNotice(id);
	            
	            if (notice != null) {
	                Ablightning app = (Ablightning)getApplication();
	                
	                // The notified-id record on the application object keeps a notice id from
	                // being shown twice; the polling pass filters against the same record.
	                if (!app.isNoticeNotified(id)) {
	                    app.addNotifiedNotice(id);
	                } else {
                        return;
	                }

	                NotificationManager mgr = (NotificationManager) this
	                        .getSystemService(NOTIFICATION_SERVICE);

	                mgr.cancel(NOTICE_NOTIFICATION_ID);
	                String title = getResources().getString(R.string.notification_notice_title);
	                String content = notice.getContent();
	                
	                // The notice text serves as the ticker as well as the notification body.
	                Notification notice_note = new Notification(
	                        R.drawable.icon,
	                        content,
	                        System.currentTimeMillis());
	                
	                // The text travels as the content extra, which OnShowNoticeReceiver passes on
	                // to ShowNoticeService.
	                Intent notice_intent = new Intent(this, OnShowNoticeReceiver.class);
	                notice_intent.putExtra("content", content);
	                // Updates the extras of a pending intent left by an earlier notice.
	                PendingIntent contentIntent = PendingIntent.getBroadcast(
	                        this, 0, notice_intent, PendingIntent.FLAG_UPDATE_CURRENT);

	                notice_note.flags |= Notification.FLAG_AUTO_CANCEL;
	                notice_note.setLatestEventInfo(this, title, content, contentIntent);
	                
	                notice_note.defaults |= Notification.DEFAULT_VIBRATE;
	                mgr.notify(NOTICE_NOTIFICATION_ID, notice_note);
	            }
		    }
		} else if (Action.CLEAR_NOTIFICATIONS.equals(action)) {
			// Empties only the notified list; pending alarms and notices are untouched.
			PushManager.clearNotifiedPushes();
		}
	}
}
