/*
 * Drives SubscriberHttpApi against the test server that Host starts. It checks three things: that
 * error codes in the server's answers come back as exception messages; that access point names
 * with quotes, angle brackets, ampersands and non-Latin text survive a round trip; and how
 * SubscriberParser handles unescaped text and replies with no response element. The number set on
 * the parameters selects the server's answer, and each test uses its own numbers, so state the
 * server keeps per number does not carry between tests.
 */
package com.pelterel.common.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pelterel.common.Common;
import com.pelterel.common.http.parser.SubscriberParser;
import com.pelterel.domain.BSSID;
import com.pelterel.domain.BSSIDList;
import com.pelterel.domain.HttpParam;
import com.pelterel.wificalling.Host;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The subscriber server's client against the stand-in server, and the parser's branches. */
@RunWith(RobolectricTestRunner.class)
public class SubscriberHttpApiTest {

    @Test
    public void errorCodesAreThrown() throws Exception {
        // Starts the server once per JVM and points the app's base URL at it through a system
        // property.
        new Host();
        SubscriberHttpApi api = new SubscriberHttpApi("", "");
        HttpParam p = param("51234567", null);
        // The server answers setup for this number with code 529, which becomes the exception
        // message.
        assertThrows("529", () -> api.subscriberSetup(p));
        p.setId("51234570");
        assertThrows("OTT", () -> api.subscriberSetup(p));
        p.setId("61234540");
        assertThrows("502", () -> api.subscriber(p));
        // Setup succeeds once for this number, and the repeat just after it is refused with 513.
        api.subscriberSetup(p);
        assertThrows("513", () -> api.subscriberSetup(p));
        p.setCode("x");
        assertThrows("503", () -> api.subscriberVerifyWithImei(p));
        // The code the server last issued for this number, so verification succeeds and yields the
        // token that keep-alive needs.
        p.setCode(Host.server.lastCode("61234540"));
        p.setToken(api.subscriberVerifyWithImei(p).getToken());
        p.setBssid("AA:BB:CC:DD:EE:40");
        // This test paired no access point for the number, and keep-alive with this BSSID is
        // answered with 505.
        assertThrows("505", () -> api.keepAliveRegister(p));
        // Sending the register call to a script the server does not have shows that an HTTP
        // failure comes back as the status line.
        api.URL_API_REG = "nothing.php";
        assertThrows("HTTP/1.1 404 Not Found", () -> api.subscriber(p));
    }

    @Test
    public void accessPointNamesKeepTheirSpecialCharacters() throws Exception {
        new Host();
        SubscriberHttpApi api = new SubscriberHttpApi("", "");
        HttpParam p = param("61234541", null);
        api.subscriberSetup(p);
        p.setCode(Host.server.lastCode("61234541"));
        p.setToken(api.subscriberVerifyWithImei(p).getToken());
        p.setBssid("AA:BB:CC:DD:EE:41");
        p.setAp("陳's <Home> & \"Co\"");
        p.setLocName("Mum & Dad's <flat>");
        // The names go out through pairing and must come back unchanged through the BSSID list.
        api.subscriberPairing(p);

        BSSID ap = api.subscriberBSSIDList(p).get(0);
        assertEquals("陳's <Home> & \"Co\"", ap.getAP());
        assertEquals("Mum & Dad's <flat>", ap.getLocName());

        p.setAp("\"陳's <Home> & Co\"");
        api.subscriber(p);
        // What the server records for the register call: "\"陳's <Home> & Co\"" loses its outer
        // quotes, and each ', <, > and & becomes _, which gives "陳_s _Home_ _ Co".
        assertEquals("陳_s _Home_ _ Co", Host.server.lastSeen("61234541", "Reg").get("AP"));
    }

    @Test
    public void parserReadsUnescapedNamesAndMissingResponse() throws Exception {
        // The element text holds a raw &, so this is not well-formed XML, yet the parser must
        // return the names as written.
        BSSIDList list = SubscriberParser.parserBssidList("<response><code>200</code><usertype>0</usertype>"
                + "<bssid><AP>Tom's <Cafe> & Bar</AP><LocName>a>b</LocName></bssid>"
                + "<bssid><AP>x</AP><LocName>It's</LocName></bssid></response>");
        assertEquals("0", list.getUsertype());
        assertEquals("Tom's <Cafe> & Bar", list.get(0).getAP());
        assertEquals("a>b", list.get(0).getLocName());
        assertEquals("It's", list.get(1).getLocName());
        // The response element may sit inside another element, and the address " kl ", spaces
        // included, still maps to Common.ADDRESS_CODE_KL.
        assertEquals(Common.ADDRESS_CODE_KL, SubscriberParser.parser("<r><response><code>200</code><addr> kl </addr></response></r>").getAddress_code());

        // A reply with no response element gives null, or false for the number check, rather than
        // an exception.
        assertNull(SubscriberParser.parser("<reply><code>200</code></reply>"));
        assertNull(SubscriberParser.parserVerify("<reply><code>200</code></reply>"));
        assertFalse(SubscriberParser.parserNumberVerify("<reply/>"));
        assertThrows("510", () -> SubscriberParser.parserPairing("<response><code>510</code></response>"));
        assertThrows("", () -> SubscriberParser.parserPairingSetup("<response></response>"));
    }

    private static HttpParam param(String msisdn, String token) {
        HttpParam p = new HttpParam();
        p.setId(msisdn);
        p.setToken(token);
        return p;
    }

    /**
     * fail throws an AssertionError, which is not an Exception, so a call that does not throw
     * still fails the test instead of being caught below.
     */
    private static void assertThrows(String message, Callable<?> call) {
        try {
            call.call();
            fail("no exception");
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
