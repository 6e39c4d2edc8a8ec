/*
 * Runs whole-game checks through InGame, where each test names one or two static bodies. A test
 * with two bodies runs them against the same temporary game directory, so the second start sees
 * what the first saved. The checks cover startup and registration, applying unlocked nodes on join
 * and respawn, opening the screen with the server's trees, persistence across a restart, and
 * migration of older world files.
 */
package skilltree;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import skilltree.client.SkillTreeClientState;
import skilltree.client.screen.SkillTreeScreen;
import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.data.SkillTreeSavedData;
import skilltree.model.SkillNode;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;
import skilltree.network.SkillActionResultPayload;
import skilltree.network.UnlockSkillNodePayload;
import skilltree.progression.PlayerSkillProgress;
import standin.host.GameHost;

/**
 * Jobs 1, 2, 4 and 15 on the stand-in game, started as the launcher starts it.
 */
class GameJobsTest {
    @TempDir
    Path gameDir;

    @Test
    void modLoadsFromItsManifest() throws Throwable {
        InGame.run(gameDir, GameJobsTest.class, "modLoads");
    }

    static void modLoads(GameHost game, ByteArrayOutputStream printed) throws Exception {
        // The game's console output is captured in printed, so the entrypoint lines can be
        // searched for here.
        String out = printed.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("main entrypoint skilltree.SkillTree of skill-tree"), out);
        assertTrue(out.contains("client entrypoint skilltree.client.SkillTreeClient of skill-tree"), out);
        // Payload types are registered each way with working codecs; the other direction refuses them.
        UnlockSkillNodePayload unlock = new UnlockSkillNodePayload("tree", "node");
        assertEquals(unlock, PayloadTypeRegistry.serverboundPlay().transfer(unlock));
        SkillActionResultPayload result = new SkillActionResultPayload(true, "ok");
        assertEquals(result, PayloadTypeRegistry.clientboundPlay().transfer(result));
        assertThrows(IllegalArgumentException.class, () -> PayloadTypeRegistry.clientboundPlay().transfer(unlock));
        // get(0) relies on this key being the first one the mod registers.
        KeyMapping open = KeyMappingHelper.registered().get(0);
        assertEquals("key.skill-tree.open", open.getName());
        assertEquals('K', open.getKey());
        // Both the key name and the category name must have an entry in the bundled English
        // language file.
        try (InputStream lang = GameJobsTest.class.getResourceAsStream("/assets/skill-tree/lang/en_us.json")) {
            String names = new String(lang.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(names.contains("\"key.skill-tree.open\""));
            assertTrue(names.contains("\"key.category.skill-tree.skill_tree\""));
        }
    }

    @Test
    void joinAndRespawnApplyUnlockedNodes() throws Throwable {
        InGame.run(gameDir, GameJobsTest.class, "unlockBeforeRestart");
        InGame.run(gameDir, GameJobsTest.class, "joinAndRespawn");
    }

    static void unlockBeforeRestart(GameHost game, ByteArrayOutputStream printed) throws Exception {
        game.line("join Player1");
        // The node goes straight into the server's default tree in memory; the save line below
        // writes it out with the world.
        SkillTreeDefinition tree = SkillTreeSavedData.get(game.server()).collection().defaultTree();
        SkillNode node = tree.addNode(0, 0);
        node.effectId = "skill-tree:max_health";
        // A max_health node of value 4 is what takes the player's max health from 20 to 24 in the
        // second start.
        node.value = 4;
        PlayerSkillProgress progress = new PlayerSkillProgress();
        progress.unlock(tree.id, node.id);
        // The points go in the legacy field, not in any tree, so the next join has to move them.
        progress.legacySkillPoints = 3;
        // Stored through the attachments on the live player, so the world save below keeps it with
        // the player.
        PlayerSkillProgressAttachments.save(game.player(null), progress);
        game.line("save");
    }

    static void joinAndRespawn(GameHost game, ByteArrayOutputStream printed) throws Exception {
        game.line("join Player1");
        ServerPlayer player = game.player(null);
        String treeId = SkillTreeSavedData.get(game.server()).collection().defaultTreeId;
        // 24 is the vanilla 20 plus the node's 4, so the node was applied on join with no unlock
        // during this run.
        assertEquals(24.0, player.getMaxHealth(), 1e-6);
        // Legacy shared points moved into the default tree, and the client got the progress.
        assertEquals(3, player.getAttached(PlayerSkillProgressAttachments.PROGRESS).skillPoints(treeId));
        assertEquals(3, SkillTreeClientState.progress().skillPoints(treeId));
        assertEquals(1, SkillTreeClientState.progress().unlockedInTree(treeId).size());

        game.line("respawn Player1");
        ServerPlayer respawned = game.player(null);
        // Respawn creates a new ServerPlayer object, which must receive both the bonus and the
        // progress again.
        assertNotSame(player, respawned);
        assertEquals(24.0, respawned.getMaxHealth(), 1e-6);
        assertEquals(3, respawned.getAttached(PlayerSkillProgressAttachments.PROGRESS).skillPoints(treeId));
        // Exactly one modifier remains, so reapplying the node on respawn did not stack a second
        // copy.
        assertEquals(1, respawned.getAttribute(Attributes.MAX_HEALTH).getModifiers().size());
    }

