/*
 * Shows HTML content in a WebView inside a toolbar activity that also has an ad slot and a refresh
 * menu item. onCreate sets up the WebView. It attaches ChromeClient to handle storage quota and
 * geolocation prompts, and PageViewClient to route links and handle load errors. It then loads a
 * navigation page from the launching intent, the saved state, or a configured URL. PageViewClient
 * sends special schemes to other apps and keeps web links in the view, tracking lastUrl and
 * lastPageUrl so that error pages and refresh go back to the last real page. A geolocation prompt
 * that needs a runtime permission stores its callback in fields, and onRequestPermissionsResult
 * later answers and clears them.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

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
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Html131828 extends AndromoActivity {
	@Override
	public String[] getParentClassNamesArray() {
		// Supplies the string array resource of parent class names that the base activity uses for
		// navigation.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * Fine and coarse location are always requested together under request code 1.
	 * onRequestPermissionsResult treats only code 1 as the geolocation case.
	 */
	private static String[] locationPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	
	/**
	 * -1 means the ad mode has not been read yet. onCreate fills it from AdModeHelper only in that
	 * case.
	 */
	int adMode = -1;
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static helper, with the "material" style, whether up navigation to a
		// parent screen is possible.
		return Html131828.andromoHelper.isParentReachable(this, "material");
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed category string that this screen reports for analytics. The title below comes from
		// the activity title resource.
		return "HTML Archive";
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Html131828_activity_title);
	}

	private int pendingRequestCode = -1;
	WebView webView;
	private static AndromoActivity.NavigationHelper andromoHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Stays false as set here. When true, the sms/smsto branch in handleUrl is skipped, and any
	 * scheme that falls past the special cases is cleaned and opened externally instead of loading
	 * in the view.
	 */
	private boolean useExternalSchemeHandling = false;
	/**
	 * Set true in onPageStarted and false in onPageFinished. If the menu is built while a page is
	 * still loading, onCreateOptionsMenu uses this to show the refresh item expanded right away.
	 */
	private boolean pageLoading = false;
	/**
	 * While false, the WebView geolocation setting is left off and every geolocation prompt is
	 * denied immediately.
	 */
	private boolean geolocationEnabled = false;
	/**
	 * One flag drives five settings: built-in zoom, zoom support, overview mode, wide viewport,
	 * and, through the constant false, hidden on-screen controls.
	 */
	private boolean zoomEnabled = true;
	MenuItem refreshItem;
	/**
	 * This callback and pendingGeoOrigin hold a WebView geolocation request while a permission
	 * dialog is open. Both must be non-null for onRequestPermissionsResult to answer it.
	 */
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

	//#########################################################
	// On Create

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (adMode == -1) {
			// Only read when still -1, so a value already set is kept.
			adMode = com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.AdModeHelper.getAdMode(this);
		}
		
		setToolbarTitle(R.string.Html131828_activity_title);
		
		
		//Create webview
		CookieSyncManager.createInstance(this);
		
		webView = (WebView)findViewById(R.id.webView1);
		
		webView.setWebChromeClient(new ChromeClient());
		
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		
		WebViewClient pvc = new PageViewClient();
		webView.setWebViewClient(pvc);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// The database path sits under the app's private data directory and is built from the
		// package name.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		
		// API 21+ only: compatibility mixed-content mode lets HTTPS pages load some HTTP
		// resources, and the view accepts third-party cookies.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		
		if ( Build.VERSION.SDK_INT > 7 ) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		
		// A download is handed to any app that can view the URL with its MIME type. If no such app
		// exists, the URL is opened through IntentUtils instead.
		webView.setDownloadListener(new DownloadListener() {
		     public void onDownloadStart(String url, String userAgent, 
		                                 String contentDisposition, String mimetype, 
		                                 long contentLength) {
		    	 Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
		    	 downloadIntent.setDataAndType(Uri.parse(url), mimetype);
		    	 try {
		    	 	 startActivity(downloadIntent);
		         
		    	 }catch (ActivityNotFoundException e) {
		    		 IntentUtils.openExternalUrl(webView.getContext(), url);
		    	 }
		     }
		 });
		
		// getStringExtra returns null when the extra is absent, so the check below guards against
		// both null and empty.
		String navigationPage = "";
		
		Intent intent = getIntent();
		
		if (intent != null) {			
			navigationPage = intent.getStringExtra("com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid.NAVIGATION_PAGE");
		}
		
		if ((navigationPage != null) && !(navigationPage.equals(""))) {
			webView.loadUrl("file:///android_asset/Html131828" + navigationPage);
		}
		else if (savedInstanceState != null) {
			webView.restoreState(savedInstanceState);
		}
		else {
			webView.loadUrl(getString(R.string.Html131828_webview_content));
		}
		
		// Loads the content ad into contentAdLayout. onDelayedAdLoad repeats the same call when
		// the base class defers ad loading.
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.AdPlacement.CONTENT);
	}
	
	//#########################################################
	// On Start
	
	public void onStart() {
		super.onStart();
	}
	
	//#########################################################
	// On Paused
	
	private boolean isResumed;
	
	public void onPause() {
				
		super.onPause();
		
		// Pauses the WebView through reflection, then stops cookie syncing. isResumed is cleared
		// last so showErrorDialog stops opening dialogs.
		invokeWebViewMethod("onPause");
		
		CookieSyncManager.getInstance().stopSync();
		
		// Read by showErrorDialog, which skips its dialog while the activity is not in the
		// foreground.
		isResumed = false;
	}
	
	//#########################################################
	// On Resumed
	
	public void onResume() {
		super.onResume();
		
		// Mirrors onPause in reverse: the WebView resumes, cookie syncing restarts, and dialogs
		// are allowed again.
		invokeWebViewMethod("onResume");
		
		CookieSyncManager.getInstance().startSync();
		
		isResumed = true;
	}
	
	/**
	 * Calls a no-argument public WebView method by name through reflection. The call only happens
	 * when the method exists, and lookup or invocation failures are ignored. Nothing runs when
	 * webView is null, for example after onRenderProcessGone released it.
	 */
	private void invokeWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException e) {
				// nothing to do here
			} catch (IllegalAccessException e) {
				// nothing to do here
			} catch (InvocationTargetException e) {
				// nothing to do here
			}
		}
	}
	
	//#########################################################
	// On Save Instance State
	
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if (webView != null) {
			// Saves the WebView back/forward state. onCreate restores it only when the intent
			// carries no navigation page.
			webView.saveState(outState);
		}
	}
	
	final class ChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the page's estimate. For example, an estimated 5 MB gives a 10 MB
			// quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Geolocation is disabled; deny the request.
			if (!geolocationEnabled) {
				// The retain flag is false, so the denial is not remembered and later prompts come
				// back here.
				callback.invoke(origin, false, false);
				return;
			}
			
			// We have permission to access location
			if ((android.support.v4.content.ContextCompat.checkSelfPermission(Html131828.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (android.support.v4.content.ContextCompat.checkSelfPermission(Html131828.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				// Granted only when both location permissions are held. retain is false, so the
				// WebView asks again on the next request.
				callback.invoke(origin, true, false);
			}
			// We don't have permission to access location
			else {
				// Stored before any dialog or system request, so the rationale dialog listeners
				// and onRequestPermissionsResult can answer the WebView later.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;
				
				// Have we been denied permission before?
				if (ActivityCompat.shouldShowRequestPermissionRationale(Html131828.this, Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Html131828.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
					// Shown when the user denied location before. OK starts the system request.
					// Cancel, or dismissing the dialog, denies the origin directly.
					String locationPermissionRequest = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Html131828.this, locationPermissions, 1);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
								break;
							}
						}
					};
					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};
					
					new android.support.v7.app.AlertDialog.Builder(Html131828.this).setMessage(locationPermissionRequest)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create().show();
					
				}
				// Never denied permission, or has never been asked before
				else {
					// With no rationale needed, the system dialog is shown straight away, and its
					// answer arrives in onRequestPermissionsResult with code 1.
					ActivityCompat.requestPermissions(Html131828.this, locationPermissions, 1);
				}
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Handle pending geolocation request
		if ((requestCode == 1) && (pendingGeoCallback != null) && (pendingGeoOrigin != null)) {			
			boolean locationPermissionsAuthorized = true;
			
			// Every entry must be granted. For example, fine granted but coarse denied gives
			// false. An empty array, which means the request was interrupted, also gives false.
			if (grantResults.length > 0) {
				for (int result : grantResults) {
					if (result != PackageManager.PERMISSION_GRANTED) {
						locationPermissionsAuthorized = false;
						break;
					}
				}
			}
			else {
				//If user interaction was interrupted, the permission request is cancelled and you receive empty arrays.
				locationPermissionsAuthorized = false;
			}
			
			pendingGeoCallback.invoke(pendingGeoOrigin, locationPermissionsAuthorized, false);
			// Cleared after answering, so a later code-1 result cannot call an already used
			// callback again.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		// Not geolocation-related permissions request; pass it along to the activity
		}else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// The back key steps through WebView history first. It only falls through to the default
		// when there is no page to go back to.
		if((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) { 
			webView.goBack();
			return true; 
		} 
		return super.onKeyDown(keyCode, event); 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate(R.menu.webview_options_menu, menu);
		
		// Kept so that updateRefreshItem and onPageFinished can expand and collapse its action
		// view.
		refreshItem = menu.findItem(R.id.refresh);
		
		if (pageLoading) {
			updateRefreshItem();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.refresh) {
			if (webView != null) {
				// Refresh loads lastPageUrl, the last non-blank page that started. This restores
				// the real page after an error replaced it with about:blank. reload is used only
				// when no page has started yet.
				if (lastPageUrl != null) {
					webView.loadUrl(lastPageUrl);
				}else {
					webView.reload();
				}
			}	
			return true;
		}else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Expands the refresh item's action view while a page loads. It does nothing before the menu
	 * exists, and onPageFinished collapses it.
	 */
	protected final void updateRefreshItem() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}
	
	/**
	 * Set in onPageStarted for any URL except about:blank. showErrorDialog compares a failing URL
	 * against it, and refresh and retry reload it.
	 */
	private String lastPageUrl;
	final class PageViewClient extends WebViewClient {
		
        /**
         * The last URL routed by handleUrl or the start helpers. When about:blank arrives,
         * handleUrl replays it.
         */
        String lastUrl = "";
		
		/**
		 * Records the URI as lastUrl before trying, so it is kept even if no app responds. Any
		 * failure shows errorMessage unless it is 0. Callers ignore the result and still report
		 * the URL as handled.
		 */
		private boolean tryStartActionActivity(String action, Uri uri, int errorMessage) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = new Intent(action, uri);
				
				startActivity(intent);
				return true;
			}catch (Exception ex) {
				if (errorMessage != 0) {
					Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				}
					
				return false;
			}
		}
		
		/**
		 * Builds the intent through IntentUtils from the URI and its original scheme. Any failure
		 * shows the generic no-app toast and returns false.
		 */
		private boolean tryStartActivity(Uri uri, String scheme) {
			lastUrl = uri.toString();
			
			try {
				Intent intent = IntentUtils.createIntent(uri, scheme);
				
				startActivity(intent);
				return true;
			}catch (Exception ex) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					
				return false;
			}
		}
		
		/**
		 * Returns true when the URL was consumed here and the WebView must not load it, or false
		 * to let the WebView load it. Checks run in order: app links, tel, sms/smsto, mailto, geo,
		 * market, vnd.youtube, the external-handling branch, the asset webkit URL, about:blank,
		 * then the default.
		 */
		private boolean handleUrl(WebView view, Uri uri) {
			Uri cleanedUri = uri;
			
			String scheme = uri.getScheme();
			String url = uri.toString();
			String cleanedScheme = cleanedUri.getScheme();
			
			// A failed app link only shows a toast. The URL still counts as handled and is
			// recorded.
			if (UriUtils.isAppLink(cleanedUri)) {
				if (!IntentUtils.openAppLink(Html131828.this, cleanedUri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
				
				lastUrl = cleanedUri.toString();
				return true;
			}else if ("tel".equals(cleanedScheme)) {
				// Handle dial action
				tryStartActionActivity(Intent.ACTION_DIAL, UriBuilderHelper.withOptions(UriUtils.normalize(cleanedUri), 5432), R.string.dialer_not_available);
				// Dial links are normalized before the options are applied and sent to
				// ACTION_DIAL. The WebView never loads them, even when no dialer exists.
				return true;
			}else if (!useExternalSchemeHandling && 
				("sms".equals(cleanedScheme) || "smsto".equals(cleanedScheme))) {
				
				tryStartActivity(UriBuilderHelper.withOptions(cleanedUri, 5432), scheme);
				return true;
			}else if ("mailto".equals(cleanedScheme)) {
				// Handle email action
				tryStartActionActivity(Intent.ACTION_VIEW, UriBuilderHelper.withOptions(cleanedUri, 5418), R.string.no_email_clients_configured);
				return true;
			}else if ("geo".equals(cleanedScheme)) {
				tryStartActionActivity(Intent.ACTION_VIEW, UriBuilderHelper.withOptions(cleanedUri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}else if ("market".equals(cleanedScheme)) {
				tryStartActionActivity(Intent.ACTION_VIEW, UriBuilderHelper.withOptions(cleanedUri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}else if ("vnd.youtube".equals(cleanedScheme)) {
				tryStartActionActivity(Intent.ACTION_VIEW, UriBuilderHelper.withOptions(cleanedUri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}else if (useExternalSchemeHandling) {
				cleanedUri = null;
				String cleanedUrl = null;
				
				try {
					// Web links stay in the web view
					if (UriUtils.isWebUrl(uri)) {
						lastUrl = url;
						return false;
					}
					
					cleanedUri = UriBuilderHelper.clean(uri);
					
					cleanedUrl = cleanedUri.toString();
					
					try {
						IntentUtils.openExternalUrl(view.getContext(), cleanedUrl);
					}catch (android.content.ActivityNotFoundException ex) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					}
					
					lastUrl = cleanedUrl;
					return true;
				}catch (Exception ex) {
					// Nothing to do here
				}
						
				// The toast names the URI differently depending on how far the attempt got: the
				// formatted original for web URLs, the cleaned URI if cleaning succeeded,
				// otherwise the raw URI.
				if (UriUtils.isWebUrl(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.formatForDisplay(UriUtils.getDisplayName(uri))), Toast.LENGTH_SHORT).show();
				}
				else if (cleanedUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(cleanedUri)), Toast.LENGTH_SHORT).show();
					
					lastUrl = cleanedUrl;
					
					return true;
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.getDisplayName(uri)), Toast.LENGTH_SHORT).show();
				}
					
				lastUrl = url;
				return true;
			}
			else if ("file:///android_asset/webkit/".equals(url)) {
				return false;
			}
			
			// A blank page, such as the one showErrorDialog loads, is never shown here. lastUrl is
			// replayed instead. For example, if lastUrl is a mailto: URI it is routed through
			// handleUrl again, while an https URL is simply loaded.
			if ("about:blank".equalsIgnoreCase(url)) {
				cleanedUri = Uri.parse(lastUrl);
	        	if (cleanedUri != null) {
	            	String lastScheme = cleanedUri.getScheme();
	            	
	    			boolean isUnhandledScheme = (
	    					"andromo".equals(lastScheme) ||
	    					"tel".equals(lastScheme) ||
	    					"mailto".equals(lastScheme) ||
	    					"geo".equals(lastScheme) ||
	    					"market".equals(lastScheme) || 
	    					"vnd.youtube".equals(lastScheme) ||
	    					"sms".equals(lastScheme) ||
	    					"smsto".equals(lastScheme));
	            	
	            	if (isUnhandledScheme) {
	            		handleUrl(view, cleanedUri);
	            	}else {
	            		view.loadUrl(lastUrl);
	            	}
	        	}else {
	        		view.loadUrl(lastUrl);
	        	}
				
				return true;
			}
			
			// Default case: record the URL and let the WebView load it.
			lastUrl = url;
			return false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A null or empty URL is consumed and nothing is loaded.
			if ((url == null) || (url.equals(""))) {
				lastUrl = url;
				return true;
			}
			
			Uri uri = Uri.parse(url);
			
			return handleUrl(view, uri);
		}
		
		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}
		
		/**
		 * Only a failure of the main page (the URL equals lastPageUrl) reacts here. Failing
		 * subresources with other URLs are ignored. about:blank replaces the error page first. The
		 * dialog is then skipped if the activity is paused or finishing. Retry reloads
		 * lastPageUrl, which still holds the failed page because onPageStarted ignores
		 * about:blank.
		 */
		private void showErrorDialog(final WebView view, String url) {
			if ((lastPageUrl != null) && lastPageUrl.equals(url)) {
				view.loadUrl("about:blank");
				
				if (!isResumed || isFinishing()) {
					return;
				}
				
				android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(Html131828.this);
				
				dialog.setTitle("No Internet connection");
				dialog.setMessage("Please check your connection and try again.");
				dialog.setPositiveButton("Retry",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							if (lastPageUrl != null) {
								view.loadUrl(lastPageUrl);
							}
					    }
					}
				);
				dialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								 dialog.dismiss();
						    }
						}
				);
				dialog.create().show();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showErrorDialog(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			// Both error overloads pass only the failing URL to showErrorDialog, so every error
			// code is treated the same way.
			error.getErrorCode();
			
			String url = request.getUrl().toString();
			
			showErrorDialog(view, url);
		}
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			// Passes through to the default, which returns null so the WebView fetches the
			// resource itself.
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipping about:blank keeps lastPageUrl pointing at the real page for retry and
			// refresh.
			if (!url.equals("about:blank")) {
				lastPageUrl = url;
			}
			
			pageLoading = true;
			updateRefreshItem();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
						
			// Ends the loading state that onPageStarted turned on through updateRefreshItem.
			if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			
			// Writes cookies to storage after each finished page.
			CookieSyncManager.getInstance().sync();
			
			// After a blank page, the whole back/forward list is cleared, so the back key falls
			// through to the activity instead of returning to the failed page.
			if (url.equals("about:blank")) {
				view.clearHistory();
			}
		}

		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			// Release the web view whose render process has died
			if (webView != null) {
				// Destroys the dead view and nulls the field. Other methods check webView for null
				// before using it. Returning true tells the WebView the crash was handled, so the
				// app process is not killed.
				webView.destroy();
				webView = null;
			}
			
			return true;
		}
	}
	
	//#########################################################
	// On Back Pressed
	
	@Override
	public void onBackPressed() {
		// For a back key press, this is reached only when onKeyDown did not consume it, meaning
		// the WebView had no history to go back to.
		super.onBackPressed();
	}
	
	//#########################################################
	// On Stop
	
	public void onStop() {
		// No extra work on stop. Cookie syncing and WebView pausing already happened in onPause.
		super.onStop();
	}
	
	//#########################################################
	// On Destroy
	
	public void onDestroy() {
		// The WebView is not destroyed here. Only onRenderProcessGone destroys it explicitly.
		super.onDestroy();
	}
}
