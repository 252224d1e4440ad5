/*
 * Base adapter that shows a Group of items and loads remote row images without blocking. setGroup
 * swaps the data and refreshes the list; subclasses build rows in getView and call
 * setRemoteImageView for images. A missing image is requested from the app's shared
 * RemoteResourceManager, and its ImageView is parked in mPendingViews. When the manager notifies
 * its observers, mRunnablePhotos runs on the handler's thread and fills every parked view whose
 * image now exists. removeObserver must be called once the adapter is done, because the
 * constructor subscribes to the shared manager.
 */
package com.draronia.android.apps.ablightning.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.draronia.android.apps.ablightning.Ablightning;
import com.draronia.android.apps.ablightning.resource.RemoteResourceManager;
import com.draronia.android.apps.ablightning.types.AblightningType;
import com.draronia.android.apps.ablightning.types.Group;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Adapter over a Group (null shows nothing). Subclasses only build the rows. Remote images are
 * loaded through the shared RemoteResourceManager, observed until removeObserver().
 */
public abstract class BaseGroupAdapter<T extends AblightningType> extends BaseAdapter {

    private static final String TAG = "BaseGroupAdapter";

    protected Context mContext;

    private Group<T> mGroup;

    private RemoteResourceManager mRrm;

    private Observer mResourcesObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Downloads finish on a background thread; the views are updated on the UI thread.
            mHandler.post(mRunnablePhotos);
        }
    };

    /**
     * Bound to the looper of the thread that builds the adapter, so mRunnablePhotos runs on that
     * thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Image views still waiting for the image tagged on them. Rows are recycled, so a view's tag
     * is always the image of the row it shows now.
     */
    private HashSet<ImageView> mPendingViews = new HashSet<ImageView>();

    private Runnable mRunnablePhotos = new Runnable() {
        @Override
        public void run() {
            for (Iterator<ImageView> it = mPendingViews.iterator(); it.hasNext();) {
                ImageView iv = it.next();
                Uri uri = (Uri) iv.getTag();
                // A null tag means setImage has already shown an image for this view, or the row
                // now shows no image, so the entry is dropped.
                if (uri == null) {
                    it.remove();
                } else if (mRrm.exists(uri)) {
                    setImage(iv, uri);
                    it.remove();
                }
            }
        }
    };

    public BaseGroupAdapter(Context context) {
        mContext = context;
        mRrm = ((Ablightning) context.getApplicationContext()).getRemoteResourceManager();
        mRrm.addObserver(mResourcesObserver);
    }

    public void setGroup(Group<T> group) {
        mGroup = group;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return (mGroup == null) ? 0 : mGroup.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroup.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when setGroup replaces or reorders the
        // items.
        return position;
    }

    public void removeObserver() {
        mHandler.removeCallbacks(mRunnablePhotos);
        mRrm.deleteObserver(mResourcesObserver);
    }

    /**
     * Shows a cached image at once; otherwise requests the download and shows the image when it
     * arrives, unless the view has been given another image meanwhile.
     */
    protected void setRemoteImageView(ImageView iv, Uri uri) {
        iv.setTag(uri);
        if (uri != null) {
            if (mRrm.exists(uri)) {
                setImage(iv, uri);
            } else {
                mPendingViews.add(iv);
                mRrm.request(uri);
            }
        }
    }

    private void setImage(ImageView iv, Uri uri) {
        // Clearing the tag first marks the view as done, so any pending entry for it is dropped on
        // the next run.
        iv.setTag(null);
        try {
            InputStream is = mRrm.getInputStream(uri);
            iv.setImageBitmap(BitmapFactory.decodeStream(is));
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "Error decoding remote image, ignoring.", e);
        }
    }
}
