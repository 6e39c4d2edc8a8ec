/*
 * Reports the outcome of a skill action as a success flag plus a message of at most 256
 * characters. The same cap applies when writing and reading. The boolean must stay ahead of the
 * string in both encode and decode, because neither side marks where a field begins.
 */
package skilltree.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import skilltree.SkillTree;

public record SkillActionResultPayload(boolean success, String message) implements CustomPacketPayload {
    private static final int MAX_MESSAGE_LENGTH = 256;
    public static final Type<SkillActionResultPayload> TYPE = new Type<>(SkillTree.id("action_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SkillActionResultPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public SkillActionResultPayload decode(RegistryFriendlyByteBuf buf) {
                    return new SkillActionResultPayload(buf.readBoolean(), buf.readUtf(MAX_MESSAGE_LENGTH));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SkillActionResultPayload payload) {
                    buf.writeBoolean(payload.success());
                    buf.writeUtf(payload.message(), MAX_MESSAGE_LENGTH);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
