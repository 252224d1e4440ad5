package com.draronia.android.apps.ablightning.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import com.draronia.android.apps.ablightning.intent.Action;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.Notice;

import java.util.ArrayList;
import java.util.List;

public class PushManager {
	
	private static final String TAG = "PushManager";
	private static final boolean DEBUG = false;
	
	/**
	 * Discounts whose alarms are pending. updatePushes replaces this with the caller's list object
	 * itself, not a copy.
	 */
	private static List<Discount> mToBeNotifiedPushes = new ArrayList<Discount>();
	/**
	 * Discounts already shown, with at most one entry per id. PushService counts them for the
	 * notification text, and clearNotifiedPushes empties the list.
	 */
	private static List<Discount> mNotifiedPushes = new ArrayList<Discount>();
	
	private static List<Notice> mToBeNotifiedNotices = new ArrayList<Notice>();
	/**
	 * The notice most recently taken by removeNotice, or null if the last lookup found nothing;
	 * getCurrentNoticeContent reads it.
	 */
	private static Notice mNotice = null;
	
	public static void updateNotices(Context context, List<Notice> ns) {
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    
	    // Cancelling comes first because alarms are matched by PendingIntent equality, which
	    // includes the data URI. Rebuilding each old item's intent therefore finds its alarm.
	    if (mToBeNotifiedNotices != null) {
	        for (Notice n : mToBeNotifiedNotices) {
	            am.cancel(makePushAddPendingIntent(context, n));
	        }
	    }
	    
	    mToBeNotifiedNotices = ns;
	    
	    if (mToBeNotifiedNotices != null) {
	        for (int i = 0; i < mToBeNotifiedNotices.size(); i++) {
	            Notice n = mToBeNotifiedNotices.get(i);
	            // Seconds become milliseconds, and the long suffix keeps the product out of int
	            // range. For example, 90 s becomes 90000 ms, so the alarm fires 90 s from now on
	            // the elapsed-realtime clock and wakes the device if it is asleep.
	            long notify_time = n.getRemainSeconds() * 1000L;
	            
	            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                  SystemClock.elapsedRealtime() + notify_time,
                  makePushAddPendingIntent(context, n));
	        }
	    }
	}
	
	/**
	 * Follows the same cancel, replace and schedule steps as updateNotices, timed from each
	 * discount's seconds left until it starts.
	 */
	public static void updatePushes(Context context, List<Discount> ds) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		if (mToBeNotifiedPushes != null) {
			for (Discount d : mToBeNotifiedPushes) {
				am.cancel(makePushAddPendingIntent(context, d));
			}
		}
		
		mToBeNotifiedPushes = ds;
		
		if (mToBeNotifiedPushes != null) {
			for (int i = 0; i < mToBeNotifiedPushes.size(); i++) {
				Discount d = mToBeNotifiedPushes.get(i);
				long notify_time = d.getStartSecondsLeft() * 1000L;
				
				am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
	                  SystemClock.elapsedRealtime() + notify_time,
	                  makePushAddPendingIntent(context, d));
			}
		}
	}
	
	public static List<Discount> getNotifiedPushes() {
    	return mNotifiedPushes;
    }
	
	/**
	 * Looks up the id among pending discounts. If found, the discount goes into the notified list,
	 * replacing any entry with the same id so that list never holds duplicates, and it is
	 * returned. An unknown id returns null and changes nothing.
	 */
	public static Discount notifyPush(String id) {
    	Discount pushToBeNotified = null;
    	for (int i = 0; i < mToBeNotifiedPushes.size(); i++) {
    		if (id.equals(mToBeNotifiedPushes.get(i).getId())) {
    			pushToBeNotified = mToBeNotifiedPushes.get(i);
    			break;
    		}
    	}
    	
    	if (pushToBeNotified != null) {
    		boolean canAdd = true;
    		for (int i = 0; i < mNotifiedPushes.size(); i++) {
    			if (pushToBeNotified.getId().equals(mNotifiedPushes.get(i).getId())) {
    				// 替换已存在的同一推送
    				mNotifiedPushes.set(i, pushToBeNotified);
    				canAdd = false;
    				break;
    			}
    		}
    		if (canAdd) {
    			mNotifiedPushes.add(pushToBeNotified);
    		}
    		
    		return pushToBeNotified;
    	}
    	return null;
    }
	
	/**
	 * Unlike notifyPush, this removes the matched notice from the pending list, so a second lookup
	 * of the same id finds nothing. It also stores the result, or null, in mNotice.
	 */
	public static Notice removeNotice(String id) {
	    for (int i = 0; i < mToBeNotifiedNotices.size(); i++) {
	        if (id.equals(mToBeNotifiedNotices.get(i).getId())) {
	            mNotice = mToBeNotifiedNotices.remove(i);
	            return mNotice;
	        }
	    }
	    
	    mNotice = null;
	    return null;
	}
	
	public static String getCurrentNoticeContent() {
	    if (mNotice != null) {
	        return mNotice.getContent();
	    }
	    return null;
	}
	
	/**
	 * Cancels the pending discount alarms but keeps the list. A later updatePushes cancels them
	 * again, which has no further effect.
	 */
	public static void clearToBeNotifiedPushes(Context context) {
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	    
	    if (mToBeNotifiedPushes != null) {
	        for (Discount d : mToBeNotifiedPushes) {
	            am.cancel(makePushAddPendingIntent(context, d));
	        }
	    }
	}
	
	public static void clearNotifiedPushes() {
		mNotifiedPushes.clear();
	}
    
    /**
     * Every item uses request code 0 and flags 0. Separate alarms still coexist because the URI
     * differs per id and per kind, while two discounts with the same id share one alarm.
     */
    public static PendingIntent makePushAddPendingIntent(Context context, Discount discount) {
        Intent intent = new Intent(context, OnPushReceiver.class);
        intent.setAction(Action.ADD_NOTIFICATION);
        intent.setData(getData(discount));
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    
    public static PendingIntent makePushAddPendingIntent(Context context, Notice notice) {
        Intent intent = new Intent(context, OnPushReceiver.class);
        intent.setAction(Action.ADD_NOTIFICATION);
        intent.setData(getData(notice));
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    
    /**
     * Set as the push notification's deleteIntent, so dismissing that notification makes
     * PushService clear the notified list.
     */
    public static PendingIntent makePushClearPendingIntent(Context context) {
        Intent intent = new Intent(context, OnPushReceiver.class);
        intent.setAction(Action.CLEAR_NOTIFICATIONS);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
    
    private static Uri getData(Discount discount) {
        return Uri.parse("notification" + "://" + "discount" + "?id=" + discount.getId());
    }
    
    private static Uri getData(Notice notice) {
        return Uri.parse("notification" + "://" + "notice" + "?id=" + notice.getId());
    }
    
    /**
     * Reverses getData: returns the id query parameter, or null if it is absent.
     */
    public static String getPushId(Uri data) {
        return data.getQueryParameter("id");
    }
}
