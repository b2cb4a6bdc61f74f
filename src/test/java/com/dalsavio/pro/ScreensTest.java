/*
 * Runs one set of Robolectric tests against both the Main and Browser activities, each paired by
 * screens() with the URL it must load first. Before every test, start() builds a fresh activity,
 * finds its WebView and pulls out the RecordingWebView shadow. The tests then drive the screen
 * through click, menu and backKey or call the WebView's clients directly. They check what the
 * shadow recorded (loads, posts, reloads, stops, history moves, scripts), the intents started,
 * view visibility and the default SharedPreferences. Where the two screens act differently (Home,
 * Local, startup views), a test branches on screen.
 */
package com.dalsavio.pro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Each job of both screens, driven as a user does: toolbar buttons, the popup menu, keys and the WebView's clients.
@RunWith(ParameterizedRobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = ScreensTest.RecordingWebView.class)
public class ScreensTest {

    /**
     * Asset page that Main is expected to show at startup and after Local; it is Main's row in
     * screens().
     */
    static final String LOCAL = "file:///android_asset/site/index.html";

    // Robolectric's WebView records neither postUrl nor stopLoading
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Only the latest postUrl call is kept; it stays null until the activity posts.
         */
        String postedUrl;
        /**
         * The body is decoded as UTF-8 so a test can compare the form-encoded text as a plain
         * string.
         */
        String postedData;
        /**
         * Counts every stopLoading call made on this WebView since the activity was built.
         */
        int stops;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = new String(data, StandardCharsets.UTF_8);
        }

        @Implementation
        protected void stopLoading() {
            stops++;
        }
    }

    /**
     * Each row is passed to the constructor in the order name, class, start URL; "{0}" labels each
     * run "Main" or "Browser".
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][]{{"Main", Main.class, LOCAL}, {"Browser", Browser.class, Config.homeUrl}});
    }

    final Class<? extends Activity> screen;
    final String startUrl;
    Activity activity;
    WebView webView;
    RecordingWebView web;

    /**
     * The name is only used by the runner's label and is not stored.
     */
    public ScreensTest(String name, Class<? extends Activity> screen, String startUrl) {
        this.screen = screen;
        this.startUrl = startUrl;
    }

    /**
     * JUnit calls this before each test, and some tests call it again to rebuild the activity.
     * setup() takes the activity through create, start and resume. SharedPreferences written
     * earlier in the test survive the rebuild.
     */
    @Before
    public void start() {
        activity = Robolectric.buildActivity(screen).setup().get();
        webView = activity.findViewById(R.id.webView);
        web = Shadow.extract(webView);
    }

    void click(String word) {
        ArrayList<View> found = new ArrayList<>();
        // The text match is a case-insensitive containment, so the first Button whose text
        // contains the word is clicked.
        activity.getWindow().getDecorView().findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                view.performClick();
                return;
            }
        }
        // Fails the test with the missing word rather than silently doing nothing.
        throw new AssertionError("no button " + word);
    }

    /**
     * Opens the popup through the Menu button, takes the popup most recently shown and runs the
     * item with this id as if it were tapped. The popup is returned so a test can check it.
     */
    PopupMenu menu(int item) {
        click("Menu");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        popup.getMenu().performIdentifierAction(item, 0);
        return popup;
    }

    WebViewClient client() {
        return web.getWebViewClient();
    }

    WebChromeClient chrome() {
        return web.getWebChromeClient();
    }

    /**
     * Sends both halves of a key press, so the activity sees a full press whichever event it
     * handles.
     */
    void backKey() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    Intent nextStarted() {
        // Each call takes one intent off the queue of started activities and returns null once the
        // queue is empty.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void startsOnItsSite() {
        // Main expects LOCAL and Browser expects Config.homeUrl. Only Main is checked for hidden
        // progress and ad views.
        assertEquals(startUrl, web.getLastLoadedUrl());
        if (screen == Main.class) {
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        }
    }

    @Test
    public void showsAddressBarAsSaved() {
        View bar = activity.findViewById(R.id.addressLayout);
        assertEquals(View.GONE, bar.getVisibility());
        menu(R.id.goShow);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The visible state is stored under "addressBarStatus", and the rebuild below reads it
        // back.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("addressBarStatus", false));

        start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.addressLayout).getVisibility());
        menu(R.id.goShow);
        assertEquals(View.GONE, activity.findViewById(R.id.addressLayout).getVisibility());
    }

    @Test
    public void goesToTypedUrl() {
        menu(R.id.goShow);
        EditText addressBar = activity.findViewById(R.id.addressBar);
        addressBar.setText("https://typed.example/one");
        click("Go");
        assertEquals("https://typed.example/one", web.getLastLoadedUrl());

        addressBar.setText("https://typed.example/two");
        addressBar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("https://typed.example/two", web.getLastLoadedUrl());
    }

    @Test
    public void movesBackAndForwardThroughHistory() {
        click("Back");
        click("Forward");
        // With empty history both buttons must do nothing, so the two invocation counts sum to 0.
        assertEquals(0, web.getGoBackInvocations() + web.getGoForwardInvocations());

        web.pushEntryToHistory("https://page.example/a");
        web.pushEntryToHistory("https://page.example/b");
        // With history a then b the current page is b. Back moves to a and Forward returns to b.
        click("Back");
        assertEquals("https://page.example/a", webView.getOriginalUrl());
        click("Forward");
        assertEquals("https://page.example/b", webView.getOriginalUrl());
    }

    @Test
    public void refreshReloadsOrStopsLoading() {
        click("Refresh");
        assertEquals(1, web.getReloadInvocations());

        client().onPageStarted(webView, "https://page.example/slow", null);
        click("Refresh");
        assertEquals(1, web.stops);
        assertEquals(1, web.getReloadInvocations());

        client().onPageFinished(webView, "https://page.example/slow");
        click("Refresh");
        assertEquals(2, web.getReloadInvocations());
    }

    @Test
    public void homeOpensOnlineSite() {
        // Loading another URL first means the Browser assertion cannot pass on the startup load of
        // Config.homeUrl alone.
        webView.loadUrl("https://elsewhere.example/");
        click("Home");
        if (screen == Main.class) {
            assertEquals(Browser.class.getName(), nextStarted().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } else {
            assertEquals(Config.homeUrl, web.getLastLoadedUrl());
        }
    }

    @Test
    public void localOpensLocalSite() {
        webView.loadUrl("https://elsewhere.example/");
        click("Local");
        if (screen == Main.class) {
            assertEquals(LOCAL, web.getLastLoadedUrl());
            // Main clears history only once the local page has finished, not when the load begins.
            assertFalse(web.wasClearHistoryCalled());
            client().onPageFinished(webView, LOCAL);
            assertTrue(web.wasClearHistoryCalled());
        } else {
            assertEquals(Main.class.getName(), nextStarted().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void loginPostsSavedNameAndPassword() {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("username", "Ann & Bo").putString("password", "p=1 2").commit();
        menu(R.id.goLogin);
        assertEquals(Config.baseUrl, web.postedUrl);
        // Worked example of the encoding: "Ann & Bo" becomes "Ann%20%26%20Bo" and "p=1 2" becomes
        // "p%3D1%202". A space becomes %20 rather than +.
        assertEquals("action=ProcessLogin&UserID=Ann%20%26%20Bo&Password=p%3D1%202&LoginSession=1", web.postedData);
    }

    @Test
    public void logoutLoadsLogoutPage() {
        menu(R.id.goLogout);
        assertEquals(Config.baseUrl + "logout", web.getLastLoadedUrl());
    }

    @Test
    public void settingKeepsWhatLoginPosts() {
        menu(R.id.goSetting);
        // Builds Setting from the intent the menu item started. Position 0 must be the name
        // preference and position 1 the password preference.
        Setting setting = Robolectric.buildActivity(Setting.class, nextStarted()).setup().get();
        enter(setting, 0, "ann");
        enter(setting, 1, "secret");
        menu(R.id.goLogin);
        assertEquals("action=ProcessLogin&UserID=ann&Password=secret&LoginSession=1", web.postedData);
    }

    // taps the preference at this position, types into its dialog and presses OK
    @SuppressWarnings("deprecation")
    static void enter(Setting setting, int position, String text) {
        // Tapping the list row opens the preference's dialog. The position doubles as the row id.
        setting.getListView().performItemClick(null, position, position);
        EditTextPreference preference = (EditTextPreference) setting.getPreferenceScreen().getPreference(position);
        preference.getEditText().setText(text);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run the work the OK click posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void menuShowsAndRunsItsItems() {
        web.pushEntryToHistory("https://page.example/a");
        web.pushEntryToHistory("https://page.example/b");
        PopupMenu popup = menu(R.id.goBack);
        assertTrue(shadowOf(popup).isShowing());
        // The popup must hold exactly 7 items.
        assertEquals(7, popup.getMenu().size());
        assertEquals("https://page.example/a", webView.getOriginalUrl());
        menu(R.id.goForward);
        assertEquals("https://page.example/b", webView.getOriginalUrl());
        menu(R.id.goHome);
        if (screen == Main.class) {
            assertEquals(Browser.class.getName(), nextStarted().getComponent().getClassName());
        } else {
            assertEquals(Config.homeUrl, web.getLastLoadedUrl());
        }

        // on a touch screen no button keeps focus
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        // The activity is rebuilt so it is created while touch mode is on.
        start();
        menu(R.id.goLogout);
        assertEquals(Config.baseUrl + "logout", web.getLastLoadedUrl());
    }

    @Test
    public void linksGoToOtherAppsOrLoadHere() {
        for (String url : new String[]{"geo:0,0", "mailto:a@b.example", "market://details?id=x", "whatsapp://send", "tg://msg", "web+tg://msg"}) {
            // Each of these non-web schemes must be claimed by the client and handed to another
            // app through an ACTION_VIEW intent that carries the same URL.
            assertTrue(client().shouldOverrideUrlLoading(webView, url));
            Intent intent = nextStarted();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        // A web URL is also claimed, but it is loaded in this WebView and no intent is started.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://page.example/next"));
        assertNull(nextStarted());
        assertEquals("https://page.example/next", web.getLastLoadedUrl());
    }

    @Test
    public void showsPageProgress() {
        ProgressBar progressBar = activity.findViewById(R.id.progressBar);
        EditText addressBar = activity.findViewById(R.id.addressBar);
        client().onPageStarted(webView, "https://page.example/p", null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals("https://page.example/p", addressBar.getText().toString());
        // Progress values go straight to the bar, and 100 hides it.
        chrome().onProgressChanged(webView, 40);
        assertEquals(40, progressBar.getProgress());
        chrome().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progressBar.getVisibility());

        client().onPageStarted(webView, "https://page.example/q", null);
        client().onPageFinished(webView, "https://page.example/q");
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals("https://page.example/q", addressBar.getText().toString());
        // An ordinary page gets no script. A page on the host used below gets one that contains
        // the marker checked.
        assertNull(web.getLastEvaluatedJavascript());

        client().onPageFinished(webView, "https://m.facebook.com/page");
        assertTrue(web.getLastEvaluatedJavascript().contains("_4g34"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void loadErrorShowsToast() {
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", "https://gone.example/");
        // The toast shows the error description exactly as passed.
        assertEquals("net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newWindowOpensItsLinkInAnotherApp() {
        // the engine takes the new window from the message that the app sends back
        WebView[] opened = new WebView[1];
        // The Handler stands in for the web engine. Its callback keeps the WebView that the
        // activity put into the transport and reports the message as handled only when one was
        // set.
        Handler engine = new Handler(Looper.getMainLooper(), m -> (opened[0] = ((WebView.WebViewTransport) m.obj).getWebView()) != null);
        // onCreateWindow must return true and send the message back to the engine. idleMainLooper
        // then delivers it.
        assertTrue(chrome().onCreateWindow(webView, false, true, Message.obtain(engine, 0, webView.new WebViewTransport())));
        ShadowLooper.idleMainLooper();
        WebView window = opened[0];
        // The new window's client must send its first link to another app rather than load it.
        assertTrue(shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://popup.example/"));
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://popup.example/", intent.getDataString());
    }

    @Test
    public void backKeyGoesBackOrCloses() {
        web.pushEntryToHistory("https://page.example/a");
        web.pushEntryToHistory("https://page.example/b");
        // The first press steps back to a and keeps the activity. The second finds no history left
        // and finishes it.
        backKey();
        assertEquals("https://page.example/a", webView.getOriginalUrl());
        assertFalse(activity.isFinishing());

        backKey();
        assertTrue(activity.isFinishing());
    }
}
