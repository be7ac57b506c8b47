package cn.alledor.support.trace.facade;

import cn.alledor.support.trace.domain.Geolocation;
import cn.alledor.support.trace.model.IpGeolocation;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The lookups reach a small server of the test's own, set as the JVM's HTTP proxy for ip-api.com.
 */
class GeolocationTests {

    private static final Map<String, String> replies = Map.of(
        "/json/8.8.8.8", """
            {"status":"success","query":"8.8.8.8","reverse":"dns.google","as":"AS15169 Google LLC","asname":"GOOGLE",
             "continent":"North America","continentCode":"NA","country":"United States","countryCode":"US",
             "region":"VA","regionName":"Virginia","city":"Ashburn","district":"","lat":39.03,"lon":-77.5,
             "timezone":"America/New_York","offset":-18000,"currency":"USD","isp":"Google LLC","org":"Google Public DNS",
             "proxy":false,"mobile":false,"hosting":true}""",
        "/json/1.2.3.4", "{\"status\":\"fail\",\"message\":\"reserved range\",\"query\":\"1.2.3.4\"}");

    private final AtomicInteger requests = new AtomicInteger();
    private final StandardFacadeScratch scratch = new StandardFacadeScratch();
    private HttpServer ipApi;

    @BeforeEach
    void startIpApi() throws Exception {
        ipApi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ipApi.createContext("/json/", exchange -> {
            requests.incrementAndGet();
            byte[] body = replies.get(exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ipApi.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(ipApi.getAddress().getPort()));
    }

    @AfterEach
    void stopIpApi() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        ipApi.stop(0);
    }

    private IpGeolocation geolocationOf(String forwardedFor) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("X-Forwarded-For", forwardedFor);
        return scratch.geolocation(request);
    }

    @Test
    void successIsMappedAndCached() {
        assertThat(geolocationOf("8.8.8.8")).isEqualTo(new Geolocation("8.8.8.8", "dns.google", "AS15169 Google LLC", "GOOGLE",
            "North America", "NA", "United States", "US", "VA", "Virginia", "Ashburn", "", 39.03, -77.5,
            "America/New_York", -18000L, "USD", "Google LLC", "Google Public DNS", false, false, true));
        assertThat(geolocationOf("8.8.8.8")).isInstanceOf(Geolocation.class);
        assertThat(requests).hasValue(1);
    }

    /**
     * A failed reply is not cached, so each try is a new lookup; past 40 a minute no lookup is
     * made and no thread waits for one.
     */
    @Test
    void failedLookupGivesTheIpOnlyAndLookupsStopAtTheLimit() {
        for (int i = 0; i < 50; i++) {
            assertThat(geolocationOf("1.2.3.4")).isEqualTo(new IpGeolocation.UnreachableGeolocation("1.2.3.4"));
        }
        // A token comes back every 1.5 s, so a few may be used while the loop runs.
        assertThat(requests.get()).isBetween(40, 49);
    }

    @Test
    void innerOrUnparsableAddressIsNotLookedUp() {
        assertThat(geolocationOf("10.0.0.1")).isEqualTo(new IpGeolocation.UnreachableGeolocation("10.0.0.1"));
        assertThat(geolocationOf("not-an-ip")).isEqualTo(new IpGeolocation.UnreachableGeolocation("not-an-ip"));
        assertThat(requests).hasValue(0);
    }
}
