/*
 * Server-side entry points that change a player's skill progress. Each loads the player's
 * PlayerSkillProgress from the attachment, changes it and saves it, then refreshes skill effects
 * and sends the progress to that player's client, so effects and the client view follow the saved
 * state. Tree definitions come from the server's saved data. The join and tree-edit paths first
 * migrate legacy data, drop progress for removed trees or nodes, and convert stored XP under the
 * current costs.
 */
package skilltree.progression;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.data.SkillTreeSavedData;
import skilltree.effect.SkillEffectRuntime;
import skilltree.model.SkillEffectCatalog;
import skilltree.model.SkillNode;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;
import skilltree.network.SkillTreeNetworking;

public final class SkillProgressionManager {
    private SkillProgressionManager() {
    }

    /**
     * Runs when a player is ready. It saves only when migration, reconciliation or XP conversion
     * changed something, but it always refreshes effects and sends progress so the client starts
     * in sync.
     */
    public static void onPlayerReady(ServerPlayer player) {
        // Without a server there is no saved tree data to read, so nothing happens.
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }

        SkillTreeCollection collection = SkillTreeSavedData.get(server).collection();
        var progress = PlayerSkillProgressAttachments.load(player);
        boolean changed = progress.migrateLegacySharedProgress(collection);
        changed |= progress.reconcile(collection);
        // Normalizing each tree turns leftover XP that already meets the tree's current cost into
        // points, for example after that cost was lowered.
        for (SkillTreeDefinition tree : collection.trees.values()) {
            if (progress.normalizeXp(tree.id, tree.xpPerSkillPoint, tree.extraXpPerSkillPoint) > 0) {
                changed = true;
            }
        }
        if (changed) {
            PlayerSkillProgressAttachments.save(player, progress);
        }

