/*
 * Builds a User from an XML response. Top-level tags fill the session, id, name, email, phone,
 * photo address, coupon count and followed-business count. A snslist element is walked separately
 * to pick up linked social accounts. status and info are checked only after the whole document is
 * read, so a failing status throws even though fields were already set.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.User;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserParser extends AbstractParser<User> {
    private static final String TAG = "UserParser";
    private static final boolean DEBUG = false;

    @Override
    protected User parseInner(XmlPullParser parser) throws IOException, XmlPullParserException, AblightningException, ParseException, CredentialException {
        parser.require(XmlPullParser.START_TAG, null, null);
        User user = new User();
        int status = 0;
        String info = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // status
                if ("status".equals(name)) {
                    status = parseInt(parser.nextText(), 0);
                    continue;
                }
                // info
                else if ("info".equals(name)) {
                    info = parser.nextText();
                    continue;
                }
                // 登录session
                else if ("session".equals(name)) {
                    user.setSession(parser.nextText());
                    continue;
                }
                // 用户团购id
                else if ("uid".equals(name)) {
                    user.setId(parser.nextText());
                    continue;
                }
                // 用户团购名
                else if ("uname".equals(name)) {
                    user.setName(parser.nextText());
                    continue;
                }
                // 邮箱
                else if ("email".equals(name)) {
                    user.setEmail(parser.nextText());
                    continue;
                }
                // 手机号
                else if ("phone".equals(name)) {
                    user.setPhone(parser.nextText());
                    continue;
                }
                // 用户头像地址
                else if ("imgsrc".equals(name)) {
                    user.setPhotoUrl(parser.nextText());
                    continue;
                }
                // 优惠券数量
                else if ("coupon".equals(name)) {
                    user.setCouponCount(parseInt(parser.nextText(), 0));
                    continue;
                }
                // 关注商家数量
                else if ("follows".equals(name)) {
                    user.setFollowedBizCount(parseInt(parser.nextText(), 0));
                    continue;
                } else if ("snslist".equals(name)) {
                    // snsname holds the most recent sns value and is not reset between entries, so
                    // each uname is matched to the last sns tag seen before it in the list.
                    String snsname = null;
                    // Depth starts at 1 for snslist. A uname read with nextText is counted up and
                    // down in the same pass. A uname skipped because the network is neither sina
                    // nor qq is counted up on its start tag and down later on its own end tag.
                    // Both paths keep the count balanced until snslist closes.
                    int snsLevel = 1;
                    while (snsLevel > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            snsLevel++;
                            name = parser.getName();
                            // sns名
                            if ("sns".equals(name)) {
                                snsname = parser.nextText();
                            }
                            // sns账号，归属于前面的sns名
                            else if ("uname".equals(name)) {
                                // For example, sns "sina" followed by uname "abc" stores abc as
                                // the Sina Weibo account. Any other network name leaves both
                                // accounts unchanged.
                                if ("sina".equals(snsname)) {
                                    user.setSinaWeiboAccount(parser.nextText());
                                } else if ("qq".equals(snsname)) {
                                    user.setTencentWeiboAccount(parser.nextText());
                                }
                            }
                        }
                        if (parser.getEventType() == XmlPullParser.END_TAG) {
                            snsLevel--;
                        }
                    }
                    continue;
                }
            }
        }
        if (status != 200 && status != 0) {
            throw new AblightningException(info);
        }
        return user;
    }

}
