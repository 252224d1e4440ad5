/*
 * Reads an XML response into a DiscountList by walking the pull parser from the root start tag to
 * the end of the document. Top-level status and info tags are kept for a final error check, and
 * totalpage sets the page count. Each deal element becomes a Discount filled from its child tags,
 * and a nested biz element fills a Biz attached to that Discount. Depth counters make each inner
 * loop stop at its own closing tag and hand control back to the loop around it.
 */
package com.draronia.android.apps.ablightning.http.parser;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.error.CredentialException;
import com.draronia.android.apps.ablightning.error.ParseException;
import com.draronia.android.apps.ablightning.types.Biz;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.DiscountList;
import com.draronia.android.apps.ablightning.types.Group;
import com.draronia.android.apps.ablightning.util.CoordUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DiscountListParser extends AbstractParser<DiscountList> {
    private static final String TAG = "DiscountListParser";
    private static final boolean DEBUG = false;

    @Override
    protected DiscountList parseInner(XmlPullParser parser) throws IOException, XmlPullParserException, AblightningException, ParseException, CredentialException {
        // The caller must leave the parser on a start tag, normally the root. Its name is not
        // checked, and the loop below begins with next(), so the root tag itself is never matched
        // against the names.
        parser.require(XmlPullParser.START_TAG, null, null);
        DiscountList discountList = new DiscountList();
        // The group is attached before parsing, so a response with no deal elements still yields
        // an empty group rather than none.
        Group<Discount> discounts = new Group<Discount>();
        discountList.setDiscounts(discounts);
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
                // 当前中心点
                else if ("centrex".equals(name)) {

                } else if ("centrey".equals(name)) {

                }
                // 当前总页数
                else if ("totalpage".equals(name)) {
                    discountList.setTotalPage(parseInt(parser.nextText(), 0));
                }
                // deal列表
                else if ("deal".equals(name)) {
                    // Each Discount is added before its fields are read, so the entries keep the
                    // order of the deal elements, and a deal with no recognised children still
                    // adds an empty entry.
                    Discount discount = new Discount();
                    discounts.add(discount);
                    // level counts open elements, starting at 1 for deal. A child read with
                    // nextText is counted up on its start tag and down in the same pass, because
                    // nextText leaves the parser on that child's end tag. An unrecognised child is
                    // counted down later, on its own end tag. The deal's end tag brings level to 0
                    // and ends the loop.
                    int level = 1;
                    while (level > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            level++;
                            name = parser.getName();
                            // id
                            if ("id".equals(name)) {
                                // nextText throws XmlPullParserException if a matched element
                                // holds child elements instead of plain text.
                                discount.setId(parser.nextText());
                            }
                            // 状态
                            else if ("state".equals(name)) {
                                discount.setState(parseInt(parser.nextText(), 0));
                            }
                            // 标题
                            else if ("title".equals(name)) {
                                discount.setTitle(parser.nextText());
                            }
                            // 团购开始时间
                            else if ("start".equals(name)) {
                                discount.setStartTime(parseDate(parser.nextText()));
                            }
                            // 团购结束时间
                            else if ("end".equals(name)) {
                                discount.setEndTime(parseDate(parser.nextText()));
                            }
                            // 距开始距离秒数
                            else if ("lefts".equals(name)) {
                                discount.setStartSecondsLeft(parseLong(parser.nextText(), 0L));
                            }
                            // 距结束距离秒数
                            else if ("lefte".equals(name)) {
                                discount.setEndSecondsLeft(parseLong(parser.nextText(), 0L));
                            }
                            // 副标题
                            else if ("intro".equals(name)) {
                                discount.setSubtitle(parser.nextText());
                            }
                            // 团购类目
                            else if ("category".equals(name)) {
                                discount.setCategory(parser.nextText());
                            }
                            // 描述
                            else if ("desc".equals(name)) {
                                discount.setDescription(parser.nextText());
                            }
                            // 购买限制
                            else if ("limit".equals(name)) {
                                discount.setLimit(parseInt(parser.nextText(), 0));
                            }
                            // 商家信息
                            else if ("biz".equals(name)) {
                                // A new Biz is attached as soon as the tag opens, so a second biz
                                // in the same deal replaces the first.
                                Biz biz = new Biz();
                                discount.setBiz(biz);
                                // Depth counting works as for deal, starting at 1 for biz. This
                                // loop ends with the parser on biz's own end tag, so the end-tag
                                // check in the deal loop then lowers level once. That balances the
                                // increment made when biz opened: level goes from 1 to 2 on biz
                                // and back to 1 when biz closes.
                                int bizLevel = 1;
                                while (bizLevel > 0 && parser.next() != XmlPullParser.END_DOCUMENT) {
                                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                                        bizLevel++;
                                        name = parser.getName();
                                        // id
                                        if ("bid".equals(name)) {
                                            biz.setId(parser.nextText());
                                        }
                                        // 名称
                                        else if ("bname".equals(name)) {
                                            biz.setName(parser.nextText());
                                        }
                                        // x坐标
                                        else if ("mapx".equals(name)) {
                                            // The mapx text is converted by
                                            // CoordUtils.decodeSingleE6 and stored as the
                                            // longitude, while mapy below becomes the latitude.
                                            biz.setLongitudeE6(CoordUtils.decodeSingleE6(parser.nextText()));
                                        }
                                        // y坐标
                                        else if ("mapy".equals(name)) {
                                            biz.setLatitudeE6(CoordUtils.decodeSingleE6(parser.nextText()));
                                        }
                                        // 电话
                                        else if ("tel".equals(name)) {
                                            biz.setTel(parser.nextText());
                                        }
                                        // 地址
                                        else if ("addr".equals(name)) {
                                            biz.setAddress(parser.nextText());
                                        }
                                        // logo
                                        else if ("logo".equals(name)) {
                                            biz.setLogo(parser.nextText());
                                        }
                                        // 描述
                                        else if ("bdesc".equals(name)) {
                                            biz.setDescription(parser.nextText());
                                        }
                                    }
                                    if (parser.getEventType() == XmlPullParser.END_TAG) {
                                        bizLevel--;
                                    }
                                }
                            }
                        }
                        if (parser.getEventType() == XmlPullParser.END_TAG) {
                            level--;
                        }
                    }
                }
            }
        }
        // status stays 0 when no status tag appears, so only a status other than 200 or 0 fails.
        // info is passed as it is, which is null if the response had no info tag.
        if (status != 200 && status != 0) {
            throw new AblightningException(info);
        }
        return discountList;

    }

}
