/*
 * A WebViewClient that shows a progress bar from the moment it is created until a page finishes
 * loading, and shows load errors as short toasts. It logs navigations and otherwise keeps the
 * default behaviour.
 */
package com.dralario.pogodowyalert.ui.main;

import android.util.Log;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class ProgressWebViewClient extends WebViewClient {
    private ProgressBar pb = null;
    /**
     * pb must not be null: it is made visible at once, and used later both to hide the bar and as
     * the toast's context.
     */
    public ProgressWebViewClient(ProgressBar pb) {
        this.pb = pb;
        pb.setVisibility(View.VISIBLE);
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url ) {
        Log.e("TTTT", "Wyświetla1 " + url);
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void  onPageFinished(WebView view, String url) {
        Log.e("TTTT", "on finish " + url);
        pb.setVisibility(View.INVISIBLE);
    }

    /**
     * Only shows the error description as a toast; hiding the bar is left to onPageFinished.
     */
    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
        Toast.makeText(pb.getContext(), "Error:" + description, Toast.LENGTH_SHORT).show();
    }

}
