/*
 * Wraps the server's HTTP API as one typed method per remote action, such as account login and
 * profile changes, discount searches, business follows, coupon reservations and city and notice
 * lists. Each method checks its required arguments, builds a GET or POST through the shared
 * HttpApi with an "m" pair that names the server action, and hands the response to a parser that
 * yields the matching result type. Addresses come from fullUrl, which picks either the proxy host
 * or the fixed API host. Session and client id are kept on the HttpApi instance, so setSession and
 * setClientId must be called before any request that relies on them.
 */
package com.draronia.android.apps.ablightning.http;

import android.content.Context;
import android.text.TextUtils;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.NoAccountException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.http.parser.ActivateParser;
import com.draronia.android.apps.ablightning.http.parser.BizListParser;
import com.draronia.android.apps.ablightning.http.parser.BizParser;
import com.draronia.android.apps.ablightning.http.parser.CityListParser;
import com.draronia.android.apps.ablightning.http.parser.CouponListParser;
import com.draronia.android.apps.ablightning.http.parser.CouponParser;
import com.draronia.android.apps.ablightning.http.parser.DiscountListParser;
import com.draronia.android.apps.ablightning.http.parser.NoticeListParser;
import com.draronia.android.apps.ablightning.http.parser.ResultParser;
import com.draronia.android.apps.ablightning.http.parser.UserParser;
import com.draronia.android.apps.ablightning.http.parser.VersionParser;
import com.draronia.android.apps.ablightning.types.Activate;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.BizList;
import com.draronia.android.apps.ablightning.types.CityList;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.CouponList;
import com.draronia.android.apps.ablightning.types.DiscountList;
import com.draronia.android.apps.ablightning.types.NoticeList;
import com.draronia.android.apps.ablightning.types.Result;
import com.draronia.android.apps.ablightning.types.User;
import com.draronia.android.apps.ablightning.types.Version;

