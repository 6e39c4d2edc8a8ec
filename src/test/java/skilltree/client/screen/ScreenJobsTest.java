/*
 * Drives the skill tree screen through the host's text commands (join, key, click, drag, type,
 * erase) and then checks the server's saved collection and the client state. Tests set up nodes on
 * the server tree first and open the screen with the K key. They read results from
 * SkillTreeSavedData, since each confirmed edit reaches the server. The checks cover unlocking in
 * view mode, node and edge editing, tree management, backgrounds, library save, export, and an
 * open screen taking another operator's save.
 */
package skilltree.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import skilltree.InGame;
import skilltree.client.SkillTreeClientState;
import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.data.SkillTreeSavedData;
import skilltree.model.SkillEdge;
import skilltree.model.SkillNode;
import skilltree.model.SkillOperation;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;
import skilltree.model.SkillTreeJson;
import skilltree.model.SkillTreePack;
import skilltree.model.SkillTreePackJson;
import skilltree.network.SaveSkillTreesChunkPayload;
import skilltree.network.SaveSkillTreesStartPayload;
import skilltree.progression.PlayerSkillProgress;
import standin.host.GameHost;

/**
 * Screen jobs 5, 8 to 12 and 17 on the stand-in game, driven as the host delivers mouse and keys.
 * The GUI is 480 x 270; canvas grid (x, y) sits at (240 + 32x, 180 + 32y) until panned.
 */
class ScreenJobsTest {
    @TempDir
    Path gameDir;

    private static void lines(GameHost game, String... lines) throws Exception {
        for (String line : lines) game.line(line);
    }

    private static SkillTreeDefinition serverTree(GameHost game) {
        return SkillTreeSavedData.get(game.server()).collection().defaultTree();
    }

    private static SkillNode nodeAt(SkillTreeDefinition tree, int x, int y) {
        // Gives null when no node sits in that cell.
        return tree.nodes.values().stream().filter(n -> n.gridX == x && n.gridY == y).findFirst().orElse(null);
    }

    @Test
    void unlockNodesInViewMode() throws Throwable {
        InGame.run(gameDir, ScreenJobsTest.class, "unlock");
    }

    static void unlock(GameHost game, ByteArrayOutputStream printed) throws Exception {
        SkillTreeDefinition tree = serverTree(game);
        SkillNode starter = tree.addNode(0, 0);
        starter.starter = true;
        starter.effectId = "skill-tree:max_health";
        starter.value = 4;
        // Cost 2, against the 3 points that 300 XP buys at 100 per point.
        starter.skillPointCost = 2;
        // The node at (2,0) needs the starter to be unlocked first.
        tree.connect(starter.id, tree.addNode(2, 0).id);
        SkillNode dear = tree.addNode(-2, 0);
        dear.starter = true;
        // Cost 10 is above the 3 points the player will have.
        dear.skillPointCost = 10;
        lines(game, "join Player1", "xp 300", "key k");
        // Unaffordable, then no unlocked prerequisite: each only flashes, so no Unlock dialog opens.
        lines(game, "click 176 180", "click 190 181", "click 304 180", "click 190 181");
        PlayerSkillProgress progress = game.player(null).getAttached(PlayerSkillProgressAttachments.PROGRESS);
        assertEquals(3, progress.skillPoints(tree.id));
        assertTrue(progress.unlockedInTree(tree.id).isEmpty());
        lines(game, "click 240 180", "click 190 181");
        progress = game.player(null).getAttached(PlayerSkillProgressAttachments.PROGRESS);
        // 3 points minus the cost of 2 leaves 1, and the max_health node brings max health to 24.
        assertEquals(1, progress.skillPoints(tree.id));
        assertTrue(progress.isUnlocked(tree.id, starter.id));
        assertEquals(24.0, game.player(null).getMaxHealth(), 1e-6);
        assertEquals(1, SkillTreeClientState.progress().skillPoints(tree.id));
        // Already unlocked: refused on the screen, nothing spent.
        lines(game, "click 240 180", "click 190 181");
        assertEquals(1, game.player(null).getAttached(PlayerSkillProgressAttachments.PROGRESS).skillPoints(tree.id));
    }

