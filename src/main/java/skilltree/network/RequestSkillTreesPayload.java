/*
 * A request message with no fields. StreamCodec.unit writes no bytes and decodes to the shared
 * INSTANCE, so every received request is that same object. Its meaning comes entirely from its
 * TYPE id.
 */
package skilltree.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import skilltree.SkillTree;

public record RequestSkillTreesPayload() implements CustomPacketPayload {
    public static final RequestSkillTreesPayload INSTANCE = new RequestSkillTreesPayload();
    public static final Type<RequestSkillTreesPayload> TYPE = new Type<>(SkillTree.id("request_trees"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestSkillTreesPayload> CODEC =
            StreamCodec.unit(INSTANCE);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
