/*
 * Holds one editable skill tree and serializes it through a Mojang Codec: its nodes keyed by id,
 * its directed edges, its background settings and its XP rates per skill point. The editing
 * methods keep the graph consistent: removeNode drops the edges that touch the removed node, and
 * connect adds an edge only if hasCycle then finds the graph still acyclic. The constructor and
 * normalizeBackground never leave both a background image and a background block set; the image
 * wins.
 */
package skilltree.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class SkillTreeDefinition {
    /**
     * Maximum number of characters in each string when the background image is stored as a list of
     * chunks.
     */
    private static final int IMAGE_STRING_CHUNK = 30000;

    /**
     * The nine fields map in order onto the private constructor. The optional fields fall back to
     * "", an empty chunk list, 100 and 0, while id, name, nodes and edges must be present. On
     * encode, splitImage cuts the image string into chunks, and on decode joinImage rejoins them,
     * so this field holds a list rather than one long string.
     */
    public static final Codec<SkillTreeDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.STRING.fieldOf("id")
            .forGetter(tree -> tree.id),
        Codec.STRING.fieldOf("name")
            .forGetter(tree -> tree.name),
        Codec.STRING.optionalFieldOf("background_block", "")
            .forGetter(tree -> clean(tree.backgroundBlockId)),
        Codec.STRING.listOf().optionalFieldOf("background_image_png_chunks", List.of())
            .forGetter(tree -> splitImage(clean(tree.backgroundImagePng))),
        Codec.STRING.optionalFieldOf("background_image_name", "")
            .forGetter(tree -> clean(tree.backgroundImageName)),
        Codec.INT.optionalFieldOf("xp_per_skill_point", 100)
            .forGetter(tree -> tree.xpPerSkillPoint),
        Codec.INT.optionalFieldOf("extra_xp_per_skill_point", 0)
            .forGetter(tree -> tree.extraXpPerSkillPoint),
        Codec.unboundedMap(Codec.STRING, SkillNode.CODEC)
            .fieldOf("nodes")
            .forGetter(tree -> tree.nodes),
        SkillEdge.CODEC.listOf()
            .fieldOf("edges")
            .forGetter(tree -> tree.edges)
    ).apply(instance, (id, name, backgroundBlock, imageChunks, backgroundImageName, xpPerSkillPoint, extraXpPerSkillPoint, nodes, edges) ->
        new SkillTreeDefinition(id, name, backgroundBlock, imageChunks, backgroundImageName, xpPerSkillPoint, extraXpPerSkillPoint, nodes, edges)));

    public String id;
    public String name;
    public String backgroundBlockId;
    public String backgroundImagePng;
    public String backgroundImageName;
    /**
     * Matches the codec default of 100 used when xp_per_skill_point is absent.
     */
    public int xpPerSkillPoint = 100;
    public int extraXpPerSkillPoint = 0;
    /**
     * Insertion-ordered, so iteration and encoding keep the order in which nodes were added.
     */
    public Map<String, SkillNode> nodes = new LinkedHashMap<>();
    public List<SkillEdge> edges = new ArrayList<>();

    /**
     * Each call gets a different id from UUID.randomUUID.
     */
    public SkillTreeDefinition() {
        this(UUID.randomUUID().toString(), "Skill Tree");
    }

    public SkillTreeDefinition(String id, String name) {
        this(id, name, "", List.of(), "", 100, 0, new LinkedHashMap<>(), new ArrayList<>());
    }

    /**
     * Shared by the public constructors and the codec. Null background strings become "", and a
     * null or empty chunk list gives an empty image.
     */
    private SkillTreeDefinition(
        String id,
        String name,
        String backgroundBlockId,
        List<String> backgroundImagePngChunks,
        String backgroundImageName,
        int xpPerSkillPoint,
        int extraXpPerSkillPoint,
        Map<String, SkillNode> nodes,
        List<SkillEdge> edges
    ) {
        this.id = id;
        this.name = name;
        this.backgroundBlockId = clean(backgroundBlockId);
        this.backgroundImagePng = joinImage(backgroundImagePngChunks);
        this.backgroundImageName = clean(backgroundImageName);
        this.xpPerSkillPoint = xpPerSkillPoint;
        this.extraXpPerSkillPoint = extraXpPerSkillPoint;
        // Copies both collections, so the tree owns its own mutable instances and does not share
        // them with the caller or the decoder.
        this.nodes = new LinkedHashMap<>(nodes);
        this.edges = new ArrayList<>(edges);
        // Runs last so that the fields set above obey the image-over-block rule.
        normalizeBackground();
    }

    /**
     * Image text that is only whitespace counts as no image.
     */
    public boolean hasCustomBackgroundImage() {
        return this.backgroundImagePng != null && !this.backgroundImagePng.isBlank();
    }

    /**
     * Can be called again after direct field edits, as the JSON loaders do. Example: image "abc"
     * with block "minecraft:stone" clears the block to "", while image "" with name "bg.png"
     * clears the name to "".
     */
    public void normalizeBackground() {
        this.backgroundBlockId = clean(this.backgroundBlockId);
        this.backgroundImagePng = clean(this.backgroundImagePng);
        this.backgroundImageName = clean(this.backgroundImageName);
        if (!this.backgroundImagePng.isBlank()) {
            this.backgroundBlockId = "";
        } else {
            this.backgroundImageName = "";
        }
    }

    /**
     * The node is stored under the id that SkillNode.create gave it; an existing entry with that
     * id would be replaced.
     */
    public SkillNode addNode(int gridX, int gridY) {
        SkillNode node = SkillNode.create(gridX, gridY);
        this.nodes.put(node.id, node);
        return node;
    }

    /**
     * Returns null and changes nothing when nodeId is unknown; otherwise the copy is stored under
     * its own id and returned.
     */
    public SkillNode duplicateNode(String nodeId, int gridX, int gridY) {
        SkillNode source = this.nodes.get(nodeId);
        if (source == null) {
            return null;
        }
        SkillNode copy = source.duplicateAt(gridX, gridY);
        this.nodes.put(copy.id, copy);
        return copy;
    }

    public void removeNode(String nodeId) {
        this.nodes.remove(nodeId);
        // Dropping every edge whose start or end is the removed id leaves no edge pointing at a
        // missing node.
        this.edges.removeIf(edge -> edge.from().equals(nodeId) || edge.to().equals(nodeId));
    }

    /**
     * Direction matters: an edge a→b does not count as b→a.
     */
    public boolean hasEdge(String from, String to) {
        return this.edges.stream().anyMatch(edge -> edge.from().equals(from) && edge.to().equals(to));
    }

    /**
     * Returns false without any change for a self-link, an unknown endpoint or an existing
     * identical edge. Otherwise the edge is added tentatively and removed again if hasCycle then
     * reports a cycle. Because hasCycle checks the whole graph, a tree that already holds a cycle
     * rejects every new edge.
     */
    public boolean connect(String from, String to) {
        if (from.equals(to) || !this.nodes.containsKey(from) || !this.nodes.containsKey(to) || hasEdge(from, to)) {
            return false;
        }

        SkillEdge candidate = new SkillEdge(from, to);
        this.edges.add(candidate);
        if (hasCycle()) {
            this.edges.remove(candidate);
            return false;
        }
        return true;
    }

    /**
     * Relies on SkillEdge equality and removes at most one matching entry.
     */
    public void disconnect(SkillEdge edge) {
        this.edges.remove(edge);
    }

    /**
     * Removes every a→b edge and reports whether any existed.
     */
    public boolean disconnect(String from, String to) {
        return this.edges.removeIf(edge -> edge.from().equals(from) && edge.to().equals(to));
    }

    /**
     * Kahn's topological sort: it repeatedly takes the nodes that have no remaining incoming
     * edges. Nodes that never reach indegree 0 lie on a cycle or behind one. Example: edges A→B
     * and B→A leave both nodes at indegree 1, so nothing is ready, visited stays 0 against 2
     * nodes, and the result is true. Each dequeued node scans the full edge list, so the cost
     * grows with nodes times edges.
     */
    public boolean hasCycle() {
        Map<String, Integer> indegree = new LinkedHashMap<>();
        for (String id : this.nodes.keySet()) {
            indegree.put(id, 0);
        }
        for (SkillEdge edge : this.edges) {
            // Edges into ids that are not nodes are skipped, so they never affect the count.
            if (indegree.containsKey(edge.to())) {
                indegree.put(edge.to(), indegree.get(edge.to()) + 1);
            }
        }

        Deque<String> ready = new ArrayDeque<>();
        indegree.forEach((nodeId, degree) -> {
            if (degree == 0) {
                ready.addLast(nodeId);
            }
        });

        int visited = 0;
        while (!ready.isEmpty()) {
            String current = ready.removeFirst();
            visited++;
            for (SkillEdge edge : this.edges) {
                if (!edge.from().equals(current)) {
                    continue;
                }
                // computeIfPresent returns null for a target that is not a node, and the null
                // check below ignores it.
                Integer next = indegree.computeIfPresent(edge.to(), (nodeId, degree) -> degree - 1);
                if (next != null && next == 0) {
                    ready.addLast(edge.to());
                }
            }
        }
        // In an acyclic graph every node is visited exactly once, so any shortfall means a cycle.
        return visited != this.nodes.size();
    }

    /**
     * Example: a 65000-character string gives chunks of 30000, 30000 and 5000; the initial
     * capacity (65000 + 29999) / 30000 is 3.
     */
    private static List<String> splitImage(String value) {
        if (value == null || value.isEmpty()) {
            return List.of();
        }
        List<String> chunks = new ArrayList<>((value.length() + IMAGE_STRING_CHUNK - 1) / IMAGE_STRING_CHUNK);
        for (int start = 0; start < value.length(); start += IMAGE_STRING_CHUNK) {
            chunks.add(value.substring(start, Math.min(value.length(), start + IMAGE_STRING_CHUNK)));
        }
        return chunks;
    }

    private static String joinImage(List<String> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String chunk : chunks) {
            // Null chunks are skipped rather than appended as "null".
            if (chunk != null) {
                builder.append(chunk);
            }
        }
        return builder.toString();
    }

    /**
     * Only replaces null with ""; unlike the pack loader's helper, it does not trim.
     */
    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
