/*
 * Two static helpers: RequestUserAgent reads the default user agent from a throwaway web view on
 * the UI thread and sends it to the named Unity callback, while AllocateBitmapMemory keeps
 * size-by-size ARGB bitmaps reachable in memoryFill.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.Vector;

public class ZenmetraWebUtils
{
	public static void RequestUserAgent(final String gameObjectName,final String callbackMethod)
	{
		UnityPlayer.currentActivity.runOnUiThread (new Runnable() {
			@Override
			public void run() {
				try {
					ZenmetraWebView webView = new ZenmetraWebView (UnityPlayer.currentActivity);
					String userAgent = webView.getSettings().getUserAgentString();
					webView.destroy();
					UnityPlayer.UnitySendMessage(gameObjectName, callbackMethod, userAgent);
				}
				catch (Exception ex)
				{
					Log.e("Unity","error requesting user agent : "+ex.getMessage());
				}
			}
		});
	}

	public static Vector<Bitmap> memoryFill = new Vector<Bitmap>();

	public static void AllocateBitmapMemory(int size)
	{
		// Each bitmap holds size*size*4 bytes, so 1024 keeps 4 MiB.
		memoryFill.add(Bitmap.createBitmap(size,size,Bitmap.Config.ARGB_8888));
	}
}
