/*
 * Decides whether a node may be unlocked: a starter node always may, and any other node needs at
 * least one unlocked node in the same tree with an edge leading to it. A null tree, node or
 * progress denies the unlock.
 */
package skilltree.progression;

import skilltree.model.SkillEdge;
import skilltree.model.SkillNode;
import skilltree.model.SkillTreeDefinition;

public final class SkillUnlockRules {
    private SkillUnlockRules() {
    }

    public static boolean prerequisitesMet(SkillTreeDefinition tree, SkillNode node, PlayerSkillProgress progress) {
        if (tree == null || node == null || progress == null) {
            return false;
        }

        // Starter nodes give each tree an entry point that needs no prerequisite.
        if (node.starter) {
            return true;
        }

        // Any unlocked node with an edge leading into this one satisfies the prerequisite.
        for (SkillEdge edge : tree.edges) {
            if (edge.to().equals(node.id) && progress.isUnlocked(tree.id, edge.from())) {
                return true;
            }
        }
        return false;
    }
}
