// Stand-in for Fabric API's AttachmentType: a kind of data attached to a game object.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;

/**
 * A null codec means the attachment is not saved with its target.
 */
public record AttachmentType<A>(Identifier identifier, Supplier<A> initializer, Codec<A> persistenceCodec,
        boolean copyOnDeath) {
}
