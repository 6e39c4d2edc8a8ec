/*
 * Unit tests of the skill tree graph model and of the unlock prerequisites, run without a game.
 * They cover connect refusing self, unknown, duplicate and cycle-closing links, and removeNode
 * dropping every edge of the removed node. They check that removeTree keeps the last tree and
 * moves the default, and that legacy collection-wide XP settings are clamped into each tree once.
 * They also check that SkillUnlockRules.prerequisitesMet needs either a starter flag or an
 * unlocked parent.
 */
package skilltree.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import skilltree.progression.PlayerSkillProgress;
import skilltree.progression.SkillUnlockRules;

class SkillTreeGraphTest {
    @Test
    void connectRefusesSelfUnknownExistingAndCyclicLinks() {
        SkillTreeDefinition tree = new SkillTreeDefinition("t", "T");
        String a = tree.addNode(0, 0).id;
        String b = tree.addNode(1, 0).id;
        String c = tree.addNode(2, 0).id;
        // Each refusal returns false. Linking a node to itself, linking to an unknown id and
        // repeating a->b all fail, and c->a would close the cycle a->b->c->a.
        assertFalse(tree.connect(a, a));
        assertFalse(tree.connect(a, "unknown"));
        assertTrue(tree.connect(a, b));
        assertFalse(tree.connect(a, b));
        assertTrue(tree.connect(b, c));
        assertFalse(tree.connect(c, a));
        // The edges list keeps insertion order, and the refused links left no entries behind.
        assertEquals(List.of(new SkillEdge(a, b), new SkillEdge(b, c)), tree.edges);

        // Removing b drops both a->b and b->c, leaving nodes a and c and no edges.
        tree.removeNode(b);
        assertTrue(tree.edges.isEmpty());
        assertEquals(2, tree.nodes.size());

        // A decoded edge to a node that is gone does not stop the cycle check.
        tree.edges.add(new SkillEdge(a, "gone"));
        // The dangling edge is ignored by the cycle check, so a->c can still be linked even though
        // it is not refused as a cycle.
        assertFalse(tree.hasCycle());
        assertTrue(tree.connect(a, c));
    }

    @Test
    void removeTreeKeepsTheLastTreeAndMovesTheDefault() {
        SkillTreeCollection collection = SkillTreeCollection.createDefault();
        String first = collection.defaultTreeId;
        // The only tree cannot be removed, so the call leaves the collection unchanged.
        collection.removeTree(first);
        assertEquals(List.of(first), List.copyOf(collection.trees.keySet()));
        String second = collection.addTree("Second").id;
        collection.addTree("Third");
        // Removing the default tree while others remain moves the default to Second, the next tree
        // added.
        collection.removeTree(first);
        assertEquals(second, collection.defaultTreeId);
        assertEquals(2, collection.trees.size());
    }

    @Test
    void legacyProgressionSettingsAreClampedIntoEveryTreeOnce() {
        SkillTreeCollection collection = SkillTreeCollection.createDefault();
        collection.addTree("Second");
        // A progressionVersion of 0 marks the collection as legacy. Its XP value of 0 is clamped
        // to 1 and its extra value of -5 is clamped to 0 in both trees, and the call returns true.
        collection.progressionVersion = 0;
        collection.xpPerSkillPoint = 0;
        collection.extraXpPerSkillPoint = -5;
        assertTrue(collection.migrateLegacyProgressionSettings());
        for (SkillTreeDefinition tree : collection.trees.values()) {
            assertEquals(List.of(1, 0), List.of(tree.xpPerSkillPoint, tree.extraXpPerSkillPoint));
        }
        // The first migration moved the version past legacy, so a second call returns false and
        // does not copy the new collection value of 50.
        collection.xpPerSkillPoint = 50;
        assertFalse(collection.migrateLegacyProgressionSettings());
        assertEquals(1, collection.defaultTree().xpPerSkillPoint);
    }

    @Test
    void nodesNeedAStarterFlagOrAnUnlockedParent() {
        SkillTreeDefinition tree = new SkillTreeDefinition("t", "T");
        SkillNode parent = tree.addNode(0, 0);
        SkillNode child = tree.addNode(1, 0);
        tree.connect(parent.id, child.id);
        PlayerSkillProgress progress = new PlayerSkillProgress();
        // The parent is neither a starter nor behind an unlocked node, so its prerequisites are
        // not met.
        assertFalse(SkillUnlockRules.prerequisitesMet(tree, parent, progress));
        parent.starter = true;
        assertTrue(SkillUnlockRules.prerequisitesMet(tree, parent, progress));
        // A starter parent that is not itself unlocked does not open its child.
        assertFalse(SkillUnlockRules.prerequisitesMet(tree, child, progress));
        // An unlocked child does not open its parent: edges count from parent to child only.
        parent.starter = false;
        progress.unlock("t", child.id);
        assertFalse(SkillUnlockRules.prerequisitesMet(tree, parent, progress));
        progress.unlock("t", parent.id);
        assertTrue(SkillUnlockRules.prerequisitesMet(tree, child, progress));
        // A null tree gives false instead of throwing.
        assertFalse(SkillUnlockRules.prerequisitesMet(null, child, progress));
    }
}
