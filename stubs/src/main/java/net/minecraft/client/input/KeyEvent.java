/*
 * Stand-in for Minecraft's key event: the key code only (263 left arrow, 262 right arrow).
 */
package net.minecraft.client.input;

public record KeyEvent(int key) {
    public static final int LEFT = 263;
    public static final int RIGHT = 262;
}
