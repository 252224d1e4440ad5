// Stand-in for the Weibo SDK (sign-in service), no network.
package weibo4andriod.http;

import weibo4andriod.Weibo;
import weibo4andriod.WeiboException;

/**
 * A request token and the page where the user authorizes it. The verifier the page hands back
 * names the account that signed in.
 */
public class RequestToken {

    private final String mToken;
    private final String mAuthorizationURL;

    public RequestToken(String token, String authorizationURL) {
        mToken = token;
        mAuthorizationURL = authorizationURL;
    }

    public String getToken() {
        return mToken;
    }

    public String getAuthorizationURL() {
        return mAuthorizationURL;
    }

    public AccessToken getAccessToken(String verifier) throws WeiboException {
        if (verifier == null || verifier.length() == 0) {
            throw new WeiboException("oauth_verifier is empty");
        }
        // The SDK exchanges the request token and verifier with the service; the stub instead
        // takes the verifier itself as the account name and makes a random token and secret,
        // ignoring the request token.
        return new AccessToken(Weibo.newToken(), Weibo.newToken(), verifier);
    }

    public AccessToken getAccessTokenQQ(String verifier) throws WeiboException {
        return getAccessToken(verifier);
    }
}
