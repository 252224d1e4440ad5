// Stand-in for the Weibo SDK (sign-in service), no network.
package weibo4andriod.http;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An access token pair and the name of the account it was authorized for. Every token made is
 * remembered for the process, so a Weibo given the pair can answer for that account.
 */
public class AccessToken {

    private static final Map<String, AccessToken> AUTHORIZED = new ConcurrentHashMap<String, AccessToken>();

    private final String mToken;
    private final String mTokenSecret;
    private final String mName;

    AccessToken(String token, String tokenSecret, String name) {
        mToken = token;
        mTokenSecret = tokenSecret;
        mName = name;
        // Only this stub keeps such a process-wide registry; here it is what lets
        // Weibo.verifyCredentials find the account without a service.
        AUTHORIZED.put(token, this);
    }

    /**
     * @return the account name for a token pair, or null when the pair was never authorized
     */
    public static String getAuthorizedName(String token, String tokenSecret) {
        AccessToken accessToken = token == null ? null : AUTHORIZED.get(token);
        if (accessToken == null || !accessToken.mTokenSecret.equals(tokenSecret)) {
            return null;
        }
        return accessToken.mName;
    }

    public String getToken() {
        return mToken;
    }

    public String getTokenSecret() {
        return mTokenSecret;
    }

    public String getName() {
        return mName;
    }
}
