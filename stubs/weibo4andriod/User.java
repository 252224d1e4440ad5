// Stand-in for the Weibo SDK (sign-in service), no network.
package weibo4andriod;

/**
 * The account an access token was authorized for.
 */
public class User {

    private final long mId;
    private final String mName;
    private final String mScreenName;

    public User(long id, String name, String screenName) {
        mId = id;
        mName = name;
        mScreenName = screenName;
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getScreenName() {
        return mScreenName;
    }
}
