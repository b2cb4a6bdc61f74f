/*
 * Shows a page bundled in the app's assets in a WebView set up like Browser's, with the same
 * toolbar and popup actions and the same client callbacks for progress, address text, external
 * schemes and new windows. Its home action switches to Browser and finishes this activity. goLocal
 * reloads the local page and sets clearHistory, so onPageFinished drops the back stack. When
 * Config.ProVersion is false it loads an ad into adView; when true the view is hidden and no ad
 * request is made. Login, logout and the address bar preference act on the remote site and on
 * shared preferences as in Browser.
 */
package com.dalsavio.pro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Main extends Activity {

    WebView browser;
    ProgressBar progressBar;

    WebSettings websettings;
    SharedPreferences settings;
    SharedPreferences.Editor settingEditor;
    Boolean addressBarStatus;

    String filesDir;
    EditText addressBar;
    LinearLayout addressLayout;
    /**
     * True from onPageStarted until onPageFinished or progress 100; refresh chooses stop or reload
     * from it.
     */
    Boolean loadingUrl = false;
    Context context;
    final Activity activity = this;

    final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    /**
     * Set by goLocal; onPageFinished consumes it once so the reloaded local page becomes the only
     * history entry.
     */
    Boolean clearHistory = false;

    /**
     * adView comes from the layout in onCreate; adRequest is only built when ads are enabled.
     */
    AdView adView;
    AdRequest adRequest;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must run before this call.
        setContentView(R.layout.activity_main);

        filesDir = getFilesDir().getAbsolutePath();
        context = getApplicationContext();

        addressBar = findViewById(R.id.addressBar);
        progressBar = findViewById(R.id.progressBar);
        // Hidden until onPageStarted shows it for the first load.
        progressBar.setVisibility(View.GONE);
        addressLayout = findViewById(R.id.addressLayout);

        browser = findViewById(R.id.webView);
        websettings = browser.getSettings();

        // setWebContentsDebuggingEnabled exists only from API 19 (KITKAT).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // enable debug
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Clients are set before the first load so it already updates the progress and address
        // bars.
        browser.setWebViewClient(new myWebClient());
        browser.setWebChromeClient(new MyWebChromeClient());

        // enable javascript
        websettings.setJavaScriptEnabled(true);
        // enable cache
        websettings.setAppCacheEnabled(true);
        // open windows
        websettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Together with scripts opening windows, this sends new-window requests to
        // MyWebChromeClient.onCreateWindow.
        websettings.setSupportMultipleWindows(true);
        websettings.setUserAgentString(Config.userAgent);

        /* Scroll warp */
        websettings.setLoadWithOverviewMode(true);
        // Pages are laid out at their declared width and zoomed out to fit the screen.
        websettings.setUseWideViewPort(true);

        /* Scroll bar style */
        browser.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        browser.setScrollbarFadingEnabled(false);
        browser.setInitialScale(100);

        /* Enable on screen zooming scrolling */
        websettings.setBuiltInZoomControls(true);
        websettings.setDisplayZoomControls(false);
        websettings.setPluginState(WebSettings.PluginState.ON);

        // settings
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Hidden by default; the same key is written by toggleAddressBar in either activity.
        addressBarStatus = settings.getBoolean("addressBarStatus", false);
        showAddressBar();

        // Enter or D-pad center on key down loads the typed text as entered and consumes the
        // event; other keys and key-up events pass through to the field.
        addressBar.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        switch (keyCode) {
                            case KeyEvent.KEYCODE_DPAD_CENTER:
                            case KeyEvent.KEYCODE_ENTER:
                                browser.loadUrl(addressBar.getText().toString());
                                return true;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Looked up before the Pro check; with ProVersion true the view is hidden and never
        // loaded, so the lifecycle methods act on an empty view.
        adView = findViewById(R.id.adView);
        if (Config.ProVersion == true) {
            adView.setVisibility(View.GONE);
        }

        // The first page comes from the APK's assets, not from the network.
        browser.loadUrl("file:///android_asset/site/index.html");

        // The ad request is built and loaded only when ProVersion is false, after the page load
        // has started.
        if (Config.ProVersion != true) {
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history and falls through to the activity once there is
        // none.
        if (keyCode == KeyEvent.KEYCODE_BACK && browser.canGoBack()) {
            browser.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void goHome(View view) {
        home();
    }

    /**
     * Leaves for the remote site: destroys and hides the ad view, starts Browser and finishes this
     * activity so back from Browser does not return here. adView is used without a null check, so
     * activity_main must contain R.id.adView.
     */
    public void home() {
        hideKeyboard();
        adView.destroy();
        adView.setVisibility(View.GONE);
        Intent HomeIntent = new Intent(getBaseContext(), Browser.class);
        startActivity(HomeIntent);
        finish();
    }

    /**
     * Setting the flag after loadUrl still takes effect, because the load finishes in a later
     * onPageFinished callback, which then clears history behind the local page.
     */
    public void goLocal(View view) {
        browser.loadUrl("file:///android_asset/site/index.html");
        clearHistory = true;
    }

    public void goBack(View view) {
        back();
    }

    public void back() {
        hideKeyboard();
        if (browser.canGoBack()) {
            browser.goBack();
        }
    }

    public void goForward(View view) {
        forward();
    }

    public void forward() {
        hideKeyboard();
        if (browser.canGoForward()) {
            browser.goForward();
        }
    }

    public void goRefresh(View view) {
        refresh();
    }

    /**
     * A load in progress is stopped; otherwise the current page reloads.
     */
    public void refresh() {
        hideKeyboard();
        if (loadingUrl) {
            // stop loading
            browser.stopLoading();
        } else {
            // reload a page
            browser.reload();
        }
    }

    public void goLogin(View view) {
        login();
    }

    /**
     * Posts the saved credentials as a form body to Config.baseUrl, each passed through
     * Uri.encode; e.g. "a b&c" becomes a%20b%26c. Missing keys give empty strings and the post is
     * still sent.
     */
    public void login() {
        hideKeyboard();
        String username = settings.getString("username", "");
        String password = settings.getString("password", "");
        String post = "action=ProcessLogin&UserID=" + Uri.encode(username) + "&Password=" + Uri.encode(password) + "&LoginSession=1";
        browser.postUrl(Config.baseUrl, post.getBytes(UTF8_CHARSET));
    }

    public void goLogout(View view) {
        logout();
    }

    public void logout() {
        hideKeyboard();
        // Relies on Config.baseUrl ending in a slash so "logout" becomes a path under the site
        // root.
        browser.loadUrl(Config.baseUrl + "logout");
    }

    public void goSetting(View view) {
        setting();
    }

    public void setting() {
        hideKeyboard();
        // Setting opens on top; this activity stays in the back stack.
        Intent SettingIntent = new Intent(getBaseContext(), Setting.class);
        startActivity(SettingIntent);
    }

    public void goShow(View view) {
        toggleAddressBar();
        showAddressBar();
    }

    /**
     * Flips the flag, commits it synchronously so Browser reads the same value, applies it,
     * focuses the field when shown and then hides the keyboard.
     */
    public void toggleAddressBar() {
        addressBarStatus = !addressBarStatus;
        settingEditor = settings.edit();
        settingEditor.putBoolean("addressBarStatus", addressBarStatus);
        settingEditor.commit();
        showAddressBar();
        if (addressBarStatus == true) {
            // set focus to urlBar
            addressBar.requestFocus();
        }
        hideKeyboard();
    }

    public void showAddressBar() {
        if (addressBarStatus == true) {
            addressLayout.setVisibility(View.VISIBLE);
        } else {
            // GONE gives the row's space back to the WebView.
            addressLayout.setVisibility(View.GONE);
        }
        addressLayout.invalidate();
    }

    public void goUrl(View view) {
        hideKeyboard();
        // Loads the address text as typed, the same way as the Enter key handler.
        browser.loadUrl(addressBar.getText().toString());
    }

    //this is used to hide the keyboard
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The decor view's token covers the whole window, so the keyboard closes whichever view
        // has focus.
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Anchors the popup at the tapped icon; goHome here leaves for Browser, and every click is
     * consumed by returning true.
     */
    public void showMainMenu(View iconView) {
        PopupMenu popup = new PopupMenu(this, iconView);
        popup.getMenuInflater().inflate(R.menu.popupmenu,
                popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.goHome:
                        home();
                        break;
                    case R.id.goBack:
                        back();
                        break;
                    case R.id.goForward:
                        forward();
                        break;

                    case R.id.goLogin:
                        login();
                        break;
                    case R.id.goLogout:
                        logout();
                        break;
                    case R.id.goSetting:
                        setting();
                        break;
                    case R.id.goShow:
                        toggleAddressBar();
                        showAddressBar();
                        break;
                }
                return true;
            }
        });

        popup.show();
    }

    /**
     * Reached after onKeyDown finds no history; it closes the activity.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Ad calls are forwarded only when the view exists: pause before super.onPause, resume after
     * super.onResume, destroy before super.onDestroy.
     */
    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Returns the MD5 digest of s as lowercase hex, with each byte masked to 0–255 before
     * conversion, or an empty string if MD5 is unavailable.
     */
    public String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Per-load callbacks for the main WebView, sharing the progress bar, address field, loadingUrl
     * and clearHistory with the activity.
     */
    private class myWebClient extends WebViewClient {

        /**
         * Shows the bar at zero, shows the new URL and marks a load in progress for refresh.
         */
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            addressBar.setText(url);
            loadingUrl = true;
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Listed schemes go to another app through ACTION_VIEW; e.g. a geo: link opens a map app
         * and the page stays. If no app handles it, the error is logged and the URL loads in the
         * WebView like any other; true is returned in every case.
         */
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            if (
                    url.startsWith("geo:") ||
                    url.startsWith("mailto:") ||
                    url.startsWith("market:") ||
                    url.startsWith("whatsapp:") ||
                    url.startsWith("tg:") ||
                    url.startsWith("web+tg:")

            ) {
                // pass this url to external app
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    Log.e("ME", "Error with " + url + ": " + e.toString());
                }

            }
            // pass this url to webview

            view.loadUrl(url);
            return true;
        }

        public void onPageFinished(WebView view, String url) {
            // For the file: asset page the host is null, and the equals() checks below handle
            // that.
            final Uri uri = Uri.parse(url);
            String hostname = uri.getHost();

            progressBar.setProgress(0);
            progressBar.setVisibility(View.GONE);
            loadingUrl = false;
            addressBar.setText(url);
            Log.i("ME", "onPageFinished: " + url);

            // Reset before clearing so it acts once; clearing after this page finishes keeps only
            // this page in history.
            if (clearHistory) {
                clearHistory = false;
                browser.clearHistory();
                Log.i("ME", "clearHistory: " + url);
            }

            // For the two listed hosts, a script sets every element with the given class to full
            // width, swallowing its own errors.
            if (
                    "m.facebook.com".equals(hostname) ||
                    "www.facebook.com".equals(hostname)
            ) {
                // Full width Facebook
                String javascript = "javascript:  try{ var divs = document.querySelectorAll('._4g34'); for(var i = 0; i < divs.length; i++) { divs[i].style.width='100%'; } }catch(e){}";
                // evaluateJavascript exists from API 19; older versions run the script as a
                // javascript: URL.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    view.loadUrl(javascript);
                } else {
                    browser.evaluateJavascript(javascript, null);
                }
            }
            super.onPageFinished(view, url);
        }

        /**
         * Shows the error description as a long toast.
         */
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getApplicationContext(), description, Toast.LENGTH_LONG).show();
        }
    }

    private class MyWebChromeClient extends WebChromeClient
    {
        /**
         * A child WebView is created and handed back through the transport, which must be set
         * before sendToTarget. Its client opens any URL it is asked to load in an external app, so
         * new windows leave this activity.
         */
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
        {
            WebView newWebView = new WebView(Main.this);
            view.addView(newWebView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();

            newWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView customView, String url) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                    return true;
                }
            });
            return true;
        }

        /**
         * At 100 this clears loadingUrl and hides the bar, matching onPageFinished.
         */
        public void onProgressChanged(WebView view, int progress) {
            progressBar.setProgress(progress);
            if (progress == 100) {
                loadingUrl = false;
                progressBar.setProgress(0);
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
