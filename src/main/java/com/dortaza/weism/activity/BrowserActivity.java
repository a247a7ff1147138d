/*
 * Loads the intent's data URL in a WebView with JavaScript on, showing a spinner while a page
 * loads and a tap-to-reload view after a load error. The URL is loaded once, on the first resume.
 * The WebViewClient keeps the progress bar, the reloader and the WebView's visibility in step with
 * each page, and hands market links and the app's own scheme to other activities. Back presses
 * walk the WebView history before leaving.
 */
package com.dortaza.weism.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dortaza.weism.App;
import com.dortaza.weism.R;
import com.dortaza.weism.data.content.ContentResolver;

@SuppressLint("SetJavaScriptEnabled")
public class BrowserActivity extends BaseActivity {
    public static final String EXTRA_TITLE = "extra_title";

    WebView mWebView;
    ProgressBar mProgressBar;
    View mReloader;

    /**
     * Guards the single initial load, so returning to the activity does not restart the page.
     */
    boolean mResumed;
    String mUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        mReloader = findViewById(R.id.image_reloader);
        // Both overlays start hidden until the first page starts loading.
        mReloader.setVisibility(View.GONE);
        mReloader.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                reload();
            }
        });

        mProgressBar = (ProgressBar) findViewById(R.id.image_progresser);
        mProgressBar.setVisibility(View.GONE);

        mWebView = (WebView) findViewById(R.id.webview);

        mWebView.getSettings().setJavaScriptEnabled(true);
        // Cached web content goes under the path returned by the application's getTmpPath.
        mWebView.getSettings().setAppCachePath(App.getCurrentApplication().getTmpPath(""));

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mReloader.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                mProgressBar.setVisibility(View.GONE);
                mReloader.setVisibility(View.VISIBLE);
                mWebView.setVisibility(View.GONE);
                showError(description);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Market links and the app's own scheme are handed to other activities
                if (url != null) {
                    if (url.startsWith("market://")
                            || url.startsWith(ContentResolver.getSchema())) {
                        // Passing the URL as a VIEW intent lets whichever activity handles that
                        // scheme open it; returning true stops the WebView from loading it.
                        Intent intent = new Intent(
                                Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                        return true;
                    }
                }
                // Any other URL, including null, is loaded by the WebView itself.
                return false;
            }
        });
        init();
    }

    private void init() {
        mResumed = false;
        Intent intent = getIntent();
        // mUrl is read here from the intent's data string but loaded only in onResume.
        mUrl = intent.getDataString();
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setActionBarTitle(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!mResumed) {
            mResumed = true;
            mWebView.loadUrl(mUrl);
        }
    }

    private void reload() {
        mWebView.reload();
    }

    @Override
    public void onBackPressed() {
        // Back navigates within the page history first; the activity closes only when no history
        // is left.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
