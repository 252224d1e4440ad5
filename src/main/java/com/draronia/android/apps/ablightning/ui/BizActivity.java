/*
 * Shows a business detail page: name, fan count, logo, follow button, address, phone, description
 * and its list of discounts. The biz id comes from the EXTRA_BIZ_ID extra into the StateHolder.
 * Task 1 (BizTask) fetches the detail; task 2 (FollowBizTask) follows or unfollows, the direction
 * taken from the current favorite flag. onTaskComplete tells them apart by result type. A Biz is
 * stored and drawn. A Result means the follow call succeeded: the fan count and flag are updated
 * locally, a broadcast goes out and polling restarts. A login that returns RESULT_OK reloads task
 * 1.
 */
package com.draronia.android.apps.ablightning.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.InvalidSessionException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.intent.RequestCode;
import com.draronia.android.apps.ablightning.push.PushPollingManager;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.util.NotificationUtils;
import com.draronia.android.apps.ablightning.util.SystemUtils;
import com.draronia.android.apps.ablightning.util.UIUtils;

import java.io.IOException;
import java.util.List;

public class BizActivity extends AblightningBaseActivity {
    private static final String TAG = "BizActivity";
    private static final boolean DEBUG = false;
    
    /**
     * Required extra carrying the biz id; without it the screen finishes.
     */
    public static final String EXTRA_BIZ_ID = "biz_id";
    /**
     * Key under which the Biz travels in the FAV_BIZ and UNFAV_BIZ broadcasts.
     */
    public static final String EXTRA_BIZ = "biz";    

