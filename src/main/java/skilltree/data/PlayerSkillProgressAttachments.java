/*
 * Keeps each player's skill progress in a Fabric entity attachment that is saved with the player
 * through PlayerSkillProgress.CODEC and kept across death, and mirrors it into the server-wide
 * PlayerSkillProgressSavedData. load reads the attachment, or on first access fills it from the
 * saved data or a fresh progress object. save writes a copy to both stores. Callers get copies in
 * every path, so their edits reach storage only through save.
 */
package skilltree.data;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import skilltree.SkillTree;
import skilltree.progression.PlayerSkillProgress;

public final class PlayerSkillProgressAttachments {
    public static final AttachmentType<PlayerSkillProgress> PROGRESS = AttachmentRegistry.create(SkillTree.id("player_progress"),
            builder -> builder
                    .initializer(PlayerSkillProgress::new)
                    .persistent(PlayerSkillProgress.CODEC)
                    .copyOnDeath());

    private PlayerSkillProgressAttachments() {
    }

    public static void register() {
        // Calling this loads the class, which creates the attachment type.
    }

    public static PlayerSkillProgress load(ServerPlayer player) {
        PlayerSkillProgress attached = player.getAttached(PROGRESS);
        if (attached != null) {
            return attached.copy();
        }
        MinecraftServer server = player.level().getServer();
        PlayerSkillProgress initial = null;
        if (server != null) {
            initial = PlayerSkillProgressSavedData.get(server).getExisting(player);
        }
        if (initial == null) {
            initial = new PlayerSkillProgress();
        }
        // One copy is attached and a second one is returned, so the caller never holds the
        // attached instance.
        PlayerSkillProgress stored = initial.copy();
        player.setAttached(PROGRESS, stored);
        return stored.copy();
    }

    public static void save(ServerPlayer player, PlayerSkillProgress progress) {
        // A null argument stores an empty progress rather than clearing the attachment.
        PlayerSkillProgress snapshot = progress == null ? new PlayerSkillProgress() : progress.copy();
        player.setAttached(PROGRESS, snapshot);
        MinecraftServer server = player.level().getServer();
        if (server != null) {
            PlayerSkillProgressSavedData.get(server).replace(player, snapshot);
        }
    }
}
