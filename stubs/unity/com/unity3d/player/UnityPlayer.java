/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer (no registry serves Unity).
 * It holds only what the plugin calls; a game's Unity build brings the real class, so this one
 * is left out of the built jar. Messages go to android.util.Log, tag "Unity", as gameObject.method(message).
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		// This stub only logs, while Unity calls the method on the named GameObject.
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