        SkillEffectRuntime.refresh(player, collection, progress);
        SkillTreeNetworking.sendProgress(player, progress);
    }

    /**
     * Gives the same XP amount to every tree, each at its own cost, rather than splitting it
     * between them; each tree that gains points is recorded as its name plus the points gained.
     */
    public static void addEarnedXp(ServerPlayer player, int amount) {
        if (amount <= 0) {
            return;
        }

        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }

        SkillTreeCollection collection = SkillTreeSavedData.get(server).collection();
        var progress = PlayerSkillProgressAttachments.load(player);
        // The migration result is not checked because the progress is saved below in every case.
        progress.migrateLegacySharedProgress(collection);

        int totalGained = 0;
        List<String> gainedTrees = new ArrayList<>();
        for (SkillTreeDefinition tree : collection.trees.values()) {
            int gained = progress.addEarnedXp(
                    tree.id,
                    amount,
                    tree.xpPerSkillPoint,
                    tree.extraXpPerSkillPoint
            );
            if (gained <= 0) {
                continue;
            }

            totalGained += gained;
            gainedTrees.add(tree.name + " +" + gained);
        }

        // Saved and sent even when no tree gained a point, because the leftover XP still changed.
        PlayerSkillProgressAttachments.save(player, progress);
        SkillTreeNetworking.sendProgress(player, progress);
        if (totalGained > 0) {
            // Up to three gaining trees are listed by name; beyond that the message is summarised,
            // for example "7 points across 4 trees".
            String detail = gainedTrees.size() <= 3
                    ? String.join(", ", gainedTrees)
                    : totalGained + " points across " + gainedTrees.size() + " trees";
            SkillTreeNetworking.sendActionResult(player, true, "Gained skill points: " + detail);
        }
    }

    /**
     * Checks run from cheapest to costliest, and points are spent only after every other check
     * passes, so a failed unlock leaves the player's points untouched. Returns a result with a
     * message for the caller to show.
     */
    public static ActionResult unlock(ServerPlayer player, String treeId, String nodeId) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return ActionResult.error("Server unavailable");
        }

        SkillTreeCollection collection = SkillTreeSavedData.get(server).collection();
        SkillTreeDefinition tree = collection.trees.get(treeId);
        if (tree == null) {
            return ActionResult.error("Skill tree no longer exists");
        }

        SkillNode node = tree.nodes.get(nodeId);
        if (node == null) {
            return ActionResult.error("Skill node no longer exists");
        }

        var progress = PlayerSkillProgressAttachments.load(player);
        progress.migrateLegacySharedProgress(collection);
        if (progress.isUnlocked(treeId, nodeId)) {
            return ActionResult.error("Skill already unlocked");
        }

        SkillEffectCatalog.Effect effect = SkillEffectCatalog.byId(node.effectId);
        // The effect must exist in the catalog, be marked as runtime-supported, and also be
        // reported as supported by SkillEffectRuntime.
        if (effect == null || !effect.runtimeSupported() || !SkillEffectRuntime.isSupported(node.effectId)) {
            return ActionResult.error("This effect is not implemented yet");
        }
        if (!SkillUnlockRules.prerequisitesMet(tree, node, progress)) {
            return ActionResult.error("Unlock a connected prerequisite first");
        }
        if (!progress.spendSkillPoints(treeId, node.skillPointCost)) {
            return ActionResult.error("Not enough skill points in this tree");
        }

        // The node is added only after spendSkillPoints succeeded, so every unlock made here has
        // had its cost paid.
        progress.unlock(treeId, nodeId);
        PlayerSkillProgressAttachments.save(player, progress);
        SkillEffectRuntime.refresh(player, collection, progress);
        SkillTreeNetworking.sendProgress(player, progress);
        return ActionResult.ok("Unlocked " + effect.displayName());
    }

    /**
     * Clears every tree and the legacy fields, then refreshes effects so those tied to removed
     * unlocks are recomputed.
     */
    public static void resetAll(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }

        var progress = PlayerSkillProgressAttachments.load(player);
        progress.resetAll();
        PlayerSkillProgressAttachments.save(player, progress);
        SkillEffectRuntime.refresh(player, SkillTreeSavedData.get(server).collection(), progress);
        SkillTreeNetworking.sendProgress(player, progress);
    }

    /**
     * Saves only when the tree held something, but the refresh and send happen either way.
     */
    public static void resetTree(ServerPlayer player, String treeId) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }

        var progress = PlayerSkillProgressAttachments.load(player);
        if (progress.resetTree(treeId)) {
            PlayerSkillProgressAttachments.save(player, progress);
        }
        SkillEffectRuntime.refresh(player, SkillTreeSavedData.get(server).collection(), progress);
        SkillTreeNetworking.sendProgress(player, progress);
    }

    /**
     * Unlike unlock and the resets, no effect refresh follows here; only the point count changes.
     */
    public static void addPoints(ServerPlayer player, String treeId, int amount) {
        if (amount <= 0) {
            return;
        }

        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }

        var progress = PlayerSkillProgressAttachments.load(player);
        progress.addSkillPoints(treeId, amount);
        PlayerSkillProgressAttachments.save(player, progress);
        SkillTreeNetworking.sendProgress(player, progress);
    }

    public static void setPoints(ServerPlayer player, String treeId, int amount) {
        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return;
        }

        var progress = PlayerSkillProgressAttachments.load(player);
        progress.setSkillPoints(treeId, amount);
        PlayerSkillProgressAttachments.save(player, progress);
        SkillTreeNetworking.sendProgress(player, progress);
    }

    /**
     * Returns the points actually removed; when none were removed, nothing is saved or sent.
     */
    public static int removePoints(ServerPlayer player, String treeId, int amount) {
        if (amount <= 0) {
            return 0;
        }

        MinecraftServer server = player.level().getServer();
        if (server == null) {
            return 0;
        }

        var progress = PlayerSkillProgressAttachments.load(player);
        int removed = progress.removeSkillPoints(treeId, amount);
        if (removed > 0) {
            PlayerSkillProgressAttachments.save(player, progress);
            SkillTreeNetworking.sendProgress(player, progress);
        }
        return removed;
    }

    /**
     * Repeats the join-time repair for every online player after the tree definitions change,
     * using the collection passed in rather than reading saved data.
     */
    public static void onTreesChanged(MinecraftServer server, SkillTreeCollection collection) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            var progress = PlayerSkillProgressAttachments.load(player);
            boolean changed = progress.migrateLegacySharedProgress(collection);
            changed |= progress.reconcile(collection);
            for (SkillTreeDefinition tree : collection.trees.values()) {
                if (progress.normalizeXp(tree.id, tree.xpPerSkillPoint, tree.extraXpPerSkillPoint) > 0) {
                    changed = true;
                }
            }
            if (changed) {
                PlayerSkillProgressAttachments.save(player, progress);
            }
            SkillEffectRuntime.refresh(player, collection, progress);
            SkillTreeNetworking.sendProgress(player, progress);
        }
    }

    /**
     * Outcome of a player action: a success flag and a message for the player.
     */
    public record ActionResult(boolean success, String message) {
        public static ActionResult ok(String message) {
            return new ActionResult(true, message);
        }

        public static ActionResult error(String message) {
            return new ActionResult(false, message);
        }
    }
}
