/*
 * Tracks one player's progress in each skill tree: spendable skill points, leftover XP toward the
 * next point, how many points XP has earned (which raises later costs), and the set of unlocked
 * node ids. Three legacy integers hold progress from a single shared pool, and
 * migrateLegacySharedProgress folds them into the default tree. The count maps are kept sparse:
 * putNonZero removes a key instead of storing zero or less, and readers go through nonNegative so
 * an absent key reads as 0. XP enters through addEarnedXp or normalizeXp, which both clear the
 * stored leftover and hand the whole pool to consumeXpPool, which turns it into points and stores
 * what remains.
 */
package skilltree.progression;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;

public final class PlayerSkillProgress {
    /**
     * Every field is optional, so data holding only the legacy shared keys and data holding only
     * the per-tree maps both decode, with missing parts read as 0 or an empty map. Unlocked nodes
     * are stored as lists of strings. Decoding goes through the private constructor, which clamps
     * and filters the values.
     */
    public static final Codec<PlayerSkillProgress> CODEC = RecordCodecBuilder.create(instance -> instance
            .group(
                    Codec.INT.optionalFieldOf("skill_points", 0).forGetter(progress -> progress.legacySkillPoints),
                    Codec.INT.optionalFieldOf("skill_xp_progress", 0).forGetter(progress -> progress.legacySkillXpProgress),
                    Codec.INT.optionalFieldOf("xp_earned_skill_points", 0).forGetter(progress -> progress.legacyXpEarnedSkillPoints),
                    Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("skill_points_by_tree", Map.of()).forGetter(progress -> progress.skillPointsByTree),
                    Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("skill_xp_progress_by_tree", Map.of()).forGetter(progress -> progress.skillXpProgressByTree),
                    Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("xp_earned_skill_points_by_tree", Map.of()).forGetter(progress -> progress.xpEarnedSkillPointsByTree),
                    Codec.unboundedMap(Codec.STRING, Codec.STRING.listOf()).optionalFieldOf("unlocked_by_tree", Map.of()).forGetter(PlayerSkillProgress::unlockedForCodec)
            )
            .apply(instance, (
                    legacySkillPoints,
                    legacySkillXpProgress,
                    legacyXpEarnedSkillPoints,
                    skillPointsByTree,
                    skillXpProgressByTree,
                    xpEarnedSkillPointsByTree,
                    unlockedByTree
            ) -> new PlayerSkillProgress(
                    legacySkillPoints,
                    legacySkillXpProgress,
                    legacyXpEarnedSkillPoints,
                    skillPointsByTree,
                    skillXpProgressByTree,
                    xpEarnedSkillPointsByTree,
                    unlockedByTree
            )));

    /**
     * Legacy fields hold progress from a single shared pool; they stay non-negative and are zeroed
     * once moved into a tree.
     */
    public int legacySkillPoints;
    public int legacySkillXpProgress;
    public int legacyXpEarnedSkillPoints;
    /**
     * Per-tree maps keyed by tree id; the count maps are meant to hold only positive values, and
     * an absent key means 0.
     */
    public Map<String, Integer> skillPointsByTree = new LinkedHashMap<>();
    public Map<String, Integer> skillXpProgressByTree = new LinkedHashMap<>();
    public Map<String, Integer> xpEarnedSkillPointsByTree = new LinkedHashMap<>();
    /**
     * Unlocked node ids per tree, kept as insertion-ordered sets so a repeated id is stored once.
     */
    public Map<String, Set<String>> unlockedByTree = new LinkedHashMap<>();

    /**
     * Starts with zero counts and empty maps; the codec path uses the private constructor instead.
     */
    public PlayerSkillProgress() {
    }

    /**
     * Builds new maps rather than keeping the given ones, so the instance owns its collections.
     * Negative legacy values become 0, and count entries with a null key, a null value or a value
     * of 0 or less are dropped; for example {"a": 3, "b": 0} becomes {"a": 3}.
     */
    private PlayerSkillProgress(
            int legacySkillPoints,
            int legacySkillXpProgress,
            int legacyXpEarnedSkillPoints,
            Map<String, Integer> skillPointsByTree,
            Map<String, Integer> skillXpProgressByTree,
            Map<String, Integer> xpEarnedSkillPointsByTree,
            Map<String, List<String>> unlocked
    ) {
        this.legacySkillPoints = Math.max(0, legacySkillPoints);
        this.legacySkillXpProgress = Math.max(0, legacySkillXpProgress);
        this.legacyXpEarnedSkillPoints = Math.max(0, legacyXpEarnedSkillPoints);
        this.skillPointsByTree = sanitizeMap(skillPointsByTree);
        this.skillXpProgressByTree = sanitizeMap(skillXpProgressByTree);
        this.xpEarnedSkillPointsByTree = sanitizeMap(xpEarnedSkillPointsByTree);
        // Each list becomes a LinkedHashSet, so a node id listed twice is kept once and list order
        // is preserved.
        for (Map.Entry<String, List<String>> entry : unlocked.entrySet()) {
            unlockedByTree.put(entry.getKey(), new LinkedHashSet<>(entry.getValue()));
        }
    }

