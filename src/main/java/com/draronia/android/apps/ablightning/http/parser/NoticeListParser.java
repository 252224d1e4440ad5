/*
 * Reads an XML response into a NoticeList. Top-level status and info tags feed a final error
 * check, and each notice element becomes a Notice filled from its id, content, start and end times
 * and remaining seconds. A depth counter keeps the inner loop inside one notice element, so its
 * child tags are read only there.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.types.Notice;
import com.draronia.android.apps.ablightning.types.NoticeList;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NoticeListParser extends AbstractParser<NoticeList> {
    private static final String TAG = "NoticeListParser";
    private static final boolean DEBUG = false;

    @Override
    protected NoticeList parseInner(XmlPullParser parser) throws IOException, XmlPullParserException, AblightningException,
            ParseException, CredentialException {
        parser.require(XmlPullParser.START_TAG, null, null);
        NoticeList noticeList = new NoticeList();
        Group<Notice> notices = new Group<Notice>();
        // The group is set before parsing, so a response with no notice elements yields an empty
        // group rather than none.
        noticeList.setNotices(notices);
        int status = 0;
        String info = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // status
                if ("status".equals(name)) {
                    status = parseInt(parser.nextText(), 0);
                } else if ("info".equals(name)) {
                    info = parser.nextText();
                }
                // 公告
                else if ("notice".equals(name)) {
                    Notice notice = new Notice();
                    notices.add(notice);
                    // level starts at 1 for the notice tag. A child read with nextText is counted
                    // up on its start tag and down in the same pass, since nextText stops on that
                    // child's end tag. The notice's closing tag brings level to 0 and returns
                    // control to the outer loop.
                    int level = 1;
                    while (level > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            level++;
                            name = parser.getName();
                            // id
                            if ("nid".equals(name)) {
                                notice.setId(parser.nextText());
                            }
                            // 内容
                            else if ("content".equals(name)) {
                                notice.setContent(parser.nextText());
                            }
                            // 开始时间
                            else if ("starttime".equals(name)) {
                                notice.setStartTime(parseDate(parser.nextText()));
                            }
                            // 结束时间
                            else if ("endtime".equals(name)) {
                                notice.setEndTime(parseDate(parser.nextText()));
                            }
                            // 剩余秒数，负数按0处理
                            else if ("remainsecs".equals(name)) {
                                // A negative count is stored as 0: text "-30" gives 0, while "45"
                                // is kept as 45.
                                long secs = parseLong(parser.nextText(), 0L);
                                if (secs < 0) {
                                    secs = 0;
                                }
                                notice.setRemainSeconds(secs);
                            }
                        }
                        if (parser.getEventType() == XmlPullParser.END_TAG) {
                            level--;
                        }
                    }
                }
            }
        }
        // Only a status other than 200 or 0 fails. When no status tag appears, status stays 0 and
        // the list is returned.
        if (status != 200 && status != 0) {
            throw new AblightningException(info);
        }
        return noticeList;

    }

}
