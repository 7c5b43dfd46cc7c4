/*
 * Checks how WebviewActivity switches between loadingBox, the web view and errorbox while a page
 * loads. The test reads the last loaded URL from the shadow and calls onPageStarted,
 * onReceivedError and onProgressChanged on the clients the activity set, in the order a real load
 * would. Only an error on the main frame brings up errorbox; a tap on it reloads, and the next
 * page start clears it. request builds the small WebResourceRequest these calls need, and the
 * LoginActivity links are checked by the URL each opened page loads.
 */
package com.ralterix.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;

/**
 * WebviewActivity and the pages opened from LoginActivity. WebView is the host's renderer: the load
 * of the URL is what counts, and the renderer's callbacks are driven through the clients the
 * activity set.
 */
@RunWith(TaxiTestRunner.class)
public class WebviewTest {

    /**
     * The page the zcxy link on LoginActivity opens; the other tests open the screen on it too.
     */
    private static final String ZCXY = "https://pages.ride.example/zcxy.html";

    private static WebviewActivity open(String url) {
        Intent intent = new Intent(Host.app(), WebviewActivity.class).putExtra("url", url);
        // The url extra is the only input, and setup runs the activity through to resume, so the
        // load has already been requested.
        return Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
    }

    private static int shown(WebviewActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void loadsTheUrlAndShowsThePage() {
        WebviewActivity screen = open(ZCXY);
        WebView webView = screen.findViewById(R.id.mywebviewbox);
        ShadowWebView web = shadowOf(webView);
        assertEquals(ZCXY, web.getLastLoadedUrl());
        // Starting a load hides the web view behind loadingBox until progress reaches 100.
        web.getWebViewClient().onPageStarted(webView, ZCXY, null);
        assertEquals(View.VISIBLE, shown(screen, R.id.loadingBox));
        assertEquals(View.GONE, shown(screen, R.id.mywebviewbox));
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.VISIBLE, shown(screen, R.id.mywebviewbox));
        assertEquals(View.GONE, shown(screen, R.id.loadingBox));
        assertEquals(View.GONE, shown(screen, R.id.errorbox));
    }

    @Test
    public void loadErrorShowsErrorboxAndATapReloads() {
        WebviewActivity screen = open(ZCXY);
        WebView webView = screen.findViewById(R.id.mywebviewbox);
        ShadowWebView web = shadowOf(webView);
        web.getWebViewClient().onPageStarted(webView, ZCXY, null);
        // A main-frame error (code -2) shows errorbox and hides both the web view and loadingBox.
        web.getWebViewClient().onReceivedError(webView, request(ZCXY, true), new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        assertEquals(View.VISIBLE, shown(screen, R.id.errorbox));
        assertEquals(View.GONE, shown(screen, R.id.mywebviewbox));
        assertEquals(View.GONE, shown(screen, R.id.loadingBox));
        // Progress 100 after an error leaves the web view hidden, so the error outlasts the end of
        // the load.
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, shown(screen, R.id.mywebviewbox));

        // A tap on errorbox calls reload once; the following page start hides errorbox, and full
        // progress shows the page again.
        screen.findViewById(R.id.errorbox).performClick();
        assertEquals(1, web.getReloadInvocations());
        web.getWebViewClient().onPageStarted(webView, ZCXY, null);
        assertEquals(View.GONE, shown(screen, R.id.errorbox));
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.VISIBLE, shown(screen, R.id.mywebviewbox));
        assertEquals(View.GONE, shown(screen, R.id.errorbox));
    }

    @Test
    public void loginLinksOpenTheirPages() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.zcxy).performClick();
        // Host.open builds the WebviewActivity from the intent the link started.
        WebviewActivity page = Host.open(Host.started());
        assertEquals(ZCXY, shadowOf((WebView) page.findViewById(R.id.mywebviewbox)).getLastLoadedUrl());
        login.findViewById(R.id.yszc).performClick();
        page = Host.open(Host.started());
        assertEquals("https://pages.ride.example/ystl.html", shadowOf((WebView) page.findViewById(R.id.mywebviewbox)).getLastLoadedUrl());
    }

    @Test
    public void aFailedImageOfThePageLeavesThePageShown() {
        WebviewActivity screen = open(ZCXY);
        WebView webView = screen.findViewById(R.id.mywebviewbox);
        ShadowWebView web = shadowOf(webView);
        web.getWebViewClient().onPageStarted(webView, ZCXY, null);
        // An error on a resource outside the main frame, with a null error object, leaves the page
        // shown at progress 100 and errorbox hidden.
        web.getWebViewClient().onReceivedError(webView, request("https://pages.ride.example/logo.png", false), null);
        web.getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.VISIBLE, shown(screen, R.id.mywebviewbox));
        assertEquals(View.GONE, shown(screen, R.id.errorbox));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary; the rest describe a plain GET with no
        // redirect, gesture or headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return mainFrame;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
