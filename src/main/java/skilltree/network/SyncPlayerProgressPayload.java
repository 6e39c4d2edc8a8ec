/*
 * Sends a player's whole progress as one JSON string, with no chunking.
 */
package skilltree.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import skilltree.SkillTree;

public record SyncPlayerProgressPayload(String json) implements CustomPacketPayload {
    /**
     * This is 500 * 1024 = 512000 characters. readUtf and writeUtf both use this cap, so progress
     * JSON longer than that cannot cross in this payload.
     */
    public static final int MAX_JSON_LENGTH = 500 * 1024;
    public static final Type<SyncPlayerProgressPayload> TYPE = new Type<>(SkillTree.id("sync_progress"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SyncPlayerProgressPayload> CODEC = new StreamCodec<>() {
        @Override
        public SyncPlayerProgressPayload decode(RegistryFriendlyByteBuf buf) {
            return new SyncPlayerProgressPayload(buf.readUtf(MAX_JSON_LENGTH));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SyncPlayerProgressPayload payload) {
            buf.writeUtf(payload.json(), MAX_JSON_LENGTH);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
