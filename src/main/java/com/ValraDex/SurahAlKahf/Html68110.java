/*
 * Shows an HTML page in a WebView, with a toolbar, a refresh menu item and a content ad, and
 * decides where each link the page follows should go. onCreate sets up the WebView and attaches
 * two clients. GeoChromeClient handles database quota and location prompts; PageWebViewClient
 * handles page events, errors and URL routing. It then loads an asset page named by an intent
 * extra, the saved state, or a default URL from resources. The clients share activity fields:
 * PageWebViewClient sets loading and lastUrl, which drive the refresh animation, the refresh
 * action and error detection. GeoChromeClient parks a location callback in pendingGeoCallback and
 * pendingGeoOrigin until onRequestPermissionsResult answers it.
 */
package com.ValraDex.SurahAlKahf;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html68110 extends AndromoActivity {
    /**
     * Both permissions are requested together under request code 1, and onRequestPermissionsResult
     * answers a pending web prompt only for that code.
     */
    private static String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Shared by every instance; isParentReachable asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
    /**
     * Assigned in onCreate and set back to null in onRenderProcessGone, which is why the
     * lifecycle, key and menu handlers check it for null.
     */
    WebView webView;
    /**
     * -1 means not yet resolved; onCreate fetches it from ThemeColors only in that case.
     */
    int themeId = -1;
    /**
     * Stays null until onCreateOptionsMenu runs, so the code that expands or collapses it checks
     * for null first.
     */
    MenuItem refreshItem;
    /**
     * URL of the most recent page start other than about:blank. Refresh and Retry reload it, and
     * handleLoadError compares against it to tell a failed main page from a failed sub-resource.
     */
    private String lastUrl;
    /**
     * True between onResume and onPause; the connection error dialog is only shown while it is
     * true.
     */
    private boolean resumed;
    private int requestCode = -1;
    /**
     * When true, sms and smsto links skip their own branch in handleUrl and reach the external
     * branch, and non-local links are opened outside the WebView.
     */
    private boolean openExternally = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished, so a menu built while a page is loading
     * can start the animation at once.
     */
    private boolean loading = false;
    /**
     * Gates both the WebView geolocation setting in onCreate and the answer given to page location
     * prompts; no code in this class assigns it after its initializer.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives all five zoom and viewport settings applied in onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * Together with pendingGeoOrigin, holds a page's location prompt while the system request or
     * the rationale dialog is open.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    // Calls a no-argument WebView method by name, ignoring it when unavailable.
    private void invokeWebViewMethod(String name) {
        if (this.webView != null) {
            try {
                // getMethod finds only public methods that take no parameters, so any other name
                // is silently skipped as well.
                Method method = WebView.class.getMethod(name);
                method.invoke(this.webView);
            } catch (NoSuchMethodException ignored) {
            } catch (IllegalAccessException ignored) {
            } catch (InvocationTargetException ignored) {
            }

        }
    }

    protected final void startRefreshAnimation() {
        if (this.refreshItem != null) {
            // An expanded action view on the refresh item is the loading indicator; onPageFinished
            // collapses it.
            MenuItemCompat.expandActionView(this.refreshItem);
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Html68110_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Resolved once per instance, before any view work.
        if (this.themeId == -1) {
            this.themeId = ThemeColors.getThemeId(this);
        }

        this.setToolbarTitle(R.string.Html68110_activity_title);
        // Creates the CookieSyncManager instance that onPause, onResume and onPageFinished later
        // reach through getInstance, so it must run before them.
        CookieSyncManager.createInstance(this);
        this.webView = this.findViewById(R.id.webView1);
        this.webView.setWebChromeClient(new GeoChromeClient());
        if (this.geolocationEnabled) {
            this.webView.getSettings().setGeolocationEnabled(true);
        }

        this.webView.setWebViewClient(new PageWebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setLightTouchEnabled(true);
        this.webView.getSettings().setDatabaseEnabled(true);
        // The database directory is built from the package name, for example
        // /data/data/<package>/databases/.
        String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
        this.webView.getSettings().setDatabasePath(databasePath);
        this.webView.getSettings().setDomStorageEnabled(true);
        // setMixedContentMode and the third-party cookie setting need API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(this.webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            this.webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        // With zoomEnabled true the page opens zoomed out over a wide viewport and supports pinch
        // zoom, while setDisplayZoomControls(false) hides the on-screen buttons.
        this.webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
        this.webView.getSettings().setDisplayZoomControls(false);
        this.webView.getSettings().setSupportZoom(this.zoomEnabled);
        this.webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
        this.webView.getSettings().setUseWideViewPort(this.zoomEnabled);
        // Downloads are handed to another app. First an ACTION_VIEW intent carrying the reported
        // MIME type is tried; if no activity takes it, IntentHelper.openExternalUrl receives the
        // raw URL.
        this.webView.setDownloadListener(new DownloadListener() {
            @Override
            public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                viewIntent.setDataAndType(Uri.parse(url), mimeType);

                try {
                    Html68110.this.startActivity(viewIntent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openExternalUrl(Html68110.this.webView.getContext(), url);
                }

            }
        });
        String page = "";
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra gives null when the extra is absent; the null check below covers
            // that.
            page = intent.getStringExtra("com.ValraDex.SurahAlKahf.NAVIGATION_PAGE");
        }

        if (page != null && !page.equals("")) {
            this.webView.loadUrl("file:///android_asset/Html68110" + page);
        } else if (savedInstanceState != null) {
            this.webView.restoreState(savedInstanceState);
        } else {
            this.webView.loadUrl(this.getString(R.string.Html68110_webview_content));
        }

        // The same ad load is repeated in onDelayedAdLoad when the base class asks for it.
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);
        // Kept so page callbacks can animate the item later.
        this.refreshItem = menu.findItem(R.id.refresh);
        // A page may already have started before the menu exists, so the animation is started here
        // to catch up.
        if (this.loading) {
            this.startRefreshAnimation();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, this.findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK steps back through WebView history first and leaves the activity when there is no
        // history, or no WebView after its renderer was lost.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.webView != null && this.webView.canGoBack()) {
            this.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh loads lastUrl rather than the current page. After an error has replaced the page
        // with about:blank, it therefore retries the failed URL. reload() is used only before any
        // page has started.
        if (item.getItemId() == R.id.refresh) {
            if (this.webView != null) {
                if (this.lastUrl != null) {
                    this.webView.loadUrl(this.lastUrl);
                } else {
                    this.webView.reload();
                }
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing goes through reflection, so a WebView lacking the method, or a null WebView,
        // just skips it.
        this.invokeWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes, or results arriving with no prompt pending, are passed to the base
        // class.
        if (requestCode != 1 || this.pendingGeoCallback == null || this.pendingGeoOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            // An empty result array, as from a cancelled request, counts as denied. Any entry
            // other than PERMISSION_GRANTED also denies.
            boolean allGranted = false;
            if (grantResults.length > 0) {
                allGranted = true;
                int count = grantResults.length;

                for (int index = 0; index < count; ++index) {
                    int result = grantResults[index];
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }
            }

            // Example: grantResults {GRANTED, DENIED} stops at the second entry and denies. The
            // final false asks the WebView not to retain the decision, so the page is prompted
            // again next time.
            this.pendingGeoCallback.invoke(this.pendingGeoOrigin, allGranted, false);
            // Cleared so a later permission result cannot answer the same prompt twice.
            this.pendingGeoCallback = null;
            this.pendingGeoOrigin = null;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        this.invokeWebViewMethod("onResume");
        // Cookie syncing runs only while the activity is resumed; onPause stops it.
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The WebView's state is skipped when the WebView was destroyed after losing its renderer.
        if (this.webView != null) {
            this.webView.saveState(outState);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.webview_main);
    }

    /**
     * Answers WebView requests for more database storage and for the device location. A location
     * prompt is granted at once only when both runtime permissions are already held. Otherwise it
     * is deferred through a system permission request or a rationale dialog.
     */
    final class GeoChromeClient extends WebChromeClient {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // The new quota is twice the estimated size; an estimate of 5 MB gives a 10 MB quota.
            quotaUpdater.updateQuota(estimatedSize * 2L);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // With geolocation disabled every origin is denied immediately.
            if (Html68110.this.geolocationEnabled) {
                Activity activity = Html68110.this;
                // Missing either permission defers the answer; holding both grants the origin
                // straight away below.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    Html68110.this.pendingGeoCallback = callback;
                    Html68110.this.pendingGeoOrigin = origin;
                    // When no rationale is due for either permission, the system request is made
                    // directly. Otherwise a dialog with the location_permission_request text is
                    // shown first.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(activity, Html68110.locationPermissions, 1);
                    } else {
                        String message = Html68110.this.getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons: BUTTON_NEGATIVE denies the
                                // origin and BUTTON_POSITIVE starts the system permission request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Html68110.this.pendingGeoCallback.invoke(Html68110.this.pendingGeoOrigin, false, false);
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html68110.this, Html68110.locationPermissions, 1);
                                    default:
                                }
                            }
                        };
                        // Backing out of the dialog or touching outside it denies the origin, just
                        // like the cancel button.
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Html68110.this.pendingGeoCallback.invoke(Html68110.this.pendingGeoOrigin, false, false);
                            }
                        };
                        (new AlertDialog.Builder(Html68110.this)).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
                    }

                    // Returns with the callback still pending; the dialog or
                    // onRequestPermissionsResult answers it later.
                    return;
                }

                callback.invoke(origin, true, false);
            } else {
                callback.invoke(origin, false, false);
            }

        }
    }

    /**
     * Tracks page loading for the refresh indicator and lastUrl. It turns failed main-page loads
     * into a blank page with a retry dialog, and decides per URL whether the WebView loads it or
     * another app handles it.
     */
    final class PageWebViewClient extends WebViewClient {
        /**
         * The last URL this client let through or sent elsewhere; it is replayed when navigation
         * reaches about:blank.
         */
        String lastRequestedUrl;

        private PageWebViewClient() {
            this.lastRequestedUrl = "";
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            Html68110.this.loading = false;
            if (Html68110.this.refreshItem != null) {
                MenuItemCompat.collapseActionView(Html68110.this.refreshItem);
            }

            // Flushes cookies after each finished page.
            CookieSyncManager.getInstance().sync();
            // After the blank placeholder from handleLoadError finishes, the history is cleared.
            // canGoBack then returns false, so Back in onKeyDown leaves the activity.
            if (url.equals("about:blank")) {
                view.clearHistory();
            }

        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The blank placeholder is not stored, so refresh and Retry still target the page that
            // failed.
            if (!url.equals("about:blank")) {
                Html68110.this.lastUrl = url;
            }

            Html68110.this.loading = true;
            Html68110.this.startRefreshAnimation();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            this.handleLoadError(view, failingUrl);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Both error overloads pass only the failing URL to handleLoadError.
            this.handleLoadError(view, request.getUrl().toString());
        }

        @Override
        public final boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            if (Html68110.this.webView != null) {
                // The dead WebView is destroyed and dropped. Returning true reports the renderer
                // loss as handled, and the null checks elsewhere then skip WebView work.
                Html68110.this.webView.destroy();
                Html68110.this.webView = null;
            }

            return true;
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Both shouldOverrideUrlLoading overloads route through handleUrl; true cancels the
            // WebView load.
            return this.handleUrl(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is recorded and the navigation is cancelled.
            if (url != null && !url.equals("")) {
                return this.handleUrl(view, Uri.parse(url));
            } else {
                this.lastRequestedUrl = url;
                return true;
            }
        }

        // Replaces a failed main page with a blank one and offers to retry.
        private void handleLoadError(final WebView view, String url) {
            // Only an error on the current main page's URL counts; errors for other resources on
            // the page are ignored.
            if (Html68110.this.lastUrl != null && Html68110.this.lastUrl.equals(url)) {
                view.loadUrl("about:blank");
                // The dialog is skipped when the activity is paused or finishing, leaving just the
                // blank page.
                if (Html68110.this.resumed && !Html68110.this.isFinishing()) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Html68110.this);
                    alertBuilder.setTitle("No Internet connection");
                    alertBuilder.setMessage("Please check your connection and try again.");
                    alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            if (Html68110.this.lastUrl != null) {
                                // lastUrl still holds the failed URL, since about:blank is never
                                // stored, so Retry reloads it.
                                view.loadUrl(Html68110.this.lastUrl);
                            }

                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertBuilder.create().show();
                }
            }

        }

        /**
         * Returns true when the URL was consumed, either opened by another app or answered with a
         * toast, and false to let the WebView load it. Schemes are tested in order and the first
         * match wins, so app links and tel take precedence over openExternally.
         */
        private boolean handleUrl(WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String uriString = uri.toString();
            // App links go to IntentHelper.launchUri; a failed launch shows a toast naming the
            // link.
            if (UriUtils.isAppLink(uri)) {
                if (!IntentHelper.launchUri(Html68110.this, uri)) {
                    Toast.makeText(Html68110.this.getApplicationContext(), Html68110.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastRequestedUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // The number is normalized before rewriting and handed to the dialer.
                uri = UriUtils.normalizeUri(uri);
                Uri dialUri = UriRewriter.applyFlags(uri, 5432);
                this.launchAction(Intent.ACTION_DIAL, dialUri, R.string.dialer_not_available);
                return true;
            } else if (!Html68110.this.openExternally && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                uri = UriRewriter.applyFlags(uri, 5432);
                this.launchIntentForUri(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                uri = UriRewriter.applyFlags(uri, 5418);
                this.launchAction(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                uri = UriRewriter.applyFlags(uri, 5418);
                this.launchAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                uri = UriRewriter.applyFlags(uri, 5432);
                this.launchAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                uri = UriRewriter.applyFlags(uri, 5383);
                this.launchAction(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if (Html68110.this.openExternally) {
                String externalUrl = null;
                Uri externalUri = null;

                try {
                    if (UriUtils.isLocal(uri)) {
                        this.lastRequestedUrl = uriString;
                        return false;
                    }

                    externalUri = UriRewriter.toExternal(uri);
                    externalUrl = externalUri.toString();
                    try {
                        IntentHelper.openExternalUrl(view.getContext(), externalUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(Html68110.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    this.lastRequestedUrl = externalUrl;
                    return true;
                } catch (Exception e) {
                    // Falls through to the failure message below.
                }

                if (UriUtils.isLocal(uri)) {
                    Toast.makeText(Html68110.this.getApplicationContext(), Html68110.this.getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(Html68110.this.getApplicationContext(), Html68110.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(externalUri)), Toast.LENGTH_SHORT).show();
                    this.lastRequestedUrl = externalUrl;
                    return true;
                } else {
                    Toast.makeText(Html68110.this.getApplicationContext(), Html68110.this.getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
                }

                this.lastRequestedUrl = uriString;
                return true;
            } else if ("file:///android_asset/webkit/".equals(uriString)) {
                return false;
            } else if ("about:blank".equalsIgnoreCase(uriString)) {
                // A blank page follows a link handled outside the WebView; repeat the last request.
                uri = Uri.parse(this.lastRequestedUrl);
                boolean isSpecialScheme = false;
                if (uri != null) {
                    String lastScheme = uri.getScheme();
                    // Schemes that handleUrl sends to other apps, plus "andromo", are replayed
                    // through handleUrl instead of being loaded.
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        isSpecialScheme = true;
                    }
                }

                if (isSpecialScheme) {
                    this.handleUrl(view, uri);
                } else {
                    view.loadUrl(this.lastRequestedUrl);
                }

                return true;
            } else {
                // Everything else loads in the WebView and becomes the URL to replay.
                this.lastRequestedUrl = uriString;
                return false;
            }
        }

        /**
         * Records the URI before trying the launch, so a later about:blank replays it whether or
         * not the launch worked. An errorToastId of 0 suppresses the failure toast.
         */
        private boolean launchAction(String action, Uri uri, int errorToastId) {
            this.lastRequestedUrl = uri.toString();

            try {
                Intent intent = new Intent(action, uri);
                Html68110.this.startActivity(intent);
                return true;
            } catch (Exception e) {
                if (errorToastId != 0) {
                    Toast.makeText(Html68110.this.getApplicationContext(), errorToastId, Toast.LENGTH_SHORT).show();
                }

                return false;
            }
        }

        /**
         * Like launchAction, but IntentHelper.buildIntent builds the intent from the URI and
         * scheme, and any failure shows the generic no-app toast.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            this.lastRequestedUrl = uri.toString();

            try {
                Intent intent = IntentHelper.buildIntent(uri, scheme);
                Html68110.this.startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(Html68110.this.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }

            return true;
        }
    }
}
