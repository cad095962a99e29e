/*
 * Loads a payment page for the current driver into a WebView. onCreate starts a background thread;
 * that thread posts a daily token and the driver id to a fixed portal endpoint and stores the
 * returned HTML in pageHtml. It then hands display back to the UI thread. The token comes from
 * today's date through md5, so it changes once per calendar day. After the HTML is loaded, the
 * progress view stays visible for two more seconds before the WebView is shown.
 */
package com.solsarix.driver;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Payment2Activity extends AppCompatActivity {
    /**
     * Written by the worker thread in postPay and read on the UI thread in displayWeb; postPay
     * assigns it before calling displayWeb.
     */
    String pageHtml;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment2);

        WebView mWebview;

        mWebview  = (WebView) findViewById(R.id.webview);
        // JavaScript is enabled before any content is loaded, so scripts in the returned page can
        // run.
        mWebview.getSettings().setJavaScriptEnabled(true);

        Thread tt;
        // The post runs off the main thread because Android rejects network calls made on the UI
        // thread.
        tt  =  new Thread(new Runnable() {
            @Override
            public void run() {
                    postPay();
            }
        });
        tt.start();
    }

    private void postPay() {
        List<Pair<String, String>> requestData = new ArrayList<>();
        String api = "https://driver-portal.example/driver/payment/portal";

        Calendar c = Calendar.getInstance();
        System.out.println("Current time => " + c.getTime());
        // This pattern gives eight digits (year, month, day) in the device's local time zone, so
        // the token changes at local midnight.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String formattedDate = df.format(c.getTime());
        requestData.add(new Pair<>("token", getToken(formattedDate)));

        requestData.add(new Pair<String, String>("driver_id", DriverDetails.getId(this)));

        // The return value of Utilities.postDataText becomes the page body shown by displayWeb.
        pageHtml = Utilities.postDataText(this, api, requestData);
        Log.e("JO", ":" +pageHtml);

        displayWeb();
    }
    private void displayWeb(){
        runOnUiThread(new Runnable(){
            public void run() {
                WebView mWebView = (WebView) findViewById(R.id.webview);
                // The encoding argument is null, so only the MIME type is given for the raw HTML
                // string.
                mWebView.loadData(pageHtml, "text/html", null);


                // This Handler is created on the UI thread, so the delayed runnable runs on the
                // main looper two seconds after the page starts loading.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                findViewById(R.id.pr).setVisibility(View.GONE);
                                findViewById(R.id.webview).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, 2000);
            }});
    }

    // The token is the MD5 hex digest of the current date (yyyyMMdd)
    private String getToken(String formattedDate) {
        Log.e("gotdate", ":"+formattedDate);
        return  md5(formattedDate);
    }


    /**
     * Hashes the default-charset bytes of s with MD5 and returns the digest as lowercase hex, two
     * characters per byte, 32 in all. If the MD5 algorithm is unavailable, the exception is
     * printed and the empty initial value is returned.
     */
    public static final String md5(final String s) {
        final String MD5 = "MD5";
        String pass="";
        try {
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF stops sign extension: byte -1 becomes "ff", not "ffffffff". A
                // byte of 0x0A gives "a", which the loop below pads to "0a".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            pass = hexString.toString();


        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return pass;
    }

}
