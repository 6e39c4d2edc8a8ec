/*
 * Checks SkillTreeValidator against each of its limits and against raw JSON input. valid() builds
 * a collection that sits on the accepted bounds. Each case changes a fresh copy so that exactly
 * one bound is crossed, then expects the exact error text that is used as its key. The JSON test
 * covers blank and malformed input and the normalised collection returned after a round trip.
 */
package skilltree.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class SkillTreeValidatorTest {
    private static final String TREE = "tree";

    static String png(int width, int height, int size) {
        // The buffer starts with a fixed 16-byte header followed by width and height as big-endian
        // ints, so a size of 24 holds exactly the header and the dimensions. Any further bytes
        // stay zero, which lets callers choose the encoded size.
        ByteBuffer bytes = ByteBuffer.allocate(size);
        bytes.put(new byte[] {(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R'});
        bytes.putInt(width).putInt(height);
        return Base64.getEncoder().encodeToString(bytes.array());
    }

    /** One tree at every upper limit that still passes: a, b, c with a -> b -> c. */
    private static SkillTreeCollection valid() {
        SkillTreeCollection collection = new SkillTreeCollection();
        // Each value sits on the bound that a case below crosses. The tree name is 64 characters,
        // the image name 128, the node name 64 and the description 180, and each case adds one
        // character. The icon is exactly 128 KiB at 256 by 256.
        SkillTreeDefinition tree = new SkillTreeDefinition(TREE, "x".repeat(64));
        tree.xpPerSkillPoint = 10_000_000;
        tree.extraXpPerSkillPoint = 10_000_000;
        tree.backgroundImagePng = png(1, 1, 24);
        tree.backgroundImageName = "n".repeat(128);
        for (String id : new String[] {"a", "b", "c"}) {
            tree.nodes.put(id, new SkillNode(id, 100_000, -100_000, "skill-tree:attack_damage", SkillOperation.PERCENT,
                    -1_000_000, 1_000, false, "n".repeat(64), "d".repeat(180), "", png(256, 256, 128 * 1024), "i".repeat(128)));
        }
        tree.nodes.get("c").iconImagePng = "";
        // Node c carries an item icon instead of an image. Its id is 10 + 246 = 256 characters,
        // and the icon-id case pushes it one past that.
        tree.nodes.get("c").iconItemId = "minecraft:" + "s".repeat(246);
        tree.connect("a", "b");
        tree.connect("b", "c");
        collection.trees.put(TREE, tree);
        collection.defaultTreeId = TREE;
        return collection;
    }

    @Test
    void eachLimitReportsItsFirstFailure() {
        // The second argument shows the validator's error if the base collection is not valid.
        assertTrue(SkillTreeValidator.validate(valid()).valid(), SkillTreeValidator.validate(valid()).error());
        Map<String, Consumer<SkillTreeCollection>> cases = new LinkedHashMap<>();
        cases.put("Unsupported format version", c -> c.formatVersion = 2);
        cases.put("Unsupported progression format version", c -> c.progressionVersion = 0);
        // Adding 64 trees to the existing one gives 65, which is more than the validator allows.
        cases.put("Invalid number of skill trees", c -> {
            for (int i = 0; i < 64; i++) {
                c.addTree("T" + i);
            }
        });
        cases.put("Default tree does not exist", c -> c.defaultTreeId = "other");
        // The tree stays under the key TREE while its id changes, so the id no longer matches its
        // key.
        cases.put("Invalid or duplicate tree id", c -> tree(c).id = "other");
        cases.put("Invalid tree name", c -> tree(c).name = "x".repeat(65));
        // These errors name the tree by its name, so the name is set to T to give a fixed message.
        cases.put("XP per skill point is out of range for tree T", c -> {
            tree(c).name = "T";
            tree(c).xpPerSkillPoint = 0;
        });
        cases.put("Extra XP per skill point is out of range for tree T", c -> {
            tree(c).name = "T";
            tree(c).extraXpPerSkillPoint = 10_000_001;
        });
        cases.put("Background image filename is too long", c -> tree(c).backgroundImageName += "n");
        // Replacing the first Base64 character with "*" makes the text undecodable.
        cases.put("Custom background image is not valid Base64", c -> tree(c).backgroundImagePng = "*" + png(1, 1, 24).substring(1));
        // Thirty-two "A" characters decode cleanly to 24 zero bytes, so decoding passes and the
        // header check fails.
        cases.put("Custom background image is not a PNG", c -> tree(c).backgroundImagePng = "A".repeat(32));
        cases.put("Custom background image has invalid dimensions", c -> tree(c).backgroundImagePng = png(0, 1, 24));
        cases.put("Background block id is too long", c -> {
            // The image is cleared first so the background block id checks are reached.
            tree(c).backgroundImagePng = "";
            // The block id is 10 + 151 = 161 characters.
            tree(c).backgroundBlockId = "minecraft:" + "s".repeat(151);
        });
        cases.put("Invalid background block id: Stone", c -> {
            tree(c).backgroundImagePng = "";
            tree(c).backgroundBlockId = "Stone";
        });
        cases.put("Invalid or duplicate node id", c -> node(c, "a").id = "z");
        cases.put("Node position is out of range", c -> node(c, "a").gridY = -100_001);
        cases.put("Unknown effect: othermod:unknown", c -> node(c, "a").effectId = "othermod:unknown");
        // Node a uses PERCENT, and the knockback effect does not accept that operation.
        cases.put("Unsupported operation for effect", c -> node(c, "a").effectId = "skill-tree:attack_knockback");
        // NaN fails the range check.
        cases.put("Node value is out of range", c -> node(c, "a").value = Double.NaN);
        cases.put("Node cost is out of range", c -> node(c, "a").skillPointCost = 0);
        cases.put("Node name is too long", c -> node(c, "a").name += "n");
        cases.put("Node description is too long", c -> node(c, "a").description += "d");
        cases.put("Node image name is too long", c -> node(c, "a").iconImageName += "i");
        cases.put("Node icon id is too long", c -> node(c, "c").iconItemId += "s");
        cases.put("Invalid node icon id: Stick", c -> node(c, "c").iconItemId = "Stick");
        cases.put("Custom node icon is not valid Base64", c -> node(c, "a").iconImagePng = "not base64!");
        // One byte more than the 128 KiB that valid() uses.
        cases.put("Custom node icon exceeds the 128 KiB limit", c -> node(c, "a").iconImagePng = png(1, 1, 128 * 1024 + 1));
        cases.put("Custom node icon is not a PNG", c -> node(c, "a").iconImagePng = Base64.getEncoder().encodeToString(new byte[24]));
        cases.put("Custom node icon dimensions must be 1–256 px", c -> node(c, "a").iconImagePng = png(257, 1, 24));
        cases.put("Invalid edge", c -> tree(c).edges.add(new SkillEdge("a", "a")));
        cases.put("Edge references missing node", c -> tree(c).edges.add(new SkillEdge("a", "gone")));
        cases.put("Duplicate edge", c -> tree(c).edges.add(new SkillEdge("a", "b")));
        // c->a closes the chain a->b->c into a cycle.
        cases.put("Skill tree connections must not contain cycles", c -> tree(c).edges.add(new SkillEdge("c", "a")));
        cases.forEach((error, change) -> {
            // Each case starts from a new valid() collection, so only its own change can fail, and
            // the map key is the expected message.
            SkillTreeCollection collection = valid();
            change.accept(collection);
            assertEquals(error, SkillTreeValidator.validate(collection).error(), error);
        });
    }

    @Test
    void jsonInputIsParsedNormalisedAndNeverThrows() {
        // Blank text is reported as empty instead of being parsed.
        assertEquals("Skill tree data is empty", SkillTreeValidator.validate(" ").error());
        // A number where the trees should be gives the malformed prefix followed by the parser's
        // message.
        assertTrue(SkillTreeValidator.validate("{\"trees\": 5}").error().startsWith("Malformed skill tree data: "));
        SkillTreeCollection collection = valid();
        node(collection, "a").iconItemId = "minecraft:stick";
        // validate(String) parses the JSON and returns its normalised collection, so the assertion
        // below reads result.collection() rather than the collection passed in.
        SkillTreeValidator.ValidationResult result = SkillTreeValidator.validate(SkillTreeJson.toJson(collection));
        assertTrue(result.valid(), result.error());
        // An image icon wins over an item icon.
        assertEquals("", node(result.collection(), "a").iconItemId);
    }

    private static SkillTreeDefinition tree(SkillTreeCollection collection) {
        return collection.trees.get(TREE);
    }

    private static SkillNode node(SkillTreeCollection collection, String id) {
        return tree(collection).nodes.get(id);
    }
}
