// Stand-in for Minecraft's integrated server: one overworld, the player list, the command
// dispatcher, a task queue and world saving, in the world folder of the game directory.
package net.minecraft.server;

import java.io.PrintStream;
import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.util.thread.BlockableEventLoop;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class MinecraftServer extends BlockableEventLoop {
    private final ServerLevel overworld;
    private final PlayerList playerList;
    private final Commands commands;
    private final PrintStream out;

    public MinecraftServer(Path worldFolder, PrintStream out) {
        this.out = out;
        this.overworld = new ServerLevel(this, new DimensionDataStorage(worldFolder.resolve("data")));
        this.playerList = new PlayerList(overworld, worldFolder.resolve("playerdata"));
        this.commands = new Commands();
    }

    public ServerLevel getLevel(Identifier dimension) {
        return ServerLevel.OVERWORLD.equals(dimension) ? overworld : null;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public void tick() {
        runPendingTasks();
        for (ServerPlayer player : playerList.getPlayers()) {
            player.tick();
        }
    }

    public void saveEverything() {
        playerList.saveAll();
        overworld.getDataStorage().saveAll();
    }

    public void log(String line) {
        out.println(line);
    }
}
