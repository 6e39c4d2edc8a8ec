/*
 * Checks that chunked transfers of the skill trees are put back together in full on each side:
 * operator uploads from the client reach the server's saved data, and sync or open snapshots from
 * the server reach the client state. Each test names one of the static methods below for
 * InGame.run, and those methods take a GameHost and the stream of what the game printed. Payloads
 * go out through the Fabric networking calls, and the checks are made only after game.runTasks has
 * run. Chunks arrive out of order, repeated, out of range, or under ids that are not the current
 * transfer, and the checks show that only a complete set for the latest start changes anything.
 */
package skilltree.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.server.level.ServerPlayer;
import skilltree.InGame;
import skilltree.client.SkillTreeClientState;
import skilltree.client.screen.SkillTreeScreen;
import skilltree.data.SkillTreeSavedData;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeJson;
import standin.host.GameHost;

/**
 * Chunked tree transfers as both sides reassemble them: editor uploads on the server, open and
 * sync snapshots on the client.
 */
class ChunkedTransferTest {
    /**
     * JUnit gives each test a fresh temporary directory, which InGame.run receives as the game
     * directory.
     */
    @TempDir
    Path gameDir;

    /** The server's trees with a renamed default tree and a background large enough for four chunks. */
    static String largeTrees(GameHost game, String name) {
        // The changes below are made on a deep copy, so the stored trees keep their default name
        // until an upload completes, as the checks on "Default" require; only the returned JSON
        // carries the changes.
        SkillTreeCollection collection = SkillTreeJson.deepCopy(SkillTreeSavedData.get(game.server()).collection());
        // 60,000 bytes encode to 4 × 60,000 / 3 = 80,000 Base64 characters. With the
        // 24,000-character pieces of SkillTreeTransferUtil.split, JSON a little over 80,000
        // characters needs ceil(80,0xx / 24,000) = 4 chunks.
        byte[] png = new byte[60_000];
        System.arraycopy(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1}, 0, png, 0, 24);
        collection.defaultTree().backgroundImagePng = Base64.getEncoder().encodeToString(png);
        collection.defaultTree().name = name;
        return SkillTreeJson.toJson(collection);
    }

    @Test
    void serverReassemblesUploadsInAnyOrderAndIgnoresStrayChunks() throws Throwable {
        InGame.run(gameDir, ChunkedTransferTest.class, "upload");
    }

    static void upload(GameHost game, ByteArrayOutputStream printed) throws Exception {
        // Joins Player1 with op, so the uploads below come from an operator.
        game.line("join Player1 op");
        List<String> chunks = SkillTreeTransferUtil.split(largeTrees(game, "Uploaded"));
        assertEquals(4, chunks.size());
        // A chunk sent before any start has no transfer to join and must change nothing.
        ClientPlayNetworking.send(new SaveSkillTreesChunkPayload("early", 0, "garbage"));
        ClientPlayNetworking.send(new SaveSkillTreesStartPayload("old", 4));
        ClientPlayNetworking.send(new SaveSkillTreesChunkPayload("old", 0, chunks.get(0)));
        // A new start replaces the unfinished upload; chunks of the old one no longer count.
        ClientPlayNetworking.send(new SaveSkillTreesStartPayload("new", 4));
        for (int index : new int[] {3, 1, 2}) {
            ClientPlayNetworking.send(new SaveSkillTreesChunkPayload("old", index, chunks.get(index)));
        }
        ClientPlayNetworking.send(new SaveSkillTreesChunkPayload("new", 2, chunks.get(2)));
        // A second copy of index 2 must not replace the first: if it did, the joined JSON would
        // not parse and the name check below would fail.
        ClientPlayNetworking.send(new SaveSkillTreesChunkPayload("new", 2, "garbage"));
        // In a four-chunk transfer the valid indexes are 0 to 3, so index 4 here and index -1 next
        // are both dropped.
        ClientPlayNetworking.send(new SaveSkillTreesChunkPayload("new", 4, "garbage"));
        ClientPlayNetworking.send(new SaveSkillTreesChunkPayload("new", -1, "garbage"));
        ClientPlayNetworking.send(new SaveSkillTreesChunkPayload("new", 3, chunks.get(3)));
        ClientPlayNetworking.send(new SaveSkillTreesChunkPayload("new", 0, chunks.get(0)));
        game.runTasks();
        // Chunk 1 is still missing, so nothing has been saved and the stored tree keeps its
        // default name.
        assertEquals("Default", SkillTreeSavedData.get(game.server()).collection().defaultTree().name);
        ClientPlayNetworking.send(new SaveSkillTreesChunkPayload("new", 1, chunks.get(1)));
        game.runTasks();
        String out = printed.toString(StandardCharsets.UTF_8);
        // No printed output may mention a rejection; the output is included in the failure
        // message.
        assertFalse(out.contains("rejected"), out);
        SkillTreeCollection saved = SkillTreeSavedData.get(game.server()).collection();
        assertEquals("Uploaded", saved.defaultTree().name);
        // 80,000 is the Base64 length of the 60,000-byte image, so the background came through
        // whole.
        assertEquals(80_000, saved.defaultTree().backgroundImagePng.length());
        // The editor and every other client got the stored trees back.
        assertEquals("Uploaded", SkillTreeClientState.collection().defaultTree().name);
    }

    @Test
    void clientReassemblesOpenAndSyncSnapshots() throws Throwable {
        InGame.run(gameDir, ChunkedTransferTest.class, "download");
    }

    static void download(GameHost game, ByteArrayOutputStream printed) throws Exception {
        game.line("join Player1");
        // The server-side player that the snapshots below are sent to.
        ServerPlayer player = game.player(null);
        List<String> chunks = SkillTreeTransferUtil.split(largeTrees(game, "Synced"));
        // A start that announces zero chunks: index 0 is already past its end, so the garbage
        // chunk after it must change nothing.
        ServerPlayNetworking.send(player, new SyncSkillTreesStartPayload("empty", 0));
        ServerPlayNetworking.send(player, new SkillTreesChunkPayload("empty", 0, "garbage"));
        ServerPlayNetworking.send(player, new SyncSkillTreesStartPayload("sync", 4));
        // Chunk 3 comes first, then a repeat of 3, indexes 4 and -1, and an id that never had a
        // start; only the real chunks may count.
        ServerPlayNetworking.send(player, new SkillTreesChunkPayload("sync", 3, chunks.get(3)));
        ServerPlayNetworking.send(player, new SkillTreesChunkPayload("sync", 3, "garbage"));
        ServerPlayNetworking.send(player, new SkillTreesChunkPayload("sync", 4, "garbage"));
        ServerPlayNetworking.send(player, new SkillTreesChunkPayload("sync", -1, "garbage"));
        ServerPlayNetworking.send(player, new SkillTreesChunkPayload("stale", 0, "garbage"));
        ServerPlayNetworking.send(player, new SkillTreesChunkPayload("sync", 1, chunks.get(1)));
        ServerPlayNetworking.send(player, new SkillTreesChunkPayload("sync", 0, chunks.get(0)));
        game.runTasks();
        // Chunk 2 is still missing, so the client still holds the default tree.
        assertEquals("Default", SkillTreeClientState.collection().defaultTree().name);
        ServerPlayNetworking.send(player, new SkillTreesChunkPayload("sync", 2, chunks.get(2)));
        game.runTasks();
        assertEquals("Synced", SkillTreeClientState.collection().defaultTree().name);
        // A sync refreshes the trees only; it opens no screen.
        assertNull(game.client().gui.screen());
        // The finished transfer is gone, so a late chunk is ignored.
        ServerPlayNetworking.send(player, new SkillTreesChunkPayload("sync", 2, "garbage"));
        // Nothing is checked after the late chunk; the test only needs handling it to throw
        // nothing.
        game.runTasks();

        // The progress that travels with the open snapshot: 7 points in tree "t", serialised with
        // the progression JSON.
        skilltree.progression.PlayerSkillProgress sent = new skilltree.progression.PlayerSkillProgress();
        sent.setSkillPoints("t", 7);
        String progress = skilltree.progression.SkillProgressJson.toJson(sent);
        chunks = SkillTreeTransferUtil.split(largeTrees(game, "Opened"));
        // The true flag comes back as SkillTreeClientState.canEdit(), and the progress JSON comes
        // back as SkillTreeClientState.progress().
        ServerPlayNetworking.send(player, new OpenSkillTreesStartPayload("open", 4, true, progress));
        for (int index : new int[] {2, 0, 3, 1}) {
            ServerPlayNetworking.send(player, new SkillTreesChunkPayload("open", index, chunks.get(index)));
        }
        game.runTasks();
        // Unlike a sync, an open snapshot shows the skill tree screen.
        assertInstanceOf(SkillTreeScreen.class, game.client().gui.screen());
        assertEquals("Opened", SkillTreeClientState.collection().defaultTree().name);
        assertTrue(SkillTreeClientState.canEdit());
        assertEquals(7, SkillTreeClientState.progress().skillPoints("t"));
    }
}
