package com.zenmetra.webview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

/**
 * Plays Unity's part, as a game's scripts do through AndroidJavaObject: makes the plugin's objects,
 * loads a page, calls them once a frame and prints what Unity would get back. Not a test; started with
 * mvn -q test -Dtest=UnityHostExample -Dhtml='<h1>Hello</h1>'   (or -Durl=..., with -Dborder=0|1|2 -Dcolour=r,g,b[,a])
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run()
	{
		// Sends Robolectric's log to stdout, so the Unity messages that the UnityPlayer stub logs
		// under tag "Unity" are printed.
		ShadowLog.stream = System.out;
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		ZenmetraWebUtils.RequestUserAgent("UnityHost", "OnUserAgent");

		ZenmetraWebBitmap webBitmap = new ZenmetraWebBitmap("page1", 200, 100, "ZenmetraManager");
		ZenmetraJavaWebTexture texture = new ZenmetraJavaWebTexture(webBitmap, 240, 140, 1, Integer.getInteger("border", 0), System.getProperty("colour", ""), false);
		String url = System.getProperty("url");
		if (url != null)
			webBitmap.LoadURL(url);
		else
			webBitmap.LoadHtml(System.getProperty("html", "<h1>Hello</h1>"));

		byte[] data = null;
		// Stops after 200 frames, when the page errors, or once framesCopied is no longer zero.
		for (int frame = 0; frame < 200 && !webBitmap.ErroredOut && texture.framesCopied == 0; frame++)
		{
			// Idling runs the callbacks posted to the main looper, such as the stub's
			// onPageFinished, before CopyWebpage looks for a frame.
			shadowOf(Looper.getMainLooper()).idle();
			webBitmap.CopyWebpage();
			if (!texture.UpToDate())
			{
				// The first out-of-date frame is taken as bytes through GetData and kept in data.
				// Any later out-of-date frame goes through copybitmap instead.
				if (data == null)
					data = texture.GetData();
				else
					texture.copybitmap();
			}
		}
		// On an error nothing is printed and neither object is destroyed.
		if (webBitmap.ErroredOut)
			return;
		System.out.println("FrameNumber " + webBitmap.FrameNumber + ", framesCopied " + texture.framesCopied);
		if (data != null)
		{
			// Row 70, column 120 of the 240x140 texture, 4 bytes a pixel: (70*240+120)*4 = 67680.
			// That point lies inside the 200x100 page, which sits 20 pixels in from each edge.
			int centre = (70 * 240 + 120) * 4;
			System.out.println("GetData " + data.length + " bytes; corner (border) " + Arrays.toString(Arrays.copyOfRange(data, 0, 4))
					+ ", centre (page) " + Arrays.toString(Arrays.copyOfRange(data, centre, centre + 4)) + " (B,G,R,A under Robolectric)");
		}
		System.out.println("ReadErrors bitmap '" + webBitmap.ReadErrors() + "', texture '" + texture.ReadErrors() + "', GetMinorError '" + texture.GetMinorError() + "'");
		// The hash is sent as a Unity message, so it shows up through ShadowLog.
		texture.calculateHash();
		texture.destroy();
		webBitmap.destroy();
	}
}
