/*
 * A WebViewClient that, after each page finishes loading, zooms the body of the stored WebView so
 * its content width fits the screen width. The other callbacks log or keep the default behaviour,
 * and load errors are ignored.
 */
package com.dralario.pogodowyalert.ui.main;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ScaledWebViewClient extends WebViewClient {
    private Context ctx;
    private WebView vw;

    public ScaledWebViewClient(Context ctx, WebView vw) {
        this.ctx = ctx;
        this.vw = vw;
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


    /**
     * Example: a screen 1080 px wide at density 2.625 gives 411, because the compound assignment
     * truncates to int. A page 822 px wide then gets zoom 0.5. The stored vw is scaled, not the
     * view passed to this callback.
     */
    @Override
    public void  onPageFinished(WebView view, String url) {
        Log.e("TTTT", "on finish " + url);
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Width in density-independent pixels, used to zoom the page to the screen width
        metrics.widthPixels /=  metrics.density;
        vw.loadUrl("javascript:var scale = " + metrics.widthPixels + " / document.body.scrollWidth; document.body.style.zoom = scale;");
    }

    @Override
    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
    }
}
