/*
 * Runs MainActivity and DnsManager under Robolectric against a real dnsmasq process that serves
 * TXT records on loopback. startDnsmasq launches it once for the class and points dnsjava's
 * default resolver at it. start drives the activity and returns its TextView, while find calls
 * DnsManager directly and captures the callback in an Answer. idleUntil drains the main looper so
 * that asynchronous lookups finish inside each test.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.ResolverConfig;

// DnsManager's cache is static: the tests run in name order.
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainActivityTest {
    /**
     * Every record dnsmasq serves is on this name, and the missing-URL message is expected to name
     * it.
     */
    private final static String HOST = "config.dns-host.example";

    private static Process dnsmasq;

    @BeforeClass
    public static void startDnsmasq() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, and the socket is closed at once so that
        // dnsmasq can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Each TXT value has the form key|url. The emptyUrl record has nothing after the bar,
        // which the e_ test expects to be reported as missing. The -k flag keeps dnsmasq in the
        // foreground, so destroy() stops it.
        dnsmasq = new ProcessBuilder("/usr/sbin/dnsmasq", "-k", "--port=" + port, "--listen-address=127.0.0.1",
                "--bind-interfaces", "--no-resolv", "--no-hosts", "--user=root", "--pid-file=",
                "--txt-record=" + HOST + ",cguUrl|https://legal.example.org/cgu",
                "--txt-record=" + HOST + ",helpUrl|https://help.example.org/",
                "--txt-record=" + HOST + ",emptyUrl|").inheritIO().start();
        // Tries a TCP connect up to 100 times, 50 ms apart (about 5 seconds), until dnsmasq is
        // listening; the loop ends either way.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        // dnsjava reads dns.server, and refresh() reloads its configuration so that lookups with
        // no prepared resolver go to dnsmasq.
        System.setProperty("dns.server", "127.0.0.1:" + port);
        ResolverConfig.refresh();
    }

    @AfterClass
    public static void stopDnsmasq() {
        dnsmasq.destroy();
    }

    private static TextView start(String urlKey) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        if (urlKey != null) {
            intent.putExtra("urlKey", urlKey);
        }
        // onCreate sets the TextView as the whole content view, so it is the first child of the
        // content frame.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        return (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Waits at most 400 × 50 ms, about 20 seconds, and runs queued main-thread work on each
        // pass. On timeout it returns quietly, and the assertions then fail.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static class Answer implements GetUrlCallback {
        String url;
        String message;
        int code;

        @Override
        public void onUrlFound(String url) {
            this.url = url;
        }

        @Override
        public void onError(String message, int code) {
            this.message = message;
            this.code = code;
        }
    }

    private static Answer find(String urlKey) throws InterruptedException {
        final Answer answer = new Answer();
        DnsManager.getInstance().findUrlFromDns(RuntimeEnvironment.getApplication(), urlKey, answer);
        idleUntil(() -> answer.url != null || answer.message != null);
        return answer;
    }

    @Test
    public void a_startWithoutKeyShowsDefaultServerUrlAtOnce() {
        TextView shown = start(null);
        System.out.println("MainActivity shows: " + shown.getText());
        assertEquals("https://www.customer-site.example/", shown.getText().toString());
    }

    @Test
    public void b_deviceDnsServersAreUsed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A SimpleResolver built from a bare address uses port 53, not dnsmasq's port, so the
        // lookup cannot reach the records and fails with code -2.
        LinkProperties linkProperties = new LinkProperties();
        linkProperties.addDnsServer(InetAddress.getByName("127.0.0.1"));
        shadowOf(connectivityManager).setLinkProperties(connectivityManager.getActiveNetwork(), linkProperties);

        Answer answer = find("cguUrl");
        assertEquals(null, answer.url);
        assertEquals(-2, answer.code);
    }

    @Test
    public void c_keyPublishedInDnsShowsAfterLookupThenFromCache() throws Exception {
        final TextView shown = start("cguUrl");
        idleUntil(() -> shown.getText().length() > 0);
        assertEquals("https://legal.example.org/cgu", shown.getText().toString());

        // helpUrl is read without idling, so the cguUrl lookup must already have cached this
        // record too.
        assertEquals("https://help.example.org/", start("helpUrl").getText().toString());
        assertEquals("https://www.customer-site.example/", start(null).getText().toString());
    }

    @Test
    public void d_keyNobodyPublishesShowsMissingUrl() throws Exception {
        final TextView shown = start("nobodyUrl");
        idleUntil(() -> shown.getText().length() > 0);
        assertEquals(shown.getContext().getString(R.string.dns_missing_url, "nobodyUrl", HOST), shown.getText().toString());
    }

    @Test
    public void e_emptyUrlIsMissingAndOfflineIsNoInternet() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Answer empty = find("emptyUrl");
        assertEquals(null, empty.url);
        assertEquals(context.getString(R.string.dns_missing_url, "emptyUrl", HOST), empty.message);
        assertEquals(-2, empty.code);

        // NetworkUtils.isConnected treats a null active NetworkInfo as offline; the expected code
        // is -1, against -2 for a missing URL.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Answer offline = find("nobodyUrl");
        assertEquals(context.getString(R.string.networking_noInternet_message), offline.message);
        assertEquals(-1, offline.code);
    }
}