import java.io.IOException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class HttpService {

    /**
     * One HttpApi per service builds and executes every request, so the session and client id set
     * here apply to all later calls on this instance.
     */
    private HttpApi mHttpApi = new HttpApi();

    /**
     * Starts as null, so hasSession is false until setSession is called with a non-empty value.
     */
    private String mSession = null;

    public HttpService() {
        // setHost is static, so every HttpService built sets the same host for all HttpApi users.
        // The host typed into fullUrl is separate, and the two must be changed together.
        HttpApi.setHost("api.example");
    }

    public boolean hasSession() {
        // Both null and "" count as no session, so setSession("") logs the service out as far as
        // this check goes.
        return !TextUtils.isEmpty(mSession);
    }

    /**
     * Stores the value here for hasSession and forwards it to mHttpApi for requests, which keeps
     * the two copies in step. Assigning mSession directly would skip the forward.
     */
    public void setSession(final String session) {
        mSession = session;
        mHttpApi.setSession(session);
    }

    public void setClientId(final String clientId) {
        mHttpApi.setClientId(clientId);
    }

    public Activate activate() throws CredentialException, ParseException,
            AblightningException, IOException {
        // Activation, version check, city list and notice list all go to "/p.d" and differ only in
        // the "m" action pair.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/p.d"),
                new BasicNameValuePair("m", "active"));
        return mHttpApi.executeHttpRequest(httpGet, new ActivateParser());
    }

    public Version checkVersion() throws CredentialException, ParseException,
            AblightningException, IOException {
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/p.d"),
                new BasicNameValuePair("m", "version"));
        return mHttpApi.executeHttpRequest(httpGet, new VersionParser());
    }

    /**
     * Sends credentials as POST pairs on "/u.d"; logintype is sent as its decimal string, so 2
     * becomes "2".
     */
    public User login(final String user, final String pwd,
            final int logintype) throws CredentialException, ParseException,
            AblightningException, IOException {
        final HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("/u.d"),
                new BasicNameValuePair("m", "login"),
                new BasicNameValuePair("user", user),
                new BasicNameValuePair("pwd", pwd), new BasicNameValuePair(
                        "logintype", String.valueOf(logintype)));
        return mHttpApi.executeHttpRequest(httpPost, new UserParser());
    }

    public User register(final String user, final String pwd,
            final String email, final String phone, final String city)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        // The user name goes out as "uname" here, while login sends it as "user"; the names must
        // match what the server reads for each action.
        final HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("/u.d"),
                new BasicNameValuePair("m", "register"),
                new BasicNameValuePair("uname", user), new BasicNameValuePair(
                        "pwd", pwd), new BasicNameValuePair("email", email),
                new BasicNameValuePair("phone", phone), new BasicNameValuePair(
                        "city", city));
        return mHttpApi.executeHttpRequest(httpPost, new UserParser());
    }

    public User profile(final String uid) throws CredentialException,
            ParseException, AblightningException, IOException {
        // Fails with NoAccountException before any network work, so an empty uid never reaches the
        // server. The exception is not in the throws list, so it must be unchecked or a subtype of
        // a listed type, and callers catching those types also see it.
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("profile no uid");
        }
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/u.d"),
                new BasicNameValuePair("m", "profile"), new BasicNameValuePair(
                        "uid", uid));
        return mHttpApi.executeHttpRequest(httpGet, new UserParser());
    }

    public Result updateInfo(final String uid, final String email,
            final String phone, final String password)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("update info no uid");
        }
        // The phone number is sent under "tel", not "phone" as in register.
        final HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("/u.d"),
                new BasicNameValuePair("m", "updateinfo"),
                new BasicNameValuePair("uid", uid), new BasicNameValuePair(
                        "email", email), new BasicNameValuePair("tel", phone),
                new BasicNameValuePair("pwd", password));
        return mHttpApi.executeHttpRequest(httpPost, new ResultParser());
    }

    public Result changePassword(final String uid, final String oldPassword,
            final String newPassword) throws CredentialException,
            ParseException, AblightningException, IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("change password no uid");
        }
        final HttpPost httpPost = mHttpApi.createHttpPost(fullUrl("/u.d"),
                new BasicNameValuePair("m", "changepwd"),
                new BasicNameValuePair("uid", uid), new BasicNameValuePair(
                        "oldpwd", oldPassword), new BasicNameValuePair("pwd",
                        newPassword));
        return mHttpApi.executeHttpRequest(httpPost, new ResultParser());
    }

    public Result updateSns(final String uid, final String snsname,
            final String token, final String secret, final String uname)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("update sns no uid");
        }
        // Binding and unbinding share the "updatesns" action; unbindSns below adds act=del to turn
        // it into removal.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/u.d"),
                new BasicNameValuePair("m", "updatesns"),
                new BasicNameValuePair("uid", uid), new BasicNameValuePair(
                        "snsname", snsname), new BasicNameValuePair("token",
                        token), new BasicNameValuePair("secret", secret),
                new BasicNameValuePair("uname", uname));
        return mHttpApi.executeHttpRequest(httpGet, new ResultParser());
    }

    public Result unbindSns(final String uid, final String snsname)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("unbind sns no uid");
        }
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/u.d"),
                new BasicNameValuePair("m", "updatesns"),
                new BasicNameValuePair("uid", uid), new BasicNameValuePair(
                        "snsname", snsname),
                new BasicNameValuePair("act", "del"));
        return mHttpApi.executeHttpRequest(httpGet, new ResultParser());
    }

    public DiscountList getDiscountsByCity(final String city,
            final int latitudeE6, final int longitudeE6)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        // Coordinates arrive as integer micro-degrees and are divided by the double 1E6. For
        // example latitudeE6 39904200 gives "39.9042" as geoy, and longitude becomes geox. A zero
        // coordinate is sent as "0.0", and magnitudes below 0.001 print in Double.toString
        // exponent form, such as 500 giving "5.0E-4". This variant sends no radius and fixes type
        // to "city".
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/d.d"),
                new BasicNameValuePair("m", "around"),
                new BasicNameValuePair("city", city),
                new BasicNameValuePair("geox", String
                        .valueOf(longitudeE6 / 1E6)), new BasicNameValuePair(
                        "geoy", String.valueOf(latitudeE6 / 1E6)),
                new BasicNameValuePair("type", "city"));
        return mHttpApi.executeHttpRequest(httpGet, new DiscountListParser());
    }

    public DiscountList getDiscounts(final String city, final int radius,
            final int latitudeE6, final int longitudeE6, final String type)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        // Same "around" action as the city search, with radius in the caller's units and a
        // caller-chosen type string passed through unchanged.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/d.d"),
                new BasicNameValuePair("m", "around"),
                new BasicNameValuePair("city", city),
                new BasicNameValuePair("radius", String.valueOf(radius)),
                new BasicNameValuePair("geox", String
                        .valueOf(longitudeE6 / 1E6)), new BasicNameValuePair(
                        "geoy", String.valueOf(latitudeE6 / 1E6)),
                new BasicNameValuePair("type", type));
        return mHttpApi.executeHttpRequest(httpGet, new DiscountListParser());
    }
    
    public DiscountList getDiscountsByFilter(final String city,
            final int radius, final int latitudeE6, final int longitudeE6,
            final int page, final int category, final int state) throws CredentialException,
            ParseException, AblightningException, IOException {
        // Pages through the "std" search with a fixed page size of 10, so page, category and state
        // are the only paging and filter inputs. Page 2 with pn 10 asks for the second block of
        // ten results as the server counts them.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/d.d"),
                new BasicNameValuePair("m", "around"),
                new BasicNameValuePair("city", city),
                new BasicNameValuePair("radius", String.valueOf(radius)),
                new BasicNameValuePair("geox", String
                        .valueOf(longitudeE6 / 1E6)), new BasicNameValuePair(
                        "geoy", String.valueOf(latitudeE6 / 1E6)),
                new BasicNameValuePair("type", "std"),
                new BasicNameValuePair("p", String.valueOf(page)),
                new BasicNameValuePair("pn", String.valueOf(10)),
                new BasicNameValuePair("cate", String.valueOf(category)),
                new BasicNameValuePair("state", String.valueOf(state)));
        return mHttpApi.executeHttpRequest(httpGet, new DiscountListParser());
    }
    
    public DiscountList getDiscountsByTile(final String city,
            final int radius, final int latitudeE6, final int longitudeE6,
            final int state) throws CredentialException, ParseException,
            AblightningException, IOException {
        // Like the filter search but without page, page size or category, so the server decides
        // how many results come back for this area.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/d.d"),
                new BasicNameValuePair("m", "around"),
                new BasicNameValuePair("city", city),
                new BasicNameValuePair("radius", String.valueOf(radius)),
                new BasicNameValuePair("geox", String
                        .valueOf(longitudeE6 / 1E6)), new BasicNameValuePair(
                        "geoy", String.valueOf(latitudeE6 / 1E6)),
                new BasicNameValuePair("type", "std"),
                new BasicNameValuePair("state", String.valueOf(state)));
        return mHttpApi.executeHttpRequest(httpGet, new DiscountListParser());
    }

    public DiscountList getDiscountsByRadius(final String city,
            final int radius, final int latitudeE6, final int longitudeE6,
            final String type, final int state) throws CredentialException,
            ParseException, AblightningException, IOException {
        // Combines the caller's type string with a state filter, and sends no page or category.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/d.d"),
                new BasicNameValuePair("m", "around"),
                new BasicNameValuePair("city", city),
                new BasicNameValuePair("radius", String.valueOf(radius)),
                new BasicNameValuePair("geox", String
                        .valueOf(longitudeE6 / 1E6)), new BasicNameValuePair(
                        "geoy", String.valueOf(latitudeE6 / 1E6)),
                new BasicNameValuePair("type", type),
                new BasicNameValuePair("state", String.valueOf(state)));
        return mHttpApi.executeHttpRequest(httpGet, new DiscountListParser());
    }
    
    public Biz getDiscountsByBiz(final String bid, final String discountId)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        // Despite its name it returns a single Biz parsed by BizParser, asking the "bizdeals"
        // action for one business and one deal id.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/d.d"),
                new BasicNameValuePair("m", "bizdeals"),
                new BasicNameValuePair("bid", bid),
                new BasicNameValuePair("dealid", discountId));
        return mHttpApi.executeHttpRequest(httpGet, new BizParser());
    }

    public Biz getBizDetail(final String bid, final String uid)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        // No uid check here, so an empty or null uid is passed through to the request as it is.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/b.d"),
                new BasicNameValuePair("m", "bizdetail"),
                new BasicNameValuePair("bid", bid), new BasicNameValuePair(
                        "uid", uid));
        return mHttpApi.executeHttpRequest(httpGet, new BizParser());
    }

    public Result followBiz(final String bid, final String uid)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("follow biz no uid");
        }
        // Follow and unfollow share the "bizfollow" action; unfollowBiz below adds act=del to
        // switch it to removal.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/u.d"),
                new BasicNameValuePair("m", "bizfollow"),
                new BasicNameValuePair("uid", uid), new BasicNameValuePair(
                        "bid", bid));
        return mHttpApi.executeHttpRequest(httpGet, new ResultParser());
    }

    public Result unfollowBiz(final String bid, final String uid)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("unfollow biz no uid");
        }
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/u.d"),
                new BasicNameValuePair("m", "bizfollow"),
                new BasicNameValuePair("uid", uid), new BasicNameValuePair(
                        "bid", bid), new BasicNameValuePair("act", "del"));
        return mHttpApi.executeHttpRequest(httpGet, new ResultParser());
    }

    public Coupon buyDiscount(final String uid, final String dealId)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("buy discount no uid");
        }
        // The "reserve" action answers with a Coupon, which CouponParser builds from the response.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/d.d"),
                new BasicNameValuePair("m", "reserve"),
                new BasicNameValuePair("uid", uid), new BasicNameValuePair(
                        "dealid", dealId));
        return mHttpApi.executeHttpRequest(httpGet, new CouponParser());
    }

    public CouponList getMyCoupons(final String uid) throws CredentialException,
            ParseException, AblightningException, IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("get my coupons no uid");
        }
        // The coupon list and the followed-business list both need a uid and differ only in the
        // action and parser.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/u.d"),
                new BasicNameValuePair("m", "mycoupons"),
                new BasicNameValuePair("uid", uid));
        return mHttpApi.executeHttpRequest(httpGet, new CouponListParser());
    }

    public BizList getMyFollowedBiz(final String uid)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("get my followed biz no uid");
        }
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/u.d"),
                new BasicNameValuePair("m", "followbizs"),
                new BasicNameValuePair("uid", uid));
        return mHttpApi.executeHttpRequest(httpGet, new BizListParser());
    }

    public CityList getCityList() throws CredentialException, ParseException,
            AblightningException, IOException {
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/p.d"),
                new BasicNameValuePair("m", "city"));
        return mHttpApi.executeHttpRequest(httpGet, new CityListParser());
    }
    
    public Result shareSns(final String uid, final String sns, final String content)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("share sns no uid");
        }
        // Posts share text through the server to the named SNS account, via a GET on "/u.d" with
        // the content as one pair.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/u.d"),
                new BasicNameValuePair("m", "snsshare"),
                new BasicNameValuePair("uid", uid), new BasicNameValuePair(
                        "snsname", sns), new BasicNameValuePair("content", content));
        return mHttpApi.executeHttpRequest(httpGet, new ResultParser());
    }
    
    public DiscountList getPushDiscounts(final String uid, final int seconds)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        if (TextUtils.isEmpty(uid)) {
            throw new NoAccountException("get push discounts no uid");
        }
        // seconds is sent as "sec" in decimal; the uid check runs first, so polling without an
        // account fails locally.
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/d.d"),
                new BasicNameValuePair("m", "pushdeals"),
                new BasicNameValuePair("uid", uid),
                new BasicNameValuePair("sec", String.valueOf(seconds)));
        return mHttpApi.executeHttpRequest(httpGet, new DiscountListParser());
    }

    public NoticeList getNoticeList(final boolean current, final int seconds)
            throws CredentialException, ParseException, AblightningException,
            IOException {
        // The boolean is encoded as "1" or "0" for isactive, and the interval goes out as
        // "intervalsecs".
        final HttpGet httpGet = mHttpApi.createHttpGet(fullUrl("/p.d"),
                new BasicNameValuePair("m", "noticelist"),
                new BasicNameValuePair("isactive", current ? "1" : "0"),
                new BasicNameValuePair("intervalsecs", String.valueOf(seconds)));
        return mHttpApi.executeHttpRequest(httpGet, new NoticeListParser());
    }

    private String fullUrl(final String url) {

        // Both conditions are needed: proxy mode with an empty host falls back to the direct host
        // rather than producing a bare path.
        if (HttpApi.isProxy() && !TextUtils.isEmpty(HttpApi.getProxyHost())) {
            return HttpApi.getProxyHost() + url;
        } else {
            return "http://api.example" + url;
        }

    }

    public boolean testNetwork(final Context context) {
        // Passes the context straight to HttpApi's static check. It does not use or change this
        // instance's session.
        return HttpApi.testNetwork(context);
    }

}
