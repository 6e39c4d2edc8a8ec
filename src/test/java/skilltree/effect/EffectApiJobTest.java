/*
 * Checks that effects registered from outside the catalog go through the same unlock and apply
 * path as built-in effects. Each scenario wraps the player's connection to record the result
 * messages sent back. It sends unlock requests as the client would, then runs the host's queued
 * tasks so the server has handled them before any assertion. One scenario registers a catalog
 * entry and a runtime handler, unlocks nodes in two trees and checks that the handler receives
 * flat and percent totals summed across both trees. The other loads a pack whose effect has no
 * provider and checks that unlocks are refused without spending points until a provider registers.
 */
package skilltree.effect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import skilltree.InGame;
import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.data.SkillTreeSavedData;
import skilltree.model.SkillEffectCatalog;
import skilltree.model.SkillNode;
import skilltree.model.SkillOperation;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;
import skilltree.network.SkillActionResultPayload;
import skilltree.network.UnlockSkillNodePayload;
import skilltree.pack.TreePacksJobTest;
import skilltree.progression.PlayerSkillProgress;
import standin.host.GameHost;

/**
 * Job 16: effects of other mods, and Missing placeholders for effects no mod provides.
 */
class EffectApiJobTest {
    @TempDir
    Path gameDir;

    /** Records the action results the client receives, then passes every payload on. */
    static List<String> recordResults(ServerPlayer player) {
        List<String> results = new ArrayList<>();
        // The previous consumer is captured before the field is replaced, so the wrapper can still
        // forward every payload to the original receiver after recording it.
        Consumer<CustomPacketPayload> client = player.connection;
        player.connection = payload -> {
            if (payload instanceof SkillActionResultPayload result) {
                // Only action results are recorded, in arrival order, so tests can compare the
                // list against the expected messages one unlock at a time.
                results.add(result.message());
            }
            client.accept(payload);
        };
        return results;
    }

    static void unlock(GameHost game, String treeId, String nodeId) {
        ClientPlayNetworking.send(new UnlockSkillNodePayload(treeId, nodeId));
        // Sending only queues the request, and running the tasks makes the server process it
        // before the caller inspects results or progress.
        game.runTasks();
    }

    static SkillNode node(SkillTreeDefinition tree, String effect, SkillOperation operation, double value, boolean starter) {
        // Using the current node count as the x coordinate places each new node in its own column
        // at row 0.
        SkillNode node = tree.addNode(tree.nodes.size(), 0);
        node.effectId = effect;
        node.operation = operation;
        node.value = value;
        node.starter = starter;
        return node;
    }

    @Test
    void anotherModsEffectUnlocksAndReceivesSummedValues() throws Throwable {
        InGame.run(gameDir, EffectApiJobTest.class, "anotherModsEffect");
    }

