/*
 * Shows a website inside a WebView screen. It loads either a bundled asset page named by the
 * launching intent, saved WebView state, or a configured start URL. onCreate configures the
 * WebView and installs two nested clients. WebChromeHandler answers storage-quota and geolocation
 * prompts. PageWebViewClient sends each navigation either to the WebView or to an external app by
 * URL scheme, tracks the current URL for refresh and retry, and turns load errors into a blank
 * page plus a retry dialog. Lifecycle callbacks pause and resume the WebView and cookie syncing
 * and keep the resumed flag that gates that dialog, while a geolocation prompt waits in two fields
 * until onRequestPermissionsResult answers it.
 */
package com.ixlerel.dev14664.app721056;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The overridden hooks supply AndromoActivity with the layout, toolbar flag, analytics labels and
 * parent lookup; the rest drives the WebView.
 */
public class Website_1588615746_57c601a9ab extends AndromoActivity {
	/**
	 * Null before onCreate and after onRenderProcessGone destroys it, which is why the save, key,
	 * menu and lifecycle code checks it before use.
	 */
	WebView webView;
    /** Ad state, loaded once in onCreate. */
    int adState = -1;

	/**
	 * Set in onCreateOptionsMenu; while a page loads, its action view is swapped for a progress
	 * layout, and onPageFinished clears it again.
	 */
	MenuItem refreshMenuItem;
    /**
     * Last non-blank URL whose load started; the refresh item and the Retry button reload it, and
     * showNoConnectionDialog ignores errors for any other URL.
     */
    private String currentUrl;
    private int pendingAction = -1;
    /**
     * When true, links past the special schemes are sent to an app intent instead of the WebView,
     * and sms/smsto links skip their own branch and take that path too.
     */
    private boolean intentHandlingEnabled = false;
    /**
     * True between onResume and onPause; the no-connection dialog is only shown while it holds.
     */
    private boolean resumed;
    /**
     * Lets onCreateOptionsMenu show the progress indicator when the menu is built after a load has
     * already started.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to turn on WebView geolocation and in onGeolocationPermissionsShowPrompt;
     * while it is false every prompt is denied at once.
     */
    private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Pending geolocation answer, set when a prompt must wait for the runtime permission flow;
     * onRequestPermissionsResult invokes it and clears both fields.
     */
    private GeolocationPermissions.Callback geolocationCallback = null;
    private String geolocationOrigin = null;
    /**
     * Both location permissions are requested together with request code 1, the code
     * onRequestPermissionsResult checks for.
     */
    private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Shared by all instances; isParentReachable passes it this activity and the string
     * "material".
     */
    private static AndromoActivity.ParentActivityHelper parentChecker = new AndromoActivity.ParentActivityHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website_1588615746_57c601a9ab_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // adState starts at -1, so the load runs only on the first onCreate of this instance.
        if (adState == -1) {
            adState = AppInfo.loadAdState(this);
        }

        setToolbarTitle(R.string.Website_1588615746_57c601a9ab_activity_title);

		// The sync manager has to exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);
        webView = (WebView) findViewById(R.id.webView1);
        // Add custom WebChromeClient that allows dynamic increase of the web storage quota.
        webView.setWebChromeClient(new WebChromeHandler());

        if (this.geolocationEnabled) {
            // Enable geolocation
            webView.getSettings().setGeolocationEnabled(true);
        }
		
		webView.setWebViewClient(new PageWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true); 
		webView.getSettings().setDatabaseEnabled(true);
		// Web SQL databases are kept under the app's own data directory, built from the package
		// name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Load mixed content in compatibility mode.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            // Also accept third-party cookies.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

		// Plugin state is only set on platforms newer than ECLAIR_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)  {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		// Every zoom setting follows zoomEnabled; the on-screen zoom buttons stay hidden even when
		// pinch zoom is on.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);

