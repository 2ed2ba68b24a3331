/*
 * Builds a fresh Html68110 activity for each test and calls the WebView's client, chrome client
 * and download listener directly, as the page would. Each test then checks what the shadow
 * reports: the last loaded URL, the number of goBack calls, the activity started from a link, the
 * latest toast or dialog, and whether the activity is finishing.
 */
package com.ValraDex.SurahAlKahf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The HTML screen: its page, refresh, back, links, load errors, geolocation and downloads. The
 * WebView is Robolectric's stand-in, so the test plays the page's part through the clients.
 */
@RunWith(RobolectricTestRunner.class)
public class Html68110Test {
    /**
     * The asset the activity loads during setup and loads again on refresh.
     */
    private static final String PAGE = "file:///android_asset/Html68110/index.html";
    private final Html68110 activity = Robolectric.buildActivity(Html68110.class).setup().get();
    private final WebView webView = activity.findViewById(R.id.webView1);
    private final ShadowWebView page = shadowOf(webView);
    /**
     * Read once after setup; every callback in these tests goes through this instance.
     */
    private final WebViewClient client = page.getWebViewClient();

    /**
     * Requires the client to take over the URL, then returns whatever activity the attempt
     * started.
     */
    private Intent follow(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Sends a full press, down then up, and idles so work the activity posts in response has run
     * before the checks.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensItsPageRefreshesItAndStepsBackThroughHistory() {
        assertEquals(PAGE, page.getLastLoadedUrl());
        client.onPageStarted(webView, PAGE, null);
        client.onPageFinished(webView, PAGE);
        // With history reported, back must step back in the WebView rather than leave the screen.
        page.setCanGoBack(true);
        pressBack();
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Without history, the same back press finishes the activity and the goBack count stays at
        // 1.
        page.setCanGoBack(false);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        assertEquals(PAGE, page.getLastLoadedUrl());
        pressBack();
        assertEquals(1, page.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesTheScreenOnceTheRendererIsLost() {
        // Returning true claims the renderer loss as handled, after which back leaves instead of
        // using the WebView.
        assertTrue(client.onRenderProcessGone(webView, null));
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linksOpenTheirApps() {
        // tel gives ACTION_DIAL with the same URI, sms gives ACTION_SENDTO, and the other schemes
        // give ACTION_VIEW.
        Intent dial = follow("tel:+15550100");
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:+15550100"), dial.getData());
        assertEquals(Intent.ACTION_VIEW, follow("mailto:info@example.com").getAction());
        assertEquals(Intent.ACTION_VIEW, follow("geo:21.4,39.8").getAction());
        assertEquals(Intent.ACTION_VIEW, follow("market://details?id=x").getAction());
        assertEquals(Intent.ACTION_VIEW, follow("vnd.youtube:abc").getAction());
        Intent sms = follow("sms:+15550100");
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(Intent.ACTION_VIEW, follow("andromo://screen/Podcast28959").getAction());
        // Plain http is not taken over, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1:8765/podcast.xml"));
    }

    @Test
    public void thePageAppLinkOpensThePodcastScreen() throws IOException {
        // Makes Robolectric resolve started intents against the manifest, so the link has to reach
        // a declared activity.
        shadowOf(activity.getApplication()).checkActivities(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView screens = main.findViewById(R.id.list);
        // Item 1 is About, which starts Html68110.
        screens.performItemClick(screens.getChildAt(1), 1, 1);
        Html68110 about = Robolectric.buildActivity(Html68110.class, shadowOf(main).getNextStartedActivity()).setup().get();
        WebView view = about.findViewById(R.id.webView1);
        // Takes the andromo link from the shipped asset HTML, so the test follows whatever link
        // the page really holds.
        Matcher link = Pattern.compile("href=\"(andromo:[^\"]+)\"").matcher(new String(
                about.getAssets().open("Html68110/index.html").readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(link.find());
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link.group(1)));
        Intent opened = shadowOf(about).getNextStartedActivity();
        // Resolving through the package manager checks that the manifest routes this intent to
        // Podcast28959.
        assertEquals(Podcast28959.class.getName(), about.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
    }

    @Test
    public void aMissingAppGivesItsToast() {
        // With activity checking on and nothing declared to handle these intents, each start fails
        // and the activity shows a toast chosen by scheme; an unknown andromo screen names the
        // URL.
        shadowOf(activity.getApplication()).checkActivities(true);
        follow("tel:+15550100");
        assertEquals("No dialer is available", ShadowToast.getTextOfLatestToast());
        follow("mailto:info@example.com");
        assertEquals("No email client is set up", ShadowToast.getTextOfLatestToast());
        follow("sms:+15550100");
        assertEquals("No app found to open the link", ShadowToast.getTextOfLatestToast());
        follow("andromo://screen/unknown");
        assertEquals("Failed to open andromo://screen/unknown", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPageThatFailsIsBlankedAndOffersRetry() {
        String failing = "http://127.0.0.1:8765/missing.html";
        client.onPageStarted(webView, failing, null);
        // After a host lookup error the page is replaced with about:blank and a retry dialog is
        // shown; its positive button loads the failing URL again.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", failing);
        assertEquals("about:blank", page.getLastLoadedUrl());
        // This is the support-library dialog, unlike the one Host.choose reads.
        AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(retry.isShowing());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(failing, page.getLastLoadedUrl());
    }

    @Test
    public void geolocationIsRefusedWhileItsSettingIsOff() {
        List<Boolean> answers = new ArrayList<>();
        // The callback records the allow flag it is given.
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://example.com",
                (origin, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false), answers);
        // The refusal comes without any runtime permission request.
        assertTrue(shadowOf(activity).getLastRequestedPermission() == null);
    }

    @Test
    public void aDownloadLinkGoesToAViewer() {
        // The listener downloads nothing; it passes the URL and MIME type to an ACTION_VIEW
        // intent.
        page.getDownloadListener().onDownloadStart("http://127.0.0.1:8765/episode1.wav", "", "", "audio/wav", 8044);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("audio/wav", viewer.getType());
        assertEquals(Uri.parse("http://127.0.0.1:8765/episode1.wav"), viewer.getData());
    }
}
