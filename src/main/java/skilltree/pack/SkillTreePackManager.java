/*
 * Merges tree definitions read from JSON pack files in the saved-trees and mods directories into a
 * world's skill-tree collection, and records how the in-game editor changed those trees.
 * ensureReconciled scans both directories and skips files that collide with world-local trees. It
 * then removes trees whose files vanished, applies the per-world hidden and overridden sets, and
 * caches the outcome in a per-server snapshot. applyEditorSnapshot and isExternal both reconcile
 * first and then read that snapshot: the first turns an edited collection into hidden or
 * overridden flags, the second reports whether an id came from a file. These three methods are
 * synchronized on the class, so the snapshot map and the state sets are updated by one thread at a
 * time.
 */
package skilltree.pack;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import skilltree.SkillTree;
import skilltree.data.SkillTreeSavedData;
import skilltree.model.SkillEffectCatalog;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;
import skilltree.model.SkillTreeJson;
import skilltree.model.SkillTreePack;
import skilltree.model.SkillTreePackJson;

public final class SkillTreePackManager {
	/**
	 * Weak keys let a stopped server's entry be dropped once nothing else references the server;
	 * an entry's presence means reconciliation already ran for that server.
	 */
	private static final Map<MinecraftServer, Snapshot> SNAPSHOTS =
			new WeakHashMap<>();

	private SkillTreePackManager() {
	}

	public static synchronized void ensureReconciled(
			MinecraftServer server,
			SkillTreeSavedData worldData
	) {
		// Reconciliation runs once per server instance, so pack files added or edited while it
		// runs are not seen until a new server instance reconciles.
		Snapshot current = SNAPSHOTS.get(server);
		if (current != null && current.reconciled) {
			return;
		}

		SkillTreeCollection collection = worldData.collection();
		SkillTreePackStateSavedData state =
				SkillTreePackStateSavedData.get(server);
		// Copied before the state is rewritten below, so it holds exactly the ids managed after
		// the previous reconciliation.
		Set<String> previousExternal = new LinkedHashSet<>(
				state.managedExternalIds()
		);
		Map<String, LoadedPack> discovered = scanExternalDirectories();
		Map<String, LoadedPack> active = new LinkedHashMap<>();
		for (Map.Entry<String, LoadedPack> entry : discovered.entrySet()) {
			String treeId = entry.getKey();
			LoadedPack pack = entry.getValue();
			String sourceId = pack.pack().sourceTreeId();
			// A saved-library file whose source tree is still a world-local tree, not one
			// previously managed from a file, is skipped because the world already holds the tree
			// it came from.
			boolean savedLibraryCopy = pack.savedLibrary()
					&& sourceId != null
					&& !sourceId.isBlank()
					&& collection.trees.containsKey(sourceId)
					&& !previousExternal.contains(sourceId);
			if (savedLibraryCopy) {
				continue;
			}
			// A file may not take over an id created inside the world; ids that were already
			// file-managed pass, since a file put them there.
			if (collection.trees.containsKey(treeId)
					&& !previousExternal.contains(treeId)) {
				SkillTree.LOGGER.warn(
						"Ignoring skill-tree pack {} because "
								+ "world-local tree id {} already exists",
						pack.path(),
						treeId
				);
				continue;
			}
			active.put(treeId, pack);
		}

		// Serialized before any change so the end can tell whether the collection really changed
		// and leave world data alone if it did not.
		String previousSerialized = SkillTreeJson.toJson(collection);

		// File removal/editing is authoritative for unedited external trees.
		for (String previousId : previousExternal) {
			if (!active.containsKey(previousId)) {
				collection.trees.remove(previousId);
			}
		}

		// Drops flags for ids whose file is gone or was skipped, so a file that returns later
		// starts neither hidden nor overridden.
		state.hiddenExternalIds().retainAll(active.keySet());
		state.overriddenExternalIds().retainAll(active.keySet());

		for (Map.Entry<String, LoadedPack> entry : active.entrySet()) {
			String treeId = entry.getKey();
			SkillTreeDefinition fileTree = entry.getValue().pack().tree();
			if (state.hiddenExternalIds().contains(treeId)) {
				collection.trees.remove(treeId);
				continue;
			}
			// An overridden id that is missing from the collection falls through and is restored
			// from its file.
			if (state.overriddenExternalIds().contains(treeId)
					&& collection.trees.containsKey(treeId)) {
				continue; // Preserve the server-edited effective definition.
			}
			// The file tree itself is kept untouched in the snapshot, because applyEditorSnapshot
			// compares edits against it.
			collection.trees.put(
					treeId,
					SkillTreePackJson.copyTree(fileTree)
			);
		}

		// When packs are first picked up, an untouched default tree is
		// replaced by the first loaded external tree.
		if (previousExternal.isEmpty() && !active.isEmpty()) {
			// Only on the first pickup, when no ids were previously managed. Example: the world
			// holds just an empty tree named "Default" and files a then b load; defaultTreeId
			// becomes a, or b if a is hidden.
			SkillTreeDefinition currentDefault =
					collection.trees.get(collection.defaultTreeId);
			if (looksLikePristineDefault(currentDefault)) {
				for (String treeId : active.keySet()) {
					if (collection.trees.containsKey(treeId)) {
						collection.defaultTreeId = treeId;
						break;
					}
				}
			}
		}

		// Rewritten to exactly the active ids, which the next reconciliation reads back as
		// previousExternal.
		state.managedExternalIds().clear();
		state.managedExternalIds().addAll(active.keySet());
		state.markDirty();

		// Repair runs before the comparison, so a repair on its own also counts as a change and is
		// saved.
		repairCollection(collection);
		if (!previousSerialized.equals(SkillTreeJson.toJson(collection))) {
			worldData.replaceCollection(collection);
		}
		// Stored even when no packs were found, so empty directories are not rescanned for this
		// server.
		SNAPSHOTS.put(server, new Snapshot(active, true));
		if (!active.isEmpty()) {
			SkillTree.LOGGER.info(
					"Loaded {} external skill-tree pack{}",
					active.size(),
					active.size() == 1 ? "" : "s"
			);
		}
	}

