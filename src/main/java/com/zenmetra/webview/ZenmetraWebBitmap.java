/*
 * Renders a web page off-screen into a bitmap that ZenmetraJavaWebTexture copies from. LoadURL and
 * LoadHtml rebuild the web view on the UI thread. Each CopyWebpage call then queues a redraw,
 * decides by pixel sampling when real content has appeared, and from then on bumps FrameNumber
 * once per redraw. The locked flag, shared with the texture, keeps drawing and copying apart, and
 * a page error is reported once to the Unity object named ZenmetraManagerName.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class ZenmetraWebBitmap
{
	ZenmetraWebView webView = null;
	public int Width,Height;
	Bitmap bitmap = null;
	public boolean bitmapCopied = false;
	public boolean contentHasLoaded = false;
	public boolean webpageLoaded = false;
	public int framesCopied = 0;
	final int SAMPLE_SIZE = 5;
	public boolean ErroredOut = false;
	public int FrameNumber = -1;
	StringBuilder javaErrors = new StringBuilder();

	String Guid;
	String ZenmetraManagerName;
	String Url;
	int TexturePtr;

	boolean locked;

	public ZenmetraWebBitmap(String _guid,int w,int h,String _gameobjectname)
	{
		Guid = _guid;
		ZenmetraManagerName = _gameobjectname;
		Width = w;
		Height = h;
	}

	private ZenmetraWebView createWebView(int width,int h)
	{
		ZenmetraWebView webview = new ZenmetraWebView (UnityPlayer.currentActivity);
		webview.setBackgroundColor(Color.WHITE);
		webview.Initialize(width,h);
		webview.setInitialScale(100);
		// Made once and reused across loads, so its size is the Width and Height at the first
		// load.
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, h, Bitmap.Config.ARGB_8888);
		}
		return webview;
	}

	public void LoadURL(String url)
	{
		// Reset at once on the caller's thread; contentHasLoaded false stops the texture copying
		// before the new view exists.
		bitmapCopied = false;
		FrameNumber = -1;
		contentHasLoaded = false;
		Url = url;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null)
					webView.destroy();
				webView = createWebView(Width,Height);
				bitmap.eraseColor(Color.TRANSPARENT);
				if (webView != null)
				{
					try {
						webView.loadUrl(url);
						// A blank page gives only white or transparent pixels, which CopyWebpage's
						// sampling never counts as content, so it is marked loaded here.
						if (url.equals("about:blank"))
						{
							contentHasLoaded = true;
						}
					}
					catch (Exception ex) {
						LogError("error :"+ex.getMessage()+":"+ Arrays.toString(ex.getStackTrace()));
					}
				}
			}
		});
	}

	public void LoadHtml(String html) {
		bitmapCopied = false;
		FrameNumber = -1;
		contentHasLoaded = false;
		Url = "";
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView != null)
					webView.destroy();
				webView = createWebView(Width,Height);
				bitmap.eraseColor(Color.TRANSPARENT);
				if (webView != null)
				{
					try {
						webView.loadHtml(html);
						// Empty HTML is marked loaded here for the same reason as about:blank in
						// LoadURL.
						if (html.length() == 0)
						{
							contentHasLoaded = true;
						}
					}
					catch (Exception ex) {
						LogError("error :"+ex.getMessage()+":"+Arrays.toString(ex.getStackTrace()));
					}
				}
			}
		});
	}

	/**
	 * Returns contentHasLoaded as it stands when called, before the queued redraw runs, so it
	 * reflects earlier redraws; once ErroredOut is set it returns false and does nothing.
	 */
	public boolean CopyWebpage()
	{
		if (ErroredOut) {
			return false;
		}
		String webpageError = "";
		if (webView != null) {
			webpageError = webView.getWebpageError();
		}
		if (webpageError.isEmpty()) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!locked && webView != null && bitmap != null)
					{
						if (webView.isPageLoaded()) {
							locked = true;
							webpageLoaded = true;
							synchronized (this) {
								Canvas canvas = new Canvas(bitmap);
								// Flips vertically: a page point at y lands at height - y, so row
								// 0 of the bitmap holds the bottom of the page.
								canvas.scale(1.0f, -1.0f);
								canvas.translate(0.0f, -webView.getHeight());

								webView.draw(canvas);
							}
							if (!contentHasLoaded) {
								//check a small random sample of pixels, to see if we have the initial colour and something else
								Random rand = new Random();
								synchronized (this) {
									// -1 is opaque white, which the loop skips anyway, so it
									// cannot clash with a sampled colour.
									int firstColour = -1;
									// Content counts as loaded once two of five random pixels hold
									// different colours that are neither white nor transparent, so
									// a page showing one flat colour keeps waiting.
									for (int i = 0; i < SAMPLE_SIZE; i++) {
										int col = rand.nextInt(bitmap.getWidth());
										int row = rand.nextInt(bitmap.getHeight());
										int pixel = bitmap.getPixel(col, row);
										if (pixel != Color.TRANSPARENT && pixel != Color.WHITE) {
											if (firstColour == -1) {
												firstColour = pixel;
											} else {
												if (firstColour != pixel) {
													contentHasLoaded = true;
													break;
												}
											}
										}
									}
								}
							}
							if (contentHasLoaded) {
								FrameNumber++;
							}
							locked = false;
						}
					}
				}
			});
		}
		else
		{
			// Sent once, as the guid, ^, the error text and " loading " with the URL; LoadHtml
			// leaves Url empty, so no suffix is added, and LoadURL and LoadHtml do not clear
			// ErroredOut.
			String msg = Guid+"^"+webpageError;
			if (!Url.isEmpty())
			{
				msg += " loading "+Url;
			}
			UnityPlayer.UnitySendMessage(ZenmetraManagerName, "WebPageErrored", msg);
			ErroredOut = true;
		}
		return contentHasLoaded;
	}

	public String GetMinorError()
	{
		return webView.webViewClient.minorError;
	}

	public void destroy() {
		// Set before teardown is queued, so redraws and hashing queued meanwhile skip their work.
		locked = true;
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//destroy webview
				if (webView != null)
				{
					synchronized (this) {
						webView.destroy();
						webView = null;
					}
				}
				//destroy  bitmap
				if (bitmap != null)
				{
					synchronized (this) {
						bitmap.recycle();
						bitmap = null;
					}
				}
			}
		});
	}

	/**
	 * Draws the page unflipped into a temporary bitmap, passes its pixels, width and height to
	 * ZenmetraHashCalculator.GetHash to fill 8 bytes, and sends "guid,base64" to HashCalculated.
	 * If hashing fails, the message still goes out as "guid," with an empty hash; when locked, not
	 * loaded or without a web view, nothing is sent.
	 */
	public void calculateHash()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String b64Hash = "";
			try {
				if (!locked && contentHasLoaded) {
					locked = true;
					Bitmap hashBmp = null;
					synchronized (this) {
						if (webView != null) {
							hashBmp = Bitmap.createBitmap(webView.getWidth(), webView.getHeight(), Bitmap.Config.ARGB_8888);
						}
					}
					if (hashBmp != null) {
						try {
							Canvas canvas = new Canvas(hashBmp);
							canvas.translate(0.0f, 0.0f);
							synchronized (this) {
								webView.draw(canvas);
							}
							ByteBuffer buffer = ByteBuffer.allocate(hashBmp.getByteCount());
							hashBmp.copyPixelsToBuffer(buffer);
							byte[] array = buffer.array();
							byte[] hash = new byte[8];
							//GetHash is looked up and invoked through reflection
							final Class<?>[] partypes = new Class[4];
							partypes[0] = byte[].class;
							partypes[1] = int.class;
							partypes[2] = int.class;
							partypes[3] = byte[].class;
							Method method = ZenmetraHashCalculator.class.getMethod("GetHash", partypes);
							ZenmetraHashCalculator hashCalc = new ZenmetraHashCalculator();
							method.invoke(hashCalc, array, hashBmp.getWidth(), hashBmp.getHeight(), hash);
							hashBmp.recycle();
							b64Hash = Base64.encodeToString(hash, Base64.NO_WRAP);
						} catch (InvocationTargetException ex) {
							LogError("Error calculating hash : library appears unloaded");
						} catch (Exception ex) {
							LogError("Error calculating hash :" + ex.toString());
						}
						UnityPlayer.UnitySendMessage(ZenmetraManagerName, "HashCalculated", Guid + "," + b64Hash);
					}
					locked = false;
				}
			}
			catch (Exception ex)
			{
				LogError("Error calculating perceptual hash :"+ex.getMessage());
			}
			}
		});

	}

	/**
	 * Averages the 8 border points of a 3x3 grid, corners and edge midpoints with the centre
	 * skipped: for 100x50, X is 0, 49 or 99 and Y is 0, 24 or 49. Returns packed ARGB, or 0
	 * without a bitmap.
	 */
	public int CalculateBackgroundColour() {
		if (bitmap == null)
			return 0;
		int PixR = 0,PixG = 0,PixB=0,PixA=0,count = 0;

		for (int X=0;X<3;X++)
		{
			for (int Y=0;Y<3;Y++)
			{
				if (X == 0 || X == 2 || Y == 0 || Y == 2)
				{
					int PX = Width - 1;
					int PY = Height - 1;
					PX = PX * X;
					PY = PY * Y;
					PX = PX / 2;
					PY = PY / 2;
					int pixelval=bitmap.getPixel(PX, PY);
					PixR += (pixelval >> 16) & 0xff;
					PixG += (pixelval >> 8) & 0xff;
					PixB += (pixelval) & 0xff;
					PixA += (pixelval >> 24) & 0xff;
					count++;
				}
			}
		}
		if (count>0)
		{
			PixR = PixR / count;
			PixB = PixB / count;
			PixG = PixG / count;
			PixA = PixA / count;
		}

		PixA = PixA & 0xff;
		PixR = PixR & 0xff;
		PixG = PixG & 0xff;
		PixB = PixB & 0xff;

		return (PixA << 24) | (PixR << 16) | (PixG << 8) | PixB;
	}

	public void LogError(String error)
	{
		synchronized (this) {
			javaErrors.append("^").append(error);
		}
	}
	public String ReadErrors()
	{
		String output = "";
		synchronized (this) {
			output = new String(javaErrors);
			javaErrors.setLength(0);
		}
		return output;
	}
}
