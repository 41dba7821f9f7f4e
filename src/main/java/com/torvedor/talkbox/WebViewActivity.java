/*
 * Shows a web page inside a screen with an optional title header, taking the title and URL from
 * the launching Intent's extras. onCreate swaps the layout's placeholder view for a new WebView,
 * configures it, calls the overridable setupWebView hook, starts loading the URL and lays a
 * centred spinner over the page. PageFinishWebViewClient hides that spinner when a page finishes.
 * The hardware back key walks the WebView's history first, while the header's back button leaves
 * the screen at once. onDestroy tears the WebView down and clears the field.
 */
package com.torvedor.talkbox;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pccw.ptt.R;

import unnamed.AppUtils;

public class WebViewActivity extends TalkBoxActivity {
    /**
     * Intent extra keys read in onCreate; an empty or missing title hides the header, and an empty
     * or missing URL loads nothing.
     */
    public static String TITLE_EXTRA = "webview_title";
    public static String URL_EXTRA = "webview_url";
    public static String ANCHOR_EXTRA = "webview_anchor";

    private LinearLayout contentView;
    private RelativeLayout headerView;
    private TextView titleView;
    private RelativeLayout backButton;
    private FrameLayout webContainer;

    /**
     * Set only when the launching Intent is non-null; protected so subclasses can configure it in
     * setupWebView.
     */
    protected WebView webView;
    protected ProgressBar mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the inherited created flag is false nothing below runs, so no content view is set
        // here.
        if (!created) return;

        contentView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.walkie_act_webview, null);
        headerView = (RelativeLayout) contentView.findViewById(R.id.walkie_webview_header);
        titleView = (TextView) contentView.findViewById(R.id.walkie_webview_title);
        backButton = (RelativeLayout) contentView.findViewById(R.id.walkie_webview_back_btn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        webContainer = (FrameLayout) contentView.findViewById(R.id.walkie_webview_container);

        // With no Intent, webView and mProgressBar stay null, so no page loads and no spinner is
        // added.
        Intent data = getIntent();
        if (data != null) {
            String title = data.getStringExtra(TITLE_EXTRA);
            if (!TextUtils.isEmpty(title)) {
                headerView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                headerView.setVisibility(View.GONE);
            }

            // The inflated R.id.webview view holds the slot only; the new WebView takes its index
            // so sibling order in the container is kept.
            View temp = webContainer.findViewById(R.id.webview);
            int index = webContainer.indexOfChild(temp);
            webView = new WebView(this);
            webContainer.removeView(temp);
            webContainer.addView(webView, index, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            // clearCache(true) plus LOAD_NO_CACHE means each launch fetches the page from the
            // network instead of reusing stored copies.
            webView.clearCache(true);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setAllowFileAccess(true);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

            // Runs after the base settings, so an override can replace the client or change any
            // setting made above.
            setupWebView();

            // Created before loadUrl but attached to the container only after setContentView,
            // centred at 60 units converted by AppUtils.toPixels.
            mProgressBar = new ProgressBar(this);
            mProgressBar.setIndeterminate(true);

            String url = data.getStringExtra(URL_EXTRA);
            if (!TextUtils.isEmpty(url)) {
                webView.loadUrl(url);
            }
        }

        setContentView(contentView);

        if (mProgressBar != null) {

            FrameLayout.LayoutParams ltParams = new FrameLayout.LayoutParams(AppUtils.toPixels(60f), AppUtils.toPixels(60f));
            ltParams.gravity = Gravity.CENTER;
            webContainer.addView(mProgressBar, ltParams);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!created) return;

        // destroy releases the WebView's resources; the field is cleared so later code sees null.
        if(webView != null) {
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setVisibility(View.GONE);
            webView.destroy();
            webView = null;
        }
    }


    /**
     * Hook for subclasses; the default client is a PageFinishWebViewClient, so the spinner hides
     * on page finish, and onReceivedError is left empty, so failed loads get no reaction here.
     * Zoom is on, initial scale is 100 percent and the wide viewport is honoured.
     */
    protected void setupWebView() {
        this.webView.setWebViewClient(new PageFinishWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
        this.webView.setInitialScale(100);
        this.webView.getSettings().setSupportZoom(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        this.webView.getSettings().setUseWideViewPort(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks page history while there is one; only on the first page does the key reach
        // the default handling. Other keys pass straight through.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Inner class so it can reach the activity's mProgressBar.
     */
    public class PageFinishWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Nothing in this class makes the spinner visible again, so it covers only the first
            // load; later navigations show no spinner.
            if(mProgressBar != null){
                if (mProgressBar.isShown()) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }
    }

}
