/*
 * Checks a response that carries only a status code and an info message. It returns an empty
 * Result when status is 200 or missing, and otherwise throws an AblightningException carrying the
 * info text.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.Result;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResultParser extends AbstractParser<Result> {

    @Override
    protected Result parseInner(XmlPullParser parser) throws IOException, XmlPullParserException, AblightningException, ParseException, CredentialException {
        parser.require(XmlPullParser.START_TAG, null, null);

        Result result = new Result();
        int status = 0;
        String info = null;
        // Every start tag in the document is checked, so a status or info element is picked up at
        // any depth, not only directly under the root.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("status".equals(name)) {
                    status = parseInt(parser.nextText(), 0);
                } else if ("info".equals(name)) {
                    info = parser.nextText();
                }

            }
        }
        if (status != 200 && status != 0) {
            throw new AblightningException(info);
        }
        return result;

    }

}
