/*
 * Wraps one pooled Apache HttpClient for the app's server requests. Callers build a request with
 * createHttpGet or createHttpPost, which append the stored client id and session as the "cid" and
 * "session" parameters. They then pass the request and a parser to executeHttpRequest, which turns
 * a 200 response into a parsed type, a 401 into CredentialException and any other status into
 * IOException. testNetwork records the system proxy in static state that every instance shares.
 */
package com.draronia.android.apps.ablightning.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.text.TextUtils;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.http.parser.AbstractParser;
import com.draronia.android.apps.ablightning.http.parser.Parser;
import com.draronia.android.apps.ablightning.types.AblightningType;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;

/**
 * Runs the requests of HttpService: adds the client id and the session, checks the status and
 * hands the body to the parser.
 */
public class HttpApi {

    private static String sHost;
    /**
     * Null when the system names no proxy. Only testNetwork sets it, so isProxy and getProxyHost
     * reflect the last test.
     */
    private static String sProxyHost;

    private final HttpClient mHttpClient;
    private String mClientId;
    /**
     * Null until setSession is called. params leaves it out while it is null or empty.
     */
    private String mSession;

    public HttpApi() {
        // Plain http only: the app's URLs are http.
        final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
                RegistryBuilder.<ConnectionSocketFactory> create()
                        .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
        // At most 10 connections at once to any one route.
        cm.setDefaultMaxPerRoute(10);
        mHttpClient = HttpClients.custom().setConnectionManager(cm).build();
    }

    public static void setHost(String host) {
        sHost = host;
    }

    public static boolean isProxy() {
        return sProxyHost != null;
    }

    public static String getProxyHost() {
        return sProxyHost;
    }

    /**
     * True when a network is connected. Requests then go through the HTTP proxy the system names,
     * as on the proxied mobile networks.
     */
    public static boolean testNetwork(Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        final String proxy = Proxy.getDefaultHost();
        sProxyHost = TextUtils.isEmpty(proxy) ? null : "http://" + proxy + ":"
                + Proxy.getDefaultPort();
        return true;
    }

    public void setClientId(String clientId) {
        mClientId = clientId;
    }

    public void setSession(String session) {
        mSession = session;
    }

    public HttpGet createHttpGet(String url, NameValuePair... nameValuePairs) {
        // The parameters are form-encoded as UTF-8 after a '?', which is appended even when the
        // list is empty.
        return new HttpGet(url + "?" + URLEncodedUtils.format(params(nameValuePairs), "UTF-8"));
    }

    /** The same parameters as a form body, so that passwords stay out of the URL. */
    public HttpPost createHttpPost(String url, NameValuePair... nameValuePairs) {
        final HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(new UrlEncodedFormEntity(params(nameValuePairs), Consts.UTF_8));
        return httpPost;
    }

    private List<NameValuePair> params(NameValuePair... nameValuePairs) {
        // Copies the caller's pairs into a new list, then appends cid and session when they are
        // set, so these come last.
        final List<NameValuePair> params = new ArrayList<NameValuePair>(
                Arrays.asList(nameValuePairs));
        if (!TextUtils.isEmpty(mClientId)) {
            params.add(new BasicNameValuePair("cid", mClientId));
        }
        if (!TextUtils.isEmpty(mSession)) {
            params.add(new BasicNameValuePair("session", mSession));
        }
        return params;
    }

    public <T extends AblightningType> T executeHttpRequest(HttpRequestBase httpRequest,
            Parser<? extends T> parser) throws CredentialException, ParseException,
            AblightningException, IOException {
        try {
            final HttpResponse response = mHttpClient.execute(httpRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Only 200 is parsed. Other success codes fall through to the IOException branch.
            if (statusCode == HttpStatus.SC_OK) {
                final InputStream is = response.getEntity().getContent();
                try {
                    // The stream is closed in the finally block whether parsing succeeds or
                    // throws.
                    return parser.parse(AbstractParser.createXmlPullParser(is));
                } finally {
                    is.close();
                }
            } else if (statusCode == HttpStatus.SC_UNAUTHORIZED) {
                throw new CredentialException(response.getStatusLine().toString());
            } else {
                throw new IOException(response.getStatusLine().toString());
            }
        } finally {
            // Releasing in every case returns the connection to the pool. Without it, the
            // 10-per-route limit would soon be reached.
            httpRequest.releaseConnection();
        }
    }
}
