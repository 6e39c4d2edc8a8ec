// Stand-in for Minecraft's LocalPlayer: the client's player and its connection to the server.
package net.minecraft.client.player;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public class LocalPlayer {
    private final String name;
    public final Consumer<CustomPacketPayload> connection;

    public LocalPlayer(String name, Consumer<CustomPacketPayload> connection) {
        this.name = name;
        this.connection = connection;
    }

    public Component getName() {
        return Component.literal(name);
    }
}