    /**
     * Builds an independent instance by going through the private constructor, so the copy gets
     * its own maps and sets and the same filtering as decoding.
     */
    public PlayerSkillProgress copy() {
        return new PlayerSkillProgress(
                legacySkillPoints,
                legacySkillXpProgress,
                legacyXpEarnedSkillPoints,
                skillPointsByTree,
                skillXpProgressByTree,
                xpEarnedSkillPointsByTree,
                unlockedForCodec()
        );
    }

    /**
     * A null source gives an empty map rather than null.
     */
    private static Map<String, Integer> sanitizeMap(Map<String, Integer> source) {
        Map<String, Integer> result = new LinkedHashMap<>();
        if (source == null) {
            return result;
        }
        source.forEach((id, value) -> {
            if (id != null && value != null && value > 0) {
                result.put(id, value);
            }
        });
        return result;
    }

    /**
     * Converts each set into a new list because the codec field is declared as a list of strings;
     * insertion order is kept.
     */
    private Map<String, List<String>> unlockedForCodec() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        unlockedByTree.forEach((treeId, nodes) -> result.put(treeId, new ArrayList<>(nodes)));
        return result;
    }

    /**
     * Returns true whenever any legacy value was positive, even when the collection has no default
     * tree; in that case the legacy values are zeroed without being credited to any tree. Points
     * go through addSkillPoints and the XP counters through addToMap, so each adds to what the
     * tree already holds and is capped at Integer.MAX_VALUE.
     */
    public boolean migrateLegacySharedProgress(SkillTreeCollection collection) {
        if (legacySkillPoints <= 0 && legacySkillXpProgress <= 0 && legacyXpEarnedSkillPoints <= 0) {
            return false;
        }
        SkillTreeDefinition target = collection.defaultTree();
        if (target != null) {
            addSkillPoints(target.id, legacySkillPoints);
            addToMap(skillXpProgressByTree, target.id, legacySkillXpProgress);
            addToMap(xpEarnedSkillPointsByTree, target.id, legacyXpEarnedSkillPoints);
        }
        // Zeroing here makes a second call return false, so callers can run migration before every
        // action without crediting the same values twice.
        legacySkillPoints = 0;
        legacySkillXpProgress = 0;
        legacyXpEarnedSkillPoints = 0;
        return true;
    }

    public boolean isUnlocked(String treeId, String nodeId) {
        Set<String> nodes = unlockedByTree.get(treeId);
        return nodes != null && nodes.contains(nodeId);
    }

    /**
     * Returns an immutable snapshot, so callers cannot change unlocked state through it, and later
     * unlocks do not appear in it.
     */
    public Set<String> unlockedInTree(String treeId) {
        Set<String> nodes = unlockedByTree.get(treeId);
        return nodes == null ? Set.of() : Set.copyOf(nodes);
    }

    public void unlock(String treeId, String nodeId) {
        unlockedByTree.computeIfAbsent(treeId, ignored -> new LinkedHashSet<>()).add(nodeId);
    }

    public int skillPoints(String treeId) {
        return nonNegative(skillPointsByTree.get(treeId));
    }

    public int skillXpProgress(String treeId) {
        return nonNegative(skillXpProgressByTree.get(treeId));
    }

    public int xpEarnedSkillPoints(String treeId) {
        return nonNegative(xpEarnedSkillPointsByTree.get(treeId));
    }

    /**
     * Removes the tree's entry from all four maps and reports whether any of them held one; other
     * trees and the legacy fields are left as they are.
     */
    public boolean resetTree(String treeId) {
        boolean changed = unlockedByTree.remove(treeId) != null;
        changed |= skillPointsByTree.remove(treeId) != null;
        changed |= skillXpProgressByTree.remove(treeId) != null;
        changed |= xpEarnedSkillPointsByTree.remove(treeId) != null;
        return changed;
    }

    public void resetAll() {
        legacySkillPoints = 0;
        legacySkillXpProgress = 0;
        legacyXpEarnedSkillPoints = 0;
        skillPointsByTree.clear();
        skillXpProgressByTree.clear();
        xpEarnedSkillPointsByTree.clear();
        unlockedByTree.clear();
    }

    /**
     * The cost grows linearly with the points this tree has already earned from XP: base + extra ×
     * earned, computed in long and capped at Integer.MAX_VALUE. A base below 1 is treated as 1 and
     * a negative extra as 0. Example: base 100, extra 50 and three earned points give 100 + 150 =
     * 250.
     */
    public int xpRequiredForNextSkillPoint(String treeId, int baseXpPerSkillPoint, int extraXpPerSkillPoint) {
        long base = Math.max(1, baseXpPerSkillPoint);
        long extra = Math.max(0, extraXpPerSkillPoint);
        long requirement = base + extra * Math.max(0, xpEarnedSkillPoints(treeId));
        return (int) Math.min(Integer.MAX_VALUE, requirement);
    }

    /**
     * Returns the number of skill points gained. A null tree, a non-positive amount or a base cost
     * of 0 or less changes nothing and returns 0.
     */
    public int addEarnedXp(String treeId, int amount, int baseXpPerSkillPoint, int extraXpPerSkillPoint) {
        if (treeId == null || amount <= 0 || baseXpPerSkillPoint <= 0) {
            return 0;
        }

        // Summed in long, so stored progress near Integer.MAX_VALUE plus amount cannot wrap.
        long pool = (long) skillXpProgress(treeId) + amount;
        // The stored leftover now lives only in pool; consumeXpPool writes back whatever is not
        // turned into points.
        skillXpProgressByTree.remove(treeId);
        return consumeXpPool(treeId, pool, baseXpPerSkillPoint, extraXpPerSkillPoint);
    }

    /**
     * Converts XP already stored for the tree into points under the given costs, so it matters
     * when those costs have changed. Returns the points gained, and leaves the data untouched when
     * nothing is stored.
     */
    public int normalizeXp(String treeId, int baseXpPerSkillPoint, int extraXpPerSkillPoint) {
        int existing = skillXpProgress(treeId);
        if (treeId == null || baseXpPerSkillPoint <= 0 || existing <= 0) {
            return 0;
        }

        skillXpProgressByTree.remove(treeId);
        return consumeXpPool(treeId, existing, baseXpPerSkillPoint, extraXpPerSkillPoint);
    }

    /**
     * Turns pool into skill points at the tree's current cost and stores the remainder as the
     * tree's leftover XP. Callers remove the old leftover entry first, because this remainder
     * replaces it.
     */
    private int consumeXpPool(String treeId, long pool, int baseXpPerSkillPoint, int extraXpPerSkillPoint) {
        // Nothing can be converted, so only the positive part of pool, if any, is stored back.
        if (pool <= 0 || baseXpPerSkillPoint <= 0) {
            putNonZero(skillXpProgressByTree, treeId, clampInt(pool));
            return 0;
        }

        int extra = Math.max(0, extraXpPerSkillPoint);
        int earned = xpEarnedSkillPoints(treeId);
        int gained = 0;

        // With a flat cost the points come from one division. Example: base 100 and pool 250 give
        // 2 points and leave 50.
        if (extra == 0) {
            int requirement = Math.max(1, baseXpPerSkillPoint);
            long rawGained = pool / requirement;
            // Caps accepted so that earned plus accepted cannot pass Integer.MAX_VALUE.
            long room = (long) Integer.MAX_VALUE - earned;
            int accepted = (int) Math.min(rawGained, Math.max(0, room));
            if (accepted > 0) {
                pool -= (long) accepted * requirement;
                earned += accepted;
                gained = accepted;
                addSkillPoints(treeId, accepted);
            }

            putNonZero(xpEarnedSkillPointsByTree, treeId, earned);
            putNonZero(skillXpProgressByTree, treeId, clampInt(pool));
            return gained;
        }

        // With a rising cost, points are paid one at a time because each point raises the next
        // requirement. Example: base 100, extra 50, earned 0, pool 260: pays 100 (pool 160, earned
        // 1), then 150 (pool 10, earned 2), then stops because 200 is more than 10, giving 2
        // points.
        while (pool > 0 && earned < Integer.MAX_VALUE) {
            long requirementLong = Math.max(1, baseXpPerSkillPoint) + (long) extra * earned;
            // The cap keeps the requirement within int range even when base plus extra times
            // earned exceeds it.
            int requirement = (int) Math.min(Integer.MAX_VALUE, requirementLong);
            if (pool < requirement) {
                break;
            }

            pool -= requirement;
            earned++;
            gained++;
        }

        putNonZero(xpEarnedSkillPointsByTree, treeId, earned);
        putNonZero(skillXpProgressByTree, treeId, clampInt(pool));
        addSkillPoints(treeId, gained);
        return gained;
    }

    /**
     * Adds in long and caps at Integer.MAX_VALUE, so repeated grants saturate instead of wrapping
     * negative.
     */
    public void addSkillPoints(String treeId, int amount) {
        if (treeId == null || amount <= 0) {
            return;
        }
        long value = (long) skillPoints(treeId) + amount;
        putNonZero(skillPointsByTree, treeId, (int) Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * A negative amount is stored as 0, which removes the tree's entry.
     */
    public void setSkillPoints(String treeId, int amount) {
        if (treeId == null) {
            return;
        }
        putNonZero(skillPointsByTree, treeId, Math.max(0, amount));
    }

    /**
     * Removes at most what the tree holds and returns the amount actually taken; for example, with
     * 3 held, a request for 5 removes 3 and returns 3.
     */
    public int removeSkillPoints(String treeId, int amount) {
        if (treeId == null || amount <= 0) {
            return 0;
        }
        int current = skillPoints(treeId);
        int removed = Math.min(current, amount);
        putNonZero(skillPointsByTree, treeId, current - removed);
        return removed;
    }

    /**
     * All or nothing: returns false and changes nothing when the tree holds fewer points than
     * amount. Spending 0 succeeds and changes nothing.
     */
    public boolean spendSkillPoints(String treeId, int amount) {
        int current = skillPoints(treeId);
        if (treeId == null || amount < 0 || current < amount) {
            return false;
        }
        putNonZero(skillPointsByTree, treeId, current - amount);
        return true;
    }

    /**
     * Summed in long and capped, so many trees near Integer.MAX_VALUE cannot overflow the total.
     */
    public int totalSkillPoints() {
        long total = 0;
        for (Integer value : skillPointsByTree.values()) {
            total += nonNegative(value);
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    public int totalUnlockedNodes() {
        int total = 0;
        for (Set<String> nodes : unlockedByTree.values()) {
            total += nodes.size();
        }
        return total;
    }

    /**
     * Drops progress for trees no longer in the collection and unlocked node ids no longer in
     * their tree, and returns whether anything was removed. A tree whose unlocked set becomes
     * empty loses its entry, so the map holds no empty sets.
     */
    public boolean reconcile(SkillTreeCollection collection) {
        boolean changed = false;
        changed |= retainTreeKeys(skillPointsByTree, collection);
        changed |= retainTreeKeys(skillXpProgressByTree, collection);
        changed |= retainTreeKeys(xpEarnedSkillPointsByTree, collection);

        // An explicit iterator lets entries be removed while the map is walked.
        Iterator<Map.Entry<String, Set<String>>> treeIterator = unlockedByTree.entrySet().iterator();
        while (treeIterator.hasNext()) {
            Map.Entry<String, Set<String>> entry = treeIterator.next();
            SkillTreeDefinition tree = collection.trees.get(entry.getKey());
            if (tree == null) {
                treeIterator.remove();
                changed = true;
                continue;
            }

            if (entry.getValue().removeIf(nodeId -> !tree.nodes.containsKey(nodeId))) {
                changed = true;
            }
            if (entry.getValue().isEmpty()) {
                treeIterator.remove();
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Compares the size before and after, so the result is true exactly when at least one key was
     * removed.
     */
    private static boolean retainTreeKeys(Map<String, Integer> map, SkillTreeCollection collection) {
        int before = map.size();
        map.keySet().removeIf(id -> !collection.trees.containsKey(id));
        return before != map.size();
    }

    private static int nonNegative(Integer value) {
        return value == null ? 0 : Math.max(0, value);
    }

    /**
     * Adds to an existing count with the same long sum and Integer.MAX_VALUE cap as
     * addSkillPoints; amounts of 0 or less are ignored.
     */
    private static void addToMap(Map<String, Integer> map, String key, int amount) {
        if (amount <= 0) {
            return;
        }
        long value = (long) nonNegative(map.get(key)) + amount;
        putNonZero(map, key, (int) Math.min(Integer.MAX_VALUE, value));
    }

    /**
     * Central write for all count maps: a value of 0 or less removes the key, so the maps hold
     * only positive counts. A null key is ignored.
     */
    private static void putNonZero(Map<String, Integer> map, String key, int value) {
        if (key == null) {
            return;
        }
        if (value <= 0) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    /**
     * Narrows a long into the int range 0 to Integer.MAX_VALUE; used when storing the leftover
     * pool.
     */
    private static int clampInt(long value) {
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, value));
    }
}
