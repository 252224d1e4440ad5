package com.draronia.android.apps.ablightning.ui.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a ListAdapter and adds one pending row at the end. When that row is first shown, an
 * AppendTask loads more data. Appending stops once cacheInBackground returns false, or once an
 * exception is not retried.
 */
public abstract class EndlessAdapter extends AdapterWrapper {
    private View pendingView = null;
    /**
     * Set on the UI thread together with the data appended, so the row count changes only with a
     * data-change notice.
     */
    private AtomicBoolean keepOnAppending = new AtomicBoolean(true);
    private static final boolean DEBUG = false;
    private static final String TAG  = "EndlessAdapter";
    /**
     * Only used by the default getPendingView, and only set by the three-argument constructor.
     */
    private int pendingResource = -1;
    private Context context;

    public EndlessAdapter(Context context, ListAdapter wrapped,
            int pendingResource) {
        super(wrapped);
        this.context = context;
        this.pendingResource = pendingResource;
    }

    /**
     * Without a context, subclasses must override getPendingView; the default throws.
     */
    public EndlessAdapter(ListAdapter wrapped) {
        super(wrapped);
    }

    @Override
    public int getCount() {
        int c = super.getCount();

        // one extra row for the pending view while more data may follow
        if (keepOnAppending.get()) {
            c++;
        }

        return c;
    }

    @Override
    public int getItemViewType(int position) {
        // The pending row sits at index wrapped.getCount(). IGNORE_ITEM_VIEW_TYPE keeps the list
        // from recycling it as a normal row.
        if (position == getWrappedAdapter().getCount()) {
            return (IGNORE_ITEM_VIEW_TYPE);
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount()
                + 1;
    }

    /**
     * The main method that decides what view need to be displayed. If the last
     * item is reached, the pending view will be displayed, otherwise the
     * wrapped adapter's view.
     * 
     * @param position the index of the item to be displayed
     * @param convertView it could be reuse to reduce the work of do view
     *            inflation again.
     * @param parent
     * @return the generated view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;

        if (position == super.getCount() && keepOnAppending.get()) {
            // A non-null pendingView means a load is already running. This stops a redraw of the
            // last row from starting a second task.
            if (pendingView == null) {
                pendingView = getPendingView(parent);
                new AppendTask().execute();
            }
            result = pendingView;
        } else {
            result = super.getView(position, convertView, parent);
        }

        return (result);
    }

    /**
     * Used to cache data. Called on a background thread.
     * 
     * @return if there is more data to push in.
     * @throws Exception throw if something wrong happens when caching data
     */
    abstract protected boolean cacheInBackground() throws Exception;

    /**
     * Append the cached data to current exist data. This method must called in
     * UI thread.
     */
    abstract protected void appendCachedData();

    /**
     * <p>
     * Notified whenever an exception occurs in cacheInBackground(). The
     * exception is passed in, as is the current pending View. Return true
     * (retry) or false (consider it a fatal error and do not retry). The
     * default implementation returns false always, preventing further retries.
     * </p>
     * 
     * @param exception the exception that was thrown
     * @return true if retries should continue, false otherwise
     */
    protected boolean onException(View pendingView, Exception exception) {
        Log.e(TAG, "Exception in cacheInBackground()", exception);
        return false;
    }

    /**
     * Get the view to be used to indicate to the user that more data is being
     * fetched. The default implementation inflates the pending resource given
     * in the constructor.
     * 
     * @param parent the ViewGroup into which the row view is to be placed
     * @return the pending view
     */
    protected View getPendingView(ViewGroup parent) {
        if (context == null) {
            throw new RuntimeException(
                    "You must either override getPendingView() or "
                            + "supply a pending View resource via the constructor");
        }
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        return (inflater.inflate(pendingResource, parent, false));
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Exceptions are returned, not thrown, so they can be handled on the UI thread in
     * onPostExecute.
     */
    class AppendTask extends AsyncTask<Void, Void, Exception> {
        private boolean moreData;

        @Override
        protected Exception doInBackground(Void... params) {
            Exception result = null;

            try {
                // A false result removes the pending row in onPostExecute, before the notify.
                moreData = cacheInBackground();
            } catch (Exception e) {
                result = e;
            }

            return (result);
        }

        @Override
        protected void onPostExecute(Exception e) {
            if (e == null) {
                keepOnAppending.set(moreData);
                appendCachedData();
            } else {
                // Whether to keep the pending row is up to onException; the default returns false
                // and ends loading for good.
                keepOnAppending.set(onException(pendingView, e));
            }

            // Cleared so the next time the last row is shown, a new pending view is inflated and
            // another task starts.
            pendingView = null;

            notifyDataSetChanged();
        }
    }
}
