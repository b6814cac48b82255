/*
 * Stand-in for Fabric API's client command source: who ran the command and where replies go.
 */
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public interface FabricClientCommandSource {
    Minecraft getClient();

    void sendFeedback(Component message);

    void sendError(Component message);
}
