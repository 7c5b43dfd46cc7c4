/*
 * Shows the web page whose address arrives in the url intent extra and switches among three views:
 * the web view, a loading box and an error box. onPageStarted shows loading, a main-frame error
 * shows the error box, and progress reaching 100 shows the page only when no error was recorded.
 * Tapping the error box clears the flag and reloads.
 */
package com.ralterix.taxi;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralterix.taxi.tommao.TomScreen;

public class WebviewActivity extends AppCompatActivity {
    /**
     * Set by a main-frame error and cleared only by the retry tap; while set, a progress of 100
     * does not reveal the page.
     */
    private boolean isError=false;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        TomScreen.setTransHeader(this);
        TomScreen.setAndroidNativeLightStatusBar(this,true);


        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });
        String currentUrl=getIntent().getStringExtra("url");
        WebView mywebviewbox=(WebView) findViewById(R.id.mywebviewbox);

        mywebviewbox.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Only a failed page counts; a sub-resource (image, script) that fails leaves the
                // page as it is.
                if(!request.isForMainFrame()){
                    return;
                }
                isError=true;
                mywebviewbox.setVisibility(View.GONE);
                findViewById(R.id.errorbox).setVisibility(View.VISIBLE);
                findViewById(R.id.loadingBox).setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Each load first hides the page and the error box, so only the error or progress
                // callback decides what appears next.
                mywebviewbox.setVisibility(View.GONE);
                findViewById(R.id.errorbox).setVisibility(View.GONE);
                findViewById(R.id.loadingBox).setVisibility(View.VISIBLE);
            }
        });

        mywebviewbox.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress is reported many times during a load, and only the final 100 switches
                // to the page.
                if(newProgress==100 && !isError){
                    mywebviewbox.setVisibility(View.VISIBLE);
                    findViewById(R.id.errorbox).setVisibility(View.GONE);
                    findViewById(R.id.loadingBox).setVisibility(View.GONE);
                }
            }
        });

        // 加载传入的url
        mywebviewbox.loadUrl(currentUrl);

        findViewById(R.id.errorbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("fuck","onClick: ");
                // The flag is cleared before reload so that the retried load can show the page
                // when it reaches 100.
                isError=false;
                mywebviewbox.reload();//重新请求网络
            }
        });
    }
}
