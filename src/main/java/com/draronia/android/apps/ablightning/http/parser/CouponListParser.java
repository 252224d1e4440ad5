/*
 * Builds a CouponList from a reply of purchased deals. Each deal element becomes a Coupon that
 * owns a new Discount and its own list of coupon items. Inside a deal, plain fields go to the
 * Discount, a biz element becomes the Discount's Biz, and each coupons element adds one
 * CouponItem. Nesting is tracked by two depth counters: one for the deal and one for the biz or
 * coupons element inside it. Status and info are read only outside deal elements and checked once
 * the whole document is consumed.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Coupon;
import com.draronia.android.apps.ablightning.types.CouponItem;
import com.draronia.android.apps.ablightning.types.CouponList;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.util.CoordUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CouponListParser extends AbstractParser<CouponList> {
    
    @SuppressWarnings("unused")
    private static final String TAG = "CouponListParser";
    private static final boolean DEBUG = false;

    @Override
    protected CouponList parseInner(XmlPullParser parser) throws IOException, 
           XmlPullParserException, AblightningException, ParseException, CredentialException {
        parser.require(XmlPullParser.START_TAG, null, null);
        
        CouponList couponlist = new CouponList();
        
        Group<Coupon> coupons = new Group<Coupon>();
        // Attached before parsing, so a reply without deal elements yields an empty list.
        couponlist.setCoupons(coupons);
        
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
                
                if ("deal".equals(name)) {
                    Coupon coupon = new Coupon();
                    // Added before its fields are read, so list order matches the reply.
                    coupons.add(coupon);
                    
                    Group<CouponItem> couponItems = new Group<CouponItem>();
                    coupon.setCouponItems(couponItems);
                    
                    Discount discount = new Discount();
                    coupon.setDiscount(discount);
                    
                    // Depth counter: 1 for <deal>, plus 1 per child start tag, minus 1 per end
                    // tag. nextText leaves the parser on the child's end tag, so each read child
                    // nets zero.
                    int inner_level = 1;
                    while (inner_level > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            ++inner_level;
                            name = parser.getName();
                            if ("id".equals(name)) {
                                discount.setId(parser.nextText());
                            } else if ("state".equals(name)) {
                                // The loop level decides what a tag means: state here belongs to
                                // the deal, while state under coupons belongs to a coupon item.
                                discount.setState(parseInt(parser.nextText(), 0));
                            } else if ("title".equals(name)) {
                                discount.setTitle(parser.nextText());
                            } else if ("start".equals(name)) {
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
                                // The nested loop stops on </biz>, and the end-tag check after the
                                // branches then cancels the +1 taken for <biz>. For
                                // <deal><biz><bid>1</bid></biz></deal> the counters go: outer 1,
                                // outer 2 at <biz>, inner 2 then 1 then 0 at </biz>, outer back to
                                // 1, then 0 at </deal>.
                                int inner2_level = 1;
                                Biz biz = new Biz();
                                // A second biz in the same deal replaces the first on the
                                // Discount.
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
                            } else if ("coupons".equals(name)) {
                                int inner2_level = 1;
                                // One item per coupons element, appended in order. Its id comes
                                // from the code tag.
                                CouponItem ci = new CouponItem();
                                couponItems.add(ci);
                                while (inner2_level > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                                        ++inner2_level;
                                        name = parser.getName();
                                        if ("code".equals(name)) {
                                            ci.setId(parser.nextText());
                                        } else if ("state".equals(name)) {
                                            ci.setState(parseInt(parser.nextText(), 0));
                                        } else if ("time".equals(name)) {
                                            // An unparsable purchase time becomes the current time
                                            // through parseDate.
                                            ci.setBuyTime(parseDate(parser.nextText()));
                                        }
                                    }
                                    
                                    if(parser.getEventType() == XmlPullParser.END_TAG) {
                                        --inner2_level;
                                    }
                                }
                            }
                        }
                        
                        // Besides the end tags that nextText leaves behind, this also sees the
                        // </biz> or </coupons> on which a nested loop stopped.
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
        
        return couponlist;
    }
}
