/*
 * A WebView that draws off-screen at a fixed size and reports load state and errors through its
 * ZenmetraWebViewClient. Initialize must run before loadUrl, loadHtml, isPageLoaded or
 * getWebpageError, since it creates the client they all read.
 */
package com.zenmetra.webview;

import android.content.Context;
import android.os.Build;
import android.util.Base64;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayer;

public class ZenmetraWebView extends WebView
{
	ZenmetraWebViewClient webViewClient;

	public ZenmetraWebView()
	{
		this(UnityPlayer.currentActivity);
	}

	public ZenmetraWebView(Context context){
		super(context);
	}

	public boolean isPageLoaded(){
		return webViewClient.pageHasLoaded;
	}

	public String getWebpageError()
	{
		return webViewClient.webpageError;
	}

	public void Initialize(int w,int h) {
		// Lays out at w by h without being attached to a window, so draw() renders at that size.
		this.layout(0,
				0,
				w,
				h);
		this.setDrawingCacheEnabled(true);
		this.clearCache(true);

		WebSettings webSettings = getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
        webSettings.setAllowFileAccess(true);

		this.setLayerType(LAYER_TYPE_HARDWARE, null);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		}
		webViewClient = new ZenmetraWebViewClient();
		this.setWebViewClient(webViewClient);
		this.setHorizontalScrollBarEnabled(false);
		this.setVerticalScrollBarEnabled(false);
		this.setWebContentsDebuggingEnabled(false);
		this.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				//swallow all console output
				return true;
			}
		});
	}

	@Override
	public void loadUrl(String url)
	{
		// Cleared before loading so the previous page's load or error state is not read.
		webViewClient.pageHasLoaded = false;
		webViewClient.webpageError = "";
		super.loadUrl(url);
	}

	public void loadHtml(String htmlBody)
	{
		webViewClient.pageHasLoaded = false;
		webViewClient.webpageError = "";
		// From API 23 the page counts as loaded once its content is ready to draw; older versions
		// mark it loaded at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			this.postVisualStateCallback(1,new WebView.VisualStateCallback() {
				@Override
				public void onComplete(long l) {
					webViewClient.pageHasLoaded = true;
				}
			});
		}
		else
		{
			webViewClient.pageHasLoaded = true;
		}
		// Passes the HTML as base64 data so the text needs no escaping; getBytes uses the platform
		// default charset.
		loadData(Base64.encodeToString(htmlBody.getBytes(), Base64.NO_PADDING), "text/html", "base64");
	}
}
