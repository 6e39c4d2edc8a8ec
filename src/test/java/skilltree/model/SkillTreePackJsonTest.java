/*
 * Tests import and export of single-tree packs through SkillTreePackJson. The pack and node
 * helpers fill text-block templates with format placeholders, and error returns the message of the
 * JsonParseException that fromJson must throw. The import test goes through format versions 1 to
 * 3, id rules, trimming, operation parsing and the validation of the whole tree. The export test
 * checks portable ids, the recorded source id, a JSON round trip and suggested file names, and the
 * last test checks that sameTree compares both content and node order.
 */
package skilltree.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import com.google.gson.JsonParseException;
import org.junit.jupiter.api.Test;

class SkillTreePackJsonTest {
    static String pack(int version, String id, String extra, String nodes) {
        // The extra text is spliced in right after the author, so callers pass either "" or text
        // starting with a comma. The name is padded with spaces to test trimming, and connections
        // are always empty.
        return """
                {"format_version": %d, "id": "%s", "name": " Berserker ", "author": "Ann" %s,
                 "nodes": [%s], "connections": []}""".formatted(version, id, extra, nodes);
    }

    static String node(String id, String operation) {
        // Only the id and the operation vary. Position, effect, value 2 and cost 1 are fixed, so
        // each node passes validation unless the test edits the text.
        return """
                {"id": "%s", "x": 1, "y": 2, "effect": "skill-tree:max_health", "operation": "%s", "value": 2, "cost": 1}"""
                .formatted(id, operation);
    }

    private static String error(String json) {
        return assertThrows(JsonParseException.class, () -> SkillTreePackJson.fromJson(json)).getMessage();
    }

    @Test
    void importRulesForVersionsIdsNodesAndOperations() {
        String progression = ", \"progression\": {\"base_xp_per_skill_point\": 40}";
        SkillTreeDefinition first = SkillTreePackJson.fromJson(pack(1, "ann:berserker", progression, node("a", "flat"))).tree();
        // A version 1 pack ignores its progression block: it asks for 40 yet imports with 100 and
        // 0.
        assertEquals(List.of(100, 0), List.of(first.xpPerSkillPoint, first.extraXpPerSkillPoint));
        // Version 3 reads the 40. It trims the pack name and the node id " a " to "a", and it
        // accepts "Percent" in mixed case.
        SkillTreePack third = SkillTreePackJson.fromJson(pack(3, "ann:berserker", progression, node(" a ", "Percent")));
        assertEquals(List.of(40, 0), List.of(third.tree().xpPerSkillPoint, third.tree().extraXpPerSkillPoint));
        assertEquals("Berserker", third.name());
        assertEquals(SkillOperation.PERCENT, third.tree().nodes.get("a").operation);
        // A version 2 pack is accepted, and the result reports format version 3.
        assertEquals(3, SkillTreePackJson.fromJson(pack(2, "ann:berserker", progression, "")).formatVersion());

        // From version 2 on, the progression block is required.
        assertEquals("Pack progression settings are missing", error(pack(2, "ann:berserker", "", "")));
        // Only versions 1 to 3 are accepted, so both neighbours fail.
        assertEquals("Unsupported skill tree pack format version: 0", error(pack(0, "ann:berserker", progression, "")));
        assertEquals("Unsupported skill tree pack format version: 4", error(pack(4, "ann:berserker", progression, "")));
        assertEquals("Pack id must be namespaced, e.g. author:berserker", error(pack(3, "berserker", progression, "")));
        // A namespace with an uppercase letter is rejected.
        assertEquals("Invalid namespaced pack id: Ann:berserker", error(pack(3, "Ann:berserker", progression, "")));
        // The second id " a " trims to "a", which duplicates the first node.
        assertEquals("Invalid or duplicate node id", error(pack(3, "ann:berserker", progression, node("a", "flat") + "," + node(" a ", "flat"))));
        assertEquals("Invalid operation for node a", error(pack(3, "ann:berserker", progression, node("a", "double"))));
        // The whole tree still goes through the validator.
        assertEquals("Node cost is out of range", error(pack(3, "ann:berserker", progression, node("a", "flat").replace("\"cost\": 1", "\"cost\": 0"))));
    }

