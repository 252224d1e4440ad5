/*
 * Decorates any ListAdapter by delegating every BaseAdapter method to it, so a subclass can change
 * just a few methods, such as getView or getCount, and inherit the rest. The constructor registers
 * an observer on the wrapped adapter. A change or invalidation there then reaches the wrapper's
 * own observers, and lists bound to the wrapper refresh.
 */
package com.draronia.android.apps.ablightning.ui.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * A ListAdapter that hands every call on to the wrapped adapter and passes its data changes on to
 * its own observers. Subclasses override what they change.
 */
public class AdapterWrapper extends BaseAdapter {

    private ListAdapter mWrapped;

    public AdapterWrapper(ListAdapter wrapped) {
        mWrapped = wrapped;
        // The wrapped adapter holds this observer, and through it the wrapper, for as long as the
        // registration lasts.
        mWrapped.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    /**
     * Subclasses that add or hide rows must override getCount, getItem, getItemId and getView
     * together, since each of them forwards the position unchanged.
     */
    @Override
    public int getCount() {
        return mWrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mWrapped.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mWrapped.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return mWrapped.getItemViewType(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mWrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mWrapped.isEnabled(position);
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }
}
