/*
 * Stand-in for Minecraft's mouse button event: the pointer position only.
 */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y) {
}
