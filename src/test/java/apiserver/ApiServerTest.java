/*
 * Runs the API server in-process for every test and checks its answers over HTTP. setUp starts a
 * server and tearDown stops it, so each test talks to a newly started server. Each test builds its
 * GET requests by hand, and the helpers pull values out of the XML replies with regular
 * expressions rather than a parser, so only flat elements written without whitespace are found.
 */
package apiserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The computing rules of the API server replacement, against the data in stubs/apiserver/data.txt.
 */
public class ApiServerTest {

    /**
     * The city name is percent-encoded as UTF-8 so that the query stays ASCII.
     */
    private static final String BEIJING = URLEncoder.encode("北京", StandardCharsets.UTF_8);

    private ApiServer mServer;

    @Before
    public void setUp() throws IOException {
        mServer = ApiServer.start(0);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void filtersByRadiusStateAndCategory() throws IOException {
        final String tiananmen = "/d.d?m=around&city=" + BEIJING + "&geox=116.397428&geoy=39.90923";
        assertEquals(Arrays.asList("d1", "d4", "d5", "d7"),
                dealIds(get(tiananmen + "&type=std&radius=2500&state=1")));
        // Widening the radius to 3500 metres adds only d8, so d8 must lie between 2500 and 3500
        // metres from the centre.
        assertEquals(Arrays.asList("d1", "d4", "d5", "d7", "d8"),
                dealIds(get(tiananmen + "&type=std&radius=3500&state=1")));
        assertEquals(Arrays.asList("d2", "d6"),
                dealIds(get(tiananmen + "&type=std&radius=2500&state=2")));
        // State 0 returns the state-1 and state-2 deals together, plus d3.
        assertEquals(Arrays.asList("d1", "d2", "d3", "d4", "d5", "d6", "d7"),
                dealIds(get(tiananmen + "&type=std&radius=2500&state=0")));
        assertEquals(Arrays.asList("d7"),
                dealIds(get(tiananmen + "&type=std&radius=2500&state=0&p=1&pn=10&cate=4")));

        final String nowhere = "/d.d?m=around&city=" + BEIJING
                + "&geox=116.4&geoy=39.8&radius=2500&state=1";
        assertEquals(0, dealIds(get(nowhere + "&type=std")).size());
        // At a point with no std deal within 2500 metres, type norst still returns 11 deals.
        assertEquals(11, dealIds(get(nowhere + "&type=norst")).size());
    }

    @Test
    public void pagesAndTotalPage() throws IOException {
        final String all = "/d.d?m=around&city=" + BEIJING
                + "&geox=116.397428&geoy=39.90923&type=std&radius=500000&state=0&cate=0&pn=5";
        final String first = get(all + "&p=1");
        // With pn=5, a totalpage of 4 and a single deal on page 4 mean 16 deals in range: three
        // full pages of 5, then 1.
        assertEquals("4", value(first, "totalpage"));
        assertEquals(5, dealIds(first).size());
        assertEquals(1, dealIds(get(all + "&p=4")).size());
    }

    @Test
    public void userCallsNeedTheSessionOfTheUid() throws IOException {
        // Without a session the profile call is answered with HTTP 401, so code() is used here;
        // get() would fail its 200 assertion.
        assertEquals(401, code("/u.d?m=profile&uid=10001"));
        final String user = get("/u.d?m=register&uname=tester&pwd=secret&email=t%40example.com"
                + "&phone=13800000000&city=" + BEIJING);
        final String uid = value(user, "uid");
        final String session = value(user, "session");
        assertEquals(401, code("/u.d?m=profile&uid=" + uid));
        assertEquals(401, code("/d.d?m=pushdeals&sec=3600&uid=" + uid + "&session=wrong"));
        assertEquals("tester",
                value(get("/u.d?m=profile&uid=" + uid + "&session=" + session), "uname"));
        // A wrong password still gets HTTP 200, with status 400 inside the XML.
        assertEquals("400", value(get("/u.d?m=login&user=tester&pwd=bad&logintype=1"), "status"));
        // logintype=2 logs in by the URL-encoded email and must return the uid from registration.
        assertEquals(uid, value(get("/u.d?m=login&user=t%40example.com&pwd=secret&logintype=2"),
                "uid"));
    }

    @Test
    public void reserveIsRefusedOverTheLimitAndWhenNotNow() throws IOException {
        final String user = get("/u.d?m=register&uname=buyer&pwd=secret&email=&phone=&city="
                + BEIJING);
        final String auth = "&uid=" + value(user, "uid") + "&session=" + value(user, "session");
        final String first = get("/d.d?m=reserve&dealid=d5" + auth);
        assertEquals("200", value(first, "status"));
        // A successful reservation returns a code of exactly ten digits.
        assertTrue(value(first, "code").matches("\\d{10}"));
        final String second = get("/d.d?m=reserve&dealid=d5" + auth);
        // Reserving d5 a second time is refused, with the per-user limit message in info.
        assertEquals("400", value(second, "status"));
        assertTrue(value(second, "info").contains("限领1张"));
        // d2, which the radius test finds only under state=2, is refused as well.
        assertEquals("400", value(get("/d.d?m=reserve&dealid=d2" + auth), "status"));
        // Only the accepted reservation shows up among the user's coupons.
        assertEquals(Arrays.asList("d5"), dealIds(get("/u.d?m=mycoupons" + auth)));
    }

    private HttpURLConnection open(String pathAndQuery) throws IOException {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + mServer.getPort() + pathAndQuery)
                .openConnection();
    }

    private int code(String pathAndQuery) throws IOException {
        final HttpURLConnection c = open(pathAndQuery);
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    private String get(String pathAndQuery) throws IOException {
        final HttpURLConnection c = open(pathAndQuery);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String value(String xml, String element) {
        final Matcher m = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
        // Only the first match is returned, or null when the element is absent; because of [^<]*,
        // an element with child elements never matches.
        return m.find() ? m.group(1) : null;
    }

    private static List<String> dealIds(String xml) {
        final List<String> ids = new ArrayList<String>();
        // Matches only when id is the first child of deal, with nothing between the two tags.
        final Matcher m = Pattern.compile("<deal><id>([^<]*)</id>").matcher(xml);
        while (m.find()) {
            ids.add(m.group(1));
        }
        return ids;
    }
}
