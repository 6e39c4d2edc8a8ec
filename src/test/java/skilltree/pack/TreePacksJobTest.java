/*
 * Runs the game on pack files placed in the saved library folder and in the mods folder. It checks
 * which files become trees of the world, and how SkillTreePackStateSavedData records those trees
 * as managed, overridden or hidden. The static methods are handed to InGame.run with the test's
 * gameDir, and two runs on the same directory stand for a restart, with files changed between
 * them. writePack writes a one-node pack file, and upload sends a collection the way the editor
 * screen does.
 */
package skilltree.pack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import skilltree.InGame;
import skilltree.data.SkillTreeSavedData;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;
import skilltree.model.SkillTreeJson;
import skilltree.model.SkillTreePackJson;
import skilltree.network.SaveSkillTreesChunkPayload;
import skilltree.network.SaveSkillTreesStartPayload;
import skilltree.network.SkillTreeTransferUtil;
import standin.host.GameHost;

/**
 * Job 13: pack files in skill-tree/saved and mods (or fabric.modsFolder) become trees of the world.
 */
public class TreePacksJobTest {
    @TempDir
    Path gameDir;

    public static void writePack(Path directory, String file, String id, String effect) throws IOException {
        Files.createDirectories(directory);
        // Writes format 3 pack JSON with one starter node whose effect is the given id, a flat
        // value of 2 at cost 1, and 50 base XP per skill point; the tree's name is built from the
        // file name.
        Files.writeString(directory.resolve(file), """
                {"format_version": 3, "id": "%s", "name": "Pack %s", "progression": {"base_xp_per_skill_point": 50},
                 "nodes": [{"id": "start", "effect": "%s", "operation": "flat", "value": 2, "cost": 1, "starter": true}],
                 "connections": []}""".formatted(id, file, effect));
    }

    /** Uploads the collection as the editor screen does: a start payload, then its chunks. */
    public static void upload(GameHost game, SkillTreeCollection collection) {
        // Splits the collection's JSON into the chunks whose count the start payload announces.
        List<String> chunks = SkillTreeTransferUtil.split(SkillTreeJson.toJson(collection));
        // A fresh random transfer id for each call, so one upload cannot add to another.
        String transferId = UUID.randomUUID().toString();
        ClientPlayNetworking.send(new SaveSkillTreesStartPayload(transferId, chunks.size()));
        for (int i = 0; i < chunks.size(); i++) {
            ClientPlayNetworking.send(new SaveSkillTreesChunkPayload(transferId, i, chunks.get(i)));
        }
        // The saved trees and pack state are checked only after runTasks; editPackTrees joins an
        // operator before it calls this.
        game.runTasks();
    }

    @Test
    void packFilesLoadInvalidOnesAreSkippedAndThePristineDefaultGivesWay() throws Throwable {
        // The library file sorts after a-mod, so a default chosen by file name alone would be the
        // mod's tree; the default check shows that the library folder is read first.
        writePack(gameDir.resolve("skill-tree/saved"), "b-library.skilltree.json", "ann:library", "skill-tree:armor");
        Path mods = gameDir.resolve("mods");
        writePack(mods, "a-mod.skilltree.json", "othermod:mod", "skill-tree:luck");
        // This name lacks the .skilltree.json ending.
        writePack(mods, "c-other-extension.json", "othermod:ignored", "skill-tree:luck");
        // An id without a namespace.
        writePack(mods, "d-unnamespaced.skilltree.json", "plain", "skill-tree:luck");
        // Not valid JSON. The managed set checked later holds only ann:library and othermod:mod,
        // so none of these last three files may add a managed tree, and loading must go on past
        // the broken one.
        Files.writeString(mods.resolve("0-broken.skilltree.json"), "{ not json");
        InGame.run(gameDir, TreePacksJobTest.class, "packsLoaded");
    }

    static void packsLoaded(GameHost game, ByteArrayOutputStream printed) {
        SkillTreeCollection collection = SkillTreeSavedData.get(game.server()).collection();
        // Three trees in all; their ids are listed in the failure message.
        assertEquals(3, collection.trees.size(), collection.trees.keySet().toString());
        // 50 comes from base_xp_per_skill_point in writePack.
        assertEquals(50, collection.trees.get("othermod:mod").xpPerSkillPoint);
        // The saved library is scanned before mods.
        assertEquals("ann:library", collection.defaultTreeId);
        assertEquals(Set.of("ann:library", "othermod:mod"), SkillTreePackStateSavedData.get(game.server()).managedExternalIds());
    }

    @Test
    void libraryCopiesOfWorldTreesAreSkippedAndAnEditedDefaultStays() throws Throwable {
        // The first run edits the world's default tree and writes a library copy of it; the second
        // run loads the same directory after the mod pack is added.
        InGame.run(gameDir, TreePacksJobTest.class, "saveLocalTreeToLibrary");
        writePack(gameDir.resolve("mods"), "mod.skilltree.json", "othermod:mod", "skill-tree:luck");
        InGame.run(gameDir, TreePacksJobTest.class, "libraryCopySkipped");
    }

