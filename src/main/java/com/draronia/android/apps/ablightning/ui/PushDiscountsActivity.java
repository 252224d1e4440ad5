/*
 * Shows the discounts that arrived by push notification as a list and opens the discount screen
 * for the one the user picks. onCreateStateHolder copies the pushes held by PushManager into a
 * DiscountList kept in the StateHolder, then clears PushManager's list. If exactly one discount
 * was collected, it opens that discount directly and closes this screen. ensureListView binds the
 * held group to a new DiscountAdapter. Each click opens the chosen discount, removes it from the
 * held list, and closes the screen once the list is empty.
 */
package com.draronia.android.apps.ablightning.ui;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.draronia.android.apps.ablightning.R;
import com.draronia.android.apps.ablightning.push.PushManager;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.DiscountList;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.ui.adapter.DiscountAdapter;
import com.draronia.android.apps.ablightning.util.AnimUtils;

import java.util.List;

public class PushDiscountsActivity extends AblightningBaseActivity {
    private static final String TAG = "PushDiscountsActivity";
    private static final boolean DEBUG = false;

    private ListView mListView;
    private DiscountAdapter mListAdapter;
    private StateHolder mStateHolder;

    @Override
    protected void onSetContentView() {
        setContentView(R.layout.activity_push_discounts);

        mListView = (ListView) findViewById(R.id.list_view);
        // A cache colour hint of 0 is transparent, so the list does not paint an opaque background
        // while it scrolls.
        mListView.setCacheColorHint(0);
        AnimUtils.setLayoutAnim_slidedownfromtop(mListView, this);

        setActionBarTitle(R.string.push_discount_title);
    }

    @Override
    protected Object onCreateStateHolder() {
        mStateHolder = new StateHolder();

        DiscountList discountList = new DiscountList();
        Group<Discount> discounts = new Group<Discount>();
        // Each pushed discount is refreshed through the app object and marked STATE_NOW before it
        // is added, so the adapter shows them all as current.
        for (int i = 0; i < PushManager.getNotifiedPushes().size(); i++) {
            Discount discount = PushManager.getNotifiedPushes().get(i);
            discount.update(getApp());
            discount.setState(Discount.STATE_NOW);
            discounts.add(discount);
        }
        discountList.setDiscounts(discounts);

        mStateHolder.setDiscountList(discountList);
        // The pushes are cleared only after they are in the group, so the list shown here still
        // has them but a later visit starts empty.
        PushManager.clearNotifiedPushes();

        // With exactly one discount the list is skipped. With zero, nothing happens here and an
        // empty list is shown. The state holder is returned in both cases.
        if (discounts.size() == 1) {
            // one discount, simply go to discount page.
            Intent intent = new Intent(this, DiscountActivity.class);
            // The extra keys "biz_id" and "discount_id" match the ones onClickDiscount sends, so
            // both routes open the discount screen the same way.
            intent.putExtra("biz_id",
                    discounts.get(0).getBiz().getId());
            intent.putExtra("discount_id",
                    discounts.get(0).getId());
            startActivity(intent);
            finish();
        }

        return mStateHolder;
    }

    @Override
    protected void onEnsureUi() {
        ensureView();
    }

    private void ensureView() {
        ensureListView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mListAdapter != null) {
            mListAdapter.removeObserver();
        }
    }

    /**
     * The old adapter's observer is removed before the adapter is replaced, so rebuilding the UI
     * does not leave a stale registration behind.
     */
    private void ensureListView() {
        Group<Discount> discounts = mStateHolder.getDiscountList()
                .getDiscounts();
        if (mListAdapter != null) {
            mListAdapter.removeObserver();
        }
        mListAdapter = new DiscountAdapter(this);
        mListAdapter.setGroup(discounts);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                onClickDiscount((Discount) mListAdapter.getItem(position));
            }
        });
        mListAdapter.notifyDataSetChanged();
        mListView.startLayoutAnimation();
    }

    /**
     * The discount screen is started first, and the item is then dropped from the held list. For
     * example, with two discounts, one click leaves one row; clicking that row empties the list
     * and finishes this activity.
     */
    private void onClickDiscount(Discount discount) {
        Intent intent = new Intent(this, DiscountActivity.class);
        intent.putExtra("biz_id", discount
                .getBiz().getId());
        intent.putExtra("discount_id", discount.getId());
        startActivity(intent);
        
        // remove the discount
        mStateHolder.remove(discount.getId());
        // show latest discounts.
        mListAdapter.setGroup(mStateHolder.getDiscountList()
                .getDiscounts());
        mListAdapter.notifyDataSetChanged();
        if (mStateHolder.getDiscountList()
                .getDiscounts() == null
                || mStateHolder.getDiscountList()
                        .getDiscounts().size() == 0) {
            finish();
        }
    }

    @Override
    protected void onTaskComplete(AblightningType result, Exception reason) {
        dismissProgressDialog();

    }

    @Override
    protected void onTaskStart() {
        showProgressDialog(R.string.loading);

    }

    private class StateHolder extends AblightningBaseActivity.StateHolder {
        private DiscountList mDiscountList;

        public DiscountList getDiscountList() {
            return mDiscountList;
        }

        public void setDiscountList(DiscountList discountList) {
            mDiscountList = discountList;
            // Logging the count reads the group at once, so a DiscountList with no group set would
            // throw here.
            Log.v(TAG, "discounts count: " + mDiscountList.getDiscounts().size());
        }

        @Override
        protected Task onCreateTask(int id, String... params) {
            // This screen runs no background tasks, so every id yields null.
            return null;
        }

        /**
         * Removes only the first discount whose id matches. An unknown id or a missing list leaves
         * everything unchanged.
         */
        public void remove(String discountId) {
            if (mDiscountList == null)
                return;

            List<Discount> discounts = mDiscountList.getDiscounts();
            for (int i = 0; i < discounts.size(); i++) {
                if (discounts.get(i).getId().equals(discountId)) {
                    discounts.remove(i);
                    break;
                }
            }
        }
    }
}
