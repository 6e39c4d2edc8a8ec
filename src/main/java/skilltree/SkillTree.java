/*
 * Entry point for the mod. On initialization it registers player progress attachments, built-in
 * skill effects, shared networking and commands. It then hooks player join and respawn so the
 * progression manager runs each time a player is ready.
 */
package skilltree;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import skilltree.command.SkillTreeCommands;
import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.effect.SkillEffectRuntime;
import skilltree.network.SkillTreeNetworking;
import skilltree.progression.SkillProgressionManager;

public class SkillTree implements ModInitializer {
	public static final String MOD_ID = "skill-tree";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		PlayerSkillProgressAttachments.register();
		SkillEffectRuntime.registerBuiltins();
		SkillTreeNetworking.registerCommon();
		SkillTreeCommands.register();

		ServerPlayerEvents.JOIN.register(SkillProgressionManager::onPlayerReady);
		// After a respawn the new player object is passed on, because it replaces the old one.
		ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) ->
				SkillProgressionManager.onPlayerReady(newPlayer));
		LOGGER.info("Skill Tree v0.8.8 per-tree progression and shareable XP curves initialized.");
	}

	/**
	 * Builds identifiers in this mod's namespace; for example id("x") gives skill-tree:x.
	 */
	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath(MOD_ID, path);
	}
}
