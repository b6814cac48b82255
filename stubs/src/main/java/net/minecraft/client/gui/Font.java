/*
 * Stand-in for Minecraft's font: empty, as the text console draws nothing.
 */
package net.minecraft.client.gui;

public class Font {
}
