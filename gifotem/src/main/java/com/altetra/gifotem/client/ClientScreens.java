/*
 * Opens and reads the current game screen through reflection, so the same calls work whether
 * screen handling sits on the object in the client's public "gui" field or on the client itself.
 * Each call tries the "gui" object first and falls back to the client.
 */
package com.altetra.gifotem.client;

import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ClientScreens {
    private ClientScreens() {}

    public static void setScreen(Minecraft client, Screen screen) {
        // Any reflective failure in the first attempt leads to the direct call on the client. This
        // includes an exception thrown inside the called method. If that call also fails, the
        // error is rethrown unchecked.
        if (invokeGuiVoid(client, "setScreen", new Class<?>[]{Screen.class}, screen)) return;
        try { Minecraft.class.getMethod("setScreen", Screen.class).invoke(client, screen); return; }
        catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot open a screen on this Minecraft version", e); }
    }

    public static Screen getScreen(Minecraft client) {
        Object fromGui = invokeGui(client, "screen", new Class<?>[0]);
        // A null or non-Screen result falls through to the client's public "screen" field. Null is
        // returned when neither gives a Screen.
        if (fromGui instanceof Screen s) return s;
        try { Object v = Minecraft.class.getField("screen").get(client); return v instanceof Screen s ? s : null; }
        catch (ReflectiveOperationException ignored) { return null; }
    }

    private static boolean invokeGuiVoid(Minecraft client, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            Object gui = Minecraft.class.getField("gui").get(client);
            if (gui == null) return false;
            Method method = gui.getClass().getMethod(methodName, paramTypes);
            method.invoke(gui, args);
            return true;
        } catch (ReflectiveOperationException ignored) { return false; }
    }

    private static Object invokeGui(Minecraft client, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            Object gui = Minecraft.class.getField("gui").get(client);
            return gui == null ? null : gui.getClass().getMethod(methodName, paramTypes).invoke(gui, args);
        } catch (ReflectiveOperationException ignored) { return null; }
    }
}
