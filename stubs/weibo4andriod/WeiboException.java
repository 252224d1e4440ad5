// Stand-in for the Weibo SDK (sign-in service), no network.
package weibo4andriod;

/**
 * A refused sign-in step.
 */
public class WeiboException extends Exception {

    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
