/*
 * Runs two gameplay checks through InGame whose effects come from code woven into the game's own
 * methods. One feeds experience gain into each tree's points, and the other applies food and
 * regeneration bonuses from unlocked nodes. Node values are changed on the live node objects
 * between steps, and unlock places each new node in its own grid cell of the default tree.
 */
package skilltree;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.data.SkillTreeSavedData;
import skilltree.model.SkillNode;
import skilltree.model.SkillOperation;
import skilltree.model.SkillTreeDefinition;
import skilltree.progression.PlayerSkillProgress;
import standin.host.GameHost;

/**
 * Jobs 3 and 7, started in the game's own methods into which Mixin wove the mod's injections.
 */
class WovenGameJobsTest {
    @TempDir
    Path gameDir;

    @Test
    void experienceEarnsPointsInEveryTree() throws Throwable {
        InGame.run(gameDir, WovenGameJobsTest.class, "earnPoints");
    }

    static void earnPoints(GameHost game, ByteArrayOutputStream printed) throws Exception {
        game.line("join Player1");
        SkillTreeDefinition flat = SkillTreeSavedData.get(game.server()).collection().defaultTree();
        // A second tree whose point cost grows by 20 for each point earned, set beside the flat
        // default tree.
        SkillTreeDefinition growing = SkillTreeSavedData.get(game.server()).collection().addTree("Growing");
        growing.extraXpPerSkillPoint = 20;
        game.line("xp 250");
        // Zero and negative gains leave every tree as the 250 left it, as the asserts show.
        game.line("xp 0");
        game.line("xp -40");
        PlayerSkillProgress progress = game.player(null).getAttached(PlayerSkillProgressAttachments.PROGRESS);
        assertEquals(2, progress.skillPoints(flat.id));
        // The default tree stays flat: 250 XP at 100 per point.
        assertEquals(50, progress.skillXpProgress(flat.id));
        // 100 for the first point, 120 for the second, 30 left toward the third.
        assertEquals(2, progress.skillPoints(growing.id));
        // A third point would need 140, which is more than the 30 left.
        assertEquals(30, progress.skillXpProgress(growing.id));
        // The client's copy shows the same count after these updates.
        assertEquals(2, skilltree.client.SkillTreeClientState.progress().skillPoints(growing.id));
    }

    @Test
    void foodBonusesFollowTheUnlockedNodes() throws Throwable {
        InGame.run(gameDir, WovenGameJobsTest.class, "foodBonuses");
    }

    static void foodBonuses(GameHost game, ByteArrayOutputStream printed) throws Exception {
        game.line("join Player1");
        ServerPlayer player = game.player(null);
        SkillNode saturation = unlock(game, "skill-tree:saturation", SkillOperation.FLAT, 1);
        // Two meals in one tick: the flat bonus is paid once per meal at the next food tick.
        game.line("eat 0 2");
        game.line("eat 0 1");
        // Before the tick only the meals themselves count, since the bonus has not been paid yet.
        assertEquals(8.0F, player.getFoodData().getSaturationLevel(), 1e-4);
        game.line("tick");
        assertEquals(10.0F, player.getFoodData().getSaturationLevel(), 1e-4);
        // Changing the live node shows that the effect is read on each food tick, not fixed at
        // unlock.
        saturation.operation = SkillOperation.PERCENT;
        saturation.value = 50;
        game.line("eat 0 3");
        game.line("tick");
        assertEquals(14.5F, player.getFoodData().getSaturationLevel(), 1e-4);
        // Never above the food level.
        game.line("eat 0 10");
        game.line("tick");
        assertEquals(20.0F, player.getFoodData().getSaturationLevel(), 1e-4);

        SkillNode regeneration = unlock(game, "skill-tree:natural_regeneration", SkillOperation.FLAT, 1);
        game.line("hurt 5");
        // Natural regeneration heals on the 80th tick, so after 79 ticks health is still 20 minus
        // 5.
        game.line("tick 79");
        assertEquals(15.0F, player.getHealth(), 1e-4);
        game.line("tick");
        // Vanilla heals 1 and the flat node adds 1, giving 17.
        assertEquals(17.0F, player.getHealth(), 1e-4);
        // A negative node takes back at most the vanilla heal.
        regeneration.value = -3;
        game.line("tick 80");
        // 1 minus 3 would be -2; it is held at 0, so health stays at 17 and no damage is done.
        assertEquals(17.0F, player.getHealth(), 1e-4);
    }

    private static SkillNode unlock(GameHost game, String effect, SkillOperation operation, double value) {
        SkillTreeDefinition tree = SkillTreeSavedData.get(game.server()).collection().defaultTree();
        // Using the node count as x puts each call's node in a fresh cell.
        SkillNode node = tree.addNode(tree.nodes.size(), 0);
        node.effectId = effect;
        node.operation = operation;
        node.value = value;
        // The progress is loaded, changed and saved back, so nodes unlocked by earlier calls stay
        // unlocked.
        PlayerSkillProgress progress = PlayerSkillProgressAttachments.load(game.player(null));
        progress.unlock(tree.id, node.id);
        PlayerSkillProgressAttachments.save(game.player(null), progress);
        return node;
    }
}
