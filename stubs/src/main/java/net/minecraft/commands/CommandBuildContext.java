/*
 * Stand-in for Minecraft's command build context: empty, it only gives the command registration
 * callback its signature.
 */
package net.minecraft.commands;

public class CommandBuildContext {
}
