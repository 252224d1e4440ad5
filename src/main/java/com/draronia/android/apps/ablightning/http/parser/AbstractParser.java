/*
 * Base class for the XML reply parsers. Callers use the final parse method: it moves past the
 * document start, hands off to the subclass's parseInner, and turns IO and XML errors into
 * ParseException. One pull-parser factory is built when the class loads, and createXmlPullParser
 * makes a fresh UTF-8 parser from it for each stream. The helpers give subclasses number and date
 * conversion that falls back to a default instead of failing, plus a way to skip a whole element.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.AblightningType;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class AbstractParser<T extends AblightningType> implements Parser<T> {
    private static XmlPullParserFactory sFactory;
    
    static {
        try {
            sFactory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            throw new IllegalStateException("Could not create a xml factory");
        }
    }
    
    protected abstract T parseInner(XmlPullParser parser) throws IOException, XmlPullParserException,
            AblightningException, ParseException, CredentialException;
    
    @Override
    public final T parse(XmlPullParser parser) throws AblightningException, ParseException,
            CredentialException {
        try {
            // A new parser sits on START_DOCUMENT. nextTag skips whitespace to the root start tag,
            // which parseInner requires. A parser already on a tag is passed through unchanged.
            if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
                parser.nextTag();
            } 
            
            return parseInner(parser);

        } catch (IOException e) {
            throw new ParseException(e.getMessage());
        } catch (XmlPullParserException e) {
            throw new ParseException(e.getMessage());
        } catch (CredentialException e) {
            throw new CredentialException(e.getMessage());
        }
    }

    public static final XmlPullParser createXmlPullParser(InputStream is) {
        try {
            XmlPullParser parser = sFactory.newPullParser();
            parser.setInput(is, "UTF-8");
            return parser;
        } catch (XmlPullParserException e) {
            throw new IllegalArgumentException();
        }
    }
    
    public static void skipSubTree(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        // Must start on a start tag, which counts as depth 1. For <a><b/></a> the depth goes 2 at
        // <b>, 1 at </b> and 0 at </a>, and the parser is left on </a>.
        parser.require(XmlPullParser.START_TAG, null, null);
        int level = 1;
        while (level > 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                --level;
            } else if (eventType == XmlPullParser.START_TAG) {
                ++level;
            }
        }
    }
    
    public int parseInt(String text, int defaultVal) {
        // Only NumberFormatException is caught, so text must be non-null. " 7 " gives 7, while "x"
        // or a value beyond int range gives defaultVal.
        int i = defaultVal;
        try {
            i = Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
        }
        return i;
    }
    
    public long parseLong(String text, long defaultVal) {
        long i = defaultVal;
        try {
            // Trims first, as parseInt does, so " 42" gives 42.
            i = Long.valueOf(text.trim());
        } catch (NumberFormatException e) {
        }
        return i;
    }
    
    public Date parseDate(String text) {
        Date date;
        try {
        	// A new formatter per call, so no formatter state is shared between calls. Text is
        	// read in the default time zone.
        	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date = sdf.parse(text);
        } catch (Exception e) {
            date = new Date();
        }
        return date;
    }
}
