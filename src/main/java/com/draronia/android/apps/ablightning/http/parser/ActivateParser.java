/*
 * Reads an activation reply into an Activate. It scans every start tag at any depth for the status
 * code, the info message and the client id from cid, then throws if the status reports an error.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.Activate;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActivateParser extends AbstractParser<Activate> {
    
    @SuppressWarnings("unused")
    private static final String TAG = "ActivateParser";
    private static final boolean DEBUG = false;

    @Override
    protected Activate parseInner(XmlPullParser parser) throws IOException, 
           XmlPullParserException, AblightningException, ParseException, CredentialException {
        // parse has already moved to the root tag. If the parser is not on a start tag, this fails
        // with an XML error that parse reports as ParseException.
        parser.require(XmlPullParser.START_TAG, null, null);
        
        Activate activate = new Activate();
        
        String name;
        String info = null;
        
        int status = 0;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                name = parser.getName();
                
                if ("status".equals(name)) {
                    status = parseInt(parser.nextText(), 0);
                    continue;
                }
                
                if ("info".equals(name)) {
                    info = parser.nextText();
                    continue;
                }
                
                if ("cid".equals(name)) {
                    activate.setClientId(parser.nextText());
                    continue;
                }
            }
        }
        
        // A missing or unparsable status stays 0 and counts as success, as does 200. Any other
        // value, say 500, throws with the info text, which is null if no info tag came.
        if(status != 200 && status != 0) {
            throw new AblightningException(info);
        }
        
        return activate;
    }
}
