/*
 * Fetches each requested Uri once, on its own thread. It stores the bytes in the DiskCache under
 * an encoded name, then tells the observers. exists and getInputStream read the same cache, so a
 * caller can check, request and open the stream once notified.
 */
package com.draronia.android.apps.ablightning.resource;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;

/**
 * Downloads remote resources (images) into a DiskCache. Each finished download notifies the
 * observers with its Uri, on the thread that downloaded it.
 */
public class RemoteResourceManager extends Observable {

    private static final String TAG = "RemoteResourceManager";

    private DiskCache mDiskCache;

    /** Uris being downloaded, so a second request for one does not start another download. */
    private Set<Uri> mRequests = Collections.synchronizedSet(new HashSet<Uri>());

    public RemoteResourceManager(DiskCache diskCache) {
        mDiskCache = diskCache;
    }

    public DiskCache getDiskCache() {
        return mDiskCache;
    }

    public boolean exists(Uri uri) {
        return mDiskCache.exists(getName(uri));
    }

    public InputStream getInputStream(Uri uri) throws IOException {
        return mDiskCache.getInputStream(getName(uri));
    }

    /**
     * Starts downloading the resource in the background. The resource URLs name their server
     * directly, so no HTTP proxy is used.
     */
    public void request(final Uri uri) {
        // add returns false when the Uri is already pending, so a repeated call returns without
        // starting a thread.
        if (!mRequests.add(uri)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Proxy.NO_PROXY connects directly, even when the system names a proxy.
                    InputStream is = new URL(uri.toString()).openConnection(Proxy.NO_PROXY)
                            .getInputStream();
                    try {
                        mDiskCache.store(getName(uri), is);
                    } finally {
                        is.close();
                    }
                    // Observers hear only of successful downloads. After an IOException they are
                    // not told, but the Uri can be requested again because the finally block drops
                    // it from the pending set.
                    notifyArrived(uri);
                } catch (IOException e) {
                    Log.e(TAG, "Cannot fetch " + uri, e);
                } finally {
                    mRequests.remove(uri);
                }
            }
        }).start();
    }

    /** Both calls under one lock, so concurrent downloads do not swallow each other's notice. */
    private synchronized void notifyArrived(Uri uri) {
        setChanged();
        notifyObservers(uri);
    }

    private static String getName(Uri uri) {
        // Encoding the whole Uri turns slashes and colons into percent escapes, so each Uri maps
        // to one flat file name in the cache folder.
        return Uri.encode(uri.toString());
    }
}
