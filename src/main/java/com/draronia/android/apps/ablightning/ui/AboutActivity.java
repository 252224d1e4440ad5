/*
 * About screen built on the standard base screen with a holder that creates no task, so no task
 * ever starts and onTaskStart and onTaskComplete stay empty. onEnsureUi writes the app name and
 * version and shows the channel block only when ChannelUtils reports a customized build. The click
 * handlers open the mail app, the browser or the dialer.
 */
package com.draronia.android.apps.ablightning.ui;

import android.view.View;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.util.ChannelUtils;
import com.draronia.android.apps.ablightning.util.SystemUtils;

public class AboutActivity extends AblightningBaseActivity {

    @Override
    protected Object onCreateStateHolder() {

        // Returning null from onCreateTask means startTask never sets the running flag, so the
        // base never calls onTaskStart.
        return new StateHolder() {

            @Override
            protected Task onCreateTask(int taskId, String... args) {
                return null;
            }

        };
    }

    @Override
    protected void onEnsureUi() {
        TextView version = (TextView) findViewById(R.id.about_app_version_name);
        // The label joins two string resources with " v" between them, giving "<app_name>
        // v<app_version_name>".
        version.setText(getResources().getString(R.string.app_name) + " v" + getResources().getString(R.string.app_version_name));

        // When the build is not customized, the channel container is hidden, so
        // onClickChannelWebsite cannot be reached from it.
        if (ChannelUtils.get().isCustomize()) {
            findViewById(R.id.channel_container).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.go_channel);
            tv.setText(ChannelUtils.get().getAboutName());
        } else {
            findViewById(R.id.channel_container).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_about);
        setActionBarTitle(R.string.about);
    }

    @Override
    protected void onTaskComplete(AblightningType data, Exception reason) {
    }

    @Override
    protected void onTaskStart() {
    }

    public void onClickSuggest(View v) {
        SystemUtils.sendMail(this, getResources().getString(R.string.feedback_mail), null, null);
    }

    public void onClickDraroniaWebsite(View v) {
        SystemUtils.browse(this, "http://www.company.example");
    }

    public void onClickContactMail(View v) {
        SystemUtils.sendMail(this, getResources().getString(R.string.contact_mail), null, null);
    }

    public void onClickContactTel(View v) {
        SystemUtils.dial(this, getResources().getString(R.string.contact_tel));
    }

    public void onClickChannelWebsite(View v) {
        SystemUtils.browse(this, ChannelUtils.get().getAboutLink());
    }
}
