/*
 * IntentService that runs the application's network test on its worker thread for each intent it
 * receives. Any exception is logged and swallowed, so a failed test does not end the service with
 * an error.
 */
package com.draronia.android.apps.ablightning.push;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.draronia.android.apps.ablightning.Ablightning;

public class CheckNetworkStateService extends IntentService {

  private static final String TAG = "CheckNetworkStateService";
  private static final boolean DEBUG = false;

  public CheckNetworkStateService() {
    super(TAG);
  }

  @Override
  protected final void onHandleIntent(final Intent intent) {
    // The cast requires the manifest's application class to be Ablightning.
    Ablightning app = (Ablightning) getApplication();
    try {
      app.testNetwork();
    } catch (Exception e) {
      Log.e(TAG, "check network state fail. Error: " + e.getMessage());
    }
  }
}
