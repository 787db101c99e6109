/*
 * Copies rendered frames from a ZenmetraWebBitmap into a texture of this object's own size.
 * copybitmap uploads to the GL texture at TexturePtr, and GetData returns the raw pixels instead.
 * Both skip unless the page has loaded, is not locked and has a newer frame. They then set the
 * shared locked flag, optionally draw the page centred on a border-filled bitmap, copy, and record
 * the source FrameNumber so UpToDate holds until the page draws again. Errors are gathered as text
 * and drained by ReadErrors rather than thrown.
 */
package com.zenmetra.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.unity3d.player.UnityPlayer;

import java.nio.ByteBuffer;

/**
 * A texture to view a webpage in unity
 */
public class ZenmetraJavaWebTexture
{
	public long TexturePtr;
	/**
	 * Compared with the constructor's border argument: COLOURED fills around the page with a
	 * parsed colour, CALCULATED with the page's averaged edge colour, and NONE uploads the web
	 * bitmap directly.
	 */
	final int BORDERMODE_COLOURED=0;
	final int BORDERMODE_CALCULATED=1;
	final int BORDERMODE_NONE=2;
	int BorderMode;
	int Width,Height;
	Bitmap bitmap = null;
	public boolean bitmapCopied = false;
	public int framesCopied = 0;
	/**
	 * Starts at -1, like a fresh web bitmap, so nothing is copied until the web bitmap draws a
	 * loaded frame and advances its own number.
	 */
	int FrameNumber = -1;
	int backgroundColour;
	boolean BorderCalculated = false;
	public boolean ErroredOut = false;
	int adjustedOffsetX,adjustedOffsetY;
	StringBuilder javaErrors = new StringBuilder();
	public boolean IsVulkan = false;
	Paint bitmapPaint;

	ZenmetraWebBitmap WebBitmap = null;
	boolean locked;

	public ZenmetraJavaWebTexture(ZenmetraWebBitmap webbmp,int w,int h,long glTexturePtr,int border,String colour,boolean vulkan)
	{
		try {
			System.loadLibrary("ZenmetraAndroidWebPlugin");
		}
		catch (Exception | UnsatisfiedLinkError ex)
		{
			LogError("Error loading native library: "+ex.getMessage());
		}
		TexturePtr = glTexturePtr;
		Width = w;
		Height = h;
		BorderMode = border;
		if (border != BORDERMODE_NONE)
		{
			// Centres the page: an 800x600 page in a 1024x768 texture gives offsets 112 and 84; in
			// NONE mode they stay 0.
			adjustedOffsetX = (w - webbmp.Width) / 2;
			adjustedOffsetY = (h - webbmp.Height) / 2;
		}
		WebBitmap = webbmp;
		if (border == BORDERMODE_COLOURED)
		{
			// Missing parts keep 255, so null or empty gives opaque white, "0,0,0" opaque black
			// and "0,0,0,128" half-transparent black; a parse failure keeps values set before it,
			// so "10,x,5" gives r=10 with g and b at 255.
			int r = 255, g = 255, b = 255, a = 255;
			try {
				if (colour != null){
					if (colour.length() > 0) {
						String[] parts = colour.split(",");
						if (parts.length >= 3) {
							r = Integer.parseInt(parts[0]);
							g = Integer.parseInt(parts[1]);
							b = Integer.parseInt(parts[2]);
						}
						if (parts.length >= 4)
							a = Integer.parseInt(parts[3]);
					}
				}
			}
			catch (Exception ex){
				LogError("Error parsing colour string in webtexture constructor: "+ex.getMessage());
			}
			backgroundColour = Color.argb(a,r,g,b);
		}
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// In CALCULATED and NONE modes backgroundColour is still 0 here, so the bitmap starts
		// fully transparent.
		bitmap.eraseColor(backgroundColour);
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		IsVulkan = vulkan;
	}