    @Test
    void keyOpensTheScreenWithTheServersTrees() throws Throwable {
        InGame.run(gameDir, GameJobsTest.class, "openScreen");
    }

    static void openScreen(GameHost game, ByteArrayOutputStream printed) throws Exception {
        // The player joins as an operator, which is what lets canEdit be true below.
        game.line("join Player1 op");
        // 250 XP at the default 100 per point gives the 2 points asserted at the end.
        game.line("xp 250");
        // The tree is added after the join, so the key press has to bring fresh data for the
        // client to know about Mining.
        SkillTreeSavedData.get(game.server()).collection().addTree("Mining");
        assertFalse(game.client().gui.screen() instanceof SkillTreeScreen);
        game.line("key k");
        assertInstanceOf(SkillTreeScreen.class, game.client().gui.screen());
        SkillTreeCollection server = SkillTreeSavedData.get(game.server()).collection();
        // Both sides hold the same ids, Mining included.
        assertEquals(server.trees.keySet(), SkillTreeClientState.collection().trees.keySet());
        assertTrue(SkillTreeClientState.canEdit());
        assertEquals(2, SkillTreeClientState.progress().skillPoints(server.defaultTreeId));
    }

    @Test
    void worldComesBackAfterARestart() throws Throwable {
        InGame.run(gameDir, GameJobsTest.class, "playAndSave");
        InGame.run(gameDir, GameJobsTest.class, "reopen");
    }

    static void playAndSave(GameHost game, ByteArrayOutputStream printed) throws Exception {
        game.line("join Player1");
        game.line("xp 250");
        SkillTreeSavedData data = SkillTreeSavedData.get(game.server());
        // A non-default cost of 40 per point is set so it can be checked after the reload;
        // setDirty makes the save write the changed data.
        data.collection().addTree("Saved").xpPerSkillPoint = 40;
        data.setDirty();
        game.line("save");
    }

    static void reopen(GameHost game, ByteArrayOutputStream printed) throws Exception {
        SkillTreeCollection collection = SkillTreeSavedData.get(game.server()).collection();
        // The tree is found by name, since the test does not fix its id.
        SkillTreeDefinition saved = collection.trees.values().stream().filter(t -> t.name.equals("Saved")).findFirst().orElseThrow();
        assertEquals(40, saved.xpPerSkillPoint);
        game.line("join Player1");
        PlayerSkillProgress progress = game.player(null).getAttached(PlayerSkillProgressAttachments.PROGRESS);
        // 250 XP at 100 per point gives 2 points and 50 toward the next, the same as before the
        // restart.
        assertEquals(2, progress.skillPoints(collection.defaultTreeId));
        assertEquals(50, progress.skillXpProgress(collection.defaultTreeId));
        // The vanilla experience total is kept as well, so earning points did not spend any XP.
        assertEquals(250, game.player(null).getTotalExperience());
    }

    @Test
    void olderWorldDataIsMigrated() throws Throwable {
        // The files are written before the game starts, so the first load reads format 1 data.
        Path data = Files.createDirectories(gameDir.resolve("world/data/skill-tree"));
        Files.writeString(data.resolve("skill_trees.json"), """
                {"format_version": 1, "xp_per_skill_point": 0, "extra_xp_per_skill_point": 7,
                 "default_tree_id": "old", "trees": {"old": {"id": "old", "name": "Old", "nodes": {}, "edges": []}}}
                """);
        Files.writeString(data.resolve("player_progress.json"), """
                {"%s": {"skill_points": 4, "skill_xp_progress": 30}}
                """.formatted(java.util.UUID.nameUUIDFromBytes("OfflinePlayer:Player1".getBytes(StandardCharsets.UTF_8))));
        InGame.run(gameDir, GameJobsTest.class, "migrated");
    }

    static void migrated(GameHost game, ByteArrayOutputStream printed) throws Exception {
        SkillTreeDefinition old = SkillTreeSavedData.get(game.server()).collection().trees.get("old");
        // The old cost of 0 per point is raised to 1, which is the base the cost trace below uses.
        assertEquals(1, old.xpPerSkillPoint);
        assertEquals(7, old.extraXpPerSkillPoint);
        game.line("join Player1");
        PlayerSkillProgress progress = game.player(null).getAttached(PlayerSkillProgressAttachments.PROGRESS);
        // The legacy points land in the tree, leaving the legacy field at 0.
        assertEquals(0, progress.legacySkillPoints);
        // 30 legacy XP at base 1 + 7 per earned point: 1 + 8 + 15 = 24 buys three more points, 6 left.
        assertEquals(7, progress.skillPoints("old"));
        assertEquals(6, progress.skillXpProgress("old"));
    }
}