    @Test
    void exportedPacksRoundTripUnderPortableIds() {
        SkillTreeDefinition tree = new SkillTreeDefinition("My Tree!", "Berserker Path!");
        tree.xpPerSkillPoint = 70;
        tree.backgroundBlockId = "minecraft:stone";
        SkillNode a = tree.addNode(0, 0);
        SkillNode b = tree.addNode(1, 0);
        b.operation = SkillOperation.PERCENT;
        b.iconItemId = "minecraft:stick";
        tree.connect(a.id, b.id);

        // Worked id: "My Tree!" is lowercased, and its space and "!" both become "_", giving
        // "my_tree_" under the skilltree_export namespace. The author " Ann " is trimmed.
        SkillTreePack exported = SkillTreePackJson.fromTreeForLibrary(tree, " Ann ");
        assertEquals("skilltree_export:my_tree_", exported.id());
        assertEquals("skilltree_export:my_tree_", exported.tree().id);
        assertEquals("My Tree!", exported.sourceTreeId());
        // The exported pack holds its own tree, so the source tree keeps its original id.
        assertEquals("My Tree!", tree.id);
        // Plain fromTree records no source id, unlike fromTreeForLibrary.
        assertEquals("", SkillTreePackJson.fromTree(tree, "Ann").sourceTreeId());
        // An id that is already namespaced and valid is kept as it is, and a blank id falls back
        // to "tree".
        assertEquals("ann:kept", SkillTreePackJson.fromTree(new SkillTreeDefinition("ann:kept", "K"), "").id());
        assertEquals("skilltree_export:tree", SkillTreePackJson.fromTree(new SkillTreeDefinition(" ", "K"), "").id());

        // Writing the pack to JSON and parsing it back preserves the id, author, source id and
        // tree content.
        SkillTreePack back = SkillTreePackJson.fromJson(SkillTreePackJson.toJson(exported));
        assertEquals(Map.of("id", exported.id(), "author", "Ann", "source", "My Tree!"),
                Map.of("id", back.id(), "author", back.author(), "source", back.sourceTreeId()));
        assertTrue(SkillTreePackJson.sameTree(exported.tree(), back.tree()));

        // The file name slugs the tree name "Berserker Path!" to "berserker-path-", then adds 1 to
        // 8 hex digits and ".skilltree.json". A name with no usable characters starts with
        // "skill-tree-" instead.
        assertTrue(SkillTreePackJson.suggestedFileName(exported).matches("berserker-path-[0-9a-f]{1,8}\\.skilltree\\.json"));
        assertTrue(SkillTreePackJson.suggestedFileName(SkillTreePackJson.fromTree(new SkillTreeDefinition("x", "!!"), ""))
                .startsWith("skill-tree-"));
    }

    @Test
    void sameTreeComparesContentAndOrder() {
        SkillTreeDefinition tree = new SkillTreeDefinition("ann:t", "T");
        tree.addNode(0, 0);
        tree.addNode(1, 1);
        // The copy compares equal at first. Changing a value on one of its nodes then makes
        // sameTree false, so the copy does not share that node with the original.
        SkillTreeDefinition copy = SkillTreePackJson.copyTree(tree);
        assertTrue(SkillTreePackJson.sameTree(tree, copy));
        copy.nodes.values().iterator().next().value = 2;
        assertFalse(SkillTreePackJson.sameTree(tree, copy));

        // The reordered tree holds the same node objects inserted in reverse order, so sameTree is
        // false only because of the order.
        SkillTreeDefinition reordered = new SkillTreeDefinition("ann:t", "T");
        List<SkillNode> nodes = List.copyOf(tree.nodes.values());
        reordered.nodes.put(nodes.get(1).id, nodes.get(1));
        reordered.nodes.put(nodes.get(0).id, nodes.get(0));
        assertFalse(SkillTreePackJson.sameTree(tree, reordered));
        assertFalse(SkillTreePackJson.sameTree(tree, null));
    }
}
