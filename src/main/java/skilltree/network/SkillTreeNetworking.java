/*
 * Carries skill-tree data between client and server over custom play payloads. Clients ask for the
 * trees, upload edited trees in chunks and request node unlocks; the server answers with chunked
 * tree snapshots, progress JSON and action results. Every receiver moves onto the server thread
 * with server.execute before touching world data or the upload map, so in the code shown the
 * static state is only used from that thread. A save is a start message followed by chunk messages
 * under one transfer id. Only when every index has arrived is the joined JSON validated, applied
 * and sent again to all online players.
 */
package skilltree.network;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import skilltree.SkillTree;
import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.data.SkillTreeSavedData;
import skilltree.effect.SkillEffectRuntime;
import skilltree.model.SkillTreeValidator;
import skilltree.pack.SkillTreePackManager;
import skilltree.permission.SkillTreePermissions;
import skilltree.progression.PlayerSkillProgress;
import skilltree.progression.SkillProgressJson;
import skilltree.progression.SkillProgressionManager;

public final class SkillTreeNetworking {
    // Editor uploads still being received, keyed by the uploading player.
    private static final Map<UUID, IncomingSave> INCOMING_SAVES = new HashMap<>();

    private SkillTreeNetworking() {
    }

    /**
     * Must run before any of these payloads are sent, since the types for both directions are
     * registered here before the server receivers are attached.
     */
    public static void registerCommon() {
        PayloadTypeRegistry.serverboundPlay().register(RequestSkillTreesPayload.TYPE, RequestSkillTreesPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SaveSkillTreesStartPayload.TYPE, SaveSkillTreesStartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SaveSkillTreesChunkPayload.TYPE, SaveSkillTreesChunkPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UnlockSkillNodePayload.TYPE, UnlockSkillNodePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(OpenSkillTreesStartPayload.TYPE, OpenSkillTreesStartPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SyncSkillTreesStartPayload.TYPE, SyncSkillTreesStartPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkillTreesChunkPayload.TYPE, SkillTreesChunkPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SyncPlayerProgressPayload.TYPE, SyncPlayerProgressPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SkillActionResultPayload.TYPE, SkillActionResultPayload.CODEC);

        // Opening the viewer loads the player's progress and upgrades legacy shared progress
        // against the current trees. It saves only when that migration reports a change, refreshes
        // skill effects, then streams the tree JSON together with the edit flag and the progress.
        ServerPlayNetworking.registerGlobalReceiver(RequestSkillTreesPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            MinecraftServer server = player.level().getServer();
            // With no server to run on, the request is dropped rather than queued.
            if (server == null) {
                return;
            }
            server.execute(() -> {
                SkillTreeSavedData worldData = SkillTreeSavedData.get(server);
                PlayerSkillProgress progress = PlayerSkillProgressAttachments.load(player);
                if (progress.migrateLegacySharedProgress(worldData.collection())) {
                    PlayerSkillProgressAttachments.save(player, progress);
                }
                SkillEffectRuntime.refresh(player, worldData.collection(), progress);
                sendOpenSnapshot(player, worldData.json(), SkillTreePermissions.canEdit(player), SkillProgressJson.toJson(progress));
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(SaveSkillTreesStartPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            MinecraftServer server = player.level().getServer();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                if (!SkillTreePermissions.canEdit(player)) {
                    return;
                }

                // A start with zero or negative chunks, or with no usable transfer id, is ignored.
                // Otherwise it replaces any upload already in progress for this player and
                // discards the chunks received so far.
                if (payload.chunkCount() < 1 || payload.transferId() == null || payload.transferId().isBlank()) {
                    return;
                }
                INCOMING_SAVES.put(player.getUUID(), new IncomingSave(payload.transferId(), payload.chunkCount()));
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(SaveSkillTreesChunkPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            MinecraftServer server = player.level().getServer();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                IncomingSave transfer = INCOMING_SAVES.get(player.getUUID());
                // Chunks for a transfer other than the player's current one are dropped, such as
                // stale chunks from a replaced upload.
                if (transfer == null || !transfer.transferId.equals(payload.transferId())) {
                    return;
                }
                // Out-of-range indices and null chunks are ignored without cancelling the upload.
                if (!transfer.accept(payload.chunkIndex(), payload.chunk())) {
                    return;
                }
                if (transfer.complete()) {
                    // The entry is removed before handling, so a late duplicate chunk finds no
                    // transfer and cannot trigger a second save.
                    INCOMING_SAVES.remove(player.getUUID());
                    handleSave(server, player, transfer.join());
                }
            });
        });

        ServerPlayNetworking.registerGlobalReceiver(UnlockSkillNodePayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            MinecraftServer server = player.level().getServer();
            if (server == null) {
                return;
            }
            server.execute(() -> {
                // The unlock rules are in SkillProgressionManager, and its result is reported back
                // to the player whether or not the unlock succeeded.
                SkillProgressionManager.ActionResult result =
                        SkillProgressionManager.unlock(player, payload.treeId(), payload.nodeId());
                sendActionResult(player, result.success(), result.message());
            });
        });
    }

    /**
     * Permission is checked again because the start check ran earlier and edit rights may have
     * changed while chunks arrived. Each rejection sends the stored trees to the player again, so
     * their copy matches the server.
     */
    private static void handleSave(MinecraftServer server, ServerPlayer player, String json) {
        if (!SkillTreePermissions.canEdit(player)) {
            SkillTree.LOGGER.warn("Rejected unauthorized skill-tree edit from {}", player.getName().getString());
            player.sendSystemMessage(Component.literal("You are not allowed to edit skill trees."));
            sendCurrentSnapshot(server, player);
            return;
        }

        SkillTreeValidator.ValidationResult validation = SkillTreeValidator.validate(json);
        if (!validation.valid()) {
            SkillTree.LOGGER.warn("Rejected invalid skill-tree edit from {}: {}", player.getName().getString(), validation.error());
            player.sendSystemMessage(Component.literal("Skill tree edit rejected: " + validation.error()));
            sendCurrentSnapshot(server, player);
            return;
        }

        SkillTreeSavedData worldData = SkillTreeSavedData.get(server);
        // The broadcast reads worldData.json() after applying, so clients get the stored form
        // rather than the uploaded text.
        SkillTreePackManager.applyEditorSnapshot(server, worldData, validation.collection());
        String normalized = worldData.json();
        // Progress handling learns of the new trees before any player is sent them.
        SkillProgressionManager.onTreesChanged(server, worldData.collection());
        for (ServerPlayer online : server.getPlayerList().getPlayers()) {
            sendSyncSnapshot(online, normalized);
        }
    }

    private static void sendCurrentSnapshot(MinecraftServer server, ServerPlayer player) {
        sendSyncSnapshot(player, SkillTreeSavedData.get(server).json());
    }

    private static void sendOpenSnapshot(ServerPlayer player, String json, boolean canEdit, String progressJson) {
        String transferId = UUID.randomUUID().toString();
        // A random UUID string is 36 characters, within the 64-character id cap of the payload
        // codecs. The start message with the chunk count goes first, then the chunks with indices
        // 0 up to count minus one; for example, three chunks go out as 0, 1, 2.
        List<String> chunks = SkillTreeTransferUtil.split(json);
        ServerPlayNetworking.send(player, new OpenSkillTreesStartPayload(transferId, chunks.size(), canEdit, progressJson));
        for (int i = 0; i < chunks.size(); i++) {
            ServerPlayNetworking.send(player, new SkillTreesChunkPayload(transferId, i, chunks.get(i)));
        }
    }

    /**
     * Uses the same chunked stream as the open snapshot, but the start message carries no edit
     * flag or progress. It serves the broadcast after a save and the resend after a rejected edit.
     */
    private static void sendSyncSnapshot(ServerPlayer player, String json) {
        String transferId = UUID.randomUUID().toString();
        List<String> chunks = SkillTreeTransferUtil.split(json);
        ServerPlayNetworking.send(player, new SyncSkillTreesStartPayload(transferId, chunks.size()));
        for (int i = 0; i < chunks.size(); i++) {
            ServerPlayNetworking.send(player, new SkillTreesChunkPayload(transferId, i, chunks.get(i)));
        }
    }

    /**
     * Progress travels as one unchunked payload, so its JSON is bounded by
     * SyncPlayerProgressPayload.MAX_JSON_LENGTH.
     */
    public static void sendProgress(ServerPlayer player, PlayerSkillProgress progress) {
        ServerPlayNetworking.send(player, new SyncPlayerProgressPayload(SkillProgressJson.toJson(progress)));
    }

    public static void sendActionResult(ServerPlayer player, boolean success, String message) {
        ServerPlayNetworking.send(player, new SkillActionResultPayload(success, message));
    }

    /**
     * Buffers one player's upload, storing chunks by index so they may arrive in any order.
     */
    private static final class IncomingSave {
        private final String transferId;
        private final int chunkCount;
        private final Map<Integer, String> chunks = new HashMap<>();

        private IncomingSave(String transferId, int chunkCount) {
            this.transferId = transferId;
            this.chunkCount = chunkCount;
        }

        private boolean accept(int index, String chunk) {
            if (index < 0 || index >= chunkCount || chunk == null) {
                return false;
            }
            // A repeated index keeps the first text received and still counts as accepted, so
            // duplicates never raise the stored count.
            chunks.putIfAbsent(index, chunk);
            return true;
        }

        /**
         * Only in-range indices are ever stored, so reaching chunkCount entries means every index
         * from 0 to chunkCount - 1 is present.
         */
        private boolean complete() {
            return chunks.size() == chunkCount;
        }

        private String join() {
            // The lengths are summed as a long and clamped before becoming the builder capacity,
            // so many large chunks cannot overflow an int.
            long total = 0;
            for (String chunk : chunks.values()) {
                total += chunk.length();
            }
            StringBuilder out = new StringBuilder((int) Math.min(Integer.MAX_VALUE, total));
            // Appends by index rather than by arrival order. With chunkCount 2 and chunk 1
            // arriving before chunk 0, the result is still chunk 0 followed by chunk 1.
            for (int i = 0; i < chunkCount; i++) {
                out.append(chunks.get(i));
            }
            return out.toString();
        }
    }
}
