/*
 * Tracks load and errors for a ZenmetraWebView: onPageFinished sets pageHasLoaded, and errors for
 * the main document go to webpageError, which CopyWebpage treats as fatal, while errors for other
 * resources only go to minorError.
 */
package com.zenmetra.webview;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ZenmetraWebViewClient extends WebViewClient
{
	public boolean pageHasLoaded = false;
	public String webpageError = "";
	public String minorError = "";

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		pageHasLoaded = true;
	}

	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
	{
		super.onReceivedHttpError(view, request, errorResponse);
		// An HTTP error belongs to the main page only when its request URL equals the view's
		// current URL, so a 404 on an image becomes a minor error.
		if (request != null && request.getUrl() != null && view.getUrl() != null && request.getUrl().toString().equals(view.getUrl()))
			webpageError = "HttpError "+errorResponse.getStatusCode()+" "+errorResponse.getReasonPhrase();
		else
			minorError = "HttpError "+errorResponse.getStatusCode()+" "+errorResponse.getReasonPhrase();
	}

	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
	{
		super.onReceivedError(view, request, error);
		if (request.isForMainFrame())
			webpageError = "Error "+error.getErrorCode()+" "+error.getDescription();
		else
			minorError = "Error "+error.getErrorCode()+" "+error.getDescription();
	}
}
