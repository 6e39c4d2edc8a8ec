/*
 * Registers the /skilltree command tree and runs its subcommands: points add, set and remove, a
 * reset of all progress or of one tree, a list of trees, and a player's totals. Each handler reads
 * the player argument, resolves any tree id against the world's saved collection through tree,
 * hands the change to SkillProgressionManager and reports back. Changes are sent as success with
 * broadcast set, and the two queries without it. A handler's return value is the command result:
 * an amount, a count, SINGLE_SUCCESS, or 0 when the tree is unknown or no trees exist.
 */
package skilltree.command;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.data.SkillTreeSavedData;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;
import skilltree.pack.SkillTreePackManager;
import skilltree.progression.PlayerSkillProgress;
import skilltree.progression.SkillProgressionManager;

/**
 * The /skilltree admin command, for gamemasters only. A tree is named by its id, which must be
 * quoted when it holds a colon (ids from packs); /skilltree trees lists the ids.
 */
public final class SkillTreeCommands {
    private SkillTreeCommands() {
    }

    public static void register() {
        // The whole tree is built inside the registration callback and registered on the
        // dispatcher it is given. The permission check on the root literal covers every subcommand
        // below it. reset with only a player runs resetAll, and adding a tree id runs resetTree.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(
                Commands.literal("skilltree")
                        .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                        .then(Commands.literal("points")
                                .then(pointsCommand("add", 1, SkillTreeCommands::addPoints))
                                .then(pointsCommand("set", 0, SkillTreeCommands::setPoints))
                                .then(pointsCommand("remove", 1, SkillTreeCommands::removePoints)))
                        .then(Commands.literal("reset")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(SkillTreeCommands::resetAll)
                                        .then(treeArgument().executes(SkillTreeCommands::resetTree))))
                        .then(Commands.literal("trees")
                                .executes(SkillTreeCommands::listTrees))
                        .then(Commands.literal("info")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(SkillTreeCommands::info)))));
    }

    /**
     * Builds "name <player> <tree> <amount>" with amount at least minAmount.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> pointsCommand(
            String name,
            int minAmount,
            Command<CommandSourceStack> command
    ) {
        // The amount node is the only one with executes, so a command without its amount does not
        // parse. add and remove pass a minimum of 1 and set a minimum of 0, so the parser rejects
        // a zero add or remove, while set accepts 0.
        return Commands.literal(name)
                .then(Commands.argument("player", EntityArgument.player())
                        .then(treeArgument()
                                .then(Commands.argument("amount", IntegerArgumentType.integer(minAmount))
                                        .executes(command))));
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> treeArgument() {
        // string() takes a single unquoted word or a quoted string, and Brigadier does not allow a
        // colon in an unquoted word, so ids holding one need quotes.
        return Commands.argument("tree", StringArgumentType.string());
    }

    private static int addPoints(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        SkillTreeDefinition tree = tree(context);
        // An unknown tree was already reported by tree; returning 0 marks the command as failed.
        if (tree == null) {
            return 0;
        }
        int amount = IntegerArgumentType.getInteger(context, "amount");
        SkillProgressionManager.addPoints(player, tree.id, amount);
        // The true flag also broadcasts the feedback to other operators, as vanilla admin commands
        // do.
        context.getSource().sendSuccess(() -> Component.literal(
                "Added " + points(amount) + " to " + name(player) + " in " + tree.name), true);
        // The result is the amount added, for example 5 for "add ... 5", so a storing execute
        // receives that number.
        return amount;
    }

    private static int setPoints(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        SkillTreeDefinition tree = tree(context);
        if (tree == null) {
            return 0;
        }
        int amount = IntegerArgumentType.getInteger(context, "amount");
        SkillProgressionManager.setPoints(player, tree.id, amount);
        context.getSource().sendSuccess(() -> Component.literal(
                "Set " + name(player) + "'s skill points in " + tree.name + " to " + amount), true);
        return amount;
    }

    /**
     * Removes at most what the player has; the feedback and the result give the amount removed.
     */
    private static int removePoints(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        SkillTreeDefinition tree = tree(context);
        if (tree == null) {
            return 0;
        }
        // The manager returns what it actually took. A player holding 3 points in the tree who is
        // asked to lose 5 ends at 0, and the reply reads "Removed 3 skill points".
        int removed = SkillProgressionManager.removePoints(player, tree.id,
                IntegerArgumentType.getInteger(context, "amount"));
        context.getSource().sendSuccess(() -> Component.literal(
                "Removed " + points(removed) + " from " + name(player) + " in " + tree.name), true);
        return removed;
    }

    private static int resetAll(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        // There is no tree lookup here, so this runs even when the collection is empty.
        SkillProgressionManager.resetAll(player);
        context.getSource().sendSuccess(() -> Component.literal(
                "Reset all skill tree progress of " + name(player)), true);
        return Command.SINGLE_SUCCESS;
    }

    private static int resetTree(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        SkillTreeDefinition tree = tree(context);
        if (tree == null) {
            return 0;
        }
        SkillProgressionManager.resetTree(player, tree.id);
        context.getSource().sendSuccess(() -> Component.literal(
                "Reset " + name(player) + "'s progress in " + tree.name), true);
        return Command.SINGLE_SUCCESS;
    }

    /**
     * One line per tree, e.g. "default-id: Default (default)" or "mypack:mining: Mining (pack)".
     */
    private static int listTrees(CommandContext<CommandSourceStack> context) {
        CommandSourceStack source = context.getSource();
        MinecraftServer server = source.getServer();
        // Reads the same saved collection that tree() looks ids up in.
        SkillTreeCollection collection = SkillTreeSavedData.get(server).collection();
        if (collection.trees.isEmpty()) {
            source.sendFailure(Component.literal("There are no skill trees"));
            return 0;
        }
        // The default is matched by identity with ==, so a tree only gets the mark when it is the
        // very object that defaultTree returns.
        SkillTreeDefinition defaultTree = collection.defaultTree();
        source.sendSuccess(() -> Component.literal("Skill trees (" + collection.trees.size() + "):"), false);
        for (SkillTreeDefinition tree : collection.trees.values()) {
            // A tree can carry both marks, for example a pack tree that is also the default.
            String marks = (tree == defaultTree ? " (default)" : "")
                    + (SkillTreePackManager.isExternal(server, tree.id) ? " (pack)" : "");
            source.sendSuccess(() -> Component.literal(tree.id + ": " + tree.name + marks), false);
        }
        // The result is the tree count, for example 3 for three trees; an empty collection already
        // returned 0 above.
        return collection.trees.size();
    }

    private static int info(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer player = EntityArgument.getPlayer(context, "player");
        // Returns the total point count, so a player without points gives 0 even though the
        // message is still sent.
        PlayerSkillProgress progress = PlayerSkillProgressAttachments.load(player);
        context.getSource().sendSuccess(() -> Component.literal(name(player) + " has "
                + points(progress.totalSkillPoints()) + " and " + count(progress.totalUnlockedNodes(), "unlocked node")
                + " across all trees"), false);
        return progress.totalSkillPoints();
    }

    /**
     * Looks up the tree argument in the world's collection; an unknown id is reported to the source
     * and gives null.
     */
    private static SkillTreeDefinition tree(CommandContext<CommandSourceStack> context) {
        String id = StringArgumentType.getString(context, "tree");
        // The id is used as the map key exactly as typed, with no trimming or case change.
        SkillTreeDefinition tree = SkillTreeSavedData.get(context.getSource().getServer()).collection().trees.get(id);
        if (tree == null) {
            context.getSource().sendFailure(Component.literal("Unknown skill tree: " + id));
        }
        return tree;
    }

    private static String name(ServerPlayer player) {
        return player.getName().getString();
    }

    private static String points(int amount) {
        return count(amount, "skill point");
    }

    /**
     * For example, count(1, "skill point") gives "1 skill point" and count(5, ...) "5 skill points".
     */
    private static String count(int amount, String noun) {
        // Only exactly 1 is singular: 0 gives "0 skill points" and -2 gives "-2 skill points".
        return amount + " " + noun + (amount == 1 ? "" : "s");
    }
}
