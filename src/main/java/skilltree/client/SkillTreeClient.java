/*
 * Client side of skill-tree delivery. A key press, K by default, sends a request to the server.
 * The server answers with a start message that gives a transfer id and a chunk count, then chunks
 * that each carry a piece of the tree JSON. Chunks are gathered per transfer id on the client
 * thread until every index has arrived. They are then joined and applied to client state, which
 * opens the screen for an open transfer or refreshes a showing screen for a sync. Progress syncs
 * and action results skip chunking and go straight to state or to an open screen.
 */
package skilltree.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import skilltree.SkillTree;
import skilltree.client.screen.SkillTreeScreen;
import skilltree.network.OpenSkillTreesStartPayload;
import skilltree.network.RequestSkillTreesPayload;
import skilltree.network.SkillActionResultPayload;
import skilltree.network.SkillTreesChunkPayload;
import skilltree.network.SyncPlayerProgressPayload;
import skilltree.network.SyncSkillTreesStartPayload;

public class SkillTreeClient implements ClientModInitializer {
	private static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(SkillTree.id("skill_tree"));
	/**
	 * Transfers in progress, keyed by transfer id. The map is only touched inside
	 * Minecraft.execute tasks, so only on the client thread. A new start message with an existing
	 * id replaces the earlier entry.
	 */
	private static final Map<String, PendingTreeTransfer> PENDING_TREE_TRANSFERS = new HashMap<>();
	private static KeyMapping openSkillTree;

	@Override
	public void onInitializeClient() {
		openSkillTree = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.skill-tree.open",
				InputConstants.Type.KEYSYM,
				InputConstants.KEY_K,
				CATEGORY
		));
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Drains every queued press, so several presses in one tick send several requests.
			// Presses made while there is no player are dropped.
			while (openSkillTree.consumeClick()) {
				if (client.player != null) {
					ClientPlayNetworking.send(RequestSkillTreesPayload.INSTANCE);
				}
			}
		});

		ClientPlayNetworking.registerGlobalReceiver(OpenSkillTreesStartPayload.TYPE, (payload, context) ->
				Minecraft.getInstance().execute(() -> {
					// Start messages with no chunks are ignored, so no entry is ever created that
					// could not be filled.
					if (payload.chunkCount() < 1) {
						return;
					}
					PENDING_TREE_TRANSFERS.put(payload.transferId(), PendingTreeTransfer.open(
							payload.chunkCount(),
							payload.canEdit(),
							payload.progressJson()
					));
				}));
		ClientPlayNetworking.registerGlobalReceiver(SyncSkillTreesStartPayload.TYPE, (payload, context) ->
				Minecraft.getInstance().execute(() -> {
					if (payload.chunkCount() < 1) {
						return;
					}
					PENDING_TREE_TRANSFERS.put(payload.transferId(), PendingTreeTransfer.sync(payload.chunkCount()));
				}));
		ClientPlayNetworking.registerGlobalReceiver(SkillTreesChunkPayload.TYPE, (payload, context) ->
				Minecraft.getInstance().execute(() -> acceptTreeChunk(payload)));
		ClientPlayNetworking.registerGlobalReceiver(SyncPlayerProgressPayload.TYPE, (payload, context) ->
				Minecraft.getInstance().execute(() -> {
					SkillTreeClientState.applyProgress(payload.json());
					Screen current = Minecraft.getInstance().gui.screen();
					if (current instanceof SkillTreeScreen screen) {
						screen.onProgressSync();
					}
				}));
		ClientPlayNetworking.registerGlobalReceiver(SkillActionResultPayload.TYPE, (payload, context) ->
				Minecraft.getInstance().execute(() -> {
					Screen current = Minecraft.getInstance().gui.screen();
					if (current instanceof SkillTreeScreen screen) {
						screen.onActionResult(payload.message(), payload.success());
					}
				}));
	}

	private static void acceptTreeChunk(SkillTreesChunkPayload payload) {
		PendingTreeTransfer transfer = PENDING_TREE_TRANSFERS.get(payload.transferId());
		// Stops when the id is unknown, the index is out of range, the chunk is null, or chunks
		// are still missing. For example, with a count of 3 only the third distinct index
		// completes the transfer.
		if (transfer == null || !transfer.accept(payload.chunkIndex(), payload.chunk()) || !transfer.complete()) {
			return;
		}

		// The entry is removed before applying, so a late duplicate chunk for this id finds no
		// entry and is dropped.
		PENDING_TREE_TRANSFERS.remove(payload.transferId());
		String json = transfer.join();
		// Open transfers replace the trees, progress and edit flag and show a new screen. Sync
		// transfers replace only the trees and notify a screen that is already showing.
		if (transfer.open) {
			SkillTreeClientState.applyOpen(json, transfer.canEdit, transfer.progressJson);
			Minecraft.getInstance().gui.setScreen(new SkillTreeScreen());
		} else {
			SkillTreeClientState.applySync(json);
			if (Minecraft.getInstance().gui.screen() instanceof SkillTreeScreen screen) {
				screen.onServerSync();
			}
		}
	}

	private static final class PendingTreeTransfer {
		private final boolean open;
		private final boolean canEdit;
		private final String progressJson;
		/**
		 * One slot per chunk index; null means that index has not arrived yet.
		 */
		private final String[] chunks;
		/**
		 * Counts filled slots only, so a repeated index never counts twice.
		 */
		private int received;

		private PendingTreeTransfer(boolean open, boolean canEdit, String progressJson, int chunkCount) {
			this.open = open;
			this.canEdit = canEdit;
			this.progressJson = progressJson == null ? "" : progressJson;
			this.chunks = new String[chunkCount];
		}

		private static PendingTreeTransfer open(int chunkCount, boolean canEdit, String progressJson) {
			return new PendingTreeTransfer(true, canEdit, progressJson, chunkCount);
		}

		private static PendingTreeTransfer sync(int chunkCount) {
			return new PendingTreeTransfer(false, false, "", chunkCount);
		}

		private boolean accept(int index, String chunk) {
			if (index < 0 || index >= chunks.length || chunk == null) {
				return false;
			}
			// A duplicate keeps the first copy but is still reported as accepted.
			if (chunks[index] == null) {
				chunks[index] = chunk;
				received++;
			}
			return true;
		}

		private boolean complete() {
			return received == chunks.length;
		}

		private String join() {
			// Summed as a long so that many large chunks cannot overflow an int, and the capacity
			// is capped at Integer.MAX_VALUE. join runs only after complete(), so every slot is
			// non-null.
			long total = 0L;
			for (String chunk : chunks) {
				total += chunk.length();
			}
			StringBuilder out = new StringBuilder(total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total);
			for (String chunk : chunks) {
				out.append(chunk);
			}
			return out.toString();
		}
	}
}
