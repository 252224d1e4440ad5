/*
 * Builds one Biz with its deals from a business detail reply. The outer loop reads status, info,
 * fans and isfollow wherever they appear outside biz and deal elements. A biz element fills the
 * fields of the single Biz, and each deal element becomes a Discount appended to its discount
 * list. Both nested elements are read by depth-counting inner loops. The status check runs only
 * after the whole document has been consumed.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.util.CoordUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BizParser extends AbstractParser<Biz> {
    
    @SuppressWarnings("unused")
    private static final String TAG = "BizParser";
    private static final boolean DEBUG = false;

    @Override
    protected Biz parseInner(XmlPullParser parser) throws IOException, 
           XmlPullParserException, AblightningException, ParseException, CredentialException {
        parser.require(XmlPullParser.START_TAG, null, null);
        
        Biz biz = new Biz();
        
        Group<Discount> discounts = new Group<Discount>();
        // Attached up front, so a reply without deal elements leaves an empty discount list.
        biz.setDiscounts(discounts);
        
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
                
                if ("fans".equals(name)) {
                    // An unparsable fans value gives 0.
                    biz.setFansCount(parseInt(parser.nextText(), 0));
                    continue;
                }
                
                if ("isfollow".equals(name)) {
                    // Any value above 0 marks the business as followed; 0, negative or unparsable
                    // means not.
                    biz.setIsFavorite(parseInt(parser.nextText(), 0) > 0);
                    continue;
                }
                
                // Fields go onto the one Biz created above, so a second biz element overwrites
                // values the first one set.
                if ("biz".equals(name)) {
                    int inner_level = 1;
                    // Depth counter: 1 for <biz>, plus 1 per child start tag, minus 1 per end tag.
                    // nextText leaves the parser on the child's end tag, so each read child nets
                    // zero. For <biz><bid>3</bid></biz> the count goes 1, 2, 1, then 0 at </biz>.
                    while (inner_level > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            ++inner_level;
                            name = parser.getName();
                            if ("bid".equals(name)) {
                                biz.setId(parser.nextText());
                            } else if ("bname".equals(name)) {
                                biz.setName(parser.nextText()); 
                            } else if ("mapx".equals(name)) {
                                biz.setLongitudeE6(CoordUtils.decodeSingleE6(parser.nextText()));
                            } else if ("mapy".equals(name)) {
                                biz.setLatitudeE6(CoordUtils.decodeSingleE6(parser.nextText()));
                            } else if ("tel".equals(name)) {
                                biz.setTel(parser.nextText());
                            } else if ("addr".equals(name)) {
                                biz.setAddress(parser.nextText());
                            } else if ("logo".equals(name)) {
                                biz.setLogo(parser.nextText());
                            } else if ("bdesc".equals(name)) {
                                biz.setDescription(parser.nextText());
                            }
                        }
                        
                        if(parser.getEventType() == XmlPullParser.END_TAG) {
                            --inner_level;
                        }
                    }
                    // The parser now sits on </biz>, so the deal check is skipped.
                    continue;
                }
                
                if ("deal".equals(name)) {
                    // One Discount per deal element, appended in reply order before its fields are
                    // read.
                    Discount discount = new Discount();
                    discounts.add(discount);
                    
                    int inner_level = 1;
                    // Counted the same way as biz, ending on </deal>. Unlisted children are not
                    // read but still balance the counter.
                    while (inner_level > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            ++inner_level;
                            name = parser.getName();
                            if ("id".equals(name)) {
                                discount.setId(parser.nextText());
                            } else if ("state".equals(name)) {
                                // An unparsable state becomes 0.
                                discount.setState(parseInt(parser.nextText(), 0));
                            } else if ("title".equals(name)) {
                                discount.setTitle(parser.nextText());
                            } else if ("start".equals(name)) {
                                // A start or end text that does not match the date pattern gives
                                // the current time, not an error.
                                discount.setStartTime(parseDate(parser.nextText()));
                            } else if ("end".equals(name)) {
                                discount.setEndTime(parseDate(parser.nextText()));
                            } else if ("lefts".equals(name)) {
                                // Seconds left are kept as long values.
                                discount.setStartSecondsLeft(parseLong(parser.nextText(), 0L));
                            } else if ("lefte".equals(name)) {
                                discount.setEndSecondsLeft(parseLong(parser.nextText(), 0L));
                            } else if ("intro".equals(name)) {
                                discount.setSubtitle(parser.nextText());
                            } else if ("desc".equals(name)) {
                                discount.setDescription(parser.nextText());
                            } else if ("limit".equals(name)) {
                                // An unparsable limit becomes 0.
                                discount.setLimit(parseInt(parser.nextText(), 0));
                            } else if ("isbuy".equals(name)) {
                                // An isbuy value above 0 means the deal needs a coupon; 0 or
                                // unparsable means it does not.
                                discount.setIsNeedCoupon(parseInt(parser.nextText(), 0) > 0);
                            }
                        }
                        
                        // A listed child that holds nested elements makes nextText fail, which
                        // parse reports as ParseException.
                        if(parser.getEventType() == XmlPullParser.END_TAG) {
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
        
        return biz;
    }
}
