/*
 * Stand-in for the system WebView's page engine, which Robolectric does not have: a shadow of
 * android.webkit.WebView, named in robolectric.properties. It keeps the size that layout gives,
 * reads a page with java.net (or takes it from loadData), tells the WebViewClient of HTTP and
 * connection errors and of the finished page, and draws the page's text, tags dropped, in black
 * on the view's background colour. It renders no HTML and runs no script.
 */
package com.zenmetra.webview.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Base64;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowPageEngineWebView extends ShadowWebView
{
	static final float TEXT_SIZE = 32;
	String pageText = "";

	@ForType(View.class)
	interface ViewReflector
	{
		@Direct
		boolean setFrame(int left,int top,int right,int bottom);
	}

	@Implementation
	protected boolean setFrame(int left,int top,int right,int bottom)
	{
		return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
	}

	/**
	 * The page is fetched synchronously with java.net before this call returns, whereas the real
	 * WebView loads asynchronously. Here only onPageFinished is posted to the main looper.
	 */
	@Implementation
	protected void loadUrl(String url)
	{
		super.loadUrl(url);
		String page = "";
		if (!url.equals("about:blank"))
		{
			try {
				URLConnection connection = new URL(url).openConnection();
				InputStream in;
				if (connection instanceof HttpURLConnection && ((HttpURLConnection)connection).getResponseCode() >= 400)
				{
					HttpURLConnection http = (HttpURLConnection)connection;
					in = http.getErrorStream();
					getWebViewClient().onReceivedHttpError((WebView)realView, request(url, true), new WebResourceResponse("text/html", "UTF-8", http.getResponseCode(), http.getResponseMessage(), null, null));
				}
				else
				{
					in = connection.getInputStream();
				}
				page = in == null ? "" : new String(in.readAllBytes(), UTF_8);
			}
			catch (IOException ex)
			{
				getWebViewClient().onReceivedError((WebView)realView, request(url, true), error(WebViewClient.ERROR_CONNECT, ex.toString()));
			}
		}
		finish(url, page);
	}

	@Implementation
	protected void loadData(String data,String mimeType,String encoding)
	{
		super.loadData(data, mimeType, encoding);
		finish("data:" + mimeType + ";" + encoding + "," + data, "base64".equals(encoding) ? new String(Base64.decode(data, Base64.DEFAULT), UTF_8) : data);
	}

	@Implementation
	protected void postVisualStateCallback(long requestId,WebView.VisualStateCallback callback)
	{
		// The callback is posted at once without waiting for a draw, unlike the real WebView,
		// which calls it when a frame reflecting the earlier changes is ready to draw.
		new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
	}

	@Implementation
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(getBackgroundColor());
		if (!pageText.isEmpty() && realView.getWidth() > 0)
		{
			TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
			paint.setTextSize(TEXT_SIZE);
			//a short text grows to fill the view's width, as far as its height allows
			paint.setTextSize(Math.max(TEXT_SIZE, Math.min(realView.getHeight() * 0.8f, TEXT_SIZE * realView.getWidth() / paint.measureText(pageText))));
			StaticLayout.Builder.obtain(pageText, 0, pageText.length(), paint, realView.getWidth()).build().draw(canvas);
		}
	}

	private void finish(String url,String page)
	{
		pageText = Html.fromHtml(page, Html.FROM_HTML_MODE_LEGACY).toString().trim();
		new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished((WebView)realView, url));
	}

	public static WebResourceRequest request(String url,boolean forMainFrame)
	{
		return new WebResourceRequest() {
			@Override
			public Uri getUrl() { return Uri.parse(url); }
			@Override
			public boolean isForMainFrame() { return forMainFrame; }
			@Override
			public boolean isRedirect() { return false; }
			@Override
			public boolean hasGesture() { return false; }
			@Override
			public String getMethod() { return "GET"; }
			@Override
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	public static WebResourceError error(int code,CharSequence description)
	{
		return new WebResourceError() {
			@Override
			public int getErrorCode() { return code; }
			@Override
			public CharSequence getDescription() { return description; }
		};
	}
}
