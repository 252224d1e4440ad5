/*
 * Runs the app's startup sequence behind a splash screen, then opens NearbyDiscountsActivity.
 * After an optional channel splash delay, it checks connectivity, arms a 10-second location
 * timeout and runs background tasks through the state holder. Task 1 activates the client. A
 * location listener feeds a fix to task 3, which geocodes it. afterLocate then starts task 2 to
 * log in when an account exists. Each result arrives in onTaskComplete, which picks the next step
 * by the result's type, and both success and most failures end in goActivity, which forwards the
 * push and notice extras.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.AbortException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.LocationException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.intent.RequestCode;
import com.draronia.android.apps.ablightning.location.BestGeocoder;
import com.draronia.android.apps.ablightning.location.BestLocationListener;
import com.draronia.android.apps.ablightning.location.BestLocationManager;
import com.draronia.android.apps.ablightning.types.AbLocation;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.Activate;
import com.draronia.android.apps.ablightning.types.User;
import com.draronia.android.apps.ablightning.util.ChannelUtils;
import com.draronia.android.apps.ablightning.util.NotificationUtils;
import com.draronia.android.apps.ablightning.util.SystemUtils;

import java.io.IOException;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class BootActivity extends AblightningBaseActivity {
	
	private static final String TAG = "BootActivity";
	private static final boolean DEBUG = false;
	
	/**
	 * Boolean extra; when true in the launching intent it is stored in the state holder and copied
	 * onto the intent for NearbyDiscountsActivity.
	 */
	public static final String EXTRA_BOOT_BY_PUSH = "boot_by_push";
	/**
	 * String extra carried through the same way; only a non-null value is forwarded.
	 */
	public static final String EXTRA_BOOT_BY_NOTICE = "boot_by_notice";
	
	private StateHolder mStateHolder;
	/**
	 * Each flag holds the outcome of the latest check and is reset at the start of its check
	 * method.
	 */
	private boolean isNetworkSettingReady = false;
	private boolean isLocationSettingReady = false;
	
	private Animation mAnimation;
	/**
	 * The listener notifies this observer with a Location; enableMyLocation attaches it and
	 * disableMyLocation detaches it.
	 */
	private SearchLocationObserver mSearchLocationObserver = new SearchLocationObserver();
	private BestLocationListener mBestLocationListener = new BestLocationListener();
	/**
	 * Posts the dialogs and both timeouts on the thread that created the activity.
	 */
	Handler mHandler = new Handler();

	@Override
	protected void onSetContentView() {
		// When the app's task is already running, jumps straight to the discounts screen and
		// finishes this one.
		if(SystemUtils.isTaskAlreadyRunning(this)){
			final Intent intent = new Intent(this, NearbyDiscountsActivity.class);
			startActivity(intent);
			finish();
		}
		
		setContentView(R.layout.activity_boot);
		
		// Fade-out for the channel splash; setFillAfter keeps it at its end state so the splash
		// stays hidden after the animation.
		mAnimation = AnimationUtils.loadAnimation(this, R.anim.disappear);
		mAnimation.setFillAfter(true);
		
		// A customized channel with its own splash bitmap shows that bitmap; otherwise, including
		// a customized channel with no bitmap, the default splash is shown and the channel view
		// hidden.
		if(ChannelUtils.get().isCustomize() && ChannelUtils.get().getSplashScreen() != null){
			Drawable drawable = new BitmapDrawable(ChannelUtils.get().getSplashScreen());
			findViewById(R.id.channel_splash_screen).setBackgroundDrawable(drawable);
		}else{
			findViewById(R.id.splash_screen).setVisibility(View.VISIBLE);
			findViewById(R.id.channel_splash_screen).setVisibility(View.GONE);
		}
		
		getApp().reset();
	}

	@Override
	protected Object onCreateStateHolder() {
		mStateHolder = new StateHolder();
		
		final Intent intent = getIntent();
		
		// Extras may be absent, so each lookup is guarded.
		if(intent.getExtras()!= null
				&& intent.getExtras().getBoolean(EXTRA_BOOT_BY_PUSH)){
			mStateHolder.setIsBootByPush(true);
		}
		
		if(intent.getExtras()!= null
				&& intent.getExtras().getString(EXTRA_BOOT_BY_NOTICE) != null){
			mStateHolder.setBootByNotice(intent.getExtras().getString(EXTRA_BOOT_BY_NOTICE));
		}
		
		return mStateHolder;
	}

	@Override
	protected void onEnsureUi() {
	}
	
	private void start(){
		// If no location fix arrives within 10000 ms, mLocateTimeOut calls afterLocate so boot
		// proceeds without a geocoded address; onCreateTask for task 3, goActivity and a finishing
		// onPause cancel it.
		mHandler.postDelayed(mLocateTimeOut, 10000);
		// task 1: activate
		mStateHolder.startTask(1);
	}

	@Override
	protected void onLoadComplete() {
		// A customized channel keeps its splash for getSplashDuration() ms before mSplashTimeOut
		// fades it and starts boot; otherwise boot starts at once.
		if(ChannelUtils.get().isCustomize()){
			mHandler.postDelayed(mSplashTimeOut, ChannelUtils.get().getSplashDuration());
		}else{
			onRealStart();
		}
	}
	
	private void onRealStart(){
		// The && short-circuits: with no connection the location check is skipped here and is
		// redone from the network dialog's buttons or onActivityResult.
		if(checkNetworkSettings() 
				&& checkLocationSettings()){
			start();
		}
	}
	
	private boolean checkNetworkSettings(){
		isNetworkSettingReady = false;
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if(cm != null){
			final NetworkInfo[] infos = cm.getAllNetworkInfo();
			if(infos != null){
				// Ready as soon as any one network reports CONNECTED; a null manager or array
				// leaves it false.
				for (int i = 0; i < infos.length; i++) {
					if(infos[i].getState() == NetworkInfo.State.CONNECTED){
						isNetworkSettingReady = true;
						break;
					}
				}
			}
		}
		
		if(!isNetworkSettingReady){
			// The dialog is posted rather than shown inline; returning false makes onRealStart
			// stop, and the dialog's handlers carry boot on.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(BootActivity.this)
					.setTitle(R.string.boot_no_network_settings_title)
					.setMessage(R.string.boot_no_network_settings_message)
					.setPositiveButton(R.string.btn_setting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Intent  intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_WIRELESS_SETTINGS);
							// onActivityResult re-runs the location check whatever the result.
							startActivityForResult(intent, RequestCode.WIRELESS_SETTINGS);
						}
					}).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(checkLocationSettings()){
								start();
							}
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if(checkLocationSettings()){
								start();
							}
						}
					}).show();
				}
			});
		}
		return isNetworkSettingReady;
	}
	
	private boolean isLocationSettingReady(){
		return true;
	}
	
	private boolean checkLocationSettings(){
		isLocationSettingReady = isLocationSettingReady();
		
		// Settings, Browse and cancel all lead to start(); Browse and cancel do so without
		// checking again.
		if(!isLocationSettingReady){
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder(BootActivity.this)
					.setTitle(R.string.boot_no_location_settings_title)
					.setMessage(R.string.boot_no_location_settings_message)
					.setPositiveButton(R.string.btn_setting, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							final Intent  intent = new Intent();
							intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							// onActivityResult then starts boot without checking again.
							startActivityForResult(intent, RequestCode.LOCATION_SETTINGS);
						}
					}).setNegativeButton(R.string.btn_browsing, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							start();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							start();
						}
					}).show();
				}
			});
		}
		
		return isLocationSettingReady;
	}
	
	/**
	 * Initialises the shared manager with this activity, attaches the observer, then registers the
	 * listener so fixes reach the observer.
	 */
	private void enableMyLocation(){
		BestLocationManager.get().init(this);
		mBestLocationListener.addObserver(mSearchLocationObserver);
		mBestLocationListener.register(true);
	}
	
	/**
	 * Detaches the observer before unregistering; it is called from the observer itself,
	 * afterLocate and onPause, so it can run more than once in one boot.
	 */
	private void disableMyLocation(){
		mBestLocationListener.deleteObserver(mSearchLocationObserver);
		mBestLocationListener.unregister();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cleanup runs only when the activity is finishing, so a pause for a settings screen keeps
		// the listener and pending timeouts alive.
		if (isFinishing()) {
			disableMyLocation();
			mHandler.removeCallbacks(mSplashTimeOut);
			mHandler.removeCallbacks(mLocateTimeOut);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from location settings starts boot without checking again; returning from
		// wireless settings still needs the location check.
		if(requestCode == RequestCode.LOCATION_SETTINGS){
			start();
		}else if(requestCode == RequestCode.WIRELESS_SETTINGS){
			if(checkLocationSettings()){
				start();
			}
		}else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onTaskStart() {
		// Sets the status text for the task now starting; the ids match onCreateTask.
		if(mStateHolder.getTaskId() == 1){
			final TextView tx = (TextView) findViewById(R.id.boot_booting);
			tx.setText(R.string.boot_activating);
		}else if(mStateHolder.getTaskId() == 2){
			final TextView tx = (TextView) findViewById(R.id.boot_booting);
			tx.setText(R.string.boot_logining);
		}else if(mStateHolder.getTaskId() == 3){
			final TextView tx = (TextView) findViewById(R.id.boot_booting);
			tx.setText(R.string.boot_geocoding);
		}
	}

	@Override
	protected void onTaskComplete(AblightningType result, Exception reason) {
		dismissProgressDialog();

		// Dispatches on the result type: Activate comes from task 1, User from task 2 and
		// AbLocation from task 3.
		if (result != null) {
			if (result instanceof Activate) {
				final Activate activate = (Activate) result;
				getApp().setClientId(activate.getClientId());
				// With location ready the status shows locating and the listener is registered;
				// the next step then comes from SearchLocationObserver or mLocateTimeOut.
				if(isLocationSettingReady()){
					final TextView tx = (TextView) findViewById(R.id.boot_booting);
					tx.setText(R.string.boot_locating);
					enableMyLocation();
				}else{
					afterLocate();
				}
			} else if (result instanceof User) {
				final User user = (User) result;
				// The session goes to the HTTP service before login, and the stored password is
				// copied onto the returned user before it is handed to the app.
				getHttpService().setSession(user.getSession());
				user.setPassword(getApp().getUserPassword());
				getApp().login(user);
				goActivity();
			} else if (result instanceof AbLocation) {
				final AbLocation loc = (AbLocation) result;
				getApp().updateLocation(loc);
				afterLocate();
			}
		} else {
			// An abort finishes without opening the main screen; other failures are toasted and
			// boot still moves on.
			if (reason instanceof AbortException) {
				finish();
			} else {
				// A failed login (task 2) calls logout before the main screen opens.
				if (mStateHolder.getTaskId() == 2) {
					getApp().logout();
				}
				NotificationUtils.ToastReasonForFailure(this, reason);
				goActivity();
			}
		}
	}
	
	/**
	 * Task 1. It tests the network first; if the app is already activated, it returns an Activate
	 * built from the stored client id instead of calling the server.
	 */
	private static final class ActivateTask extends Task {
		public ActivateTask(AblightningBaseActivity activity) {
			super(activity);
		}

		@Override
		protected AblightningType onDoWork() throws CredentialException, ParseException, AblightningException, IOException {
			mActivity.getApp().testNetwork();
			Activate activate;
			if (mActivity.getApp().isActivated()) {
				activate = new Activate();
				activate.setClientId(mActivity.getApp().getClientId());
				return activate;
			} 
			activate = mActivity.getHttpService().activate();
			return activate;
		}
	}
	
	/**
	 * Task 2: logs in with the user name and password given by onCreateTask, which passes login
	 * type 1.
	 */
	private static final class LoginTask extends Task {
		private String mUserName;
		private String mUserPassword;
		private int mLoginType;

		public LoginTask(AblightningBaseActivity activity, String uname, String pwd, int logintype) {
			super(activity);
			mUserName = uname;
			mUserPassword = pwd;
			mLoginType = logintype;
		}

		@Override
		protected AblightningType onDoWork() throws CredentialException, ParseException, AblightningException, IOException {
			return mActivity.getHttpService().login(mUserName, mUserPassword, mLoginType);
		}
	}
	
	/**
	 * Task 3: reverse-geocodes the stored fix into an AbLocation.
	 */
	private static final class GeoCoderTask extends Task {

		private double mLatitude;
		private double mLongitude;
		
		public GeoCoderTask(AblightningBaseActivity activity, double latitude, double longitude) {
			super(activity);
			mLatitude = latitude;
			mLongitude = longitude;
		}

		@Override
		protected AblightningType onDoWork() throws CredentialException, 
			NoAccountException, InvalidSessionException, ParseException, AblightningException, IOException {
			
			final BestGeocoder geocoder = new BestGeocoder(mActivity);
			AbLocation loc;
			
			try {
				// Asks for at most one address and uses the first.
				final List<Address> addrs = geocoder.getFromLocation(mLatitude, mLongitude, 1);
				if (addrs != null && addrs.size() > 0) {
					loc = new AbLocation();
					loc.setAddress(addrs.get(0));
					return loc;
				}
			} catch (Exception e) {
				// geocoding failed: fall back to the bare coordinates
				final Address addr = new Address(null);
				addr.setLatitude(mLatitude);
				addr.setLongitude(mLongitude);
				loc = new AbLocation();
				loc.setAddress(addr);
				return loc;
			}
			// Reached when the geocoder returns null or an empty list; the LocationException
			// reaches onTaskComplete as a failure with task id 3, which toasts and opens the main
			// screen without the login step.
			throw new LocationException("geocoder no result");
		}

	}
	
	private class StateHolder extends AblightningBaseActivity.StateHolder {
		/**
		 * Initial values; SearchLocationObserver overwrites both before it starts task 3.
		 */
		private double mLatitude = 39.988322;
		private double mLongitude = 116.321686;
		private boolean mIsBootByPush = false;
		private String mBootByNotice = null;
		
		/**
		 * Builds the task for an id: 1 activate, 2 login, 3 geocode; any other id yields null.
		 */
		@Override
		protected Task onCreateTask(int id, String... params) {
			Task task = null;
			if (id == 1) {
				task = new ActivateTask(BootActivity.this);
			} else if (id == 2) {
				task = new LoginTask(BootActivity.this, getApp().getUserName(), getApp().getUserPassword(), 1);
			} else if (id == 3) {
				// A fix has arrived, so the locate timeout is cancelled before geocoding starts.
				mHandler.removeCallbacks(mLocateTimeOut);
				task = new GeoCoderTask(BootActivity.this, mLatitude, mLongitude);
			}
			return task;
		}
		
		public void setLatitude(double latitude) {
			mLatitude = latitude;
		}

		public double getLatitude() {
			return mLatitude;
		}

		public void setLongitude(double longitude) {
			mLongitude = longitude;
		}

		public double getLongitude() {
			return mLongitude;
		}

		public boolean isBootByPush() {
			return mIsBootByPush;
		}

		public void setIsBootByPush(boolean isBootByPush) {
			this.mIsBootByPush = isBootByPush;
		}
		
		public String getBootByNotice() {
			return mBootByNotice;
		}

		public void setBootByNotice(String bootByNotice) {
			this.mBootByNotice = bootByNotice;
		}
	}
	
	private class SearchLocationObserver implements Observer {
		@Override
		public void update(Observable observable, Object data) {
			// Only the first fix is used: the listener is detached before its coordinates are
			// stored and task 3 starts.
			disableMyLocation();
			final Location location = (Location) data;
			mStateHolder.setLatitude(location.getLatitude());
			mStateHolder.setLongitude(location.getLongitude());
			mStateHolder.startTask(3);
		}
	}
	
	/**
	 * Shared end of the locate phase, reached from a geocode result or the timeout; with an
	 * account the login task runs, otherwise the main screen opens.
	 */
	private void afterLocate(){
		disableMyLocation();
		if(getApp().hasAccount()){
			mStateHolder.startTask(2);
		}else{
			goActivity();
		}
	}
	
	/**
	 * Fires 10000 ms after start() unless cancelled; for example, with no fix after 10 s, boot
	 * goes on to login or the main screen without a geocoded address.
	 */
	private Runnable mLocateTimeOut = new Runnable() {
		@Override
		public void run() {
			afterLocate();
		}
	};
	
	/**
	 * Starts the fade-out on the channel splash and starts boot in the same step.
	 */
	private Runnable mSplashTimeOut = new Runnable() {
		@Override
		public void run() {
			View splashScreen = findViewById(R.id.channel_splash_screen); 
			splashScreen.startAnimation(mAnimation);
			onRealStart();
		}
	};
	
	/**
	 * Cancels the locate timeout so it cannot call afterLocate after navigation, then forwards the
	 * boot extras.
	 */
	private void goActivity(){
		mHandler.removeCallbacks(mLocateTimeOut);
		final Intent intent = new Intent(this, NearbyDiscountsActivity.class);
		if(mStateHolder.isBootByPush()){
			intent.putExtra(EXTRA_BOOT_BY_PUSH, true);
		}
		if(mStateHolder.getBootByNotice() != null){
			intent.putExtra(EXTRA_BOOT_BY_NOTICE, mStateHolder.getBootByNotice());
		}
		// CLEAR_TOP reuses an existing NearbyDiscountsActivity in the task and removes the
		// activities above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
