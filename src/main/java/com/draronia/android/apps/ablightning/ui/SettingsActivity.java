/*
 * Shows the current city and lets the user pick another from a list fetched from the server, and
 * links to the about screen. onClickChangeCity starts task 1, which the StateHolder turns into a
 * CityListTask calling the HTTP service's getCityList. onTaskComplete turns a non-empty CityList
 * into a dialog of city names. Picking one stores that city on the app and sends the SWITCH_CITY
 * broadcast. Progress and failures are reported through the base class's dialog and toasts.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.City;
import com.draronia.android.apps.ablightning.types.CityList;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.util.NotificationUtils;

import java.io.IOException;

public class SettingsActivity extends AblightningBaseActivity {
    private StateHolder mStateHolder;
    /**
     * Created during field initialisation, so the handler is bound to the thread that builds the
     * activity, and posted runnables run there.
     */
    private Handler mHandler = new Handler();

    @Override
    protected Object onCreateStateHolder() {
        mStateHolder = new StateHolder();
        return mStateHolder;
    }

    @Override
    protected void onEnsureUi() {
        // set current city.
        TextView tv = (TextView) findViewById(R.id.current_city);
        // The label shows whatever the app object holds when the UI is ensured.
        tv.setText(getApp().getCity());
    }

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_settings);
        
        setActionBarTitle(R.string.settings);
    }

    @Override
    protected void onTaskComplete(AblightningType result, Exception reason) {
        dismissProgressDialog();
        if (result != null) {
            if (result instanceof CityList) {
                CityList cityList = (CityList) result;
                // A null or empty city list shows no dialog and no message.
                if (cityList.getCities() != null
                        && cityList.getCities().size() > 0) {
                    // The names array keeps the group's order, so the dialog's index maps back to
                    // the same City. For example, which = 2 selects the third city in both.
                    String[] cities = new String[cityList.getCities().size()];
                    for (int i = 0; i < cityList.getCities().size(); i++) {
                        cities[i] = cityList.getCities().get(i).getName();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.select_city);
                    // The handler keeps the group itself so the clicked index resolves to a City
                    // object rather than only a display string.
                    class TempClickHandler implements
                            DialogInterface.OnClickListener {
                        final Group<City> mData;

                        public TempClickHandler(Group<City> data) {
                            mData = data;
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String city = mData.get(which).getName();
                            // Posting defers the city change until the dialog's click callback has
                            // returned.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // The city is saved before the broadcast, so receivers that
                                    // read the app's city see the new value.
                                    getApp().setCity(city);

                                    // Announce that the city has been changed.
                                    sendBroadcast(new Intent(
                                            "com.draronia.android.apps.ablightning.intent.action.SWITCH_CITY"));
                                }

                            });

                        }
                    }

                    builder.setItems(cities,
                            new TempClickHandler(cityList.getCities()));
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        } else if (reason != null) {
            NotificationUtils.ToastReasonForFailure(this, reason);
        }
    }

    @Override
    protected void onTaskStart() {
        showProgressDialog(R.string.loading);
    }

    public void onClickAbout(View v) {
        Intent intent = new Intent(this, AboutActivity.class);
        startActivity(intent);
    }

    public void onClickChangeCity(View v) {
        // Task id 1 is the only one the StateHolder knows, and it takes no parameters.
        mStateHolder.startTask(1);
    }

    private final class StateHolder extends
            AblightningBaseActivity.StateHolder {
        @Override
        protected Task onCreateTask(int id, String... params) {
            Task task = null;
            switch (id) {
                case 1:
                    task = new CityListTask(SettingsActivity.this);
                    break;
            }
            return task;
        }
    }

    /**
     * Static, so the running request does not keep an implicit reference to the activity.
     */
    private static final class CityListTask extends Task {

        public CityListTask(AblightningBaseActivity activity) {
            super(activity);
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException,
                NoAccountException, InvalidSessionException, ParseException,
                AblightningException, IOException {
            return mActivity.getHttpService().getCityList();
        }

    }

}
