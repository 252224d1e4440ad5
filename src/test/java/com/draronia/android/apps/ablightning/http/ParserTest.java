/*
 * Drives the parsers directly on small XML documents. ResultParser must accept a success status or
 * a missing status, and throw the info text for a refusal. DiscountListParser must read the page
 * count, the deal fields and the business nested in each deal. UserParser must map each SNS item
 * to its account field without confusing the nested uname with the user's own.
 */
package com.draronia.android.apps.ablightning.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.draronia.android.apps.ablightning.error.AblightningException;
import com.draronia.android.apps.ablightning.http.parser.AbstractParser;
import com.draronia.android.apps.ablightning.http.parser.DiscountListParser;
import com.draronia.android.apps.ablightning.http.parser.ResultParser;
import com.draronia.android.apps.ablightning.http.parser.UserParser;
import com.draronia.android.apps.ablightning.types.Discount;
import com.draronia.android.apps.ablightning.types.DiscountList;
import com.draronia.android.apps.ablightning.types.User;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * Wraps the body in an XML declaration and a root element and encodes it as UTF-8, so the
     * Chinese text reaches the parser unchanged.
     */
    private static XmlPullParser xml(String body) {
        return AbstractParser.createXmlPullParser(new ByteArrayInputStream(
                ("<?xml version=\"1.0\" encoding=\"utf-8\"?><root>" + body + "</root>")
                        .getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void refusalStatusThrowsWithTheInfoText() throws Exception {
        // Neither call may throw: status 200 is accepted, and so is a document with no status
        // element at all.
        new ResultParser().parse(xml("<status>200</status>"));
        new ResultParser().parse(xml("<info>no status</info>"));
        try {
            new ResultParser().parse(xml("<status>400</status><info>密码错误</info>"));
            fail();
        } catch (AblightningException e) {
            assertEquals("密码错误", e.getMessage());
        }
    }

    @Test
    public void dealListCarriesItsBizAndUserItsWeiboAccounts() throws Exception {
        final DiscountList list = new DiscountListParser().parse(xml("<status>200</status>"
                + "<totalpage>3</totalpage><deallist><deal><id>d1</id><state>4</state>"
                + "<title>午市特价</title><start>2026-01-01 10:00:00</start>"
                + "<end>2026-01-01 14:00:00</end><category>餐饮</category><limit>2</limit>"
                + "<biz><bid>b1</bid><bname>小馆</bname><mapx>116.321686</mapx>"
                + "<mapy>-39.000001</mapy></biz></deal></deallist>"));
        assertEquals(3, list.getTotalPage());
        final Discount deal = list.getDiscounts().get(0);
        assertEquals("d1", deal.getId());
        assertEquals(Discount.STATE_NOW, deal.getState());
        assertEquals("小馆", deal.getBiz().getName());
        // Coordinates are scaled by one million: mapx 116.321686 becomes longitude 116321686, and
        // mapy -39.000001 becomes latitude -39000001, sign kept.
        assertEquals(116321686, deal.getBiz().getLongitudeE6());
        assertEquals(-39000001, deal.getBiz().getLatitudeE6());

        final User user = new UserParser().parse(xml("<status>200</status><uid>7</uid>"
                + "<uname>amy</uname><session>s1</session><snslist>"
                + "<item><sns>sina</sns><uname>amy_sina</uname></item>"
                + "<item><sns>qq</sns><uname>amy_qq</uname></item></snslist>"
                + "<email>amy@example.com</email>"));
        // The name comes from the top-level uname, not the uname inside each snslist item.
        assertEquals("amy", user.getName());
        // The sns element of each item picks which account field that item's uname fills.
        assertEquals("amy_sina", user.getSinaWeiboAccount());
        assertEquals("amy_qq", user.getTencentWeiboAccount());
        assertEquals("amy@example.com", user.getEmail());
        assertEquals("s1", user.getSession());
    }
}