    @Test
    void editNodesOfATree() throws Throwable {
        InGame.run(gameDir, ScreenJobsTest.class, "editNodes");
    }

    static void editNodes(GameHost game, ByteArrayOutputStream printed) throws Exception {
        lines(game, "join Player1 op", "key k", "click 430 18",
                "click 240 180 right", "click 100 77", "type Swift",
                "click 300 77", "click 200 58", "type speed", "click 150 139", "click 300 115",
                "click 300 153", "erase 3", "type 10", "click 300 191", "erase 3", "type 0", "click 190 221");
        // The 0 cost makes the confirm fail, and the dialog stays open with its text, so the next
        // line only retypes the cost.
        assertTrue(serverTree(game).nodes.isEmpty(), "cost 0 is refused");
        // erase 1 removes the single 0 typed before.
        lines(game, "click 300 191", "erase 1", "type 2", "click 190 221");
        SkillNode swift = nodeAt(serverTree(game), 0, 0);
        assertEquals("Swift", swift.name);
        // Typing speed into the effect search chose movement_speed.
        assertEquals("skill-tree:movement_speed", swift.effectId);
        assertEquals(SkillOperation.PERCENT, swift.operation);
        assertEquals(10.0, swift.value);
        assertEquals(2, swift.skillPointCost);
        // Attack Knockback forbids percent: the toggle does nothing.
        lines(game, "click 304 180 right", "click 300 77", "click 150 139", "click 300 115", "click 190 221");
        SkillNode knock = nodeAt(serverTree(game), 2, 0);
        assertEquals("skill-tree:attack_knockback", knock.effectId);
        assertEquals(SkillOperation.FLAT, knock.operation);

        // Node menu: Make Starter, Duplicate, Delete (the duplicate), Edit (cost 3).
        lines(game, "click 240 180 right", "click 300 232", "click 240 180 right", "click 300 252");
        assertTrue(nodeAt(serverTree(game), 0, 0).starter);
        assertEquals("Swift", nodeAt(serverTree(game), 1, 0).name);
        // 272 180 is grid (1,0), where the copy sits, so the two first nodes remain.
        lines(game, "click 272 180 right", "click 300 212");
        assertEquals(2, serverTree(game).nodes.size());
        // The Edit row reopens the node dialog with its saved values, and only the cost changes,
        // from 2 to 3.
        lines(game, "click 240 180 right", "click 300 192", "click 300 191", "erase 1", "type 3", "click 190 221");
        assertEquals(3, nodeAt(serverTree(game), 0, 0).skillPointCost);

        // Shift+RMB links source to target; the reverse would be a cycle.
        lines(game, "click 240 180 right shift", "click 304 180 right shift",
                "click 304 180 right shift", "click 240 180 right shift");
        // Only one edge exists, from source to target, so the reverse pair was refused.
        assertEquals(List.of(new SkillEdge(swift.id, knock.id)), serverTree(game).edges);
        // The edge menu deletes the link.
        lines(game, "click 272 180 right", "click 300 192");
        assertTrue(serverTree(game).edges.isEmpty());

        // Dragging 64 pixels down moves the node two grid rows, at 32 pixels each.
        lines(game, "drag 304 180 304 244");
        assertEquals(2, serverTree(game).nodes.get(knock.id).gridY);
    }

    @Test
    void manageTrees() throws Throwable {
        InGame.run(gameDir, ScreenJobsTest.class, "trees");
    }

