// Stand-in for the Weibo SDK (sign-in service), no network.
package weibo4andriod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import weibo4andriod.http.AccessToken;
import weibo4andriod.http.RequestToken;

/**
 * One client of the sign-in service. Request tokens come with the authorization page's URL; once
 * an access token is set, the calls answer for the account it was authorized for.
 */
public class Weibo {

    public static String CONSUMER_KEY = "";
    public static String CONSUMER_SECRET = "";

    private static final String SINA_AUTHORIZE_URL = "http://api.t.sina.com.cn/oauth/authorize";
    private static final String QQ_AUTHORIZE_URL = "https://open.t.qq.com/cgi-bin/authorize";

    private String mToken;
    private String mTokenSecret;

    /**
     * The authorization URL carries the request token and the callback URL, which the page
     * redirects to with an oauth_verifier parameter once the user has signed in.
     */
    public RequestToken getOAuthRequestToken(String callbackUrl) throws WeiboException {
        // The request token is a random string made here, not fetched from the service as the SDK
        // does, so this never fails for lack of a connection.
        String token = newToken();
        try {
            return new RequestToken(token, SINA_AUTHORIZE_URL + "?oauth_token=" + token
                    + "&oauth_callback=" + URLEncoder.encode(callbackUrl, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new WeiboException(e.getMessage());
        }
    }

    /**
     * The Tencent page has no callback: it shows the verifier, or adds it as the "v" parameter of
     * the page it goes to next.
     */
    public RequestToken getOAuthRequestTokenQQ() throws WeiboException {
        String token = newToken();
        return new RequestToken(token, QQ_AUTHORIZE_URL + "?oauth_token=" + token);
    }

    public void setToken(String token, String tokenSecret) {
        mToken = token;
        mTokenSecret = tokenSecret;
    }

    public User verifyCredentials() throws WeiboException {
        String name = authorizedName();
        // The stub makes the id from the name's hash code, taken as an unsigned 32-bit value so it
        // is never negative; the SDK returns the id the service reports for the account.
        return new User(name.hashCode() & 0xffffffffL, name, name);
    }

    public String getUserInfoQQ() throws WeiboException {
        return authorizedName();
    }

    private String authorizedName() throws WeiboException {
        String name = AccessToken.getAuthorizedName(mToken, mTokenSecret);
        if (name == null) {
            throw new WeiboException("invalid access token");
        }
        return name;
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
