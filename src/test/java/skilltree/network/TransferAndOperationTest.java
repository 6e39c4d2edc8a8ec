/*
 * Checks two round trips at the model's edges. Split pieces of tree JSON each go through the chunk
 * payload codec and must join back to the same string, and a node's operation must pass through
 * the node codec and through pack files.
 */
package skilltree.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.network.RegistryFriendlyByteBuf;
import skilltree.model.SkillNode;
import skilltree.model.SkillOperation;
import skilltree.model.SkillTreeDefinition;
import skilltree.model.SkillTreePack;
import skilltree.model.SkillTreePackJson;

class TransferAndOperationTest {
    @Test
    void splitPiecesPassTheChunkCodecAndJoinBack() {
        // This surrogate pair is two chars in Java. After 23,999 'z's, its first half is the last
        // char of the first 24,000 and its second half starts the next piece, yet the join must
        // still return it whole.
        String pair = "\uD83C\uDF33";
        for (String json : List.of("", "x".repeat(24_000), "y".repeat(24_001), "z".repeat(23_999) + pair + "tail")) {
            List<String> pieces = SkillTreeTransferUtil.split(json);
            // Expected pieces are ceil(length / 24,000), with at least one: "" gives 1, 24,000
            // gives 1, and 24,001 gives 2.
            assertEquals(Math.max(1, (json.length() + 23_999) / 24_000), pieces.size(), "pieces of " + json.length());
            StringBuilder joined = new StringBuilder();
            for (int i = 0; i < pieces.size(); i++) {
                RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
                SkillTreesChunkPayload.CODEC.encode(buf, new SkillTreesChunkPayload("id", i, pieces.get(i)));
                joined.append(SkillTreesChunkPayload.CODEC.decode(buf).chunk());
            }
            assertEquals(json, joined.toString());
        }
    }

    @Test
    void operationTravelsThroughTheNodeCodecAndPackFiles() {
        SkillNode node = new SkillNode("n", 0, 0, "skill-tree:armor", SkillOperation.PERCENT, 5, 1, true, "", "", "", "", "");
        JsonElement encoded = SkillNode.CODEC.encode(node);
        // The node codec writes the constant name PERCENT, while pack files write lower-case
        // percent.
        assertEquals("PERCENT", encoded.getAsJsonObject().get("operation").getAsString());
        assertEquals(SkillOperation.PERCENT, SkillNode.CODEC.decode(encoded).operation);

        SkillTreeDefinition tree = new SkillTreeDefinition("author:tree", "Tree");
        tree.nodes.put(node.id, node);
        String file = SkillTreePackJson.toJson(SkillTreePackJson.fromTree(tree, "me"));
        assertTrue(file.contains("\"operation\": \"percent\""), file);
        SkillTreePack pack = SkillTreePackJson.fromJson(file);
        assertEquals(SkillOperation.PERCENT, pack.tree().nodes.get("n").operation);
    }
}