    static void trees(GameHost game, ByteArrayOutputStream printed) throws Exception {
        SkillTreeCollection server = SkillTreeSavedData.get(game.server()).collection();
        String defaultId = server.defaultTreeId;
        // - Tree is refused while one is left: no Delete dialog to confirm.
        lines(game, "join Player1 op", "key k", "click 430 18", "click 148 72", "click 190 163");
        assertEquals(1, SkillTreeSavedData.get(game.server()).collection().trees.size());
        lines(game, "click 96 72", "click 240 131", "type Mining", "click 190 167",
                "click 240 46", "click 240 131", "erase 6", "type Digging", "click 190 167");
        server = SkillTreeSavedData.get(game.server()).collection();
        assertEquals(2, server.trees.size());
        assertTrue(server.trees.values().stream().anyMatch(t -> t.name.equals("Digging")));

        // > switches back to Default; its XP / SP settings are range checked.
        lines(game, "click 345 46", "click 203 72", "click 300 106", "erase 3", "type 0", "click 190 184",
                "click 300 106", "erase 1", "type 40", "click 300 136", "erase 1", "type 10000001", "click 190 184");
        // The cost is still 100 although 40 was typed, because the fields are saved only when all
        // of them pass.
        assertEquals(100, SkillTreeSavedData.get(game.server()).collection().trees.get(defaultId).xpPerSkillPoint);
        // erase 8 clears the eight digits of 10000001; with 5 in that field, both values are
        // accepted.
        lines(game, "click 300 136", "erase 8", "type 5", "click 190 184");
        SkillTreeDefinition first = SkillTreeSavedData.get(game.server()).collection().trees.get(defaultId);
        assertEquals(40, first.xpPerSkillPoint);
        assertEquals(5, first.extraXpPerSkillPoint);

        // With two trees the delete goes through, and the remaining tree becomes the default.
        lines(game, "click 148 72", "click 190 163");
        server = SkillTreeSavedData.get(game.server()).collection();
        assertEquals(1, server.trees.size());
        assertEquals("Digging", server.defaultTree().name);
    }

    @Test
    void chooseTreeBackground() throws Throwable {
        InGame.run(gameDir, ScreenJobsTest.class, "background");
    }

    static void background(GameHost game, ByteArrayOutputStream printed) throws Exception {
        lines(game, "join Player1 op", "key k", "click 430 18",
                "click 271 72", "click 200 53", "type stone", "click 200 127");
        assertEquals("minecraft:cobblestone", serverTree(game).backgroundBlockId);
        lines(game, "click 271 72", "click 200 82");
        // The second choice clears the block id.
        assertEquals("", serverTree(game).backgroundBlockId);

        Path png = FabricLoader.getInstance().getGameDir().resolve("bg.png");
        // A blank 64 x 32 ARGB image; only its width is checked later.
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        // The file named by STANDIN_FILE_CHOICE, or file-choice.txt if that is unset, carries the
        // PNG's path for the screen's file choice.
        Path choice = Path.of(System.getenv().getOrDefault("STANDIN_FILE_CHOICE", "file-choice.txt"));
        Files.writeString(choice, png.toString());
        try {
            lines(game, "click 271 72", "click 200 104", "screenshot " + png.resolveSibling("shot.png"));
        } finally {
            // Deleted in finally, so this also happens when a line throws.
            Files.deleteIfExists(choice);
        }
        assertTrue(serverTree(game).hasCustomBackgroundImage());
        assertEquals("bg.png", serverTree(game).backgroundImageName);
        // The id ends in 0 because the background cache numbers textures by its size, and this is
        // the first string that cache decodes.
        var texture = game.client().getTextureManager().getTexture(Identifier.parse("skill-tree:custom_background/0"));
        // 64 is the PNG's width, so the registered texture holds this image.
        assertEquals(64, texture.getPixels().getWidth());
    }

    @Test
    void saveTreeToTheLibrary() throws Throwable {
        InGame.run(gameDir, ScreenJobsTest.class, "saveToLibrary");
    }

