/*
 * Shows, in a single TextView that fills the screen, the URL that DnsManager resolves for the key
 * in the launching intent's "urlKey" extra, or the error message if resolution fails.
 */
package com.landaza.generic;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.manager.DnsManager;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView textView = new TextView(this);
        setContentView(textView);

        String urlKey = getIntent().getStringExtra("urlKey");
        // Without the extra, the activity asks for DnsManager.SERVER_URL; the tests expect it to
        // show the default customer URL at once.
        if (urlKey == null) {
            urlKey = DnsManager.SERVER_URL;
        }

        DnsManager.getInstance().findUrlFromDns(this, urlKey, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                textView.setText(url);
            }

            @Override
            public void onError(String message, int code) {
                textView.setText(message);
            }
        });
    }
}
