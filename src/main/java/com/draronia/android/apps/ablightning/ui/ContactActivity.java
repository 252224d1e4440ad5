/*
 * Shows a contact screen whose mail and phone actions hand off to SystemUtils.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.util.SystemUtils;

public class ContactActivity extends Activity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_contact);
		
		ensureUi();
	}

	private void ensureUi() {
		final TextView title = (TextView) findViewById(R.id.title_text);
		title.setText(R.string.contact_us);
	}
	
	/**
	 * Public with a View argument, the form Android requires for a click handler named in a
	 * layout; mails the address held in the contact_mail string.
	 */
	public void onClickContactMail(View v){
		SystemUtils.sendMail(ContactActivity.this, getResources().getString(R.string.contact_mail), null, null);		
	}
	
	/**
	 * Hands a fixed number to the dialer.
	 */
	public void onClickContactTel(View v){
		SystemUtils.dial(ContactActivity.this, "010-55501234");
	}
	
}
