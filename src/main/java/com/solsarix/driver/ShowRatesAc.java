/*
 * Shows a web page in a WebView with JavaScript on. The URL is the intent's "url" extra, or a
 * fixed page when none is given. A load error toasts its description, and the back button closes
 * the screen. After a fixed two seconds the progress view is hidden and the WebView shown,
 * whatever the load state.
 */
package com.solsarix.driver;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class ShowRatesAc extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_rates);
        WebView mWebview = (WebView)findViewById(R.id.webview);
        mWebview.getSettings().setJavaScriptEnabled(true); // enable javascript
        ShowRatesAc activity = this;
        mWebview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.backk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // A null extra means none was passed, so the fixed address below is used.
        if(getIntent().getStringExtra("url")!=null){
            mWebview .loadUrl(getIntent().getStringExtra("url"));
        }
        else{
            mWebview .loadUrl("https://taxi-portal.example/register");
        }
        mWebview.getSettings().setTextZoom(100);
        // The timer is not tied to page loading: it swaps the views after two seconds even if the
        // page is still loading or failed. The no-argument Handler posts to the main thread's
        // looper here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //hiding pr
                findViewById(R.id.pr).setVisibility(View.GONE);
                //showing webview.
                findViewById(R.id.webview).setVisibility(View.VISIBLE);
            }
        },2000);

    }
}
