/*
 * Unit tests for PlayerSkillProgress, the per-tree record of skill points, XP toward the next
 * point, points earned from XP, and unlocked nodes. They check how earned XP turns into points
 * under a flat or a growing cost, that the counts stop at Integer.MAX_VALUE, and how spending and
 * removal treat bad amounts. They also check how reconcile and the legacy migration fit a record
 * to a collection, and what the JSON codec keeps and repairs.
 */
package skilltree.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import skilltree.model.SkillNode;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;

class PlayerSkillProgressTest {
    @Test
    void flatAndGrowingCurvesTurnExperienceIntoPoints() {
        PlayerSkillProgress progress = new PlayerSkillProgress();
        // addEarnedXp(tree, xp, base cost, growth) returns the points gained: 250 XP at 100 each
        // buys 2 and leaves 50.
        assertEquals(2, progress.addEarnedXp("flat", 250, 100, 0));
        assertEquals(2, progress.skillPoints("flat"));
        assertEquals(50, progress.skillXpProgress("flat"));
        assertEquals(2, progress.xpEarnedSkillPoints("flat"));

        // 100, then 120, leaves 30; the next point costs 140.
        assertEquals(2, progress.addEarnedXp("growing", 250, 100, 20));
        assertEquals(30, progress.skillXpProgress("growing"));
        // The third point costs 100 + 2 × 20 = 140, as each point earned so far adds the growth
        // once.
        assertEquals(140, progress.xpRequiredForNextSkillPoint("growing", 100, 20));
        // The 30 left plus 110 is exactly 140, so one point is bought with nothing over.
        assertEquals(1, progress.addEarnedXp("growing", 110, 100, 20));
        assertEquals(0, progress.skillXpProgress("growing"));
        assertEquals(3, progress.skillPoints("growing"));

        // A lowered cost is applied to the leftover.
        assertEquals(0, progress.addEarnedXp("lowered", 90, 100, 0));
        // normalizeXp prices the 90 XP held at 30 per point: 90 / 30 = 3 points, with 0 left.
        assertEquals(3, progress.normalizeXp("lowered", 30, 0));
        assertEquals(0, progress.skillXpProgress("lowered"));

        // Zero XP earns nothing.
        assertEquals(0, progress.addEarnedXp("flat", 0, 100, 0));
        // A base cost of 0 earns nothing, and the 10 XP is not kept: progress is still 50.
        assertEquals(0, progress.addEarnedXp("flat", 10, 0, 0));
        assertEquals(50, progress.skillXpProgress("flat"));
    }

    @Test
    void countsSaturateAtIntegerMaximum() {
        PlayerSkillProgress progress = new PlayerSkillProgress();
        // Seeds the earned count one below the maximum.
        progress.xpEarnedSkillPointsByTree.put("flat", Integer.MAX_VALUE - 1);
        // One point costs 1, so it is bought, the earned count reaches MAX_VALUE, and MAX_VALUE −
        // 1 XP is left over.
        assertEquals(1, progress.addEarnedXp("flat", Integer.MAX_VALUE, 1, 0));
        assertEquals(Integer.MAX_VALUE, progress.xpEarnedSkillPoints("flat"));
        assertEquals(Integer.MAX_VALUE - 1, progress.skillXpProgress("flat"));
        // With the earned count at the maximum no more points come, and 5 more XP would push
        // progress past MAX_VALUE, where it stops.
        assertEquals(0, progress.addEarnedXp("flat", 5, 1, 0));
        assertEquals(Integer.MAX_VALUE, progress.skillXpProgress("flat"));

        progress.xpEarnedSkillPointsByTree.put("growing", Integer.MAX_VALUE - 1);
        // The next point costs 1 + 1 × (MAX_VALUE − 1) = MAX_VALUE, which MAX_VALUE XP buys
        // exactly.
        assertEquals(1, progress.addEarnedXp("growing", Integer.MAX_VALUE, 1, 1));
        // No further points come once the earned count is at the maximum.
        assertEquals(0, progress.addEarnedXp("growing", Integer.MAX_VALUE, 1, 1));
        // MAX_VALUE + MAX_VALUE × earned would overflow an int; the cost stops at MAX_VALUE
        // instead.
        assertEquals(Integer.MAX_VALUE, progress.xpRequiredForNextSkillPoint("growing", Integer.MAX_VALUE, Integer.MAX_VALUE));

        progress.addSkillPoints("many", Integer.MAX_VALUE);
        // Adding past the maximum leaves both the tree's points and the total over all trees at
        // MAX_VALUE.
        progress.addSkillPoints("many", 5);
        assertEquals(Integer.MAX_VALUE, progress.skillPoints("many"));
        assertEquals(Integer.MAX_VALUE, progress.totalSkillPoints());
    }

    @Test
    void spendingIsAllOrNothingAndRemovalTakesAtMostWhatIsHeld() {
        PlayerSkillProgress progress = new PlayerSkillProgress();
        progress.setSkillPoints("tree", 3);
        // Spending more than is held, or a negative amount, fails and leaves the 3 points
        // untouched.
        assertFalse(progress.spendSkillPoints("tree", 4));
        assertFalse(progress.spendSkillPoints("tree", -1));
        assertEquals(3, progress.skillPoints("tree"));
        // Spending zero succeeds.
        assertTrue(progress.spendSkillPoints("tree", 0));
        assertTrue(progress.spendSkillPoints("tree", 3));
        // A tree whose points reach zero is removed from the map.
        assertFalse(progress.skillPointsByTree.containsKey("tree"));

        progress.setSkillPoints("tree", 3);
        // A negative removal takes nothing; removing 5 from 3 takes the 3 held and returns 3.
        assertEquals(0, progress.removeSkillPoints("tree", -2));
        assertEquals(3, progress.removeSkillPoints("tree", 5));
        assertEquals(0, progress.skillPoints("tree"));
    }

