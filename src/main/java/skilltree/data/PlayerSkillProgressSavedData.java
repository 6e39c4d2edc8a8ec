/*
 * Stores every player's skill progress in one overworld saved-data file, as a map keyed by the
 * player's UUID string. getExisting and replace copy on the way out and in, while getOrCreate
 * hands back the live stored object. reconcileAll runs migration, reconciliation and XP
 * normalization over every entry against a tree collection. Each mutating path calls setDirty so
 * the data gets written.
 */
package skilltree.data;

import com.mojang.serialization.Codec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import skilltree.SkillTree;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;
import skilltree.progression.PlayerSkillProgress;

public final class PlayerSkillProgressSavedData extends SavedData {
    /**
     * Encodes as a plain string-keyed map, and decoding goes through the private constructor,
     * which copies the decoded map into a mutable LinkedHashMap.
     */
    private static final Codec<PlayerSkillProgressSavedData> CODEC = Codec.unboundedMap(Codec.STRING, PlayerSkillProgress.CODEC)
            .xmap(PlayerSkillProgressSavedData::new, data -> data.players);
    private static final SavedDataType<PlayerSkillProgressSavedData> TYPE = new SavedDataType<>(SkillTree.id("player_progress"),
            PlayerSkillProgressSavedData::new, CODEC, null);

    private final Map<String, PlayerSkillProgress> players;

    public PlayerSkillProgressSavedData() {
        this(new LinkedHashMap<>());
    }

    private PlayerSkillProgressSavedData(Map<String, PlayerSkillProgress> players) {
        this.players = new LinkedHashMap<>(players);
    }

    /**
     * Unlike getExisting, this returns the stored instance itself, so edits to it change saved
     * state without marking the data dirty. Only the creation path calls setDirty.
     */
    public PlayerSkillProgress getOrCreate(ServerPlayer player) {
        String key = player.getUUID().toString();
        PlayerSkillProgress existing = players.get(key);
        if (existing != null) {
            return existing;
        }
        PlayerSkillProgress created = new PlayerSkillProgress();
        players.put(key, created);
        setDirty();
        return created;
    }

    /**
     * Returns null for a player with no entry, which lets load fall back to a new progress.
     */
    public PlayerSkillProgress getExisting(ServerPlayer player) {
        PlayerSkillProgress existing = players.get(player.getUUID().toString());
        return existing == null ? null : existing.copy();
    }

    public void replace(ServerPlayer player, PlayerSkillProgress progress) {
        players.put(player.getUUID().toString(), progress.copy());
        setDirty();
    }

    /**
     * The |= operator does not short-circuit, so migration, reconcile and every tree's normalizeXp
     * run for each player even after a change is found. A positive normalizeXp result counts as a
     * change. For example, if only one tree's normalization reports 1, the data is still marked
     * dirty once at the end.
     */
    public boolean reconcileAll(SkillTreeCollection collection) {
        boolean changed = false;
        for (PlayerSkillProgress progress : players.values()) {
            changed |= progress.migrateLegacySharedProgress(collection);
            changed |= progress.reconcile(collection);
            for (SkillTreeDefinition tree : collection.trees.values()) {
                if (progress.normalizeXp(tree.id, tree.xpPerSkillPoint, tree.extraXpPerSkillPoint) > 0) {
                    changed = true;
                }
            }
        }
        if (changed) {
            setDirty();
        }
        return changed;
    }

    /**
     * Lives in the overworld's data storage, so this throws while the overworld is not loaded.
     * computeIfAbsent builds an empty instance with the public constructor when no file exists.
     */
    public static PlayerSkillProgressSavedData get(MinecraftServer server) {
        ServerLevel overworld = server.getLevel(ServerLevel.OVERWORLD);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is unavailable");
        }
        return overworld.getDataStorage().computeIfAbsent(TYPE);
    }
}
