/*
 * Asks the server, through the app's HTTP service, whether a newer version exists. If one does, it
 * broadcasts SHOW_VERSION with the Version object under the extra_version key. The work runs on
 * the IntentService worker thread, and any failure is only logged.
 */
package com.draronia.android.apps.ablightning.push;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.draronia.android.apps.ablightning.Ablightning;
import com.draronia.android.apps.ablightning.intent.Action;
import com.draronia.android.apps.ablightning.types.Version;

public class CheckVersionService extends IntentService {
	
	private static final String TAG = "CheckVersionService";
	private static final boolean DEBUG = false;
	
	public CheckVersionService() {
		super(TAG);
	}
	
	@Override
	protected final void onHandleIntent(final Intent intent) {
	    Ablightning app = (Ablightning)getApplication();
	    try {
	        Version version = app.getHttpService().checkVersion();
	        // A null result and a result with no new version both end quietly, with no broadcast.
	        if (version != null) {
	            if (version.hasNewVersion()) {
	                Intent i = new Intent(Action.SHOW_VERSION);
	                // putExtra takes the Version only as a Parcelable or Serializable value, so
	                // the type must be one of these.
	                i.putExtra("extra_version", version);
	                sendBroadcast(i);
	            }
	        }
	    } catch (Exception e) {
	        Log.e(TAG, "check version fail. Error: " + e.getMessage());
	    }
	}
}
