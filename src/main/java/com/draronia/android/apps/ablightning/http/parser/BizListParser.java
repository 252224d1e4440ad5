/*
 * Builds a BizList from a list reply. The outer loop walks the whole document, recording status
 * and info, and each biz element starts a new Biz appended in document order. An inner loop reads
 * that business's fields until its element closes. The status is checked only after the whole
 * document is consumed, so a failing reply is still fully read first.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.BizList;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.util.CoordUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BizListParser extends AbstractParser<BizList> {
    
    @SuppressWarnings("unused")
    private static final String TAG = "BizListParser";
    private static final boolean DEBUG = false;

    @Override
    protected BizList parseInner(XmlPullParser parser) throws IOException, 
           XmlPullParserException, AblightningException, ParseException, CredentialException {
        parser.require(XmlPullParser.START_TAG, null, null);
        
        BizList bizlist = new BizList();
        
        Group<Biz> bizs = new Group<Biz>();
        // Attached before parsing, so a reply with no biz elements yields an empty list, not null.
        bizlist.setBizs(bizs);
        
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
                
                if ("biz".equals(name)) {
                    // Depth counter: 1 for <biz>, plus 1 per child start tag, minus 1 per end tag.
                    // nextText leaves the parser on the child's end tag, so each read child nets
                    // zero. For <biz><bid>7</bid></biz> the count goes 1, 2, 1, then 0 at </biz>,
                    // which ends the loop.
                    int inner_level = 1;
                    Biz biz = new Biz();
                    // Added before its fields are read, so list order matches the reply.
                    bizs.add(biz);
                    
                    while (inner_level > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            ++inner_level;
                            // Children not listed below are not read, but their own start and end
                            // tags keep the counter balanced. A listed child that holds nested
                            // elements makes nextText fail, which parse reports as ParseException.
                            name = parser.getName();
                            if ("bid".equals(name)) {
                                biz.setId(parser.nextText());
                            } else if ("bname".equals(name)) {
                                biz.setName(parser.nextText()); 
                            } else if ("mapx".equals(name)) {
                                // mapx feeds longitude and mapy latitude, both as E6 values.
                                biz.setLongitudeE6(CoordUtils.decodeSingleE6(parser.nextText()));
                            } else if ("mapy".equals(name)) {
                                biz.setLatitudeE6(CoordUtils.decodeSingleE6(parser.nextText()));
                            } else if ("tel".equals(name)) {
                                biz.setTel(parser.nextText());
                            } else if ("addr".equals(name)) {
                                biz.setAddress(parser.nextText());
                            } else if ("logo".equals(name)) {
                                biz.setLogo(parser.nextText());
                            } else if ("deals".equals(name)) {
                                // A non-numeric deals value counts as 0.
                                biz.setCurrentDiscountsCount(parseInt(parser.nextText(), 0));
                            }
                        }
                        
                        if (parser.getEventType() == XmlPullParser.END_TAG) {
                            --inner_level;
                        }
                    }
                }
            }
        }
        
        // Status 0 (missing) or 200 passes. Anything else throws with the info text, which may be
        // null.
        if(status != 200 && status != 0) {
            throw new AblightningException(info);
        }
        
        return bizlist;
    }
}
