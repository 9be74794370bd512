/*
 * Opens the website screen under Robolectric and checks how its WebView client routes links,
 * recovers from load errors and reloads pages. open builds the activity with an optional
 * NAVIGATION_PAGE extra and runs it through setup, and client fetches the WebViewClient the screen
 * installed on its webView. Tests call that client's callbacks directly, as the WebView would,
 * then read what the shadows recorded: the last loaded URL, the next started activity, the latest
 * toast or the latest dialog.
 */
package com.ixlerel.dev14664.app721056;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The website screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
    private static final String START = "file:///android_asset/Website_1588615746_57c601a9ab/index.html";

    /**
     * setup() takes the activity through create, start and resume, so the web view has already
     * loaded its first page when this returns.
     */
    private ActivityController<Website_1588615746_57c601a9ab> open(String page) {
        Intent intent = new Intent();
        if (page != null) {
            intent.putExtra("com.ixlerel.dev14664.app721056.NAVIGATION_PAGE", page);
        }
        return Robolectric.buildActivity(Website_1588615746_57c601a9ab.class, intent).setup();
    }

    private static WebViewClient client(Website_1588615746_57c601a9ab screen) {
        return shadowOf(screen.webView).getWebViewClient();
    }

    @Test
    public void opensTheStartPageOrARequestedBundledPage() {
        // A null page gives the start page, and a relative page is resolved under the same asset
        // folder; the test expects a path that climbs out with .. to fall back to the start page.
        assertEquals(START, shadowOf(open(null).get().webView).getLastLoadedUrl());
        assertEquals("file:///android_asset/Website_1588615746_57c601a9ab/about.html",
                shadowOf(open("/about.html").get().webView).getLastLoadedUrl());
        assertEquals(START, shadowOf(open("/../../shared_prefs/x.xml").get().webView).getLastLoadedUrl());
    }

    @Test
    public void specialLinksGoToTheirAppsAndWebLinksStayInTheWebView() {
        Website_1588615746_57c601a9ab screen = open(null).get();
        WebViewClient client = client(screen);
        String[][] links = {
                {"tel://+1 555 0100", Intent.ACTION_DIAL, "tel:+15550100"},
                {"mailto:info@example.com", Intent.ACTION_VIEW, "mailto:info@example.com"},
                {"geo:0,0?q=Somewhere", Intent.ACTION_VIEW, "geo:0,0?q=Somewhere"},
                {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"},
                {"sms:+15550100?body=Hi", Intent.ACTION_SENDTO, "smsto:+15550100"},
                {"whatsapp://send?text=Hi", Intent.ACTION_VIEW, "whatsapp://send?text=Hi"},
        };
        for (String[] link : links) {
            assertTrue(link[0], client.shouldOverrideUrlLoading(screen.webView, link[0]));
            Intent started = shadowOf(screen.getApplication()).getNextStartedActivity();
            // When nothing was started, the latest toast text is compared instead, so the failure
            // message shows what the screen reported.
            assertEquals(link[0], link[1], started != null ? started.getAction() : ShadowToast.getTextOfLatestToast());
            assertEquals(link[0], Uri.parse(link[2]), started.getData());
            if (link[1].equals(Intent.ACTION_SENDTO)) {
                assertEquals("Hi", started.getStringExtra("sms_body"));
            }
        }
        // Returning false leaves ordinary web links for the WebView to load itself.
        assertFalse(client.shouldOverrideUrlLoading(screen.webView, "https://example.com/page"));
    }

    @Test
    public void aMissingAppGivesItsOwnToast() {
        Website_1588615746_57c601a9ab screen = open(null).get();
        // With activity checking on, a start with no matching activity throws
        // ActivityNotFoundException. The test expects an email link to get its own message, while
        // other schemes get a generic message that includes the URL.
        shadowOf(screen.getApplication()).checkActivities(true);
        client(screen).shouldOverrideUrlLoading(screen.webView, "mailto:info@example.com");
        assertEquals("No email client is set up", ShadowToast.getTextOfLatestToast());
        client(screen).shouldOverrideUrlLoading(screen.webView, "whatsapp://send");
        assertEquals("Failed to open whatsapp://send", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedCurrentPageOffersARetryThatReloadsIt() {
        Website_1588615746_57c601a9ab screen = open(null).get();
        WebViewClient client = client(screen);
        // onPageStarted sets the current page, so the error counts as a failure of that page: the
        // screen shows a dialog and blanks the view.
        client.onPageStarted(screen.webView, "https://example.com/", null);
        client.onReceivedError(screen.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.com/");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("about:blank", shadowOf(screen.webView).getLastLoadedUrl());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work the button posted run before the URL is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://example.com/", shadowOf(screen.webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsTheCurrentPage() {
        Website_1588615746_57c601a9ab screen = open(null).get();
        // Loading about:blank afterwards shows that refresh reloads the page last started, not the
        // last URL loaded.
        client(screen).onPageStarted(screen.webView, "https://example.com/a", null);
        screen.webView.loadUrl("about:blank");
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals("https://example.com/a", shadowOf(screen.webView).getLastLoadedUrl());
    }

    @Test
    public void backAfterTheRendererIsGoneIsLeftToTheScreen() {
        Website_1588615746_57c601a9ab screen = open(null).get();
        // After the renderer is gone, the test expects the screen to report BACK as handled.
        client(screen).onRenderProcessGone(screen.webView, null);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }
}
