/*
 * Shows the current push notice in a title-less activity that closes when the user taps the
 * acknowledge button. The text displayed comes from PushManager, not from the launching intent.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.push.PushManager;

public class NoticeDialog extends Activity {
	private String mContent = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dialog_notice);
		
		Intent intent = getIntent();  
		// The launching intent must carry extras, since getExtras() is dereferenced directly.
		mContent = intent.getExtras().getString("content");
		
		TextView tv = (TextView) findViewById(R.id.notice_content);
		tv.setText(PushManager.getCurrentNoticeContent());
	}

	public void onClickKnown(View v) {
		finish();
	}
}
