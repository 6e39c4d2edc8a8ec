// Stand-in for Minecraft's PlayerList: the online players, joining, respawning, and each player's
// saved data (playerdata/<uuid>.json: health, food, experience and persistent attachments).
package net.minecraft.server.players;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final ServerLevel level;
    private final Path playerDataFolder;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(ServerLevel level, Path playerDataFolder) {
        this.level = level;
        this.playerDataFolder = playerDataFolder;
    }

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getName().getString().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * Reads the player's saved data, adds it and fires JOIN.
     */
    public ServerPlayer placeNewPlayer(ServerPlayer player) {
        load(player);
        players.add(player);
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
        return player;
    }

    /**
     * The player dies and comes back as a new object. Attachments made with copyOnDeath are copied.
     */
    public ServerPlayer respawn(ServerPlayer oldPlayer) {
        ServerPlayer newPlayer = new ServerPlayer(level, oldPlayer.getName().getString(), oldPlayer.permissions().level());
        oldPlayer.attachments().forEach((type, value) -> {
            if (type.copyOnDeath()) {
                copy(newPlayer, type, value);
            }
        });
        newPlayer.connection = oldPlayer.connection;
        players.set(players.indexOf(oldPlayer), newPlayer);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(oldPlayer, newPlayer, false);
        return newPlayer;
    }

    public void saveAll() {
        players.forEach(this::save);
    }

    @SuppressWarnings("unchecked")
    private static <A> void copy(ServerPlayer target, AttachmentType<A> type, Object value) {
        target.setAttached(type, (A) value);
    }

    @SuppressWarnings("unchecked")
    private void save(ServerPlayer player) {
        JsonObject data = new JsonObject();
        data.addProperty("Health", player.getHealth());
        data.addProperty("foodLevel", player.getFoodData().getFoodLevel());
        data.addProperty("foodSaturationLevel", player.getFoodData().getSaturationLevel());
        data.addProperty("XpTotal", player.getTotalExperience());
        JsonObject attachments = new JsonObject();
        for (Map.Entry<AttachmentType<?>, Object> entry : player.attachments().entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) entry.getKey();
            if (type.persistenceCodec() != null) {
                attachments.add(type.identifier().toString(), type.persistenceCodec().encode(entry.getValue()));
            }
        }
        data.add("fabric:attachments", attachments);
        try {
            Files.createDirectories(playerDataFolder);
            Files.writeString(fileOf(player), new GsonBuilder().setPrettyPrinting().create().toJson(data), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private void load(ServerPlayer player) {
        Path file = fileOf(player);
        if (!Files.isRegularFile(file)) {
            return;
        }
        JsonObject data;
        try {
            data = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        player.giveExperiencePoints(data.get("XpTotal").getAsInt());
        player.getFoodData().setFoodLevel(data.get("foodLevel").getAsInt());
        player.getFoodData().setSaturation(data.get("foodSaturationLevel").getAsFloat());
        data.getAsJsonObject("fabric:attachments").entrySet().forEach(entry -> {
            AttachmentType<?> type = AttachmentRegistry.get(Identifier.parse(entry.getKey()));
            if (type != null && type.persistenceCodec() != null) {
                copy(player, type, type.persistenceCodec().decode(entry.getValue()));
            }
        });
        player.setHealth(data.get("Health").getAsFloat());
    }

    private Path fileOf(ServerPlayer player) {
        return playerDataFolder.resolve(player.getUUID() + ".json");
    }
}