        // Overview mode and wide viewport also follow zoomEnabled, so pages are zoomed out to fit
        // the screen only when zooming is allowed.
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // The WebView saves no downloads itself; the URL goes to an app that can view its MIME
        // type, falling back to IntentHelper.openUrl when no such app exists.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                i.setDataAndType(uri, mimetype);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String requestedPage = "";
        Intent callingIntent = getIntent();
        if (callingIntent != null) {
            requestedPage = callingIntent.getStringExtra("com.ixlerel.dev14664.app721056.NAVIGATION_PAGE");
        }
        String fullPageUrl = null;
        // getStringExtra returns null when the extra is absent, so both null and an empty string
        // mean no page was requested.
        if (requestedPage != null && !requestedPage.equals("")) {
            String pageUrl = "file:///android_asset/Website_1588615746_57c601a9ab" + requestedPage;
            // A path with a ".." segment is rejected, and the code falls through to saved state or
            // the start URL as if no page had been named.
            if (isWithinAssetFolder(pageUrl)) {
                fullPageUrl = pageUrl;
            }
        }
        if (fullPageUrl != null) {
        	// Load page within asset folder.
        	webView.loadUrl(fullPageUrl);
        } else {
            // An asset page from the intent wins over everything; otherwise saved WebView history
            // wins over the configured start URL after recreation.
            if (savedInstanceState != null) {
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Website_1588615746_57c601a9ab_webview_content));
            }
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.contentPlacement);
    }
	
    // Returns false if the page URL steps out of its folder via ".." path segments.
    private static boolean isWithinAssetFolder(String pageUrl) {
        // getPath returns the decoded path, so an encoded %2E%2E segment is seen as ".." as well.
        String path = Uri.parse(pageUrl).getPath();
        if (path == null) {
            return false;
        }
        // Backslashes count as separators too. For example, "/Website_x/..\secret.html" splits
        // into "Website_x", ".." and "secret.html" and returns false, while "/a..b.html" passes
        // because ".." is not a whole segment.
        for (String segment : path.replace('\\', '/').split("/")) {
            if ("..".equals(segment)) {
                return false;
            }
        }
        return true;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // The back/forward list is written so onCreate can restore it; nothing is saved once the
        // WebView has been destroyed.
        if (this.webView != null) {
		    this.webView.saveState(outState);
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only request code 1 with a pending geolocation prompt is handled here; every other
        // result goes to the superclass.
        if (requestCode != 1 || this.geolocationCallback == null ||
                this.geolocationOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Location permission request made for a geolocation prompt.
        boolean permissionGranted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionGranted = false;
                break;
            }
        }
        // The final false tells the WebView not to retain the decision, so the origin is asked
        // again on its next request.
        this.geolocationCallback.invoke(this.geolocationOrigin, permissionGranted, false);
        // Clearing both fields ends the pending request, so a later result with code 1 and nothing
        // pending falls through to super.
        this.geolocationCallback = null;
        this.geolocationOrigin = null;
    }

    /**
     * Installed in onCreate; answers the WebView's Web SQL quota requests and geolocation prompts,
     * holding a prompt in the activity's fields while permissions are asked.
     */
    class WebChromeHandler extends WebChromeClient {
        /**
         * For example, an estimated size of 5,000,000 bytes yields a new quota of 10,000,000
         * bytes, whatever the current or total quota is.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated size.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (geolocationEnabled) {
                // Both location permissions must already be held to answer at once; if either is
                // missing, the runtime permission flow runs.
                if (android.support.v4.content.ContextCompat.checkSelfPermission(Website_1588615746_57c601a9ab.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && android.support.v4.content.ContextCompat.checkSelfPermission(Website_1588615746_57c601a9ab.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // We already have permission, so handle the request immediately.
                    callback.invoke(origin, true, false);
                    return;
                }
                // Remember the request until the permissions are answered.
                geolocationCallback = callback;
                geolocationOrigin = origin;

                // If the system suggests explaining either permission, a rationale dialog comes
                // first; OK proceeds to the request, while Cancel or dismissing the dialog denies
                // the origin.
                if (ActivityCompat.shouldShowRequestPermissionRationale(Website_1588615746_57c601a9ab.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                        || ActivityCompat.shouldShowRequestPermissionRationale(Website_1588615746_57c601a9ab.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    String permissionDialogMessage = getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Positive button. Continue flow.
                                    ActivityCompat.requestPermissions(Website_1588615746_57c601a9ab.this, locationPermissions, 1);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    // Negative button. Deny access.
                                    geolocationCallback.invoke(geolocationOrigin, false, false);
                                    break;
                                default:
                                    // Do nothing.
                            }
                        }
                    };
                    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            // Cancel available. Deny access.
                            geolocationCallback.invoke(geolocationOrigin, false, false);
                        }
                    };

                    new AlertDialog.Builder(Website_1588615746_57c601a9ab.this)
                            .setMessage(permissionDialogMessage)
                            .setPositiveButton(android.R.string.ok, onClickListener)
                            .setNegativeButton(android.R.string.cancel, onClickListener)
                            .setOnCancelListener(cancelListener)
                            .create()
                            .show();
                } else {
                    // Request permissions.
                    ActivityCompat.requestPermissions(Website_1588615746_57c601a9ab.this, locationPermissions, 1);
                }
            } else {
                // With geolocation turned off, every origin is denied without any prompt.
                callback.invoke(origin, false, false);
            }
        }
    }

	/**
	 * Installed in onCreate; sends navigations through handleUrlOverride, tracks loading for the
	 * refresh item, and replaces a failed main page with about:blank and a retry dialog.
	 */
	final class PageWebViewClient extends WebViewClient {
        // Last URL handled by the override logic.
        String lastUrl = "";
        /**
         * Records the URI in lastUrl before launching, so a following about:blank can replay it.
         * Any exception from startActivity shows errorToShow, and 0 keeps it silent. Returns
         * whether the launch succeeded.
         */
        private boolean launchIntent(String action, Uri uri, int errorToShow) {
            lastUrl = uri.toString();
            try {
                Intent dial = new Intent(action, uri);
                startActivity(dial);
                return true;
            } catch (Exception e) {
                if (errorToShow != 0) {
                    Toast.makeText(getApplicationContext(), errorToShow, Toast.LENGTH_SHORT).show();
                }
            }
            return false;
        }

        /**
         * Like launchIntent, but the intent is built by IntentHelper.createIntent from the URI and
         * scheme, and a failure always shows the generic no-app message.
         */
        private boolean launchIntentForUri(Uri uri, String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        /**
         * Returns true when the URL was dealt with here (opened externally, replayed or reported)
         * and false when the WebView should load it itself. Checks run in order, so a custom
         * scheme wins over tel, and each special scheme wins over intentHandlingEnabled.
         */
        private boolean handleUrlOverride(WebView view, Uri uri) {
            final String scheme = uri.getScheme();
            final String url = uri.toString();
            // Custom-scheme URLs never load in the WebView; if opening fails, only a toast with
            // the display form of the URL is shown.
            if (UrlHelper.isCustomScheme(uri)) {
                if (!IntentHelper.tryOpen(Website_1588615746_57c601a9ab.this, uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlHelper.toDisplayUrl(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                }
                lastUrl = uri.toString();
                return true;
            } else if ("tel".equals(scheme)) {
                // Special case phone calls.
                Uri telUri = UrlHelper.getPhoneNumber(uri);
                // The dialer gets the number extracted by UrlHelper.getPhoneNumber rather than the
                // raw link; a failed launch shows the dialer-not-available message.
                telUri = UriHelper.withFlags(telUri, 5432);
                launchIntent(Intent.ACTION_DIAL, telUri, R.string.dialer_not_available);
                return true;
            } else if (!intentHandlingEnabled && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                // Special case sms
                uri = UriHelper.withFlags(uri, 5432);
                // Only reached when intentHandlingEnabled is false; otherwise sms links fall
                // through to the generic intent branch below.
                launchIntentForUri(uri, scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                // Special case emails
                uri = UriHelper.withFlags(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
                // Special case map locations.
                uri = UriHelper.withFlags(uri, 5418);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_map_location);
                return true;
            } else if ("market".equals(scheme)) {
                // Special case Market app.
                uri = UriHelper.withFlags(uri, 5432);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_market_link);
                return true;
            } else if ("vnd.youtube".equals(scheme)) {
                // Special case YouTube app.
                uri = UriHelper.withFlags(uri, 5383);
                launchIntent(Intent.ACTION_VIEW, uri, R.string.no_app_found_to_open_url);
                return true;
            } else if (intentHandlingEnabled) {
                // Standard Intent handling. Open matching apps and provide a fallback page.
                Uri appUri = null;
                String appUrl = null;
                try {
                    // Fallback URIs are left to the WebView by returning false before any app is
                    // tried.
                    if (UrlHelper.isFallbackUri(uri)) {
                        // Did not launch anything. Allow passing to the web browser.
                        lastUrl = url;
                        return false;
                    }
                    // The link is converted to an app URI and opened with IntentHelper.openUrl; if
                    // no activity is found, only a toast is shown, and the link still counts as
                    // handled.
                    appUri = UriHelper.toAppUri(uri);
                    appUrl = appUri.toString();
                    try {
                        IntentHelper.openUrl(view.getContext(), appUrl);
                    } catch (ActivityNotFoundException ex) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = appUrl;
                    return true;
                } catch (Exception e) {
                    // Not handled. Report the failure below.
                }

                // Reached only when something in the try block threw. The toast and lastUrl use
                // the normalized original for fallback URIs, else the app URI if conversion got
                // that far, else the original URL.
                if (UrlHelper.isFallbackUri(uri)) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlHelper.normalize(UrlHelper.toDisplayUrl(uri))),
                            Toast.LENGTH_SHORT)
                            .show();
                    lastUrl = url;
                } else if (appUri != null) {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlHelper.toDisplayUrl(appUri)),
                            Toast.LENGTH_SHORT)
                            .show();
                    lastUrl = appUrl;
                } else {
                    Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_open_url, UrlHelper.toDisplayUrl(uri)),
                            Toast.LENGTH_SHORT)
                            .show();
                    lastUrl = url;
                }
                return true;
            } else if ("file:///android_asset/webkit/".equals(url)) {
                // Let the WebView load this page itself.
                return false;
            } else if ("about:blank".equalsIgnoreCase(url)) {
                // An about:blank navigation is redirected. If lastUrl had one of the listed
                // schemes, it is routed through this method again, which relaunches the app;
                // otherwise the WebView reloads lastUrl.
                Uri lastUri = Uri.parse(lastUrl);
                boolean knownUrl = false;
                if (lastUri != null) {
                    final String lastScheme = lastUri.getScheme();
                    if ("andromo".equals(lastScheme) ||
                            "tel".equals(lastScheme) ||
                            "mailto".equals(lastScheme) ||
                            "geo".equals(lastScheme) ||
                            "market".equals(lastScheme) ||
                            "vnd.youtube".equals(lastScheme) ||
                            "sms".equals(lastScheme) || "smsto".equals(lastScheme)) {
                        knownUrl = true;
                    }
                }
                if (knownUrl) {
                    // The recursive call's result is ignored, and the method still returns true,
                    // so the WebView never loads about:blank through this path.
                    handleUrlOverride(view, lastUri);
                } else {
                    // Prevent navigating to about:blank forever by resending the last URL.
                    view.loadUrl(lastUrl);
                }
            } else {
                // Standard websites
                lastUrl = url;
                // Ordinary web links return false so the WebView loads them, and lastUrl keeps the
                // latest one for the about:blank replay.
                return false;
            }
            return true;
        }

        /**
         * Returning true reports the crash as handled. The activity's field is nulled, so later
         * lifecycle, menu and key calls skip the destroyed view through their null checks.
         */
        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail webViewRenderProcessGone) {
            // Release the WebView whose render process has gone.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }
            return true;
        }

        /**
         * The webView parameter shadows the activity field, so both the blank page and the Retry
         * reload go to the view that reported the error.
         */
        private void showNoConnectionDialog(final WebView webView, final String failingUrl) {
            if (currentUrl == null || !currentUrl.equals(failingUrl)) {
                // Only report errors of the page currently being shown.
                return;
            }
            // Clear error page after the error.
            webView.loadUrl("about:blank");

            // The blank page is loaded even when the activity is paused or finishing, but no
            // dialog is shown then.
            if (resumed && !isFinishing()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        Website_1588615746_57c601a9ab.this);

                alertDialogBuilder
                        .setTitle("No Internet connection")
                        .setMessage("Please check your connection and try again.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // currentUrl is read when Retry is pressed, not when the dialog
                                // was built.
                                if (currentUrl != null) {
                                    webView.loadUrl(currentUrl);
                                }
                            }
                        })
                        .setNegativeButton(
                                "Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();
            }
        }

        /**
         * The older callback gives the failing URL directly, and the same currentUrl comparison
         * filters it.
         */
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            // Currently handled for all error codes.
            showNoConnectionDialog(webView, failingUrl);
        }

        /**
         * Android 7.0 (N) and higher signature.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            // The request URL is compared with currentUrl, so a failing subresource with a
            // different URL raises no dialog.
            showNoConnectionDialog(webView, request.getUrl().toString());
        }

        @Override
		public void onLoadResource(WebView view, String url) {
		}

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
            // No need to save about:blank URLs, the custom error page should always be the last page in the browser history.
            if (!url.equals("about:blank")) {
                // Make sure we save the current URL
                currentUrl = url;
            }
            // pageLoading and the indicator are paired with onPageFinished, which clears both.
            pageLoading = true;
            showLoadingIndicator();
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            pageLoading = false;
            if (refreshMenuItem != null) {
                MenuItemCompat.setActionView(refreshMenuItem, null);
            }
            // Cookies are synced to storage after every finished page, including the blank error
            // page.
            CookieSyncManager.getInstance().sync();
            if (url.equals("about:blank")) {
                // Drop the history leading to the blank error page.
                webView.clearHistory();
            }
        }

        /**
         * URL override / redirection for Android less v24.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // A null or empty URL is blocked by returning true without any further handling.
            if (url != null && !url.equals("")) {
                return handleUrlOverride(webView, Uri.parse(url));
            }
            lastUrl = url;
            return true;
        }

        /**
         * URL override / redirection for Android 7.0 (N) and higher.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // Both overloads share handleUrlOverride, so scheme routing is the same on every API
            // level; this one has no empty-URL check.
            return handleUrlOverride(webView, request.getUrl());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          String url) {
            return super.shouldInterceptRequest(view, url);
        }
	}

    /**
     * Does nothing until onCreateOptionsMenu has set the refresh item; onPageFinished undoes it by
     * clearing the action view.
     */
    protected final void showLoadingIndicator() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        }
    }
	
	// Navigate back within the WebView history.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first, and leaves the activity only when there is
		// no history or the WebView was destroyed.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // A load may start before the menu exists, so the indicator is applied here if one is in
        // progress.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            showLoadingIndicator();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.refresh) {
            if (this.webView != null) {
                // Refresh reloads currentUrl rather than the WebView's own URL, so after the error
                // page it retries the failed page instead of reloading about:blank.
                if (currentUrl != null) {
                    this.webView.loadUrl(currentUrl);
                } else {
                    this.webView.reload();
                }
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onPause() {
		super.onPause();
        // Called through reflection, which swallows any failure to find or run the method.
        invokeWebViewMethod("onPause");

		// Cookie syncing stops while paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();

        // Clearing the flag stops showNoConnectionDialog from opening a dialog while the activity
        // is in the background.
        resumed = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();

        resumed = true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    @Override
    public void onDelayedAdLoad() {
        // The content ad is loaded again into the same layout and placement as in onCreate.
        super.onDelayedAdLoad();

        // Load delayed ad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdSettings.AdPlacement.contentPlacement);
    }

    // Calls a no-argument WebView method by name, ignoring failures.
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                // getMethod finds only public methods, including inherited ones; an exception
                // thrown by the method itself arrives wrapped in InvocationTargetException and is
                // dropped as well.
                Method method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch (InvocationTargetException e) {
            }
        }
    }
}
