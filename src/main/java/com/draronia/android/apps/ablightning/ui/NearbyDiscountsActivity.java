/*
 * Shows discounts near the user on a map and in a paged list, flipping between the two with a 3D
 * animation and filtering both by distance, category and state. StateHolder keeps the filters and
 * the loaded data. The filter dialogs change it and call onFilterChange, which clears data and
 * reloads it. For a radius distance the reload goes through radius tasks. For the whole-city
 * distance it goes through a TileManager that fetches one-eighth-degree tiles on a thread pool.
 * Finished tasks return through onTaskComplete, which merges results and redraws the per-state map
 * overlays, while receivers registered in onSetContentView handle push, notice, version and
 * city-switch broadcasts until onDestroy.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.location.BestGeocoder;
import com.draronia.android.apps.ablightning.location.BestLocationManager;
import com.draronia.android.apps.ablightning.push.CheckVersionService;
import com.draronia.android.apps.ablightning.push.PushManager;
import com.draronia.android.apps.ablightning.push.PushPollingManager;
import com.draronia.android.apps.ablightning.types.AbLocation;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.City;
import com.draronia.android.apps.ablightning.types.CityList;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.DiscountList;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.types.Version;
import com.draronia.android.apps.ablightning.ui.adapter.DiscountAdapter;
import com.draronia.android.apps.ablightning.ui.adapter.EndlessAdapter;
import com.draronia.android.apps.ablightning.ui.widget.CrashFixMyLocationOverlay;
import com.draronia.android.apps.ablightning.ui.widget.DiscountOverlay;
import com.draronia.android.apps.ablightning.ui.widget.ViewFlipper3D;
import com.draronia.android.apps.ablightning.util.AnimUtils;
import com.draronia.android.apps.ablightning.util.ArrayUtils;
import com.draronia.android.apps.ablightning.util.CoordUtils;
import com.draronia.android.apps.ablightning.util.NotificationUtils;
import com.draronia.android.apps.ablightning.util.SystemUtils;
import com.draronia.android.apps.ablightning.util.UIUtils;
import com.autonavi.mapapi.GeoPoint;
import com.autonavi.mapapi.MapController;
import com.autonavi.mapapi.MapView;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

/**
 * Serves as the tap target for the three discount overlays and as the listener that the flipper
 * calls when the map/list flip animation ends.
 */