	/**
	 * For each active file tree, records whether the editor deleted it (hidden), left it identical
	 * to its file (no flags) or changed it (overridden), then stores the edited collection.
	 * Comparing against the file tree means reverting an edit clears its override.
	 */
	public static synchronized void applyEditorSnapshot(
			MinecraftServer server,
			SkillTreeSavedData worldData,
			SkillTreeCollection edited
	) {
		// Guarantees a snapshot exists; without one, active would be empty and no flags would be
		// updated.
		ensureReconciled(server, worldData);
		Snapshot snapshot = SNAPSHOTS.get(server);
		Map<String, LoadedPack> active =
				snapshot == null ? Map.of() : snapshot.active();
		SkillTreePackStateSavedData state =
				SkillTreePackStateSavedData.get(server);

		for (Map.Entry<String, LoadedPack> entry : active.entrySet()) {
			String treeId = entry.getKey();
			SkillTreeDefinition editedTree = edited.trees.get(treeId);
			SkillTreeDefinition fileTree = entry.getValue().pack().tree();
			if (editedTree == null) {
				state.hiddenExternalIds().add(treeId);
				state.overriddenExternalIds().remove(treeId);
			} else if (SkillTreePackJson.sameTree(editedTree, fileTree)) {
				state.hiddenExternalIds().remove(treeId);
				state.overriddenExternalIds().remove(treeId);
			} else {
				state.hiddenExternalIds().remove(treeId);
				state.overriddenExternalIds().add(treeId);
			}
		}

		state.managedExternalIds().clear();
		state.managedExternalIds().addAll(active.keySet());
		state.markDirty();
		// Unlike reconciliation, the edited collection always replaces the world data, changed or
		// not.
		repairCollection(edited);
		worldData.replaceCollection(edited);
	}

	public static synchronized boolean isExternal(
			MinecraftServer server,
			String treeId
	) {
		// May trigger the first reconciliation, including the directory scan, if nothing else has
		// run it yet.
		SkillTreeSavedData data = SkillTreeSavedData.get(server);
		ensureReconciled(server, data);
		Snapshot snapshot = SNAPSHOTS.get(server);
		return snapshot != null && snapshot.active().containsKey(treeId);
	}

	public static Path modsDirectory() {
		// A non-blank fabric.modsFolder system property overrides the game directory's mods
		// folder.
		String configured = System.getProperty("fabric.modsFolder");
		if (configured != null && !configured.isBlank()) {
			return Paths.get(configured).toAbsolutePath().normalize();
		}
		return FabricLoader.getInstance().getGameDir().resolve("mods");
	}

