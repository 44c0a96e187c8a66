/*
 * Shows a WebView that loads AppConfig.webUrl inside a black RelativeLayout. onCreate sets the
 * layout and calls postRedraw, which waits 100 ms on a background thread and then messages
 * redrawHandler so that layoutWebView runs on the UI thread. When scaleToScreen is set,
 * layoutWebView waits for a measured layout height, stores the size in AppConfig, picks one of
 * three base sizes, scales it to fit, and appends the size name to the URL. Otherwise it loads the
 * plain URL with the built-in zoom controls.
 */
package com.evredex.other;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.evredex.R;
import com.evredex.model.AppConfig;

public class WebPage extends Activity {
    /**
     * Static, so every instance shares it; each layoutWebView call reads it to choose between the
     * scaled layout and the zoomable layout.
     */
    public static boolean scaleToScreen = false;

    /**
     * Created on the UI thread during field setup, so handleMessage runs there and may touch
     * views; any message triggers a relayout, whatever its what value.
     */
    private final Handler redrawHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            layoutWebView();
        }
    };

    /**
     * Sleeping on a separate thread leaves the UI thread free to measure the layout, and the
     * handler message brings the view work back to the UI thread.
     */
    private void postRedraw() {
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(100);
                    redrawHandler.sendEmptyMessage(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void layoutWebView() {
        String selectedSize = "medium";
        int baseWidth = 510;
        int baseHeight = 680;
        if (scaleToScreen) {
            View mainLayout = findViewById(R.id.relativeLayout1);
            int screenHeight = mainLayout.getHeight();
            int screenWidth = mainLayout.getWidth();
            if (screenHeight == 0) {
                // Layout not measured yet, try again shortly
                postRedraw();
                return;
            }
            AppConfig.screenHeight = screenHeight;
            AppConfig.screenWidth = screenWidth;
            int scaleX, scaleY;
            // The largest tier whose base fits both dimensions is chosen; e.g. 800x1280 fails the
            // first test because 800 is below 900, so it takes the medium tier.
            if ((AppConfig.screenHeight >= 1200) && (AppConfig.screenWidth >= 900)) {
                selectedSize = "large";
                baseWidth = 900;
                baseHeight = 1200;
                scaleX = (AppConfig.screenWidth * 100) / baseWidth;
                scaleY = (AppConfig.screenHeight * 100) / baseHeight;
            } else if ((AppConfig.screenHeight >= 680) && (AppConfig.screenWidth >= 510)) {
                selectedSize = "medium";
                baseWidth = 510;
                baseHeight = 680;
                scaleX = (AppConfig.screenWidth * 100) / baseWidth;
                scaleY = (AppConfig.screenHeight * 100) / baseHeight;
            } else {
                // Any screen narrower than 510 or shorter than 680 lands here, and its scale may
                // fall below 100.
                selectedSize = "small";
                baseWidth = 300;
                baseHeight = 400;
                scaleX = (AppConfig.screenWidth * 100) / baseWidth;
                scaleY = (AppConfig.screenHeight * 100) / baseHeight;
            }
            // Scale is a whole percent taken from the tighter axis. For 800x1280 on medium, scaleX
            // = 80000/510 = 156 and scaleY = 128000/680 = 188, so scale is 156 and the view
            // becomes 795 by 1060, keeping the base aspect ratio.
            int scale = Math.min(scaleX, scaleY);
            int newWidth = (baseWidth * scale) / 100;
            int newHeight = (baseHeight * scale) / 100;
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(newWidth, newHeight);
            // Centering leaves black borders on the axis that has room to spare.
            p.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            // The size name is appended with no separator, e.g. webUrl followed by "large".
            String newUrl = AppConfig.webUrl + selectedSize;
            mainLayout.setBackgroundColor(Color.BLACK);
            WebView webView = (WebView) findViewById(R.id.webView);
            webView.setLayoutParams(p);
            try {
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setJavaScriptEnabled(true);
                // setInitialScale takes a percentage, the same unit as scale, so the page is drawn
                // at the same factor as the enlarged view.
                webView.setInitialScale(scale);
                webView.loadUrl(newUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            View mainLayout = findViewById(R.id.relativeLayout1);
            mainLayout.setBackgroundColor(Color.BLACK);
            WebView webView = (WebView) findViewById(R.id.webView);
            try {
                webView.getSettings().setLoadsImagesAutomatically(true);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true);
                webView.loadUrl(AppConfig.webUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AppConfig.modeInvalid == 0) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.web_page);
        // No layout pass has run yet at this point, so layout is deferred; with scaleToScreen, a
        // zero height keeps re-posting every 100 ms until the layout is measured.
        postRedraw();
    }
}
