/*
 * Resolves named service URLs for the app, starting from built-in defaults and refreshing them
 * from DNS TXT records. DnsManager keeps one static map from the key constants to URLs, and the
 * defaults are loaded when the singleton is first created. findUrlFromDns answers at once from
 * that map when it can, then starts a DnsSpotifyAsyncTask. The task runs a TXT lookup off the main
 * thread, with retries, and parses each record as key|value. Its result comes back through
 * RefreshDnsCallback, which merges it into the map and reports a URL or an error when none was
 * given yet.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {
    /**
     * The first lookup plus up to ten recursive retries, so at most eleven TXT queries per
     * refresh.
     */
    private final static int retryCount = 10;

    private static DnsManager instance = null;

    /**
     * Static and shared by every caller; an empty string is treated the same as a missing key.
     */
    private static Map<String, String> cache = new HashMap<>();

    public final static String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public final static String SERVER_API_URL = "serverAPIUrl";
    public final static String SERVER_URL = "serverUrl";
    public final static String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public final static String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public final static String MEY_CLUB_URL = "meyclubUrl";
    public final static String MY_ACCOUNT_URL = "myAccountUrl";


    private DnsManager() {
    }

    /**
     * Defaults are loaded only on first creation, so any instance handed out already has them in
     * the cache.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();

            addDefaultUrlsToCache();
        }
        return instance;
    }

    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {

        //Remember on the caller thread whether a cached url was already delivered, since the cache can be updated during the lookup.
        final Boolean finalCompletionCalled;
        // When a cached URL exists the callback fires synchronously, before any DNS work, and the
        // refresh below still runs to update the cache for later calls.
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            finalCompletionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        } else {
            finalCompletionCalled = false;
        }

        final RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> newUrlsFromDns) {
                // The cache is only written when the DNS result has a non-empty value for this
                // key. A failed lookup yields an empty map and leaves the defaults untouched.
                if (newUrlsFromDns.containsKey(urlKey) && !TextUtils.isEmpty(newUrlsFromDns.get(urlKey))) {
                    updateCache(newUrlsFromDns);
                    if (!finalCompletionCalled)
                        callback.onUrlFound(newUrlsFromDns.get(urlKey));
                } else {
                    if (!finalCompletionCalled) {
                        // A DNS answer that lacks the key gives code -2 when online, and -1 when
                        // offline; neither is reported if a cached URL was already delivered.
                        if (NetworkUtils.isConnected(context))
                            callback.onError(context.getString(R.string.dns_missing_url, urlKey, "config.dns-host.example"),
                                    -2);
                        else
                            callback.onError(context.getString(R.string.networking_noInternet_message),
                                    -1);
                    }
                }
            }
        };

        DnsSpotifyAsyncTask dnsSpotifyAsyncTask = new DnsSpotifyAsyncTask(refreshCallback);

        // Because this is an AsyncTask, the refresh callback runs on the main thread after
        // doInBackground returns.
        dnsSpotifyAsyncTask.execute(new Pair<>(context, "config.dns-host.example"));
    }

    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultKeysAndUrls = new HashMap<>();

        // Each literal here is non-empty, so every key constant receives its default URL.
        if (!TextUtils.isEmpty("https://www.customer-site.example/login_site.php#creation?webViewMode=1"))
            defaultKeysAndUrls.put(ACCOUNT_CREATION_URL, "https://www.customer-site.example/login_site.php#creation?webViewMode=1");

        if (!TextUtils.isEmpty("https://www.customer-site.example/gestion/api/v1"))
            defaultKeysAndUrls.put(SERVER_API_URL, "https://www.customer-site.example/gestion/api/v1");

        if (!TextUtils.isEmpty("https://www.customer-site.example/"))
            defaultKeysAndUrls.put(SERVER_URL, "https://www.customer-site.example/");

        if (!TextUtils.isEmpty("https://www.customer-site.example/gestion/api/v1.1"))
            defaultKeysAndUrls.put(SERVER_API_URL_ANONYMOUS, "https://www.customer-site.example/gestion/api/v1.1");

        if (!TextUtils.isEmpty("https://www.customer-site.example/oublie_login.php?webViewMode=1"))
            defaultKeysAndUrls.put(FORGET_PASSWORD_URL, "https://www.customer-site.example/oublie_login.php?webViewMode=1");

        if (!TextUtils.isEmpty("https://www.customer-site.example/meyclub_autoconnect.php"))
            defaultKeysAndUrls.put(MEY_CLUB_URL, "https://www.customer-site.example/meyclub_autoconnect.php");

        if (!TextUtils.isEmpty("https://www.customer-site.example/page.php?id=-200"))
            defaultKeysAndUrls.put(MY_ACCOUNT_URL, "https://www.customer-site.example/page.php?id=-200");

        updateCache(defaultKeysAndUrls);
    }

    /**
     * putAll overwrites existing entries, so DNS values replace defaults key by key, and keys
     * absent from the new map keep their old value.
     */
    private static void updateCache(Map<String, String> newUrls) {
        cache.putAll(newUrls);
    }

    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            this.mRefreshDnsCallback = refreshDnsCallback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String spotifyHost = params[0].second;
            if (spotifyHost == null) {
                return new HashMap<>();
            }
            // A null result only comes from a query rejected for length; an exhausted retry
            // returns an empty list, which also yields an empty map.
            List<String> dnsRecords = lookupForTXT(params[0].first, spotifyHost, retryCount);
            if (dnsRecords == null) {
                return new HashMap<>();
            }

            Map<String, String> spotifyUrls = new HashMap<>();

            // Example: rdata "serverUrl|abc" becomes serverUrl -> abc after quotes are stripped.
            // With "a|b|c", segments past the second are dropped, and a later record with the same
            // key replaces an earlier one.
            for (String record : dnsRecords) {
                record = record.replace("\"", "");
                String[] values = record.split("\\|");
                // A record holding only "|" splits into zero elements, which this branch skips.
                if (values.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + record);
                    continue;
                } else if (values.length < 2) {
                    // A key without a pipe maps to "", which findUrlFromDns treats as missing.
                    spotifyUrls.put(values[0], "");
                } else {
                    spotifyUrls.put(values[0], values[1]);
                }
            }
            return spotifyUrls;
        }

        @Override
        protected void onPostExecute(Map<String, String> stringStringMap) {
            super.onPostExecute(stringStringMap);

            mRefreshDnsCallback.onRefreshFinished(stringStringMap);
        }

        private List<String> lookupForTXT(final Context context, final String query, final int retryRemaining) {
            Log.i("DNS", "performLookup for " + query);
            // Queries of three characters or fewer are rejected before any network call.
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }
            List<String> dnsRecords = new ArrayList<>();
            // A fresh cache for each attempt, cleared afterwards, so a retry does not reuse a
            // cached empty or negative answer.
            Cache mCache = new Cache();
            try {
                final Lookup lookup = new Lookup(query, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                simpleResolver.setTCP(true);
                lookup.setCache(mCache);
                lookup.setResolver(simpleResolver);

                LookupExtKt.prepare(lookup, context);

                final Record[] records = lookup.run();
                if (records != null) {
                    Log.i("DNS", "Number of records found: " + records.length);

                    for (Record record : records) {
                        Log.i("DNS", record.rdataToString());
                        dnsRecords.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                // Exceptions are logged and swallowed, which leaves the list empty and so triggers
                // a retry below.
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            mCache.clearCache();
            // Recursion depth is bounded by retryRemaining. Starting from ten, a lookup that keeps
            // coming back empty recurses down to zero and then returns the empty list.
            if (dnsRecords.isEmpty() && retryRemaining > 0) {
                return lookupForTXT(context, query, retryRemaining - 1);
            }
            return dnsRecords;
        }
    }
}