    private StateHolder mStateHolder;
    
    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_biz);
        setActionBarTitle(R.string.biz_detail);
    }

    @Override
    protected Object onCreateStateHolder() {
        mStateHolder = new StateHolder();
        Intent intent = getIntent();
        // When the id is missing, finish() is called but the holder is still returned, with a null
        // id.
        if (intent.getExtras() != null && intent.getExtras().getString(EXTRA_BIZ_ID) != null) {
        	mStateHolder.setBizId(intent.getExtras().getString(EXTRA_BIZ_ID));
        } else {
        	finish();
        }
        return mStateHolder;
    }
    
    @Override
    protected void onEnsureUi() {
    	if (mStateHolder.getBiz() != null){
    		Biz biz = mStateHolder.getBiz();
    		
    		TextView biz_title = (TextView)findViewById(R.id.biz_name);
    		biz_title.setText(biz.getName());
    		
    		TextView fans_count = (TextView)findViewById(R.id.button_fans_count);
    		fans_count.setText(UIUtils.getBizFansCount(this, biz.getFansCount()));
    		
    		setRemoteImageView((ImageView)findViewById(R.id.biz_logo), biz.getLogoUri());
    		
    		Button button_favorite = (Button)findViewById(R.id.button_favorite);
    		// The label names the action, so a followed biz shows "unfavorite".
    		if (biz.isFavorite()) {
    			button_favorite.setText(R.string.biz_unfavorite);
    		} else {
    			button_favorite.setText(R.string.biz_favorite);
    		}
    		   		
    		TextView biz_addr = (TextView)findViewById(R.id.biz_address);
    		biz_addr.setText(biz.getAddress());
    		
    		TextView biz_tel = (TextView)findViewById(R.id.biz_tel);
    		biz_tel.setText(biz.getTel());
    		
    		// An empty description hides its whole container, not just the text.
    		if (!TextUtils.isEmpty(biz.getDescription())) {
    			TextView biz_description = (TextView)findViewById(R.id.biz_description);
    			biz_description.setText(biz.getDescription());
    		} else {
    			findViewById(R.id.biz_description_container).setVisibility(
    					View.GONE);
    		}
    		
			List<Discount> others = biz.getDiscounts();
			LinearLayout ll = (LinearLayout) findViewById(R.id.current_discounts_container);
			// The child at index 0 is kept and everything after it is removed, so repeated redraws
			// after a refresh or follow do not pile up duplicate rows.
			if (ll.getChildCount() > 1) {
				ll.removeViews(1, ll.getChildCount() - 1);
			}
			if (others != null && others.size() > 0) {
				// Each discount adds a 1-pixel separator and then a row. With 3 discounts, 6 views
				// follow index 0, for 7 children in all.
				for (int i = 0; i < others.size(); i++) {
					View sep = getLayoutInflater().inflate(
							R.layout.panel_horizontal_separator, null);
					LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT, 1);
					ll.addView(sep, lp2);

					View v = getLayoutInflater().inflate(
							R.layout.list_item_other_discount, null);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					// Only the last row gets the bottom-panel background.
					if (i == others.size() - 1) {
						v.setBackgroundResource(R.drawable.bg_panel_item_down);
					}
					TextView tvTitle = (TextView) v
							.findViewById(R.id.other_discount_title);
					tvTitle.setText(others.get(i).getTitle());
					// The Discount is stored as the tag so onClickOtherDiscount can read it from
					// the clicked view.
					v.setTag(others.get(i));
					ll.addView(v, lp);
				}
				ll.setVisibility(View.VISIBLE);
			} else {
				// With no discounts the whole container is hidden, including child 0.
				ll.setVisibility(View.GONE);
			} 		
    	}
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A login with RESULT_OK reloads the biz detail; other request codes go to the
        // base class.
        if (requestCode == RequestCode.LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
            	mStateHolder.startTask(1);
            }
        } else {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    public void onClickRefresh(View view) {
    	mStateHolder.startTask(1);
    }
    
    @Override
    protected void onLoadComplete() {
    	// The initial load and the Refresh button both run the same detail task.
    	mStateHolder.startTask(1);
    }
    
    public void onClickFavorite(View view) {
    	// Following needs the loaded detail, which tells whether the biz is followed.
    	if (mStateHolder.getBiz() != null) {
    		// onCreateTask reads mBiz for task 2, so this guard also keeps it from running before
    		// the detail loads.
    		mStateHolder.startTask(2);
    	}
    }
    
    public void onClickAllDiscounts(View view) {
        if (mStateHolder.getBiz() != null && mStateHolder.getBiz().getDiscounts() != null && mStateHolder.getBiz().getDiscounts().size() > 0) {
            Intent intent = new Intent(this, DiscountActivity.class);
            intent.putExtra("biz_id", mStateHolder.getBizId());
            // "All discounts" opens DiscountActivity on the first discount in the list.
            intent.putExtra("discount_id", mStateHolder.getBiz().getDiscounts().get(0).getId());
            startActivity(intent);
        }
    }
    
    public void onClickOtherDiscount(View view) {
    	Discount d = (Discount) view.getTag();
        Intent intent = new Intent(this, DiscountActivity.class);
        intent.putExtra("biz_id", mStateHolder.getBizId());
        intent.putExtra("discount_id", d.getId());
        startActivity(intent);
    }
    
    public void onClickBizAddress(View view) {
    	if (mStateHolder.getBiz() != null) {
    		// Coordinates are passed in their E6 form together with the biz name.
    		SystemUtils.geo(this, mStateHolder.getBiz().getLatitudeE6(), mStateHolder.getBiz().getLongitudeE6(), mStateHolder.getBiz().getName());
    	}
    }
    
    public void onClickBizTel(View view) {
    	if (mStateHolder.getBiz() != null && mStateHolder.getBiz().getTel() != null) {
    		String telstr = mStateHolder.getBiz().getTel();
    		UIUtils.call(this, telstr);
    	}
    }
    
    @Override
    protected void onTaskComplete(AblightningType result, Exception reason) {
        dismissProgressDialog();
        if (result != null) {
            if (result instanceof Biz) {
                // A fresh Biz replaces the held one wholesale, including its favorite flag and fan
                // count.
                mStateHolder.setBiz((Biz)result);
                onEnsureUi();                
            } else if (result instanceof com.draronia.android.apps.ablightning.types.Result) {
            	// follow biz task
            	boolean fav = mStateHolder.getBiz().isFavorite();
            	int fans_count = mStateHolder.getBiz().getFansCount();
            	if (!fav) {
            		showToast(R.string.follow_biz_success);
            		// notify my followed biz activity if it is running
            		Intent intent = new Intent();
                	intent.setAction("com.draronia.android.apps.ablightning.intent.action.FAV_BIZ");
                	intent.putExtra(EXTRA_BIZ, mStateHolder.getBiz());
                	sendBroadcast(intent);
                	// For example, 10 fans on a follow becomes 11.
                	mStateHolder.getBiz().setFansCount(fans_count + 1);
            	} else {
            		showToast(R.string.unfollow_biz_success);
            		// notify my followed biz activity if it is running
            		Intent intent = new Intent();
                	intent.setAction("com.draronia.android.apps.ablightning.intent.action.UNFAV_BIZ");
                	intent.putExtra(EXTRA_BIZ, mStateHolder.getBiz());
                	sendBroadcast(intent);
                	// Clamped at zero: 1 fan becomes 0, and 0 stays 0.
                	mStateHolder.getBiz().setFansCount(fans_count - 1 >= 0 ? fans_count - 1 : 0);
            	}
            	// Flipped only after the count is adjusted, because the branch above relies on the
            	// old value.
            	mStateHolder.getBiz().setIsFavorite(!mStateHolder.getBiz().isFavorite());
            	onEnsureUi();
            	// Restarted after any follow change.
            	PushPollingManager.restartPollingService(this);
            }
        } else if (!(reason instanceof NoAccountException)) {
            NotificationUtils.ToastReasonForFailure(this, reason);
            finish();
        }
    }

    @Override
    protected void onTaskStart() {
    	showProgressDialog(R.string.loading);
    }
    

    /**
     * Fetches the detail for the biz id, passing the current user's uid along.
     */
    private static class BizTask extends Task {

        private String mBizId;
        
        private String mUid;
        
        public BizTask(AblightningBaseActivity activity, String bizId, String uid) {
            super(activity);
            mBizId = bizId;
            mUid = uid;
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException,
                NoAccountException, InvalidSessionException, ParseException,
                AblightningException, IOException {
            return mActivity.getHttpService().getBizDetail(mBizId, mUid);
        }
    }
    
    private static class FollowBizTask extends AccountTask {

        private String mBizId;
        
        private String mUid;
        
        /**
         * true calls followBiz and false calls unfollowBiz; it is set to the opposite of the biz's
         * favorite flag when the task is created.
         */
        private boolean mFollow;
        
        public FollowBizTask(AblightningBaseActivity activity, String bizId, String uid, boolean follow) {
            super(activity);
            mBizId = bizId;
            mUid = uid;
            mFollow = follow;
        }

        @Override
        protected AblightningType onDoWork() throws CredentialException,
                NoAccountException, InvalidSessionException, ParseException,
                AblightningException, IOException {
            return mFollow ? mActivity.getHttpService().followBiz(mBizId, mUid) : mActivity.getHttpService().unfollowBiz(mBizId, mUid);
        }
    }
        
    private class StateHolder extends AblightningBaseActivity.StateHolder {
        private Biz mBiz;
        
        private String mBizId;
        
        public Biz getBiz() {
            return mBiz;
        }

        public void setBiz(Biz biz) {
            mBiz = biz;
        }

        @Override
        protected Task onCreateTask(int id, String... params) {
        	// Id 1 gives BizTask and id 2 gives FollowBizTask; any other id yields null. Both read
        	// the uid at creation time.
        	return id == 1 ? new BizTask(BizActivity.this, mBizId, getApp().getUserUid()) : id == 2 ? new FollowBizTask(BizActivity.this, mBizId, getApp().getUserUid(), !mBiz.isFavorite()) : null;
        }
        
        public String getBizId() {
        	return mBizId;
        }
        
        public void setBizId(String id) {
        	mBizId = id;
        }
    }
}