    static void saveLocalTreeToLibrary(GameHost game, ByteArrayOutputStream printed) throws IOException {
        SkillTreeSavedData data = SkillTreeSavedData.get(game.server());
        SkillTreeDefinition local = data.collection().defaultTree();
        // Adding a node makes the default tree differ from a fresh one; setDirty marks the data
        // for saving.
        local.addNode(0, 0);
        data.setDirty();
        Files.createDirectories(SkillTreePackManager.savedTreesDirectory());
        // fromTreeForLibrary, with author Ann, writes the local tree into the library folder; on
        // the next start this copy must not come back as a second tree.
        Files.writeString(SkillTreePackManager.savedTreesDirectory().resolve("local.skilltree.json"),
                SkillTreePackJson.toJson(SkillTreePackJson.fromTreeForLibrary(local, "Ann")));
        // Saves the world so the edited tree is on disk for the next run.
        game.line("save");
    }

    static void libraryCopySkipped(GameHost game, ByteArrayOutputStream printed) {
        SkillTreeCollection collection = SkillTreeSavedData.get(game.server()).collection();
        // Two trees, one of them othermod:mod, so the library copy of the local tree does not add
        // a third.
        assertEquals(2, collection.trees.size(), collection.trees.keySet().toString());
        assertTrue(collection.trees.containsKey("othermod:mod"));
        // Because the default tree was edited, the mod's tree does not take its place as the
        // default.
        assertNotEquals("othermod:mod", collection.defaultTreeId);
    }

    @Test
    void editorSavesMarkPackTreesAndTheMarksSurviveARestart() throws Throwable {
        Path mods = gameDir.resolve("mods");
        for (String name : new String[] {"beta", "delta", "gamma"}) {
            writePack(mods, name + ".skilltree.json", "mod:" + name, "skill-tree:luck");
        }
        // The first run edits and saves; delta's file is then deleted before the second run checks
        // what survives.
        InGame.run(gameDir, TreePacksJobTest.class, "editPackTrees");
        Files.delete(mods.resolve("delta.skilltree.json"));
        InGame.run(gameDir, TreePacksJobTest.class, "afterRestart");
    }

    static void editPackTrees(GameHost game, ByteArrayOutputStream printed) throws IOException {
        game.line("join Player1 op");
        SkillTreeSavedData data = SkillTreeSavedData.get(game.server());
        SkillTreePackStateSavedData state = SkillTreePackStateSavedData.get(game.server());
        SkillTreeCollection original = SkillTreeJson.deepCopy(data.collection());
        SkillTreeCollection edited = SkillTreeJson.deepCopy(original);
        edited.trees.get("mod:delta").name = "Delta Edited";
        // applyEditorSnapshot is called directly here, without the network; renaming delta marks
        // it as overridden.
        SkillTreePackManager.applyEditorSnapshot(game.server(), data, edited);
        assertEquals(Set.of("mod:delta"), state.overriddenExternalIds());

        // Delta is back to its file; beta is edited and gamma deleted.
        edited = SkillTreeJson.deepCopy(original);
        // Starting again from the unedited copy puts delta back to what its file holds, which
        // clears its overridden mark.
        edited.trees.get("mod:beta").name = "Beta Edited";
        edited.trees.remove("mod:gamma");
        // The same kind of snapshot, this time sent through the chunked upload.
        upload(game, edited);
        assertEquals(Set.of("mod:beta"), state.overriddenExternalIds());
        // Removing a pack tree in the editor hides it; it stays in the managed set, as
        // afterRestart shows.
        assertEquals(Set.of("mod:gamma"), state.hiddenExternalIds());
        assertEquals("Beta Edited", data.collection().trees.get("mod:beta").name);
        assertFalse(data.collection().trees.containsKey("mod:gamma"));
        // Saving keeps the marks for the restart.
        game.line("save");
    }

    static void afterRestart(GameHost game, ByteArrayOutputStream printed) {
        SkillTreeCollection collection = SkillTreeSavedData.get(game.server()).collection();
        assertEquals("Beta Edited", collection.trees.get("mod:beta").name);
        assertFalse(collection.trees.containsKey("mod:gamma"), "a deleted pack tree stays hidden");
        // Delta was unedited when its file was deleted, so its tree goes and it leaves the managed
        // set; beta keeps its edit and gamma stays hidden while their files remain.
        assertFalse(collection.trees.containsKey("mod:delta"), "a removed file drops its unedited tree");
        assertEquals(Set.of("mod:beta", "mod:gamma"), SkillTreePackStateSavedData.get(game.server()).managedExternalIds());
    }

    @Test
    void modsFolderPropertyReplacesTheModsFolder() throws Throwable {
        writePack(gameDir.resolve("mods"), "beta.skilltree.json", "mod:beta", "skill-tree:luck");
        Path elsewhere = gameDir.resolve("elsewhere");
        writePack(elsewhere, "far.skilltree.json", "far:away", "skill-tree:luck");
        // fabric.modsFolder points the scan at another folder, and the default mods folder is then
        // not read, as elsewhereLoaded checks.
        System.setProperty("fabric.modsFolder", elsewhere.toString());
        try {
            InGame.run(gameDir, TreePacksJobTest.class, "elsewhereLoaded");
        } finally {
            // Cleared in finally so that later tests in the same JVM read the mods folder again.
            System.clearProperty("fabric.modsFolder");
        }
    }

    static void elsewhereLoaded(GameHost game, ByteArrayOutputStream printed) {
        SkillTreeCollection collection = SkillTreeSavedData.get(game.server()).collection();
        assertTrue(collection.trees.containsKey("far:away"));
        assertFalse(collection.trees.containsKey("mod:beta"));
    }
}