    @Test
    void reconcileDropsUnknownTreesAndNodes() {
        SkillTreeCollection collection = SkillTreeCollection.createDefault();
        SkillTreeDefinition kept = collection.defaultTree();
        SkillNode node = kept.addNode(0, 0);
        SkillTreeDefinition emptied = collection.addTree("Emptied");
        PlayerSkillProgress progress = new PlayerSkillProgress();
        progress.unlock(kept.id, node.id);
        progress.unlock(kept.id, "gone");
        progress.unlock(emptied.id, "gone");
        progress.unlock("removed", "x");
        progress.setSkillPoints(kept.id, 1);
        progress.setSkillPoints("removed", 2);
        // 150 XP at 100 each adds a point and 50 XP toward the next in the removed tree, so every
        // map has an entry for it.
        progress.addEarnedXp("removed", 150, 100, 0);

        // true means reconcile changed something.
        assertTrue(progress.reconcile(collection));
        // Only the kept tree's real node survives; the emptied tree loses its only unlock, and its
        // key goes with it.
        assertEquals(Map.of(kept.id, Set.of(node.id)), progress.unlockedByTree);
        assertEquals(Set.of(kept.id), progress.skillPointsByTree.keySet());
        assertTrue(progress.skillXpProgressByTree.isEmpty());
        assertTrue(progress.xpEarnedSkillPointsByTree.isEmpty());
        // A second pass finds nothing to change and returns false.
        assertFalse(progress.reconcile(collection));
    }

    @Test
    void legacyProgressMovesIntoTheDefaultTree() {
        SkillTreeCollection collection = SkillTreeCollection.createDefault();
        String other = collection.addTree("Other").id;
        String target = collection.defaultTreeId;
        PlayerSkillProgress progress = new PlayerSkillProgress();
        progress.setSkillPoints(target, 1);
        progress.legacySkillPoints = 3;
        progress.legacySkillXpProgress = 40;
        progress.legacyXpEarnedSkillPoints = 2;

        // The legacy shared values move into the default tree: 1 + 3 = 4 points, 40 XP and 2
        // earned points.
        assertTrue(progress.migrateLegacySharedProgress(collection));
        assertEquals(4, progress.skillPoints(target));
        assertEquals(40, progress.skillXpProgress(target));
        assertEquals(2, progress.xpEarnedSkillPoints(target));
        assertEquals(0, progress.skillPoints(other));
        // All three legacy fields are zeroed, so a second migration has nothing to move.
        assertEquals(0, progress.legacySkillPoints + progress.legacySkillXpProgress + progress.legacyXpEarnedSkillPoints);
        assertFalse(progress.migrateLegacySharedProgress(collection));

        // With no tree to receive them, the legacy values are dropped.
        PlayerSkillProgress orphan = new PlayerSkillProgress();
        orphan.legacySkillPoints = 5;
        assertTrue(orphan.migrateLegacySharedProgress(new SkillTreeCollection()));
        assertEquals(0, orphan.legacySkillPoints);
        assertEquals(0, orphan.totalSkillPoints());
    }

    @Test
    void codecRoundTripsAndSanitises() {
        PlayerSkillProgress progress = new PlayerSkillProgress();
        progress.legacySkillPoints = 2;
        progress.addEarnedXp("tree", 250, 100, 0);
        progress.unlock("tree", "b");
        progress.unlock("tree", "a");
        // Encodes to JSON and decodes the result again.
        PlayerSkillProgress decoded = PlayerSkillProgress.CODEC.decode(PlayerSkillProgress.CODEC.encode(progress));
        assertEquals(2, decoded.legacySkillPoints);
        assertEquals(progress.skillPointsByTree, decoded.skillPointsByTree);
        assertEquals(progress.skillXpProgressByTree, decoded.skillXpProgressByTree);
        assertEquals(progress.xpEarnedSkillPointsByTree, decoded.xpEarnedSkillPointsByTree);
        // Unlocks keep the order they were added in, b before a, rather than sorted order.
        assertEquals(List.of("b", "a"), List.copyOf(decoded.unlockedByTree.get("tree")));

        // Negative legacy points become 0, tree entries of 0 or below are dropped, and the
        // repeated n is kept once, in first-seen order.
        PlayerSkillProgress sanitised = PlayerSkillProgress.CODEC.decode(JsonParser.parseString("""
                {"skill_points": -4, "skill_points_by_tree": {"a": 3, "b": 0, "c": -2},
                 "unlocked_by_tree": {"a": ["n", "n", "m"]}}"""));
        assertEquals(0, sanitised.legacySkillPoints);
        assertEquals(Map.of("a", 3), sanitised.skillPointsByTree);
        assertEquals(List.of("n", "m"), List.copyOf(sanitised.unlockedByTree.get("a")));
        // The decoded maps stay editable.
        sanitised.addEarnedXp("a", 100, 100, 0);
        // The 3 decoded points plus one earned from 100 XP at 100 each.
        assertEquals(4, sanitised.skillPoints("a"));
    }
}