	public static Path savedTreesDirectory() {
		return FabricLoader.getInstance().getGameDir()
				.resolve("skill-tree")
				.resolve("saved");
	}

	private static Map<String, LoadedPack> scanExternalDirectories() {
		SkillEffectCatalog.clearMissingPlaceholders();
		Map<String, LoadedPack> result = new LinkedHashMap<>();
		// The saved directory is scanned first, so on a duplicate id its file beats one in mods.
		scanDirectory(savedTreesDirectory(), true, result);
		scanDirectory(modsDirectory(), false, result);
		return result;
	}

	private static void scanDirectory(
			Path directory,
			boolean savedLibrary,
			Map<String, LoadedPack> result
	) {
		// A missing path, or one that is not a directory, contributes nothing and is not logged.
		if (!Files.isDirectory(directory)) {
			return;
		}
		// Names are collected and sorted by lowercase file name before reading, so which duplicate
		// wins does not depend on listing order; "Alpha" sorts before "beta".
		List<Path> files = new ArrayList<>();
		try (Stream<Path> stream = Files.list(directory)) {
			stream
					.filter(Files::isRegularFile)
					.filter(path -> path.getFileName()
							.toString()
							.toLowerCase(Locale.ROOT)
							.endsWith(SkillTreePackJson.FILE_SUFFIX))
					.sorted(Comparator.comparing(
							path -> path.getFileName()
									.toString()
									.toLowerCase(Locale.ROOT)
					))
					.forEach(files::add);
		} catch (IOException exception) {
			SkillTree.LOGGER.error(
					"Could not scan {} for skill-tree packs",
					directory,
					exception
			);
			// A listing failure skips only this directory; the other one is still scanned.
			return;
		}

		for (Path path : files) {
			try {
				String json = Files.readString(
						path,
						StandardCharsets.UTF_8
				);
				SkillTreePack pack = SkillTreePackJson.fromJson(json);
				if (result.containsKey(pack.id())) {
					SkillTree.LOGGER.warn(
							"Duplicate external skill-tree id {} in {}; "
									+ "higher-priority file wins",
							pack.id(),
							path.getFileName()
					);
					continue;
				}
				result.put(
						pack.id(),
						new LoadedPack(pack, path, savedLibrary)
				);
			} catch (RuntimeException | IOException exception) {
				// A file that cannot be read or parsed is logged and skipped, so it does not stop
				// the remaining files from loading.
				SkillTree.LOGGER.warn(
						"Skipping invalid skill-tree pack {}: {}",
						path.getFileName(),
						exception.getMessage()
				);
			}
		}
	}

	private static boolean looksLikePristineDefault(
			SkillTreeDefinition tree
	) {
		// Counts as untouched only when named exactly "Default" with non-null, empty node and edge
		// lists.
		return tree != null
				&& "Default".equals(tree.name)
				&& tree.nodes != null
				&& tree.nodes.isEmpty()
				&& tree.edges != null
				&& tree.edges.isEmpty();
	}

	/**
	 * Afterwards the collection holds at least one tree and a default id that exists in it; a
	 * stale default id falls back to the first key in map order.
	 */
	private static void repairCollection(SkillTreeCollection collection) {
		if (collection.trees == null) {
			collection.trees = new LinkedHashMap<>();
		}
		if (collection.trees.isEmpty()) {
			SkillTreeCollection recovered =
					SkillTreeCollection.createDefault();
			collection.trees.putAll(recovered.trees);
			collection.defaultTreeId = recovered.defaultTreeId;
		}
		if (collection.defaultTreeId == null
				|| !collection.trees.containsKey(collection.defaultTreeId)) {
			collection.defaultTreeId =
					collection.trees.keySet().iterator().next();
		}
	}

	/**
	 * savedLibrary is true for files from the saved-trees directory and false for files from mods.
	 */
	private record LoadedPack(
			SkillTreePack pack,
			Path path,
			boolean savedLibrary
	) {
	}

	/**
	 * Every snapshot built in this class has reconciled set to true.
	 */
	private record Snapshot(
			Map<String, LoadedPack> active,
			boolean reconciled
	) {
	}
}
