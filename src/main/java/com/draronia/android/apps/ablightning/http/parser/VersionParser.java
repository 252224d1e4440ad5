/*
 * Reads a version-check response into a Version holding the latest version string, the download
 * address and an upgrade type code. It throws an AblightningException carrying info when status is
 * neither 200 nor 0.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.Version;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionParser extends AbstractParser<Version> {
    private static final String TAG = "VersionParser";
    private static final boolean DEBUG = false;

    @Override
    protected Version parseInner(XmlPullParser parser) throws IOException, XmlPullParserException, AblightningException, ParseException, CredentialException {
        parser.require(XmlPullParser.START_TAG, null, null);
        Version version = new Version();
        int status = 0;
        String info = null;
        // Tags are matched by name wherever they appear, so a nested element named version or
        // force would also be read.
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
                // 服务器上的最新版本号
                else if ("version".equals(name)) {
                    version.setVersion(parser.nextText());
                    continue;
                }
                // 客户端应该下载的最新版地址
                else if ("newurl".equals(name)) {
                    version.setUrl(parser.nextText());
                    continue;
                }
                // （服务器上的最新版）强制升级标记
                else if ("force".equals(name)) {
                    // The force letter maps to a number: G gives 0, S gives 1 and F gives 2. Any
                    // other text, including an empty element, skips setUpgradeType, so the Version
                    // keeps the upgrade type it already had.
                    String type = parser.nextText();
                    if ("G".equals(type)) {
                        version.setUpgradeType(0);
                    } else if ("S".equals(type)) {
                        version.setUpgradeType(1);
                    } else if ("F".equals(type)) {
                        version.setUpgradeType(2);
                    }
                    continue;
                }
            }
        }
        // status stays 0 when no status tag appears, which counts as success here, just like 200.
        if (status != 200 && status != 0) {
            throw new AblightningException(info);
        }
        return version;
    }

}
