/*
 * Builds one Coupon from a single-purchase reply. Before any parsing, the Coupon gets a Discount
 * and a list holding exactly one CouponItem. A code tag outside the deal sets that item's id and
 * stamps it with the current time. A deal element fills the Discount, and a nested biz becomes the
 * Discount's Biz. Status and info are read outside deal elements and checked after the whole
 * document is read.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.CouponItem;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.util.CoordUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CouponParser extends AbstractParser<Coupon> {
    
    @SuppressWarnings("unused")
    private static final String TAG = "CouponParser";
    private static final boolean DEBUG = false;
    
    @Override
    protected Coupon parseInner(XmlPullParser parser) throws IOException, 
           XmlPullParserException, AblightningException, ParseException, CredentialException {
        parser.require(XmlPullParser.START_TAG, null, null);
        
        Coupon coupon = new Coupon();
        
        Group<CouponItem> cis = new Group<CouponItem>();
        CouponItem ci = new CouponItem();
        // The item exists even if no code tag arrives, in which case its fields stay unset.
        // Repeated code tags overwrite the same item.
        cis.add(ci);
        coupon.setCouponItems(cis);
        
        Discount discount = new Discount();
        coupon.setDiscount(discount);
        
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
                
                if ("code".equals(name)) {
                    ci.setId(parser.nextText());
                    // The buy time is the moment this reply is parsed, not a value taken from the
                    // reply.
                    ci.setBuyTime(new Date());
                    continue;
                }
                
                if ("deal".equals(name)) {
                    // Depth counter: 1 for <deal>, plus 1 per child start tag, minus 1 per end
                    // tag. nextText leaves the parser on the child's end tag, so each read child
                    // nets zero.
                    int inner_level = 1;
                    while (inner_level > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            ++inner_level;
                            name = parser.getName();
                            if ("id".equals(name)) {
                                // A second deal element writes into the same Discount and
                                // overwrites the fields it shares with the first.
                                discount.setId(parser.nextText());
                            } else if ("state".equals(name)) {
                                discount.setState(parseInt(parser.nextText(), 0));
                            } else if ("title".equals(name)) {
                                discount.setTitle(parser.nextText());
                            } else if ("start".equals(name)) {
                                // A start or end text that does not match the date pattern becomes
                                // the current time.
                                discount.setStartTime(parseDate(parser.nextText()));
                            } else if ("end".equals(name)) {
                                discount.setEndTime(parseDate(parser.nextText()));
                            } else if ("lefts".equals(name)) {
                                // Unparsable seconds-left values become 0.
                                discount.setStartSecondsLeft(parseLong(parser.nextText(), 0L));
                            } else if ("lefte".equals(name)) {
                                discount.setEndSecondsLeft(parseLong(parser.nextText(), 0L));
                            } else if ("intro".equals(name)) {
                                discount.setSubtitle(parser.nextText());
                            } else if ("desc".equals(name)) {
                                discount.setDescription(parser.nextText());
                            } else if ("biz".equals(name)) {
                                // Depth inside biz is counted the same way and the loop stops on
                                // </biz>. The end-tag check after the branches then cancels the +1
                                // taken for <biz>.
                                int inner2_level = 1;
                                Biz biz = new Biz();
                                // A second biz in the deal replaces the first on the Discount.
                                discount.setBiz(biz);
                                while (inner2_level > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                                        ++inner2_level;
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
                                        --inner2_level;
                                    }
                                }
                            }
                        }
                        
                        // Besides the end tags that nextText leaves behind, this also sees the
                        // </biz> on which the nested loop stopped.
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
        
        return coupon;
    }
}