    static void anotherModsEffect(GameHost game, ByteArrayOutputStream printed) throws Exception {
        game.line("join Player1");
        ServerPlayer player = game.player(null);
        List<String> results = recordResults(player);
        SkillEffectCatalog.register("othermod:fortune", "Fortune", true, true);
        SkillEffectCatalog.Effect effect = SkillEffectCatalog.byId("othermod:fortune");
        // An effect registered this way is filed under the OTHER category and gets a generic
        // description.
        assertEquals(List.of(SkillEffectCatalog.OTHER, "Provided by another mod."), List.of(effect.category(), effect.description()));
        List<List<Double>> applied = new ArrayList<>();
        // Every time the runtime applies the effect, the handler appends the flat and percent
        // values it was given, so the last entry holds the latest totals.
        SkillEffectRuntime.register("othermod:fortune", (target, flat, percent) -> applied.add(List.of(flat, percent)));

        SkillTreeCollection collection = SkillTreeSavedData.get(game.server()).collection();
        SkillTreeDefinition first = collection.defaultTree();
        SkillTreeDefinition second = collection.addTree("Second");
        // The first tree gets a flat 2 starter root with a percent 10 child behind it, and the
        // second tree gets two flat starters, 3 and 100.
        SkillNode root = node(first, "othermod:fortune", SkillOperation.FLAT, 2, true);
        SkillNode child = node(first, "othermod:fortune", SkillOperation.PERCENT, 10, false);
        first.connect(root.id, child.id);
        SkillNode other = node(second, "othermod:fortune", SkillOperation.FLAT, 3, true);
        SkillNode locked = node(second, "othermod:fortune", SkillOperation.FLAT, 100, true);
        PlayerSkillProgress progress = PlayerSkillProgressAttachments.load(player);
        // The balances are saved before any unlock request, so the server sees them when it
        // handles the requests.
        progress.setSkillPoints(first.id, 2);
        progress.setSkillPoints(second.id, 1);
        PlayerSkillProgressAttachments.save(player, progress);

        unlock(game, first.id, root.id);
        unlock(game, first.id, child.id);
        unlock(game, second.id, other.id);
        // Each unlock that succeeds reports the effect's registered display name, here Fortune.
        assertEquals(List.of("Unlocked Fortune", "Unlocked Fortune", "Unlocked Fortune"), results);
        // Worked totals: the flat 2 from the first tree plus the flat 3 from the second tree gives
        // 5.0, and the child adds a percent of 10.0. The 100 node is never unlocked, so it
        // contributes nothing.
        assertEquals(List.of(5.0, 10.0), applied.get(applied.size() - 1));
        assertEquals(new SkillEffectRuntime.EffectValues(5, 10), SkillEffectRuntime.valuesFor(player, "othermod:fortune"));
        assertFalse(PlayerSkillProgressAttachments.load(player).isUnlocked(second.id, locked.id));
    }

    @Test
    void anEffectNoModProvidesIsAMissingPlaceholderUntilAProviderRegisters() throws Throwable {
        // The pack file goes into the mods folder before the game starts, and it defines tree
        // ghostmod:tree, whose nodes use the effect ghostmod:phase.
        TreePacksJobTest.writePack(gameDir.resolve("mods"), "ghost.skilltree.json", "ghostmod:tree", "ghostmod:phase");
        InGame.run(gameDir, EffectApiJobTest.class, "missingEffect");
    }

    static void missingEffect(GameHost game, ByteArrayOutputStream printed) throws Exception {
        game.line("join Player1");
        ServerPlayer player = game.player(null);
        List<String> results = recordResults(player);
        // No catalog entry exists for the pack's effect, so it is listed as a MISSING placeholder.
        assertEquals(SkillEffectCatalog.MISSING, SkillEffectCatalog.byId("ghostmod:phase").category());
        PlayerSkillProgress progress = PlayerSkillProgressAttachments.load(player);
        progress.setSkillPoints("ghostmod:tree", 1);
        PlayerSkillProgressAttachments.save(player, progress);

        unlock(game, "ghostmod:tree", "start");
        assertEquals(List.of("This effect is not implemented yet"), results);
        // The refused unlock leaves the single point unspent.
        assertEquals(1, PlayerSkillProgressAttachments.load(player).skillPoints("ghostmod:tree"));

        // Only after both the catalog entry and the runtime handler are registered does the effect
        // leave MISSING. The same unlock then succeeds, the second recorded message is the
        // success, and the point drops from 1 to 0.
        SkillEffectCatalog.register("ghostmod:phase", "Phase", false, true);
        SkillEffectRuntime.register("ghostmod:phase", (target, flat, percent) -> { });
        assertEquals(SkillEffectCatalog.OTHER, SkillEffectCatalog.byId("ghostmod:phase").category());
        unlock(game, "ghostmod:tree", "start");
        assertEquals("Unlocked Phase", results.get(1));
        assertEquals(0, PlayerSkillProgressAttachments.load(player).skillPoints("ghostmod:tree"));
    }
}
