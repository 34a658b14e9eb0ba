// Stand-in for the Unity engine's UnityPlayer, which only a Unity game provides. UnitySendMessage
// prints the object, the method and the message on one line instead of calling into the game;
// the line breaks that Base64.DEFAULT puts into grid data are left out of that line.
package com.unity3d.player;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		System.out.println(gameObject + " " + methodName + " " + message.replace("\n", ""));
	}
}
