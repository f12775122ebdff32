package com.unity3d.player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's host class (the Unity engine is not rebuilt): it records each message a
 * plug-in sends to a Unity object and prints it.
 */
public class UnityPlayer {
    /** Every message sent so far, as {gameObject, method, message}. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Unity invokes that object's method; here none is invoked.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[]{gameObject, method, message});
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