    static void saveToLibrary(GameHost game, ByteArrayOutputStream printed) throws Exception {
        lines(game, "join Player1 op", "key k", "click 430 18", "click 336 72");
        // The library file goes under skill-tree/saved in the game directory and holds the tree's
        // name, with the player's name as author.
        SkillTreePack first = onlyPack(FabricLoader.getInstance().getGameDir().resolve("skill-tree/saved"));
        assertEquals("Default", first.name());
        assertEquals("Player1", first.author());
        // Saving again replaces the file and keeps its library identity.
        lines(game, "click 336 72");
        // The single-file check in onlyPack is what shows that no second file was made.
        assertEquals(first.sourceTreeId(), onlyPack(FabricLoader.getInstance().getGameDir().resolve("skill-tree/saved")).sourceTreeId());
    }

    @Test
    void exportTree() throws Throwable {
        InGame.run(gameDir, ScreenJobsTest.class, "export");
    }

    static void export(GameHost game, ByteArrayOutputStream printed) throws Exception {
        lines(game, "join Player1 op", "key k", "click 430 18", "click 393 72");
        // Export writes to skill-tree/exports, a folder separate from the library.
        SkillTreePack pack = onlyPack(FabricLoader.getInstance().getGameDir().resolve("skill-tree/exports"));
        assertEquals("Default", pack.name());
    }

    private static SkillTreePack onlyPack(Path dir) throws Exception {
        try (var files = Files.list(dir)) {
            List<Path> all = files.toList();
            // Exactly one file must exist; the listing is printed in the failure message when more
            // do.
            assertEquals(1, all.size(), all.toString());
            assertTrue(all.get(0).getFileName().toString().endsWith(".skilltree.json"));
            // The file is parsed back with the pack reader, so it must be a valid pack.
            return SkillTreePackJson.fromJson(Files.readString(all.get(0), StandardCharsets.UTF_8));
        }
    }

    @Test
    void openScreenFollowsTheServer() throws Throwable {
        InGame.run(gameDir, ScreenJobsTest.class, "liveUpdates");
    }

    static void liveUpdates(GameHost game, ByteArrayOutputStream printed) throws Exception {
        lines(game, "join Player1 op", "key k");
        // Kept so the test can check later that the same screen object is still shown.
        Screen screen = game.client().gui.screen();
        String treeId = serverTree(game).id;
        lines(game, "xp 250");
        // Progress updates still reach the client while the screen is open: 250 XP gives 2 points.
        assertEquals(2, SkillTreeClientState.progress().skillPoints(treeId));

        // Another operator saves a new tree while this one types in the node dialog; the open
        // screen takes the new trees, keeps the dialog and its text, and saves on top of them.
        lines(game, "click 430 18", "click 240 180 right", "click 100 77", "type Kept", "join Player2 op");
        // A deep copy of the server's collection, so adding Remote here does not touch the server
        // before the upload.
        SkillTreeCollection theirs = SkillTreeJson.deepCopy(SkillTreeSavedData.get(game.server()).collection());
        theirs.addTree("Remote");
        // A transfer named t is announced with 1 chunk, and then chunk 0 carries the whole JSON.
        ServerPlayNetworking.receive(game.player("Player2"), new SaveSkillTreesStartPayload("t", 1));
        ServerPlayNetworking.receive(game.player("Player2"), new SaveSkillTreesChunkPayload("t", 0, SkillTreeJson.toJson(theirs)));
        // runTasks runs the work the payload handlers queued, which applies the save; the client
        // then holds both trees.
        game.runTasks();
        assertSame(screen, game.client().gui.screen());
        assertEquals(2, SkillTreeClientState.collection().trees.size());
        // 190 221 confirms the node dialog, as in editNodes, and this save goes on top of the
        // remote change.
        lines(game, "click 190 221");
        SkillTreeCollection server = SkillTreeSavedData.get(game.server()).collection();
        // The trees keep insertion order: Default first, then Remote, and both are kept.
        assertEquals(List.of("Default", "Remote"), server.trees.values().stream().map(t -> t.name).toList());
        assertEquals("Kept", nodeAt(server.defaultTree(), 0, 0).name);
    }
}
