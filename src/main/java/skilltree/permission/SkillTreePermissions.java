/*
 * Allows tree editing only for players holding the gamemaster command permission.
 */
package skilltree.permission;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

public final class SkillTreePermissions {
	private SkillTreePermissions() {}

	public static boolean canEdit(ServerPlayer player) {
		return player.permissions().hasPermission(
				Permissions.COMMANDS_GAMEMASTER
		);
	}
}