	public void copybitmap()
	{
		try
		{
			if (WebBitmap != null && WebBitmap.bitmap != null && !WebBitmap.locked && !UpToDate() && WebBitmap.contentHasLoaded)
			{
				// While this is set, the web bitmap's UI-thread redraw skips its pass instead of
				// drawing into the bitmap mid-copy.
				WebBitmap.locked = true;
				if (BorderMode == BORDERMODE_CALCULATED && !BorderCalculated) {
					backgroundColour = WebBitmap.CalculateBackgroundColour();
					bitmap.eraseColor(backgroundColour);
					BorderCalculated = true;
				}
				Bitmap sourceBitmap = WebBitmap.bitmap;
				if (BorderMode != BORDERMODE_NONE)
				{
					Canvas canvas = new Canvas(bitmap);
					canvas.drawBitmap(WebBitmap.bitmap, adjustedOffsetX, adjustedOffsetY, bitmapPaint);
					sourceBitmap = bitmap;
				}

				// GL calls run on the calling thread, so that thread needs the context owning this
				// texture current; texSubImage2D writes from the texture's origin and needs the
				// texture already allocated at least this large.
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, (int)TexturePtr);
				synchronized (this) {
					try {
						if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
							GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, sourceBitmap);
						}
					} catch (Exception ex) {
						LogError("Error in copy bitmap to opengl " + ex.getMessage());
					}
				}
				WebBitmap.locked = false;
				bitmapCopied = true;
				framesCopied++;
				FrameNumber = WebBitmap.FrameNumber;
			}
		}
		catch (Exception ex)
		{
			LogError("Error in copy bitmap "+ex.getMessage());
		}
	}

	public byte[] GetData()
	{
		// Same gating and border steps as copybitmap; returns the pixels as copyPixelsToBuffer
		// lays them out, 4 bytes per pixel, or null when nothing is new or the copy failed, and
		// does not advance framesCopied.
		if (WebBitmap != null && WebBitmap.bitmap != null && !WebBitmap.locked && !UpToDate() && WebBitmap.contentHasLoaded)
		{
			WebBitmap.locked = true;
			if (BorderMode == BORDERMODE_CALCULATED && !BorderCalculated) {
				backgroundColour = WebBitmap.CalculateBackgroundColour();
				bitmap.eraseColor(backgroundColour);
				BorderCalculated = true;
			}
			Bitmap sourceBitmap = WebBitmap.bitmap;
			if (BorderMode != BORDERMODE_NONE)
			{
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(WebBitmap.bitmap, adjustedOffsetX, adjustedOffsetY, bitmapPaint);
				sourceBitmap = bitmap;
			}


			byte[] array = null;
			synchronized (this) {
				try {
					if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
						ByteBuffer buffer = ByteBuffer.allocate(sourceBitmap.getByteCount());
						sourceBitmap.copyPixelsToBuffer(buffer);
						array = buffer.array();
					}
				} catch (Exception ex) {
					LogError("Error in copy bitmap to vulkan " + ex.getMessage());
				}
			}
			WebBitmap.locked = false;
			bitmapCopied = true;
			FrameNumber = WebBitmap.FrameNumber;
			return array;
		}
		return null;
	}

	public String GetMinorError()
	{
		return WebBitmap.webView.webViewClient.minorError;
	}

	public void destroy() {
		// Queued on the UI thread; the texture's own bitmap is recycled, while the web bitmap is
		// only dropped.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//release web bitmap
				if (WebBitmap != null)
				{
					synchronized (ZenmetraJavaWebTexture.this) {
						WebBitmap = null;
					}
				}
				//destroy  bitmap
				if (bitmap != null)
				{
					synchronized (ZenmetraJavaWebTexture.this) {
						bitmap.recycle();
						bitmap = null;
					}
				}
			}
		});
	}

	public void calculateHash()
	{
		WebBitmap.calculateHash();
	}

	public void LogError(String error)
	{
		synchronized (this) {
			// Each entry gets a ^ prefix, so errors a and b read back as "^a^b".
			javaErrors.append("^").append(error);
		}
	}
	public String ReadErrors()
	{
		String output = "";
		synchronized (this) {
			// Reads and clears under the same lock as LogError, so no entry is lost or read twice.
			output = new String(javaErrors);
			javaErrors.setLength(0);
		}
		return output;
	}
	public boolean UpToDate()
	{
		return FrameNumber == WebBitmap.FrameNumber;
	}
}
