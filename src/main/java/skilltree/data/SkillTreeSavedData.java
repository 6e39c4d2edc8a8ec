/*
 * Holds the server's skill-tree collection as overworld saved data, encoded with
 * SkillTreeCollection.CODEC. It falls back to the default collection when nothing is stored. get
 * also migrates legacy progression settings and asks SkillTreePackManager to reconcile the data
 * before returning it. replaceCollection swaps the whole collection and marks it for saving.
 */
package skilltree.data;

import com.mojang.serialization.Codec;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import skilltree.SkillTree;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeJson;
import skilltree.pack.SkillTreePackManager;

public final class SkillTreeSavedData extends SavedData {
    private static final Codec<SkillTreeSavedData> CODEC = SkillTreeCollection.CODEC
            .xmap(SkillTreeSavedData::new, SkillTreeSavedData::collection);
    private static final SavedDataType<SkillTreeSavedData> TYPE = new SavedDataType<>(SkillTree.id("skill_trees"),
            SkillTreeSavedData::new, CODEC, null);

    private SkillTreeCollection collection;

    public SkillTreeSavedData() {
        this(SkillTreeCollection.createDefault());
    }

    private SkillTreeSavedData(SkillTreeCollection collection) {
        this.collection = collection;
    }

    public SkillTreeCollection collection() {
        return collection;
    }

    public String json() {
        return SkillTreeJson.toJson(collection);
    }

    /**
     * The collection is stored by reference, and later edits to that object are not marked dirty
     * unless this is called again.
     */
    public void replaceCollection(SkillTreeCollection collection) {
        this.collection = collection;
        setDirty();
    }

    public static SkillTreeSavedData get(MinecraftServer server) {
        ServerLevel overworld = server.getLevel(ServerLevel.OVERWORLD);
        if (overworld == null) {
            throw new IllegalStateException("Overworld is unavailable");
        }
        // Every get call runs the legacy migration and the pack reconciliation, not just the first
        // one after loading. The data is marked dirty only when the migration reports a change.
        SkillTreeSavedData data = overworld.getDataStorage().computeIfAbsent(TYPE);
        if (data.collection.migrateLegacyProgressionSettings()) {
            data.setDirty();
        }
        SkillTreePackManager.ensureReconciled(server, data);
        return data;
    }
}