public class NearbyDiscountsActivity extends AblightningBaseMapActivity implements
        DiscountOverlay.OnClickDiscountListener, ViewFlipper3D.Listener {

    private final static boolean DEBUG = false;

    /**
     * Key under which the SHOW_VERSION broadcast carries a Version parcelable, read by
     * mShowVersionReceiver.
     */
    public static final String EXTRA_VERSION = "extra_version";

    private final static String TAG = "NearbyDiscountsActivity";

    private MapController mMapController;

    private MapView mMapView;

    /**
     * The overlays for now, coming and expire discounts are created lazily by createOrResetOverlay
     * on the first non-empty redraw and reused afterwards, so each can be null until then.
     */
    private DiscountOverlay mNowDiscountOverlay;

    private DiscountOverlay mComingDiscountOverlay;

    private DiscountOverlay mExpireDiscountOverlay;

    private ListView mListView;

    /**
     * Inner adapter that holds the discount rows; the ListView shows it wrapped in
     * DiscountListAdapter, which appends pages.
     */
    private DiscountAdapter mListAdapter;

    /**
     * Created in onCreateStateHolder; nearly every UI method dereferences it.
     */
    StateHolder mStateHolder;

    private CrashFixMyLocationOverlay mMyLocationOverlay = null;

    /**
     * Every location callback from the overlay starts a new MyGeocoderTask, whose AbLocation
     * result reaches onTaskComplete and updates the label, distances and filter bar.
     */
    private CrashFixMyLocationOverlay.MyLocationListener mMyLocationListener = new CrashFixMyLocationOverlay.MyLocationListener() {
        @Override
        public void onLocationChanged(double lat, double lng) {
            // 获取当前位置的地址
            MyGeocoderTask task = new MyGeocoderTask(NearbyDiscountsActivity.this, lat, lng);
            task.execute();
        }
    };

    private ViewFlipper3D mViewFlipper;

    /**
     * Category labels also serve as the filter values stored in StateHolder and are compared
     * against Discount.getCategory. They are also mapped to numeric codes in getNextPageListData
     * and DiscountsFilterTask, so changing a label affects all three uses.
     */
    private static final String CATEGORY_ALL = "全部分类";

    private static final String CATEGORY_DINING = "餐饮";

    private static final String CATEGORY_ENTERTAINMENT = "娱乐";

    private static final String CATEGORY_BEAUTY = "美容";

    private static final String CATEGORY_SHOPPING = "购物";

    private static final String CATEGORY_OTHER = "其他";

    /**
     * State labels; the dialog offers only STATUS_NOW and STATUS_COMING, and ensureFilterBar uses
     * the others only for states set some other way.
     */
    private static final String STATUS_ALL = "全部";

    private static final String STATUS_NOW = "优惠中";

    private static final String STATUS_EXPIRE = "已过期";

    private static final String STATUS_COMING = "未开始";

    /**
     * Distance labels; the dialog compares the chosen label with these to pick a
     * DiscountFilterDistance, and ensureFilterBar maps the stored value back to a label.
     */
    private static final String DISTANCE_ALL = "全市";

    private static final String DISTANCE_1_5 = "1.5KM";

    private static final String DISTANCE_2_5 = "2.5KM";

    private static final String DISTANCE_3_5 = "3.5KM";

    /**
     * Created during field initialisation on the activity's thread; it posts UI work from
     * receivers, tile workers and dialogs and schedules mRefreshMap.
     */
    private Handler mHandler = new Handler();

    private BroadcastReceiver mShowPushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Starts the push list only when PushManager reports notified pushes; the next
            // activity is started without extras.
            List<Discount> ds = PushManager.getNotifiedPushes();
            if (ds != null) {
                Intent nextIntent = new Intent(NearbyDiscountsActivity.this,
                        PushDiscountsActivity.class);
                startActivity(nextIntent);
            }
        }
    };

    private BroadcastReceiver mShowNoticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards a non-empty content extra to NoticeDialog; an empty or absent string shows
            // nothing.
            String msg = intent.getExtras().getString("content");
            if (!TextUtils.isEmpty(msg)) {
                Intent nextIntent = new Intent(NearbyDiscountsActivity.this, NoticeDialog.class);
                nextIntent.putExtra("content", msg);
                startActivity(nextIntent);
            }
        }
    };

    private BroadcastReceiver mShowVersionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // url and upgrade_type stay at null and 0 when the intent carries no Version, and the
            // empty-url check below then suppresses the dialog.
            String url = null;
            int upgrade_type = 0;
            if ((intent.getExtras() != null)
                    && (intent.getExtras().getParcelable(EXTRA_VERSION) != null)) {
                Version version = (Version)intent.getExtras().getParcelable(EXTRA_VERSION);
                url = version.getUrl();
                upgrade_type = version.getUpgradeType();
            }
            // Copied into final locals so the anonymous Runnable and dialog listeners can capture
            // them.
            final String final_url = url;
            final int final_upgrade_type = upgrade_type;
            if (!TextUtils.isEmpty(final_url)) {
                // Posted to mHandler so the dialog is built on the handler's thread.
                mHandler.post(new Runnable() {
                    public void run() {
                        new AlertDialog.Builder(NearbyDiscountsActivity.this)
                                .setTitle(R.string.check_version_title).setMessage(
                                        R.string.check_version_msg).setPositiveButton(R.string.ok,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Accepting opens the version's url through
                                                // SystemUtils.browse and leaves the activity
                                                // running.
                                                SystemUtils.browse(NearbyDiscountsActivity.this,
                                                        final_url);
                                            }
                                        }).setNegativeButton(R.string.cancel,
                                        new DialogInterface.OnClickListener() {
                                            // Declining and cancelling behave the same way: with
                                            // upgrade type 2 both finish the activity, and
                                            // otherwise the dialog only closes.
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 强制更新，退出程序
                                                if (final_upgrade_type == 2) {
                                                    NearbyDiscountsActivity.this.finish();
                                                }
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        // 强制更新，退出程序
                                        if (final_upgrade_type == 2) {
                                            NearbyDiscountsActivity.this.finish();
                                        }
                                    }
                                }).show();
                    }
                });
            }
        }
    };

    private BroadcastReceiver mHomeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    private BroadcastReceiver mSwitchCityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // SWITCH_CITY is sent from onTaskComplete after a different city is picked; it drops
            // both list and map data and reloads them for the new city.
            mStateHolder.reload();
        }
    };

    /**
     * Polls while the activity is resumed. onMapChange acts only in map view with the whole-city
     * distance, and TileManager skips tiles already requested, so repeated ticks fetch only tiles
     * that panning or zooming brings into view.
     */
    private Runnable mRefreshMap = new Runnable() {
        @Override
        public void run() {
            onMapChange();
            // Reposts itself 1000 ms after each run, forming the loop that onPause breaks with
            // removeCallbacks.
            mHandler.postDelayed(mRefreshMap, 1000);
        }
    };

    /**
     * Builds the layout, wires the map, list and flipper, puts the my-location overlay on the map
     * and registers the five receivers; each registerReceiver here needs a matching
     * unregisterReceiver in onDestroy.
     */
    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_nearby_discounts);

        // Init location
        BestLocationManager.get().init(this);

        mMapView = (MapView)findViewById(R.id.map_view);
        mMapController = mMapView.getController();

        mListView = (ListView)findViewById(R.id.list_view);
        // A cache colour hint of 0 keeps the list from drawing a solid background fill while it
        // scrolls.
        mListView.setCacheColorHint(0);
        AnimUtils.setLayoutAnim_slidedownfromtop(mListView, this);

        mViewFlipper = (ViewFlipper3D)findViewById(R.id.map_list_group);
        mViewFlipper.setListener(this);

        // add my location on map
        mMyLocationOverlay = new CrashFixMyLocationOverlay(this, mMapView);
        // Clearing first leaves the my-location overlay as the only overlay; updateMapView repeats
        // the same clear-and-add on every redraw.
        mMapView.getOverlays().clear();
        mMapView.getOverlays().add(mMyLocationOverlay);
        mMyLocationOverlay.setLocationListener(mMyLocationListener);

        initFilterBar();

        // Register intent-filter
        registerReceiver(mShowPushReceiver, new IntentFilter(
                "com.draronia.android.apps.ablightning.intent.action.SHOW_PUSH"));
        registerReceiver(mShowNoticeReceiver, new IntentFilter(
                "com.draronia.android.apps.ablightning.intent.action.SHOW_NOTICE"));
        registerReceiver(mHomeReceiver, new IntentFilter(
                "com.draronia.android.apps.ablightning.intent.action.HOME"));
        registerReceiver(mSwitchCityReceiver, new IntentFilter(
                "com.draronia.android.apps.ablightning.intent.action.SWITCH_CITY"));
        registerReceiver(mShowVersionReceiver, new IntentFilter(
                "com.draronia.android.apps.ablightning.intent.action.SHOW_VERSION"));
    }

    /**
     * Unregisters the same five receivers registered in onSetContentView.
     * Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so the two lists must stay identical.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregister intent-filter
        unregisterReceiver(mShowPushReceiver);
        unregisterReceiver(mShowNoticeReceiver);
        unregisterReceiver(mHomeReceiver);
        unregisterReceiver(mSwitchCityReceiver);
        unregisterReceiver(mShowVersionReceiver);

        // mListAdapter is still null if initListView never ran.
        if (mListAdapter != null) {
            mListAdapter.removeObserver();
        }
    }

    @Override
    protected Object onCreateStateHolder() {
        // Push polling starts only when it is not already active, but CheckVersionService is
        // started every time a state holder is created.
        if (!PushPollingManager.isActive()) {
            PushPollingManager.startPollingService(this);
        }

        startService(new Intent(this, CheckVersionService.class));

        // The defaults are Now, all categories, M2500 and map view; initFilterBar hard-codes the
        // matching button labels, so the two must change together.
        mStateHolder = new StateHolder();
        mStateHolder.initDiscountFilterState();
        mStateHolder.initDiscountView();

        Intent intent = getIntent();
        // Boot flags are only stored here; onLoadComplete replays them as broadcasts after loading
        // finishes.
        if ((intent.getExtras() != null) && intent.getExtras().getBoolean("boot_by_push")) {
            mStateHolder.setIsBootByPush(true);
        }

        if ((intent.getExtras() != null) && (intent.getExtras().getString("boot_by_notice") != null)) {
            mStateHolder.setBootByNotice(intent.getExtras().getString("boot_by_notice"));
        }

        return mStateHolder;
    }

    /**
     * Each button opens a list dialog. A choice that differs from the stored value updates
     * StateHolder and calls onFilterChange with the previous value of that one filter and the
     * current values of the other two, so onFilterChange can tell which filter changed.
     */
    private void initFilterBar() {
        Button distanceButton = (Button)this.findViewById(R.id.filter_distance);
        Button categoryButton = (Button)this.findViewById(R.id.filter_category);
        Button stateButton = (Button)this.findViewById(R.id.filter_state);

        distanceButton.setText(DISTANCE_2_5);
        categoryButton.setText(CATEGORY_ALL);
        stateButton.setText(STATUS_NOW);

        distanceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NearbyDiscountsActivity.this);
                builder.setTitle(R.string.select_filter_distance);

                final String distances[] = new String[] {
                        DISTANCE_1_5, DISTANCE_2_5, DISTANCE_3_5, DISTANCE_ALL
                };

                builder.setItems(distances, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DiscountFilterDistance old_distance = mStateHolder
                                .getDiscountFilterDistance();
                        // All is the fallback if the label matches no constant; for example, index
                        // 0 gives M1500.
                        DiscountFilterDistance new_distance = DiscountFilterDistance.All;
                        if (DISTANCE_1_5.equals(distances[which])) {
                            new_distance = DiscountFilterDistance.M1500;
                        } else if (DISTANCE_2_5.equals(distances[which])) {
                            new_distance = DiscountFilterDistance.M2500;
                        } else if (DISTANCE_3_5.equals(distances[which])) {
                            new_distance = DiscountFilterDistance.M3500;
                        } else if (DISTANCE_ALL.equals(distances[which])) {
                            new_distance = DiscountFilterDistance.All;
                        }

                        // Re-selecting the current distance does nothing, so no data is cleared.
                        if (old_distance != new_distance) {
                            mStateHolder.setDiscountDistance(new_distance);
                            onFilterChange(old_distance, mStateHolder.getDiscountFilterCategory(),
                                    mStateHolder.getDiscountState());
                        }
                    }
                });

                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        categoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NearbyDiscountsActivity.this);
                builder.setTitle(R.string.select_filter_category);

                final String cates[] = new String[] {
                        CATEGORY_ALL, CATEGORY_DINING, CATEGORY_ENTERTAINMENT, CATEGORY_BEAUTY,
                        CATEGORY_SHOPPING, CATEGORY_OTHER
                };

                builder.setItems(cates, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String old_cate = mStateHolder.getDiscountFilterCategory();
                        String new_cate = cates[which];

                        // Categories are compared as strings because StateHolder stores the label
                        // itself.
                        if (!old_cate.equals(new_cate)) {
                            mStateHolder.setDiscountCategory(cates[which]);
                            onFilterChange(mStateHolder.getDiscountFilterDistance(), old_cate,
                                    mStateHolder.getDiscountState());
                        }
                    }
                });

                Dialog dialog = builder.create();
                dialog.show();
            }
        });

        stateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(NearbyDiscountsActivity.this);
                builder.setTitle(R.string.select_filter_state);

                // Only Now and Coming are offered, so All and Expire can never be chosen from this
                // dialog.
                final String states[] = new String[] {
                        STATUS_NOW, STATUS_COMING
                };

                builder.setItems(states, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DiscountFilterState old_state = mStateHolder.getDiscountState();
                        DiscountFilterState new_state = DiscountFilterState.Now;
                        if (STATUS_NOW.equals(states[which])) {
                            new_state = DiscountFilterState.Now;
                        } else if (STATUS_COMING.equals(states[which])) {
                            new_state = DiscountFilterState.Coming;
                        }

                        if (old_state != new_state) {
                            mStateHolder.setDiscountState(new_state);
                            onFilterChange(mStateHolder.getDiscountFilterDistance(),
                                    mStateHolder.getDiscountFilterCategory(), old_state);
                        }
                    }
                });

                Dialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Centres the map at zoom 15 on the application's stored location. It then syncs the filter
     * bar and map, builds the list adapter and shows the address.
     */
    @Override
    protected void onEnsureUi() {
        mMapView.setBuiltInZoomControls(true);
        mMapController.setZoom(15);

        // The E6 integers from getApp() go straight into GeoPoint, with latitude first.
        mMapController.setCenter(new GeoPoint(getApp().getLocationLatitudeE6(),
                getApp().getLocationLongitudeE6()));

        ensureView();

        initListView();

        updateLocationLabel();
    }

    /**
     * Calling onAnimationEnd here handles the initial view as if a flip had just finished; in map
     * view this starts the first map load through initMapData.
     */
    @Override
    protected void onLoadComplete() {
        onAnimationEnd();

        // Each boot flag is reset after broadcasting, so the push list or notice appears once
        // rather than on every later load completion.
        if (mStateHolder.isBootByPush()) {
            sendBroadcast(new Intent("com.draronia.android.apps.ablightning.intent.action.SHOW_PUSH"));
            mStateHolder.setIsBootByPush(false);
        }

        if (mStateHolder.getBootByNotice() != null) {
            Intent intent = new Intent("com.draronia.android.apps.ablightning.intent.action.SHOW_NOTICE");
            intent.putExtra("content", mStateHolder.getBootByNotice());
            sendBroadcast(intent);
            mStateHolder.setBootByNotice(null);
        }
    }

    /**
     * Only the map view needs a first-time load here; the mMapLoaded guard in initMapData makes
     * TASK_AROUND_MAP_FIRST start once per state holder, while the list loads through its endless
     * adapter.
     */
    @Override
    public void onAnimationEnd() {
        if (mStateHolder.getDiscountView() == DiscountView.List) {
        } else if (mStateHolder.getDiscountView() == DiscountView.Map) {
            mStateHolder.initMapData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop and location updates while paused; onResume restarts both, the
        // loop after a 5000 ms delay.
        mHandler.removeCallbacks(mRefreshMap);
        mMyLocationOverlay.disableMyLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        mHandler.postDelayed(mRefreshMap, 5000);
        mMyLocationOverlay.enableMyLocation();
    }

    /**
     * Shows the stored address only when the app also reports a location; otherwise it shows the
     * failure string.
     */
    private void updateLocationLabel() {
        TextView tvLocation = (TextView)findViewById(R.id.label_location);
        String addr = getApp().getLocationAddress();
        if ((addr != null) && getApp().hasLocation()) {
            tvLocation.setText(addr);
        } else {
            tvLocation.setText(R.string.get_location_fail);
        }
    }

    /**
     * Recomputes the distance of every loaded discount from the current location and redraws the
     * list. The animate flag moves the map only when the overlay has a current position.
     */
    private void ensureLocation(boolean animate) {
        updateLocationLabel();

        mStateHolder.updateDistance();
        mListAdapter.notifyDataSetChanged();

        CoordUtils.LatLng latLng = mStateHolder.getMyLocation();
        if ((latLng != null) && animate) {
            // Converts degrees to microdegrees by truncation; for example, 39.9 becomes 39900000.
            mMapController.animateTo(new GeoPoint((int)(latLng.lat * 1E6), (int)(latLng.lng * 1E6)));
        }
    }

    /**
     * Without a location, the distance filter is forced to All and its button is disabled, because
     * radius filtering needs a centre. The forced value does not go through onFilterChange.
     */
    private void updateFilterBar() {
        // Distance
        if (getApp().hasLocation()) {
            findViewById(R.id.filter_distance).setEnabled(true);
        } else {
            mStateHolder.setDiscountDistance(DiscountFilterDistance.All);
            findViewById(R.id.filter_distance).setEnabled(false);
        }
        ensureFilterBar();
    }

    /**
     * Updates the filter bar before redrawing the map, so a distance forced to All is already
     * stored when the map is filtered.
     */
    private void ensureView() {
        updateFilterBar();

        ensureMapView();
    }

    /**
     * Only writes labels; the category button shows the stored label directly.
     */
    private void ensureFilterBar() {
        Button distanceButton = (Button)this.findViewById(R.id.filter_distance);
        if (mStateHolder.getDiscountFilterDistance() == DiscountFilterDistance.All) {
            distanceButton.setText(DISTANCE_ALL);
        } else if (mStateHolder.getDiscountFilterDistance() == DiscountFilterDistance.M1500) {
            distanceButton.setText(DISTANCE_1_5);
        } else if (mStateHolder.getDiscountFilterDistance() == DiscountFilterDistance.M2500) {
            distanceButton.setText(DISTANCE_2_5);
        } else if (mStateHolder.getDiscountFilterDistance() == DiscountFilterDistance.M3500) {
            distanceButton.setText(DISTANCE_3_5);
        }

        Button categoryButton = (Button)this.findViewById(R.id.filter_category);
        categoryButton.setText(mStateHolder.getDiscountFilterCategory());

        Button stateButton = (Button)this.findViewById(R.id.filter_state);
        if (mStateHolder.getDiscountState() == DiscountFilterState.All) {
            stateButton.setText(STATUS_ALL);
        } else if (mStateHolder.getDiscountState() == DiscountFilterState.Now) {
            stateButton.setText(STATUS_NOW);
        } else if (mStateHolder.getDiscountState() == DiscountFilterState.Coming) {
            stateButton.setText(STATUS_COMING);
        } else if (mStateHolder.getDiscountState() == DiscountFilterState.Expire) {
            stateButton.setText(STATUS_EXPIRE);
        }
    }

    /**
     * Closes any open balloon on the three overlays before the redraw, so no balloon stays
     * attached to a discount that the new filter hides.
     */
    private void ensureMapView() {
        if (mNowDiscountOverlay != null) {
            mNowDiscountOverlay.hideBalloon();
        }

        if (mComingDiscountOverlay != null) {
            mComingDiscountOverlay.hideBalloon();
        }

        if (mExpireDiscountOverlay != null) {
            mExpireDiscountOverlay.hideBalloon();
        }

        updateMapView(false);
    }

    /**
     * isOver hides the inline progress bar. Tile workers pass true once no tile request is active,
     * while ensureMapView passes false and leaves the bar as it is.
     */
    private void updateMapView(boolean isOver) {
        if (isOver) {
            findViewById(R.id.map_load_progress).setVisibility(View.GONE);
        }

        // Overlays are rebuilt from scratch on each call, with the my-location overlay first.
        mMapView.getOverlays().clear();
        mMapView.getOverlays().add(mMyLocationOverlay);

        // getMapDiscountsByState returns null instead of an empty group when nothing passes the
        // filter, so the branch below is skipped and only the location overlay remains.
        Group<Discount> discounts = mStateHolder.getMapDiscountsByState();

        if (!ArrayUtils.isEmpty(discounts)) {
            mNowDiscountOverlay = createOrResetOverlay(mNowDiscountOverlay,
                    R.drawable.icon_marker_now);
            mComingDiscountOverlay = createOrResetOverlay(mComingDiscountOverlay,
                    R.drawable.icon_marker_coming);
            mExpireDiscountOverlay = createOrResetOverlay(mExpireDiscountOverlay,
                    R.drawable.icon_marker_expire);

            // Walks the discounts from last to first; a discount without a business, or with a
            // state matching none of the three constants, is skipped.
            for (int i = discounts.size() - 1; i >= 0; i--) {
                Discount d = discounts.get(i);
                if ((d != null) && (d.getBiz() != null)) {
                    if (d.getState() == Discount.STATE_NOW) {
                        mNowDiscountOverlay.addDiscount(d);
                    } else if (d.getState() == Discount.STATE_COMING) {
                        mComingDiscountOverlay.addDiscount(d);
                    } else if (d.getState() == Discount.STATE_EXPIRE) {
                        mExpireDiscountOverlay.addDiscount(d);
                    }
                }
            }
            // Overlays are added only when non-empty, in the order expire, coming, now after the
            // location overlay; populateNow runs before each one is added.
            if (mExpireDiscountOverlay.size() > 0) {
                mExpireDiscountOverlay.populateNow();
                mMapView.getOverlays().add(mExpireDiscountOverlay);
            }
            if (mComingDiscountOverlay.size() > 0) {
                mComingDiscountOverlay.populateNow();
                mMapView.getOverlays().add(mComingDiscountOverlay);
            }
            if (mNowDiscountOverlay.size() > 0) {
                mNowDiscountOverlay.populateNow();
                mMapView.getOverlays().add(mNowDiscountOverlay);
            }
        }

        mMapView.invalidate();
    }

    /**
     * An existing overlay is reset and reused, so the click listener is attached only once, when
     * the overlay is created.
     */
    private DiscountOverlay createOrResetOverlay(DiscountOverlay overlay, int drawableId) {
        if (overlay == null) {
            overlay = new DiscountOverlay(getResources().getDrawable(drawableId), mMapView);
            overlay.setOnClickDiscountListener(this);
        } else {
            overlay.reset();
        }

        return overlay;
    }

    /**
     * Starts with an empty inner adapter and wraps it in DiscountListAdapter, whose pending row
     * makes the endless adapter fetch pages through StateHolder.
     */
    private void initListView() {
        mListAdapter = new DiscountAdapter(this);
        mListAdapter.setGroup(null);
        mListView.setAdapter(mListAdapter);

        mListView.setAdapter(new DiscountListAdapter(mListAdapter));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the Discount from the row's tag, so list rows must carry the discount they
                // show as their tag.
                onClickDiscount((Discount)view.getTag());
            }
        });
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilding the adapters is how the list restarts from page 1 after clearListData.
     */
    private void resetListView() {
        initListView();
    }

    private void resetMapView() {
        ensureMapView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_home, menu);

        return true;
    }

    /**
     * Returns true for every item, including ids the switch does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = new Intent();
        switch (item.getItemId()) {
            case R.id.menu_switch_city:
                onClickChangeCity(null);
                break;
            case R.id.menu_about:
                intent.setClass(this, com.draronia.android.apps.ablightning.ui.AboutActivity.class);
                startActivity(intent);
                break;
        }

        return true;
    }

    /**
     * List data is always dropped because list pages are filtered on the server. Map data is
     * dropped only when state or distance changed; a category change keeps it because
     * satisfyCurrentCondition filters the map locally. For example, a category switch at M2500
     * only redraws, while a switch to M3500 clears data and starts TASK_AROUND_MAP_RADIUS.
     */
    final void onFilterChange(DiscountFilterDistance old_distance, String old_category,
            DiscountFilterState old_state) {
        // change button text
        ensureFilterBar();

        mStateHolder.clearListData();
        resetListView();

        if (old_state != mStateHolder.getDiscountState()) {
            mStateHolder.clearMapData();
        } else if (old_distance != mStateHolder.getDiscountFilterDistance()) {
            mStateHolder.clearMapData();
        }
        resetMapView();

        // redraw or reload data
        if (mStateHolder.getDiscountFilterDistance() == DiscountFilterDistance.All) {
            // With the whole-city distance, data comes from tiles covering the visible map instead
            // of from a radius request.
            onMapChange();
        } else if (!mStateHolder.hasMapData()) {
            // Other distances refetch only when no map data remains, which after the clearing
            // above means whenever state or distance changed.
            mStateHolder.loadMapData();
        }
    }

    /**
     * Makes the same choice as onFilterChange but without the hasMapData check: whole-city loads
     * tiles, and any radius starts TASK_AROUND_MAP_RADIUS.
     */
    private void reloadMapData() {
        if (mStateHolder.getDiscountFilterDistance() == DiscountFilterDistance.All) {
            onMapChange();
        } else {
            mStateHolder.loadMapData();
        }
    }

    /**
     * Converts the screen's top-left and bottom-right pixels and the app's location to tiles and
     * passes them to loadMapData, which requests missing tiles near the user. It does nothing in
     * list view or with a radius distance.
     */
    private void onMapChange() {
        if ((mStateHolder.getDiscountView() == DiscountView.Map)
                && (mStateHolder.getDiscountFilterDistance() == DiscountFilterDistance.All)) {
            mMapView.getMapCenter();

            GeoPoint tl = mMapView.getProjection().fromPixels(0, 0);
            GeoPoint br = mMapView.getProjection().fromPixels(mMapView.getWidth(),
                    mMapView.getHeight());

            Tile myLocationTile = Tile.fromGeoPoint(new GeoPoint(getApp().getLocationLatitudeE6(),
                    getApp().getLocationLongitudeE6()));
            Tile startTile = Tile.fromGeoPoint(tl);
            Tile endTile = Tile.fromGeoPoint(br);

            mStateHolder.loadMapData(myLocationTile, startTile, endTile);
        }
    }

    private void refresh() {
        mStateHolder.refresh();
    }

    /**
     * Only fetches the city list; onTaskComplete builds the choice dialog when the CityList
     * arrives.
     */
    public void onClickChangeCity(View v) {
        mStateHolder.startTask(StateHolder.TASK_SWITCH_CITY);
    }

    /**
     * The title buttons swap so that only the one leading to the other view is visible;
     * onClickList mirrors this.
     */
    public void onClickMap(View v) {
        findViewById(R.id.title_map_button).setVisibility(View.GONE);
        findViewById(R.id.title_list_button).setVisibility(View.VISIBLE);
        onClickChangeView(v);
    }

    public void onClickList(View v) {
        findViewById(R.id.title_map_button).setVisibility(View.VISIBLE);
        findViewById(R.id.title_list_button).setVisibility(View.GONE);
        onClickChangeView(v);
    }

    public void onClickRefresh(View v) {
        refresh();
    }

    /**
     * Updates the stored view first and then animates. switchMapOrList reads the flipper's own
     * child index, so the stored view and the flipper must stay in step.
     */
    public void onClickChangeView(View v) {
        if (mStateHolder.getDiscountView() == DiscountView.List) {
            mStateHolder.setDiscountView(DiscountView.Map);
            switchMapOrList();
        } else {
            mStateHolder.setDiscountView(DiscountView.List);
            switchMapOrList();
        }
    }

    /**
     * Recentres when the overlay has a current position or the app has a stored location. In the
     * second case ensureLocation updates the label and distances but cannot animate, because
     * getMyLocation returns null without an overlay position.
     */
    public void onClickLocate(View v) {
        if (mMyLocationOverlay.getMyLocation() != null) {
            ensureLocation(true);
        } else {
            if (!getApp().hasLocation()) {
                showToast(R.string.no_location);
            } else {
                ensureLocation(true);
            }
        }
    }

    public void onClickAccount(View v) {
        Intent intent = new Intent(this, AccountActivity.class);
        startActivity(intent);
    }

    /**
     * Back from the list (flipper child above 0) flips to the map instead of exiting; back on the
     * map asks for confirmation before exiting. Both cases consume the key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean r;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (mViewFlipper.getDisplayedChild() > 0) {
                    // 切换成地图界面
                    onClickMap(null);
                    r = true;
                } else {
                    UIUtils.confirmExitApplication(this);
                    r = true;
                }
                break;
            default:
                r = super.onKeyDown(keyCode, event);
                break;
        }

        return r;
    }

    /**
     * Routes the tap to the overlay that matches the discount's state; it does nothing if that
     * overlay was never created.
     */
    public void tapDiscount(Discount discount) {
        if (discount != null) {
            if ((discount.getState() == Discount.STATE_NOW) && (mNowDiscountOverlay != null)) {
                mNowDiscountOverlay.tapDiscount(discount);
            } else if ((discount.getState() == Discount.STATE_COMING)
                    && (mComingDiscountOverlay != null)) {
                mComingDiscountOverlay.tapDiscount(discount);
            } else if ((discount.getState() == Discount.STATE_EXPIRE)
                    && (mExpireDiscountOverlay != null)) {
                mExpireDiscountOverlay.tapDiscount(discount);
            }
        }
    }

    /**
     * Opens the detail screen with the business and discount ids; the discount must have a
     * business, since getBiz() is dereferenced.
     */
    @Override
    public void onClickDiscount(Discount discount) {
        if (discount != null) {
            Intent intent = new Intent(this, DiscountActivity.class);
            intent.putExtra("biz_id", discount.getBiz().getId());
            intent.putExtra("discount_id", discount.getId());
            startActivity(intent);
        }
    }

    /**
     * Child 0 moves to the next child and any other index moves to the previous one; the boolean
     * arguments choose the flip direction for each case.
     */
    private void switchMapOrList() {
        if (mViewFlipper.getDisplayedChild() == 0) {
            mViewFlipper.setInAnimation(AnimUtils.createFlip3DAnimation(mViewFlipper, false, true));
            mViewFlipper.setOutAnimation(AnimUtils.createFlip3DAnimation(mViewFlipper, true, true));
            mViewFlipper.showNext();
        } else {
            mViewFlipper
                    .setInAnimation(AnimUtils.createFlip3DAnimation(mViewFlipper, false, false));
            mViewFlipper
                    .setOutAnimation(AnimUtils.createFlip3DAnimation(mViewFlipper, true, false));
            mViewFlipper.showPrevious();
        }
    }

    /**
     * Receives results from every Task and from MyGeocoderTask and dispatches on the result's
     * type. A null result with a reason shows a failure toast; a null result with no reason does
     * nothing.
     */
    @Override
    protected void onTaskComplete(AblightningType result, Exception reason) {
        dismissProgressDialog();

        if (result != null) {
            if (result instanceof DiscountList) {
                // Update ui
                findViewById(R.id.map_load_progress).setVisibility(View.GONE);
                // Radius results merge into the same deduplicated map data as tile results, and
                // the map is then redrawn under the current filter.
                mStateHolder.updateMapData((DiscountList)result);
                resetMapView();

                // 地图自动弹出优惠信息
                if (mStateHolder.getTaskId() == StateHolder.TASK_AROUND_MAP_FIRST) {
                    // When the first load finds nothing nearby, the dialog's OK switches the
                    // distance to All and runs TASK_AROUND_MAP_NORESULT; that task's result then
                    // passes the first discount to tapDiscount.
                    if (!mStateHolder.hasMapData()) {
                        mHandler.post(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(NearbyDiscountsActivity.this).setTitle(
                                        R.string.error_no_discount_around_title).setMessage(
                                        R.string.error_no_discount_around_msg).setPositiveButton(
                                        R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                try {
                                                    mStateHolder
                                                            .setDiscountDistance(DiscountFilterDistance.All);
                                                    ensureView();
                                                    mStateHolder
                                                            .startTask(StateHolder.TASK_AROUND_MAP_NORESULT);
                                                } catch (Exception e) {
                                                }
                                            }
                                        }).show();
                            }
                        });
                    } else {
                        // Passes the first merged discount, the earliest to arrive, to
                        // tapDiscount.
                        tapDiscount(mStateHolder.getFirstMapData());
                    }
                } else if (mStateHolder.getTaskId() == StateHolder.TASK_AROUND_MAP_NORESULT) {
                    tapDiscount(mStateHolder.getFirstMapData());
                }
            } else if (result instanceof CityList) {
                CityList cl = (CityList)result;

                if ((cl.getCities() != null) && (cl.getCities().size() > 0)) {
                    // Names are copied in list order, so the dialog's index selects the same City
                    // from the group in TempClickHandler.
                    String[] cities = new String[cl.getCities().size()];
                    for (int i = 0; i < cl.getCities().size(); i++) {
                        cities[i] = cl.getCities().get(i).getName();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.select_city);

                    // Local listener class that keeps the city group, so the index the dialog
                    // reports can be turned back into a City.
                    class TempClickHandler implements DialogInterface.OnClickListener {

                        final Group<City> mData;

                        public TempClickHandler(Group<City> data) {
                            mData = data;
                        }

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String city = mData.get(which).getName();
                            // Picking the current city does nothing; otherwise the city is saved
                            // and SWITCH_CITY makes mSwitchCityReceiver reload everything.
                            if (!city.equals(getApp().getCity())) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        getApp().setCity(city);
                                        sendBroadcast(new Intent(
                                                "com.draronia.android.apps.ablightning.intent.action.SWITCH_CITY"));
                                    }
                                });
                            }
                        }
                    }

                    builder.setItems(cities, new TempClickHandler(cl.getCities()));

                    Dialog dialog = builder.create();
                    dialog.show();
                }

            } else if (result instanceof AbLocation) {
                // Location results come from MyGeocoderTask; the UI updates are posted so they run
                // after the global location is stored.
                AbLocation loc = (AbLocation)result;

                // Update global location
                getApp().updateLocation(loc);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ensureLocation(false);
                        updateFilterBar();
                    }
                });
            }
        } else if (reason != null) {
            NotificationUtils.ToastReasonForFailure(this, reason);
        }
    }

    /**
     * List paging only refreshes the adapter, the three map tasks show the inline progress bar,
     * and any other task, such as the city list, shows a progress dialog.
     */
    @Override
    protected void onTaskStart() {
        if (mStateHolder.getTaskId() == StateHolder.TASK_AROUND_LIST_PAGE) {
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        } else if ((mStateHolder.getTaskId() != StateHolder.TASK_AROUND_MAP_FIRST)
                && (mStateHolder.getTaskId() != StateHolder.TASK_AROUND_MAP_NORESULT)
                && (mStateHolder.getTaskId() != StateHolder.TASK_AROUND_MAP_RADIUS)) {
            showProgressDialog(R.string.loading);
        } else {
            findViewById(R.id.map_load_progress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Endless adapter: cacheInBackground fetches the next page into mList and appendCachedData
     * merges it, so mList carries one page between the two calls.
     */
    private class DiscountListAdapter extends EndlessAdapter {

        DiscountList mList = null;

        DiscountListAdapter(DiscountAdapter list) {
            super(list);
        }

        @Override
        protected View getPendingView(ViewGroup parent) {
            View row = getLayoutInflater().inflate(R.layout.list_item_pending, null);

            return row;
        }

        @Override
        protected boolean cacheInBackground() {
            // Cleared first, so a skipped or failed fetch leaves nothing for appendCachedData to
            // merge.
            mList = null; // Clear

            boolean moreData = mStateHolder.hasMoreListData();
            if (moreData) {
                mList = mStateHolder.getNextPageListData();
                if (mList != null) {
                    // Storing the total page count now lets the return value below see whether
                    // this page was the last; for example, after page 3 of 3, mListNextPage is 4
                    // and hasMoreListData is false.
                    mStateHolder.updateListPage(mList);
                }
            }

            // A page that failed to load ends appending instead of retrying at once.
            return mList != null && mStateHolder.hasMoreListData();
        }

        @Override
        protected void appendCachedData() {
            // updateListData ignores a null page, so appending after a failure leaves the list as
            // it was.
            mStateHolder.updateListData(mList);

            mListAdapter.setGroup(mStateHolder.getListDiscountsByState());
            mListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The state filter is shared by the dialog, the local map filter and the request builders.
     */
    static enum DiscountFilterState {
        All, Now, Coming, Expire
    }

    /**
     * M1500, M2500 and M3500 become radii 1500, 2500 and 3500; All means the whole city and
     * switches the map to tile loading.
     */
    static enum DiscountFilterDistance {
        All, M1500, M2500, M3500
    }

    private enum DiscountView {
        Map, List
    }

    /**
     * Owns the filters, the merged map data with its id set, the paged list data and the
     * TileManager. The synchronized methods guard the map data, which tile worker threads also
     * write.
     */
    class StateHolder extends AblightningBaseMapActivity.StateHolder {

        /**
         * Task ids are passed to startTask and read back through getTaskId; onCreateTask builds
         * the matching Task for each.
         */
        private static final int TASK_SWITCH_CITY = 10;

        private static final int TASK_AROUND_MAP_FIRST = 11;

        private static final int TASK_AROUND_MAP_NORESULT = 12;

        private static final int TASK_AROUND_LIST_PAGE = 13;

        private static final int TASK_AROUND_MAP_RADIUS = 14;

        private DiscountFilterState mDiscountFilterState;

        private String mDiscountFilterCategory;

        private DiscountFilterDistance mDiscountFilterDistance;

        private DiscountView mDiscountView;

        /**
         * Holds every discount loaded for the map, unfiltered; mMapDiscountIds holds their ids, so
         * each discount is stored once across overlapping tile and radius results.
         */
        private Group<Discount> mMapDiscounts;

        private HashSet<String> mMapDiscountIds;

        /**
         * Set when the first map load starts, so initMapData triggers it only once.
         */
        private boolean mMapLoaded = false;

        /**
         * Holds the last filtered result built by getMapDiscountsByState.
         */
        private Group<Discount> mDiscountsOnMapView;

        private TileManager mTileManager = new TileManager();

        private Group<Discount> mListDiscounts;

        /**
         * The next page to request and the last page the server reported; both reset to 1, so
         * hasMoreListData starts out true.
         */
        private int mListNextPage = 1;

        private int mListTotalPage = 1;

        private boolean mListLoaded = false;

        /**
         * Boot flags from the launching intent, replayed once by onLoadComplete.
         */
        private boolean mIsBootByPush = false;

        private String mBootByNotice = null;

        private StateHolder() {

        }

        public Group<Discount> getListDiscountsByState() {
            return mListDiscounts;
        }

        /**
         * 用户当前的筛选条件是否满足
         */
        private boolean satisfyCurrentCondition(Discount discount) {
            // A discount passes only when distance, category and state all pass. A distance of -1,
            // which is set when the app has no location, passes every radius because -1 is below
            // 1500. For example, under M2500 a business at 2600 fails and one at 2500 passes.
            boolean satisfyDistance = false;
            boolean satisfyCategory = false;
            boolean satisfyState = false;
            /**
             * 判断距离是否满足
             */
            if (mDiscountFilterDistance == DiscountFilterDistance.All) {
                satisfyDistance = true;
            } else if ((mDiscountFilterDistance == DiscountFilterDistance.M1500)
                    && (discount.getBiz().getDistance() <= 1500)) {
                satisfyDistance = true;
            } else if ((mDiscountFilterDistance == DiscountFilterDistance.M2500)
                    && (discount.getBiz().getDistance() <= 2500)) {
                satisfyDistance = true;
            } else if ((mDiscountFilterDistance == DiscountFilterDistance.M3500)
                    && (discount.getBiz().getDistance() <= 3500)) {
                satisfyDistance = true;
            }

            /**
             * 判断分类是否满足
             */
            if (CATEGORY_ALL.equals(mDiscountFilterCategory)) {
                // 全部分类
                satisfyCategory = true;
            } else if (!TextUtils.isEmpty(discount.getCategory())
                    && discount.getCategory().equals(mDiscountFilterCategory)) {
                // A discount with an empty category passes only under CATEGORY_ALL.
                satisfyCategory = true;
            }

            /**
             * 判断状态是否满足
             */
            if (mDiscountFilterState == DiscountFilterState.All) {
                satisfyState = true;
            } else if (((mDiscountFilterState == DiscountFilterState.Coming) && (discount.getState() == Discount.STATE_COMING))
                    || ((mDiscountFilterState == DiscountFilterState.Now) && (discount.getState() == Discount.STATE_NOW))
                    || ((mDiscountFilterState == DiscountFilterState.Expire) && (discount
                            .getState() == Discount.STATE_EXPIRE))) {
                satisfyState = true;
            }

            return satisfyDistance && satisfyCategory && satisfyState;
        }

        /**
         * 根据筛选器的条件筛选地图的数据
         */
        public synchronized Group<Discount> getMapDiscountsByState() {
            // Rebuilt from mMapDiscounts on every call; for each business the first discount in
            // stored order wins, so arrival order decides which discount the business shows.
            mDiscountsOnMapView = new Group<Discount>();
            // 首先得判断地图是不是有数据
            if (mMapDiscounts != null) {
                // 有数据，按照筛选器的条件筛选后加入mDiscountsOnMapView，每个商户只取一条
                if (mMapDiscounts.size() > 0) {
                    HashSet<String> bids = new HashSet<String>();
                    for (Discount d : mMapDiscounts) {
                        if (!bids.contains(d.getBiz().getId()) && satisfyCurrentCondition(d)) {
                            mDiscountsOnMapView.add(d);
                            bids.add(d.getBiz().getId());
                        }
                    }
                }
            }
            return mDiscountsOnMapView.size() > 0 ? mDiscountsOnMapView : null;
        }

        /**
         * Writes each business's distance from the app's location into the discounts in place, or
         * -1 when there is no location.
         */
        public void updateDistance(List<Discount> discounts) {
            if (discounts != null) {
                for (Discount d : discounts) {
                    if (getApp().hasLocation()) {
                        long distance = CoordUtils.getDistance(d.getBiz().getLongitudeE6(), d
                                .getBiz().getLatitudeE6(), getApp().getLocationLongitudeE6(),
                                getApp().getLocationLatitudeE6());
                        d.getBiz().setDistance(distance);
                    } else {
                        d.getBiz().setDistance(-1L);
                    }
                }
            }
        }

        /**
         * Recomputes distances for both loaded lists; it always returns true.
         */
        public synchronized boolean updateDistance() {
            updateDistance(mListDiscounts);
            updateDistance(mMapDiscounts);

            return true;
        }

        /**
         * Builds the task for an id from the city, location and filters at the moment it starts;
         * an unknown id yields null.
         */
        @Override
        protected Task onCreateTask(int id, String... params) {
            Task task = null;

            if (id == TASK_AROUND_MAP_FIRST) {
                // The first load and the no-result retry use a fixed radius of 2500 whatever the
                // distance filter is, and differ only in their type string.
                task = new DiscountsTask(NearbyDiscountsActivity.this, getApp().getCity(), 2500,
                        getApp().getLocationLatitudeE6(), getApp().getLocationLongitudeE6(), "std",
                        mDiscountFilterState);
            } else if (id == TASK_AROUND_MAP_NORESULT) {
                task = new DiscountsTask(NearbyDiscountsActivity.this, getApp().getCity(), 2500,
                        getApp().getLocationLatitudeE6(), getApp().getLocationLongitudeE6(),
                        "norst", mDiscountFilterState);
            } else if (id == TASK_AROUND_MAP_RADIUS) {
                // radius stays 0 for All, but this task starts only for the three radius filters,
                // as reloadMapData and onFilterChange ensure.
                int radius = 0;
                if (mDiscountFilterDistance == DiscountFilterDistance.M1500) {
                    radius = 1500;
                } else if (mDiscountFilterDistance == DiscountFilterDistance.M2500) {
                    radius = 2500;
                } else if (mDiscountFilterDistance == DiscountFilterDistance.M3500) {
                    radius = 3500;
                }
                task = new DiscountsTask(NearbyDiscountsActivity.this, getApp().getCity(), radius,
                        getApp().getLocationLatitudeE6(), getApp().getLocationLongitudeE6(), "std",
                        mDiscountFilterState);
            } else if (id == TASK_AROUND_LIST_PAGE) {
                // The page number is captured now, so it is the page this task fetches.
                return new DiscountsFilterTask(NearbyDiscountsActivity.this, getApp().getCity(),
                        mStateHolder.getDiscountFilterDistance(),
                        getApp().getLocationLatitudeE6(), getApp().getLocationLongitudeE6(),
                        mListNextPage, mStateHolder.getDiscountFilterCategory(),
                        mStateHolder.getDiscountState());
            } else if (id == TASK_SWITCH_CITY) {
                task = new CityListTask(NearbyDiscountsActivity.this);
            }

            return task;
        }

        public void initMapData() {
            if (!mMapLoaded) {
                mMapLoaded = true;
                mStateHolder.startTask(TASK_AROUND_MAP_FIRST);
            }
        }

        public void loadMapData() {
            mStateHolder.startTask(TASK_AROUND_MAP_RADIUS);
        }

        /**
         * Requests visible tiles that lie within MAX_TILE_ADJ of the user's tile, clamped into
         * view, so at most 3 by 3 tiles are fetched however far the map is zoomed out.
         */
        public void loadMapData(Tile myLocationTile, Tile startTile, Tile endTile) {
            DiscountFilterDistance distance = mStateHolder.getDiscountFilterDistance();
            if (distance == DiscountFilterDistance.All) {

                int myLocationLngTile = myLocationTile.mX;
                int myLocationLatTile = myLocationTile.mY;

                int startLngTile = startTile.mX;
                int startLatTile = startTile.mY;

                int endLngTile = endTile.mX;
                int endLatTile = endTile.mY;

                // The top-left pixel has the higher latitude and so the larger tile row; swapping
                // makes startLatTile the lower bound. Longitude needs no swap because the left
                // edge has the lower column.
                if (startLatTile > endLatTile) {
                    int tmp = startLatTile;
                    startLatTile = endLatTile;
                    endLatTile = tmp;
                }

                // The user's tile clamped into the visible range; for example, visible columns 925
                // to 940 with the user at 950 give a reference of 940.
                int referenceLngTile = myLocationLngTile;
                if (referenceLngTile < startLngTile) {
                    referenceLngTile = startLngTile;
                } else if (referenceLngTile > endLngTile) {
                    referenceLngTile = endLngTile;
                }

                int referenceLatTile = myLocationLatTile;
                if (referenceLatTile < startLatTile) {
                    referenceLatTile = startLatTile;
                } else if (referenceLatTile > endLatTile) {
                    referenceLatTile = endLatTile;
                }

                // Narrows each range to the reference plus or minus one; continuing the example,
                // the columns become 939 to 940, since 941 lies outside the view.
                startLatTile = Math.max(startLatTile, referenceLatTile - Tile.MAX_TILE_ADJ);
                startLngTile = Math.max(startLngTile, referenceLngTile - Tile.MAX_TILE_ADJ);

                endLatTile = Math.min(endLatTile, referenceLatTile + Tile.MAX_TILE_ADJ);
                endLngTile = Math.min(endLngTile, referenceLngTile + Tile.MAX_TILE_ADJ);

                for (int i = startLatTile; i <= endLatTile; i++) {
                    for (int j = startLngTile; j <= endLngTile; j++) {
                        Tile tile = new Tile(j, i);
                        // exists is true for any tile requested since the last clearMapData, so
                        // each tile is fetched once per data set, and the progress bar appears
                        // only when something new is requested.
                        if (!mTileManager.exists(tile)) {
                            mTileManager.request(tile);

                            if (mStateHolder.getDiscountFilterDistance() == DiscountFilterDistance.All) {
                                findViewById(R.id.map_load_progress).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        }

        // Tile fetches add from worker threads while the UI thread reads and clears.
        public synchronized void updateMapData(DiscountList discounts) {
            // The group and its id set are created together here and cleared together in
            // clearMapData.
            if (mMapDiscounts == null) {
                mMapDiscounts = new Group<Discount>();
                mMapDiscountIds = new HashSet<String>();
            }

            if ((discounts != null) && (discounts.getDiscounts() != null)) {
                updateDistance(discounts.getDiscounts());

                for (Discount d : discounts.getDiscounts()) {
                    // Duplicates are dropped by discount id, so a discount returned by two
                    // neighbouring tiles appears once.
                    if (!mMapDiscountIds.contains(d.getId())) {
                        mMapDiscountIds.add(d.getId());
                        mMapDiscounts.add(d);
                    }
                }
            }
        }

        public void loadListData() {
            if (!mListLoaded) {
                mListNextPage = 1;
                mListLoaded = true;
                mStateHolder.startTask(TASK_AROUND_LIST_PAGE);
            }
        }

        /**
         * Records only the page count, without storing the discounts.
         */
        public void updateListPage(DiscountList discounts) {
            if (discounts != null) {
                mListTotalPage = discounts.getTotalPage();
            }
        }

        /**
         * Appends a page and refreshes its distances; the page count is also taken from the same
         * page.
         */
        public void updateListData(DiscountList discounts) {
            if (discounts != null) {
                if (mListDiscounts == null) {
                    mListDiscounts = new Group<Discount>();
                }

                mListTotalPage = discounts.getTotalPage();
                updateDistance(discounts.getDiscounts());

                mListDiscounts.addAll(discounts.getDiscounts());
            }
        }

        /**
         * With 3 total pages, this stays true until three pages have been fetched and
         * mListNextPage reaches 4.
         */
        public boolean hasMoreListData() {
            return mListNextPage <= mListTotalPage;
        }

        public boolean hasMapData() {
            return (mMapDiscounts != null) && (mMapDiscounts.size() > 0);
        }

        /**
         * Returns the first stored map discount, the earliest arrival, or null when there is none.
         */
        public Discount getFirstMapData() {
            return (hasMapData()) ? mMapDiscounts.get(0) : null;
        }

        /**
         * Fetches mListNextPage synchronously over HTTP with the current filters and advances the
         * page only when a page comes back. Any exception yields null and leaves the page number
         * unchanged, so the same page is requested next time.
         */
        public DiscountList getNextPageListData() {
            DiscountList dl = null;

            try {
                int cate = 0;
                int state = 0;
                int radius = 0;

                // State and category become numeric request codes; for example, Coming becomes 2
                // and CATEGORY_SHOPPING becomes 3. DiscountsFilterTask repeats this mapping, so
                // the two must change together.
                if (DiscountFilterState.All == mDiscountFilterState) {
                    state = 0;
                } else if (DiscountFilterState.Now == mDiscountFilterState) {
                    state = 1;
                } else if (DiscountFilterState.Coming == mDiscountFilterState) {
                    state = 2;
                }

                if (CATEGORY_ALL.equals(mDiscountFilterCategory)) {
                    // 全部分类
                    cate = 0;
                } else if (CATEGORY_BEAUTY.equals(mDiscountFilterCategory)) {
                    cate = 4;
                } else if (CATEGORY_DINING.equals(mDiscountFilterCategory)) {
                    cate = 1;
                } else if (CATEGORY_ENTERTAINMENT.equals(mDiscountFilterCategory)) {
                    cate = 2;
                } else if (CATEGORY_SHOPPING.equals(mDiscountFilterCategory)) {
                    cate = 3;
                } else if (CATEGORY_OTHER.equals(mDiscountFilterCategory)) {
                    cate = 5;
                }

                // All sends 500 * 1000 = 500000 as the radius, far above the widest preset of
                // 3500.
                if (DiscountFilterDistance.All == mDiscountFilterDistance) {
                    radius = 500 * 1000;
                } else if (DiscountFilterDistance.M1500 == mDiscountFilterDistance) {
                    radius = 1500;
                } else if (DiscountFilterDistance.M2500 == mDiscountFilterDistance) {
                    radius = 2500;
                } else if (DiscountFilterDistance.M3500 == mDiscountFilterDistance) {
                    radius = 3500;
                }

                dl = getHttpService().getDiscountsByFilter(getApp().getCity(), radius,
                        getApp().getLocationLatitudeE6(), getApp().getLocationLongitudeE6(),
                        mListNextPage, cate, state);

                if (dl != null) {
                    mListNextPage++;
                }
            } catch (Exception ex) {
                dl = null;
            }

            return dl;
        }

        /**
         * Resetting to page 1 of 1 lets the endless adapter request page 1 again after
         * resetListView.
         */
        public void clearListData() {
            mListDiscounts = null;
            mListNextPage = 1;
            mListTotalPage = 1;
        }

        /**
         * Also shuts down the tile fetcher, which cancels tile requests in flight and forgets
         * which tiles were loaded, so the next onMapChange fetches them again.
         */
        public synchronized void clearMapData() {
            mMapDiscounts = null;
            mMapDiscountIds = null;

            // 清除所有tiles
            mTileManager.shutdown();
        }

        /**
         * Refreshes only the visible view: the list by rebuilding its adapter, the map by clearing
         * and reloading its data.
         */
        public void refresh() {
            if (mDiscountView == DiscountView.List) {
                // 列表视图的刷新
                clearListData();
                resetListView();
            } else {
                // 地图视图的刷新
                clearMapData();
                resetMapView();
                reloadMapData();
            }
        }

        /**
         * Reloads both views; mSwitchCityReceiver calls this after a city change.
         */
        public void reload() {
            clearListData();
            resetListView();

            clearMapData();
            resetMapView();
            reloadMapData();
        }

        public DiscountFilterState getDiscountState() {
            return mDiscountFilterState;
        }

        public void setDiscountState(DiscountFilterState state) {
            mDiscountFilterState = state;
        }

        public DiscountFilterDistance getDiscountFilterDistance() {
            return mDiscountFilterDistance;
        }

        public void setDiscountDistance(DiscountFilterDistance distance) {
            mDiscountFilterDistance = distance;
        }

        public String getDiscountFilterCategory() {
            return mDiscountFilterCategory;
        }

        public void setDiscountCategory(String cate) {
            mDiscountFilterCategory = cate;
        }

        public DiscountView getDiscountView() {
            return mDiscountView;
        }

        public void setDiscountView(DiscountView view) {
            mDiscountView = view;
        }

        public void initDiscountView() {
            mDiscountView = DiscountView.Map; // Default view
        }

        public void initDiscountFilterState() {
            mDiscountFilterState = DiscountFilterState.Now; // Default state
            mDiscountFilterCategory = CATEGORY_ALL; // Default category
            mDiscountFilterDistance = DiscountFilterDistance.M2500; // Default distance
        }

        public boolean isBootByPush() {
            return mIsBootByPush;
        }

        public void setIsBootByPush(boolean isBootByPush) {
            mIsBootByPush = isBootByPush;
        }

        public String getBootByNotice() {
            return mBootByNotice;
        }

        public void setBootByNotice(String bootByNotice) {
            mBootByNotice = bootByNotice;
        }

        /**
         * Reads the overlay's current position in degrees; it returns null when the overlay has
         * none, which skips the map animation in ensureLocation.
         */
        public CoordUtils.LatLng getMyLocation() {
            CoordUtils.LatLng latLng = null;
            if (mMyLocationOverlay.getMyLocation() != null) {
                double latitude = mMyLocationOverlay.getMyLocation().getLatitude();
                double longitude = mMyLocationOverlay.getMyLocation().getLongitude();

                latLng = new CoordUtils.LatLng(longitude, latitude);
            }

            return latLng;
        }
    }

    /**
     * Request task for cities.
     */
    private static final class CityListTask extends Task {

        /**
         * Constructor
         */
        public CityListTask(AblightningBaseMapActivity activity) {
            super(activity);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected AblightningType onDoWork() throws CredentialException, NoAccountException,
                InvalidSessionException, ParseException, AblightningException, IOException {
            // The returned CityList reaches onTaskComplete, which shows the city choice dialog.
            return mActivity.getHttpService().getCityList();
        }
    }

    /**
     * Request task for a page of discounts matching the filter.
     */
    private static final class DiscountsFilterTask extends Task {

        /**
         * The filter values are captured when the task is built, so later filter changes do not
         * affect a running request.
         */
        String mCity;

        DiscountFilterDistance mRadius;

        int mLatitudeE6;

        int mLongitudeE6;

        int mPage;

        String mCategory;

        DiscountFilterState mState;

        /**
         * Constructor
         */
        public DiscountsFilterTask(AblightningBaseMapActivity activity, String city,
                DiscountFilterDistance radius, int latitudeE6, int longitudeE6, int page,
                String category, DiscountFilterState state) {
            super(activity);
            mCity = city;
            mRadius = radius;
            mLatitudeE6 = latitudeE6;
            mLongitudeE6 = longitudeE6;
            mPage = page;
            mCategory = category;
            mState = state;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected AblightningType onDoWork() throws CredentialException, ParseException,
                AblightningException, IOException {
            // Uses the same code mapping as getNextPageListData.
            int cate = 0;
            int state = 0;
            int radius = 0;

            if (DiscountFilterState.All == mState) {
                state = 0;
            } else if (DiscountFilterState.Now == mState) {
                state = 1;
            } else if (DiscountFilterState.Coming == mState) {
                state = 2;
            }

            if (CATEGORY_ALL.equals(mCategory)) {
                // 全部分类
                cate = 0;
            } else if (CATEGORY_BEAUTY.equals(mCategory)) {
                cate = 4;
            } else if (CATEGORY_DINING.equals(mCategory)) {
                cate = 1;
            } else if (CATEGORY_ENTERTAINMENT.equals(mCategory)) {
                cate = 2;
            } else if (CATEGORY_SHOPPING.equals(mCategory)) {
                cate = 3;
            } else if (CATEGORY_OTHER.equals(mCategory)) {
                cate = 5;
            }

            if (DiscountFilterDistance.All == mRadius) {
                radius = 500 * 1000;
            } else if (DiscountFilterDistance.M1500 == mRadius) {
                radius = 1500;
            } else if (DiscountFilterDistance.M2500 == mRadius) {
                radius = 2500;
            } else if (DiscountFilterDistance.M3500 == mRadius) {
                radius = 3500;
            }

            return mActivity.getHttpService().getDiscountsByFilter(mCity, radius, mLatitudeE6,
                    mLongitudeE6, mPage, cate, state);
        }
    }

    /**
     * Request task for discounts within a radius.
     */
    private static final class DiscountsTask extends Task {

        /**
         * The radius here is already the integer sent in the request, unlike the enum that
         * DiscountsFilterTask converts.
         */
        String mCity;

        int mRadius;

        int mLatitudeE6;

        int mLongitudeE6;

        String mType;

        DiscountFilterState mState;

        /**
         * Constructor
         */
        public DiscountsTask(AblightningBaseMapActivity activity, String city, int radius,
                int latitudeE6, int longitudeE6, String type, DiscountFilterState state) {
            super(activity);
            mCity = city;
            mRadius = radius;
            mLatitudeE6 = latitudeE6;
            mLongitudeE6 = longitudeE6;
            mType = type;
            mState = state;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected AblightningType onDoWork() throws CredentialException, ParseException,
                AblightningException, IOException {
            // Only the state is translated; radius and type pass through unchanged.
            int state = 0;
            if (DiscountFilterState.All == mState) {
                state = 0;
            } else if (DiscountFilterState.Now == mState) {
                state = 1;
            } else if (DiscountFilterState.Coming == mState) {
                state = 2;
            }

            return mActivity.getHttpService().getDiscountsByRadius(mCity, mRadius, mLatitudeE6,
                    mLongitudeE6, mType, state);
        }
    }

    /**
     * A cell of a grid with 8 by 8 cells per degree, so each cell spans 1000000 / 8 = 125000
     * microdegrees on each axis; mX is the longitude column and mY the latitude row.
     */
    private static class Tile {

        public final static int TILES_PER_LAT = 8;

        public final static int TILES_PER_LNG = 8;

        public final static int MAX_TILE_ADJ = 1;

        public int mX;

        public int mY;

        public Tile(int x, int y) {
            mX = x;
            mY = y;
        }

        /**
         * For example, longitude 116400000 and latitude 39900000 give (116400000 * 8) / 1000000 =
         * 931 and (39900000 * 8) / 1000000 = 319, so the tile is (931, 319). The multiplication
         * stays within int for longitudes up to 180 degrees.
         */
        public static Tile fromGeoPoint(GeoPoint p) {
            return new Tile(((p.getLongitudeE6() * TILES_PER_LAT) / 1000000), (p.getLatitudeE6() * TILES_PER_LNG)
                    / 1000000);
        }

        /**
         * Returns the centre in microdegrees, latitude first; for tile (931, 319), latitude is 319
         * * 125000 + 62500 = 39937500 and longitude is 931 * 125000 + 62500 = 116437500.
         */
        public GeoPoint getCenter() {
            return new GeoPoint((mY * 1000000 / TILES_PER_LNG + (1000000 / TILES_PER_LNG) / 2),
                    (mX * 1000000 / TILES_PER_LAT + (1000000 / TILES_PER_LAT) / 2));
        }

        /**
         * Returns the larger of the distances from the centre to the lower and upper corners, in
         * CoordUtils.getDistance units, so a circle of this radius around the centre reaches both
         * corners; it is used as the request radius.
         */
        public long getRadius() {
            int lng1E6 = mX * 1000000 / TILES_PER_LNG;
            int lat1E6 = mY * 1000000 / TILES_PER_LAT;

            int lng2E6 = (mX + 1) * 1000000 / TILES_PER_LNG;
            int lat2E6 = (mY + 1) * 1000000 / TILES_PER_LAT;

            int clngE6 = mX * 1000000 / TILES_PER_LNG + (1000000 / TILES_PER_LNG) / 2;
            int clatE6 = mY * 1000000 / TILES_PER_LAT + (1000000 / TILES_PER_LAT) / 2;

            long dist1 = CoordUtils.getDistance(lng1E6, lat1E6, clngE6, clatE6);
            long dist2 = CoordUtils.getDistance(lng2E6, lat2E6, clngE6, clatE6);

            long maxdist = dist1;
            if (dist2 > maxdist) {
                maxdist = dist2;
            }

            return maxdist;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(mX).append(',').append(mY);
            return sb.toString();
        }

        /**
         * Tiles are equal when both indexes match; hashCode hashes the same "x,y" string, which
         * keeps equal tiles together in the HashSet and ConcurrentHashMap that use tiles as keys.
         */
        @Override
        public boolean equals(Object other) {
            boolean ret = false;

            if (other == null) {
                ret = false;
            } else if (other instanceof Tile) {
                Tile o = (Tile)other;
                ret = ((o.mX == mX) && (o.mY == mY));
            }

            return ret;
        }

        public int hashCode() {
            return this.toString().hashCode();
        }
    };

    /**
     * Runs one request per tile on a cached thread pool. mActiveRequestsMap holds the tiles in
     * flight, so a tile is not submitted twice and completion can tell when no request remains.
     */
    private class TileFetcher {

        private ConcurrentHashMap<Tile, Callable<DiscountList>> mActiveRequestsMap = new ConcurrentHashMap<Tile, Callable<DiscountList>>();

        private ExecutorService mExecutor = Executors.newCachedThreadPool();

        public TileFetcher() {

        }

        public Future<DiscountList> fetch(Tile tile) {
            synchronized (mActiveRequestsMap) {
                Callable<DiscountList> fetcher = newRequestCall(tile);

                // putIfAbsent returns null only for the first caller for a tile, so only that
                // caller submits a request and later callers get null.
                if (mActiveRequestsMap.putIfAbsent(tile, fetcher) == null) {
                    try {
                        return mExecutor.submit(fetcher);
                    } catch (RejectedExecutionException e) {

                    }
                }

                return null;
            }
        }

        /**
         * shutdownNow interrupts running requests, and a fresh pool replaces the old one because a
         * shut-down executor rejects every later submit.
         */
        public void shutdown() {
            mActiveRequestsMap.clear();
            mExecutor.shutdownNow();
            mExecutor = Executors.newCachedThreadPool();
        }

        /**
         * The filter state is read when the request runs, not when it is queued.
         */
        private Callable<DiscountList> newRequestCall(final Tile tile) {
            return new Callable<DiscountList>() {
                public DiscountList call() {
                    DiscountList dl = null;

                    try {
                        int state = 0;
                        DiscountFilterState s = mStateHolder.getDiscountState();
                        if (DiscountFilterState.All == s) {
                            state = 0;
                        } else if (DiscountFilterState.Now == s) {
                            state = 1;
                        } else if (DiscountFilterState.Coming == s) {
                            state = 2;
                        }

                        GeoPoint gp = tile.getCenter();
                        dl = getApp().getHttpService().getDiscountsByTile(getApp().getCity(),
                                (int)tile.getRadius(), gp.getLatitudeE6(), gp.getLongitudeE6(),
                                state);
                        // Results go into StateHolder from this worker thread through the
                        // synchronized updateMapData.
                        mStateHolder.updateMapData(dl);
                    } catch (Exception ex) {

                    } finally {
                        // Runs even after an exception, so the tile always leaves the active map
                        // and the map is redrawn; the redraw is posted to the handler and hides
                        // the progress bar once no request remains.
                        mActiveRequestsMap.remove(tile);
                        mHandler.post(new Runnable() {
                            public void run() {
                                updateMapView(mActiveRequestsMap.size() == 0);
                            }
                        });
                    }

                    return dl;
                }
            };
        }
    };

    /**
     * Remembers every tile requested since the last shutdown. A tile is marked before its fetch
     * starts, so a failed fetch is not retried until clearMapData calls shutdown.
     */
    private class TileManager {

        /**
         * Touched only through loadMapData and clearMapData, both of which run from UI callbacks.
         */
        private HashSet<Tile> mTilesLoaded = new HashSet<Tile>();

        private TileFetcher mTileFetcher = new TileFetcher();

        public TileManager() {

        }

        public boolean exists(Tile tile) {
            return mTilesLoaded.contains(tile);
        }

        public void request(Tile tile) {
            mTilesLoaded.add(tile);
            mTileFetcher.fetch(tile);
        }

        public void shutdown() {
            mTileFetcher.shutdown();
            mTilesLoaded.clear();
        }
    }

    /**
     * Reverse-geocodes one coordinate pair on an AsyncTask background thread and hands the
     * AbLocation to the activity's onTaskComplete in onPostExecute.
     */
    public static class MyGeocoderTask extends
            AsyncTask<String, Void, AblightningType> {

        protected AblightningBaseMapActivity mActivity;

        private double mLatitude;

        private double mLongitude;

        public MyGeocoderTask(AblightningBaseMapActivity activity, double lat, double lng) {
            mActivity = activity;
            mLatitude = lat;
            mLongitude = lng;
        }

        @Override
        protected AblightningType doInBackground(String... params) {
            BestGeocoder geoCoder = new BestGeocoder(mActivity);

            AbLocation loc = null;
            try {
                // Asks for at most one address; an empty result leaves loc null, which
                // onTaskComplete then ignores.
                List<Address> addrs = geoCoder.getFromLocation(mLatitude, mLongitude, 1);

                if ((addrs != null) && (addrs.size() > 0)) {
                    loc = new AbLocation();
                    loc.setAddress(addrs.get(0));
                }
            } catch (Exception ex) {
                // 取不到地址信息时只保留坐标
                Address addr = new Address(null);
                addr.setLatitude(mLatitude);
                addr.setLongitude(mLongitude);

                loc = new AbLocation();
                loc.setAddress(addr);
            }

            return loc;
        }

        @Override
        protected void onPostExecute(AblightningType result) {
            // Always reports no reason, so a lookup that found no address shows nothing.
            if (mActivity != null) {
                mActivity.onTaskComplete(result, null);
            }
        }
    }

}
