// Stand-in for Fabric API's PayloadTypeRegistry: the stream codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry("serverbound");
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry("clientbound");

    private final String direction;
    private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> codecs = new HashMap<>();

    private PayloadTypeRegistry(String direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        if (codecs.putIfAbsent(type.id(), codec) != null) {
            throw new IllegalArgumentException("Packet type " + type.id() + " is already registered " + direction);
        }
        return type;
    }

    /**
     * Sends the payload over the wire as the game does: encoded with its registered codec, then
     * decoded into a new payload. An unregistered type throws.
     */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> T transfer(T payload) {
        // Fabric's registry has no such method; this stands in for a trip over the network by
        // encoding and then decoding in one buffer within the same call.
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, T>) codecs.get(payload.type().id());
        if (codec == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id() + " is not registered " + direction);
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
        codec.encode(buf, payload);
        T decoded = codec.decode(buf);
        // A codec that writes more bytes than it reads back fails here.
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        return decoded;
    }
}
