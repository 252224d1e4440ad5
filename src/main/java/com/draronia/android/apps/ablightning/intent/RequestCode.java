/*
 * Integer request codes from 100 to 105, each distinct, so the code that receives an activity
 * result can tell which request returned.
 */
package com.draronia.android.apps.ablightning.intent;

public class RequestCode {
    
    public static final int LOGIN = 100;
    public static final int REGISTER = 101;
    public static final int UPDATE_USER_INFO = 102;
    public static final int GET_OAUTH_VERIFIER = 103;
    
    public static final int LOCATION_SETTINGS = 104;
    public static final int WIRELESS_SETTINGS = 105;
}
