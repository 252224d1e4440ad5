/*
 * Holds the action strings the app sets on its Intents. CheckVersionService broadcasts
 * SHOW_VERSION, and PushManager sets ADD_NOTIFICATION and CLEAR_NOTIFICATIONS on the intents it
 * aims at OnPushReceiver. Each string is prefixed with the app's package and ".intent.action." so
 * it is distinct from other apps' actions.
 */
package com.draronia.android.apps.ablightning.intent;

public class Action {
    
    public static final String SHOW_PUSH = "com.draronia.android.apps.ablightning.intent.action.SHOW_PUSH";
    public static final String SHOW_NOTICE = "com.draronia.android.apps.ablightning.intent.action.SHOW_NOTICE";
    public static final String SHOW_VERSION = "com.draronia.android.apps.ablightning.intent.action.SHOW_VERSION";
    
    public static final String HOME = "com.draronia.android.apps.ablightning.intent.action.HOME";
    public static final String VIEW_DISCOUNT = "com.draronia.android.apps.ablightning.intent.action.VIEW_DISCOUNT";
    public static final String SWITCH_CITY = "com.draronia.android.apps.ablightning.intent.action.SWITCH_CITY";
    public static final String FAV_BIZ = "com.draronia.android.apps.ablightning.intent.action.FAV_BIZ";
    public static final String UNFAV_BIZ = "com.draronia.android.apps.ablightning.intent.action.UNFAV_BIZ";
    public static final String LOGOUT = "com.draronia.android.apps.ablightning.intent.action.LOGOUT";
    
    public static final String ADD_NOTIFICATION = "com.draronia.android.apps.ablightning.intent.action.ADD_NOTIFICATION";
    public static final String CLEAR_NOTIFICATIONS = "com.draronia.android.apps.ablightning.intent.action.CLEAR_NOTIFICATIONS";
}
