/*
 * Robolectric tests of the web bitmap, the texture, the utilities and the hash. Each test gets a
 * fresh activity, loads a page through the stub WebView engine, and steps Unity's frames with
 * runFrames. They then check bitmap pixels, frame counters, and the messages the UnityPlayer stub
 * logs under tag "Unity". A local HttpServer supplies real HTTP status codes and is stopped after
 * each test that started one.
 */
package com.zenmetra.webview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.zenmetra.webview.stubs.ShadowPageEngineWebView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZenmetraPluginTest
{
	/**
	 * Set only by serve; it stays null in tests that never call it, which is why tearDown checks
	 * it.
	 */
	HttpServer server;

	@Before
	public void setUp()
	{
		// Set before any plugin object is made, so every test starts with a new activity.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown()
	{
		if (server != null)
			server.stop(0);
	}

	/** a page on 127.0.0.1 at /page.html; every other path answers 404 */
	String serve() throws IOException
	{
		// Port 0 lets the system choose a free port; the chosen port is read back when the base
		// URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<p>Served page</p>".getBytes();
			// A 404 still sends the same body; only the status code tells the two paths apart.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/page.html") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Unity's frames: the main looper idled, then CopyWebpage, until a frame is captured or the page errors */
	static void runFrames(ZenmetraWebBitmap webBitmap)
	{
		// FrameNumber stays negative until a frame is captured (after a failed main page it is
		// still -1), so the loop ends on the first frame, on an error, or after 100 tries.
		for (int frame = 0; frame < 100 && webBitmap.FrameNumber < 0 && !webBitmap.ErroredOut; frame++)
		{
			// Idling first lets the posted onPageFinished and visual-state callbacks run before
			// CopyWebpage checks for a frame.
			shadowOf(Looper.getMainLooper()).idle();
			webBitmap.CopyWebpage();
		}
	}

	/**
	 * Counts opaque pixels whose red is below 128 in rows fromRow to toRow-1. The stub draws page
	 * text in black, so these are text pixels.
	 */
	static int darkPixels(Bitmap bitmap,int fromRow,int toRow)
	{
		int count = 0;
		for (int y = fromRow; y < toRow; y++)
			for (int x = 0; x < bitmap.getWidth(); x++)
				if (Color.red(bitmap.getPixel(x, y)) < 128 && Color.alpha(bitmap.getPixel(x, y)) == 255)
					count++;
		return count;
	}

	static List<String> unityMessages()
	{
		return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
	}

	ZenmetraWebBitmap loadedHtml(String html)
	{
		ZenmetraWebBitmap webBitmap = new ZenmetraWebBitmap("guid1", 200, 100, "Manager");
		webBitmap.LoadHtml(html);
		runFrames(webBitmap);
		return webBitmap;
	}

	// what the plugin does, one test each

	@Test
	public void showsPageByUrlUpsideDown() throws IOException
	{
		ZenmetraWebBitmap webBitmap = new ZenmetraWebBitmap("guid1", 200, 100, "Manager");
		webBitmap.LoadURL(serve() + "/page.html");
		runFrames(webBitmap);
		assertTrue(webBitmap.contentHasLoaded);
		assertEquals(200, webBitmap.webView.getWidth());
		assertEquals(100, webBitmap.webView.getHeight());
		//the text at the page's top lands at the bitmap's bottom
		assertTrue(darkPixels(webBitmap.bitmap, 50, 100) > 0);
		assertEquals(0, darkPixels(webBitmap.bitmap, 0, 50));
		int frame = webBitmap.FrameNumber;
		// On a loaded page each further CopyWebpage returns true and raises FrameNumber by exactly
		// one.
		assertTrue(webBitmap.CopyWebpage());
		assertEquals(frame + 1, webBitmap.FrameNumber);

		WebView first = webBitmap.webView;
		// The stub does not fetch about:blank, and contentHasLoaded is already true with no frames
		// run. The earlier WebView has been destroyed, so each load gets a new view.
		webBitmap.LoadURL("about:blank");
		assertTrue(webBitmap.contentHasLoaded);
		assertTrue(shadowOf(first).wasDestroyCalled());
	}

	@Test
	public void showsHtmlString()
	{
		ZenmetraWebBitmap webBitmap = loadedHtml("<h1>Hello</h1>");
		assertTrue(webBitmap.contentHasLoaded);
		assertTrue(webBitmap.FrameNumber >= 0);
		assertTrue(darkPixels(webBitmap.bitmap, 0, 100) > 0);

		// An empty HTML string also counts as loaded at once.
		webBitmap.LoadHtml("");
		assertTrue(webBitmap.contentHasLoaded);
	}

	@Test
	public void reportsMainPageHttpErrorOnce() throws IOException
	{
		ZenmetraWebBitmap webBitmap = new ZenmetraWebBitmap("guid1", 200, 100, "Manager");
		String url = serve() + "/missing.html";
		webBitmap.LoadURL(url);
		runFrames(webBitmap);
		// runFrames already called CopyWebpage after the 404. This further call returns false and
		// adds no second message, so the error is reported exactly once, with "^" between the guid
		// and the text.
		assertFalse(webBitmap.CopyWebpage());
		assertTrue(webBitmap.ErroredOut);
		assertEquals(List.of("Manager.WebPageErrored(guid1^HttpError 404 Not Found loading " + url + ")"), unityMessages());
		assertEquals(-1, webBitmap.FrameNumber);
	}

	@Test
	public void copiesPageToOpenGlTexture()
	{
		ZenmetraWebBitmap webBitmap = loadedHtml("<h1>Hello</h1>");
		// A 240x140 texture around the 200x100 page leaves 20 pixels on each side. Border mode 0
		// fills them with the given colour, red here.
		ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(webBitmap, 240, 140, 5, 0, "255,0,0", false);
		assertFalse(texture.UpToDate());
		texture.copybitmap();
		assertEquals(1, texture.framesCopied);
		assertEquals(webBitmap.FrameNumber, texture.FrameNumber);
		assertTrue(texture.UpToDate());
		//the page centred on the texture, the border around it
		assertEquals(Color.RED, texture.bitmap.getPixel(19, 70));
		// Samples every third pixel; each one must equal the page pixel shifted by (20,20).
		for (int y = 0; y < 100; y += 3)
			for (int x = 0; x < 200; x += 3)
				assertEquals(webBitmap.bitmap.getPixel(x, y), texture.bitmap.getPixel(x + 20, y + 20));

		//a page loaded again into the web bitmap is copied from its first frame
		webBitmap.CopyWebpage();
		// framesCopied goes 1 to 2 here, after the new frame. It then goes 2 to 3 after the
		// reload, once runFrames has captured the new page's first frame.
		texture.copybitmap();
		webBitmap.LoadHtml("<p>Next</p>");
		runFrames(webBitmap);
		texture.copybitmap();
		assertEquals(3, texture.framesCopied);
	}

	@Test
	public void handsBorderedPageToVulkan()
	{
		ZenmetraWebBitmap webBitmap = loadedHtml("<h1>Hello</h1>");
		// Passing true as the last argument means the frame is handed over as bytes through
		// GetData.
		ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(webBitmap, 240, 140, 0, 0, "0,255,0", true);
		byte[] data = texture.GetData();
		assertEquals(240 * 140 * 4, data.length);
		// The corner is a border pixel: green, opaque, read as signed bytes, so 255 shows as -1.
		assertArrayEquals(new byte[] { 0, -1, 0, -1 }, new byte[] { data[0], data[1], data[2], data[3] });
		assertEquals(webBitmap.FrameNumber, texture.FrameNumber);
	}

	@Test
	public void sendsPerceptualHash()
	{
		ZenmetraWebBitmap webBitmap = loadedHtml("<h1>Hello</h1>");
		webBitmap.calculateHash();
		// A 200x100 texture with border mode 2 holds the page unchanged, so its hash message must
		// equal the web bitmap's.
		new ZenmetraJavaWebTexture(webBitmap, 200, 100, 0, 2, null, false).calculateHash();
		ZenmetraWebBitmap other = loadedHtml("<p>A longer page of text, wrapped over several lines of the view</p>");
		other.calculateHash();
		List<String> messages = unityMessages();
		assertEquals(3, messages.size());
		assertTrue(messages.get(0).startsWith("Manager.HashCalculated(guid1,"));
		// "Manager.HashCalculated(guid1," is 29 characters long. The substring drops it and the
		// closing ")", and the rest decodes from Base64 to the 8 hash bytes, one per grid row.
		assertEquals(8, Base64.decode(messages.get(0).substring(29, messages.get(0).length() - 1), Base64.DEFAULT).length);
		assertEquals(messages.get(0), messages.get(1));
		assertNotEquals(messages.get(0), messages.get(2));
	}

	@Test
	public void readsJavaErrorsOnce()
	{
		ZenmetraWebBitmap webBitmap = new ZenmetraWebBitmap("guid1", 200, 100, "Manager");
		webBitmap.LogError("page error");
		// LogError puts "^" before each error, and ReadErrors empties the store, so a second read
		// gives "".
		assertEquals("^page error", webBitmap.ReadErrors());
		assertEquals("", webBitmap.ReadErrors());
		// Two errors are logged in the constructor: the native library fails to load under
		// Robolectric, and "x" is not a number in the colour.
		ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(webBitmap, 240, 140, 0, 0, "1,x,3", false);
		String errors = texture.ReadErrors();
		assertTrue(errors, errors.startsWith("^Error loading native library: "));
		assertTrue(errors, errors.contains("^Error parsing colour string in webtexture constructor: "));
		assertEquals("", texture.ReadErrors());
	}

	@Test
	public void sendsUserAgent()
	{
		ZenmetraWebUtils.RequestUserAgent("Obj", "OnUserAgent");
		// A fresh WebView in the same activity gives the user agent string expected in the
		// message.
		String agent = new WebView(UnityPlayer.currentActivity).getSettings().getUserAgentString();
		assertEquals(List.of("Obj.OnUserAgent(" + agent + ")"), unityMessages());
	}

	@Test
	public void fillsMemory()
	{
		// Each call appends a square bitmap of the given side to memoryFill, so lastElement is the
		// one just made.
		ZenmetraWebUtils.AllocateBitmapMemory(64);
		Bitmap last = ZenmetraWebUtils.memoryFill.lastElement();
		assertEquals(64, last.getWidth());
		assertEquals(64, last.getHeight());
	}

	@Test
	public void destroyReleasesBitmapsAndWebView()
	{
		ZenmetraWebBitmap webBitmap = loadedHtml("<h1>Hello</h1>");
		ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(webBitmap, 240, 140, 0, 0, "", false);
		Bitmap pageBitmap = webBitmap.bitmap, textureBitmap = texture.bitmap;
		WebView view = webBitmap.webView;
		texture.destroy();
		webBitmap.destroy();
		// Both bitmaps must be recycled and every reference cleared, on the texture as well as on
		// the web bitmap.
		assertTrue(pageBitmap.isRecycled() && textureBitmap.isRecycled());
		assertNull(texture.bitmap);
		assertNull(texture.WebBitmap);
		assertNull(webBitmap.bitmap);
		assertNull(webBitmap.webView);
		assertTrue(shadowOf(view).wasDestroyCalled());
	}

	// the rules those rest on

	@Test
	public void borderModes()
	{
		ZenmetraWebBitmap webBitmap = loadedHtml("<h1>Hello</h1>");
		// "r,g,b" gives an opaque colour, "r,g,b,a" sets alpha as well, and an empty string gives
		// white.
		assertEquals(Color.argb(255, 1, 2, 3), new ZenmetraJavaWebTexture(webBitmap, 240, 140, 0, 0, "1,2,3", false).bitmap.getPixel(0, 0));
		assertEquals(Color.argb(128, 0, 0, 255), new ZenmetraJavaWebTexture(webBitmap, 240, 140, 0, 0, "0,0,255,128", false).bitmap.getPixel(0, 0));
		assertEquals(Color.WHITE, new ZenmetraJavaWebTexture(webBitmap, 240, 140, 0, 0, "", false).bitmap.getPixel(0, 0));

		//calculated: the mean of 8 edge points, here 5 red (left half and middle) and 3 blue (right edge)
		ZenmetraJavaWebTexture calculated = new ZenmetraJavaWebTexture(webBitmap, 240, 140, 0, 1, "", false);
		webBitmap.bitmap.eraseColor(Color.BLUE);
		for (int x = 0; x < 101; x++)
			for (int y = 0; y < 100; y++)
				webBitmap.bitmap.setPixel(x, y, Color.RED);
		// The colour is taken at copybitmap from the pixels painted by the loops above; columns 0
		// to 100 are red, which includes the middle column 100 of the 200-wide page.
		calculated.copybitmap();
		assertEquals(Color.argb(255, 255 * 5 / 8, 0, 255 * 3 / 8), calculated.bitmap.getPixel(0, 0));

		//none: the page as it is
		ZenmetraJavaWebTexture none = new ZenmetraJavaWebTexture(webBitmap, 240, 140, 0, 2, "", true);
		// Mode 2 ignores the 240x140 size asked for, so the data is exactly the page's 200x100x4
		// bytes.
		assertEquals(200 * 100 * 4, none.GetData().length);
	}

	@Test
	public void nothingNewNothingCopied()
	{
		ZenmetraWebBitmap webBitmap = new ZenmetraWebBitmap("guid1", 200, 100, "Manager");
		ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(webBitmap, 240, 140, 0, 0, "", false);
		// The texture exists before any page is loaded. GetData gives null while no new frame
		// exists, and again once the only frame has been copied.
		webBitmap.LoadHtml("<h1>Hello</h1>");
		assertNull(texture.GetData());
		runFrames(webBitmap);
		texture.copybitmap();
		// A second copybitmap with no new frame copies nothing, so framesCopied stays 1.
		texture.copybitmap();
		assertEquals(1, texture.framesCopied);
		assertNull(texture.GetData());
	}

	@Test
	public void pageErrors()
	{
		//a main page that fails to load (onReceivedError)
		ZenmetraWebBitmap failed = new ZenmetraWebBitmap("guid2", 200, 100, "Manager");
		// The stub's java.net read of a missing file throws, which is reported as a main-frame
		// onReceivedError. WebPageErrored then carries "Error <code> <description>", and the regex
		// allows a negative code.
		failed.LoadURL("file:/no/such/page.html");
		runFrames(failed);
		failed.CopyWebpage();
		List<String> messages = unityMessages();
		assertEquals(1, messages.size());
		assertTrue(messages.get(0), messages.get(0).matches("Manager\\.WebPageErrored\\(guid2\\^Error -?\\d+ .+ loading file:/no/such/page\\.html\\)"));

		//an HTTP or network error of another resource is only a minor error
		ZenmetraWebBitmap webBitmap = loadedHtml("<h1>Hello</h1>");
		ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(webBitmap, 240, 140, 0, 0, "", false);
		// Calling the client directly with forMainFrame false simulates a failing subresource:
		// only the minor error text changes, and the texture reports the same string as its web
		// bitmap.
		webBitmap.webView.webViewClient.onReceivedHttpError(webBitmap.webView, ShadowPageEngineWebView.request("http://127.0.0.1/image.png", false),
				new WebResourceResponse("image/png", "UTF-8", 404, "Not Found", null, null));
		assertEquals("HttpError 404 Not Found", webBitmap.GetMinorError());
		assertEquals("HttpError 404 Not Found", texture.GetMinorError());
		webBitmap.webView.webViewClient.onReceivedError(webBitmap.webView, ShadowPageEngineWebView.request("http://127.0.0.1/script.js", false),
				ShadowPageEngineWebView.error(WebViewClient.ERROR_CONNECT, "refused"));
		// ERROR_CONNECT is -6. The later error replaces the earlier HTTP one.
		assertEquals("Error -6 refused", webBitmap.GetMinorError());
		assertTrue(webBitmap.CopyWebpage());
		assertFalse(webBitmap.ErroredOut);
		// The only message is guid2's from the first half; minor errors send none.
		assertEquals(1, unityMessages().size());
	}

	@Test
	public void averageHash()
	{
		// On a 16x16 picture each grid cell is 2x2 pixels. With the left half dark, cell columns 0
		// to 3 have mean 40*3 = 120 and columns 4 to 7 have 160*3 = 480, against an overall mean
		// of 300. So bits 0x08|0x04|0x02|0x01 are set, giving 15 in every row.
		byte[] left = picture(16, 16, 40, 160, true), top = picture(16, 16, 40, 160, false), brighter = picture(16, 16, 60, 180, true);
		byte[] leftHash = hash(left), topHash = hash(top);
		assertArrayEquals(new byte[] { 15, 15, 15, 15, 15, 15, 15, 15 }, leftHash);
		assertArrayEquals(leftHash, hash(left));
		// Raising both levels by 20 moves the mean with them, so the same cells stay above it.
		assertArrayEquals(leftHash, hash(brighter));
		int differing = 0;
		for (int i = 0; i < 8; i++)
			differing += Integer.bitCount((leftHash[i] ^ topHash[i]) & 0xff);
		// Split by rows, the picture's hash is 0x00 for rows 0 to 3 and 0xFF for rows 4 to 7. XOR
		// with 0x0F then gives 4 differing bits per row, 32 in all.
		assertTrue(differing >= 32);
	}

	/** grey pixels, 4 bytes each: dark on the left (or top) half, light on the other */
	static byte[] picture(int width,int height,int dark,int light,boolean leftDark)
	{
		byte[] pixels = new byte[width * height * 4];
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				for (int c = 0; c < 4; c++)
					pixels[(y * width + x) * 4 + c] = (byte)(c == 3 ? 255 : ((leftDark ? x : y) < width / 2 ? dark : light));
		return pixels;
	}

	static byte[] hash(byte[] pixels)
	{
		byte[] hash = new byte[8];
		// The width and height are fixed at 16, so every picture passed in must be 16x16.
		new ZenmetraHashCalculator().GetHash(pixels, 16, 16, hash);
		return hash;
	}
}
