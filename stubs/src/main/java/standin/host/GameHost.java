// Stand-in for the Minecraft game itself (single player: the integrated server and the local
// client in one process). It starts the mods named by fabric.mod.json as Fabric Loader does, then
// plays host events read one a line: players joining, experience, food, ticks, keys, mouse and
// typing on the open screen, screenshots, commands and saves.
package standin.host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Holder;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.Blocks;

import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.data.SkillTreeSavedData;
import skilltree.model.SkillTreeDefinition;
import skilltree.progression.PlayerSkillProgress;

public final class GameHost {
    private final PrintStream out;
    private final Minecraft client;
    private final MinecraftServer server;
    private String localPlayerName;
    private int mouseX;
    private int mouseY;

    /**
     * Starts the game in the game directory: registries, the mods' main then client entrypoints,
     * the client, then the integrated server on the world folder.
     */
    public GameHost(Path gameDir, PrintStream out) throws IOException, ReflectiveOperationException {
        this.out = out;
        FabricLoader.getInstance().setGameDir(gameDir);
        bootstrapRegistries();
        this.client = new Minecraft(out);
        runEntrypoints("main");
        runEntrypoints("client");
        // The game keeps single-player worlds under saves/<world name>, but here the world folder
        // is world directly in the game directory, as on a dedicated server.
        this.server = new MinecraftServer(FabricLoader.getInstance().getGameDir().resolve("world"), out);
    }

    /**
     * Plays every line of the input, then saves the world.
     */
    public static void run(Path gameDir, Reader in, PrintStream out) throws IOException, ReflectiveOperationException {
        GameHost host = new GameHost(gameDir, out);
        BufferedReader reader = new BufferedReader(in);
        String line;
        while ((line = reader.readLine()) != null) {
            try {
                host.line(line);
            } catch (NumberFormatException exception) {
                out.println("Bad number in: " + line);
            } catch (RuntimeException exception) {
                out.println("Error in '" + line + "': " + exception);
            }
        }
        host.save();
    }

    public MinecraftServer server() {
        return server;
    }

    public Minecraft client() {
        return client;
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name == null ? localPlayerName : name);
    }

    /**
     * Plays one host event, then runs the server and client tasks it caused.
     */
    public void line(String line) throws IOException {
        String trimmed = line.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            return;
        }
        out.println("> " + trimmed);
        if (trimmed.startsWith("/")) {
            ServerPlayer player = requirePlayer(null);
            server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), trimmed);
            runTasks();
            return;
        }
        String[] words = trimmed.split("\\s+");
        switch (words[0].toLowerCase(Locale.ROOT)) {
            case "join" -> join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            case "respawn" -> server.getPlayerList().respawn(requirePlayer(words[1]));
            case "xp" -> requirePlayer(arg(words, 2)).giveExperiencePoints(Integer.parseInt(words[1]));
            case "eat" -> requirePlayer(arg(words, 3)).getFoodData().add(Integer.parseInt(words[1]), Float.parseFloat(words[2]));
            case "hurt" -> {
                ServerPlayer player = requirePlayer(arg(words, 2));
                player.setHealth(player.getHealth() - Float.parseFloat(words[1]));
            }
            case "tick" -> {
                int count = words.length > 1 ? Integer.parseInt(words[1]) : 1;
                for (int i = 0; i < count; i++) {
                    // In the game the integrated server ticks on its own thread and the client on
                    // the render thread; here one thread ticks the server, then the client, then
                    // drains both task queues, once per counted tick.
                    server.tick();
                    client.tick();
                    runTasks();
                }
            }
            case "key" -> key(words[1]);
            case "click" -> click(words);
            case "drag" -> drag(words);
            case "scroll" -> {
                Screen screen = requireScreen();
                pointAt(words[1], words[2]);
                screen.mouseScrolled(mouseX, mouseY, 0.0, Double.parseDouble(words[3]));
            }
            case "type" -> {
                Screen screen = requireScreen();
                String text = trimmed.substring(trimmed.indexOf(' ') + 1);
                for (char character : text.toCharArray()) {
                    screen.charTyped(character);
                }
            }
            case "erase" -> {
                Screen screen = requireScreen();
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    screen.keyPressed(InputConstants.KEY_BACKSPACE);
                }
            }
            case "close" -> requireScreen().keyPressed(InputConstants.KEY_ESCAPE);
            case "screenshot" -> screenshot(Path.of(words[1]));
            case "status" -> status(requirePlayer(arg(words, 1)));
            case "save" -> save();
            default -> out.println("Unknown event: " + words[0]);
        }
        runTasks();
    }

    public void save() {
        server.saveEverything();
        out.println("Saved the world");
    }

    private static String arg(String[] words, int index) {
        return words.length > index ? words[index] : null;
    }

    private ServerPlayer requirePlayer(String name) {
        ServerPlayer player = player(name);
        if (player == null) {
            throw new IllegalStateException(name == null ? "No player has joined" : "No player named " + name);
        }
        return player;
    }

    private Screen requireScreen() {
        Screen screen = client.gui.screen();
        if (screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        return screen;
    }

    /**
     * The first player to join is the local client's player; payloads to the others are encoded
     * and dropped.
     */
    private void join(String name, boolean op) {
        ServerLevel overworld = server.getLevel(ServerLevel.OVERWORLD);
        ServerPlayer player = new ServerPlayer(overworld, name, op ? 4 : 0);
        if (localPlayerName == null) {
            localPlayerName = name;
            client.player = new LocalPlayer(name, payload -> ServerPlayNetworking.receive(requirePlayer(name), payload));
            player.connection = ClientPlayNetworking::receive;
        }
        server.getPlayerList().placeNewPlayer(player);
    }

    /**
     * With no screen open a key press counts for the key mappings bound to it; with a screen open
     * it goes to the screen. The client ticks after the press.
     */
    private void key(String name) {
        int code = name.length() == 1 ? Character.toUpperCase(name.charAt(0)) : Integer.parseInt(name);
        Screen screen = client.gui.screen();
        if (screen != null) {
            screen.keyPressed(code);
        } else {
            KeyMapping.click(code);
        }
        client.tick();
    }

    private void click(String[] words) {
        Screen screen = requireScreen();
        pointAt(words[1], words[2]);
        boolean right = false;
        boolean shift = false;
        for (int i = 3; i < words.length; i++) {
            right |= words[i].equalsIgnoreCase("right");
            shift |= words[i].equalsIgnoreCase("shift");
        }
        MouseButtonEvent event = new MouseButtonEvent(mouseX, mouseY, right ? 1 : 0, shift);
        screen.mouseClicked(event, false);
        runTasks();
        if (client.gui.screen() == screen) {
            screen.mouseReleased(event);
        }
    }

    /**
     * Presses the left button at the first point, moves to the second in four steps and releases.
     */
    private void drag(String[] words) {
        Screen screen = requireScreen();
        boolean shift = words.length > 5 && words[5].equalsIgnoreCase("shift");
        pointAt(words[1], words[2]);
        int fromX = mouseX;
        int fromY = mouseY;
        int toX = Integer.parseInt(words[3]);
        int toY = Integer.parseInt(words[4]);
        screen.mouseClicked(new MouseButtonEvent(fromX, fromY, 0, shift), false);
        int steps = 4;
        for (int step = 1; step <= steps; step++) {
            int x = fromX + (toX - fromX) * step / steps;
            int y = fromY + (toY - fromY) * step / steps;
            screen.mouseDragged(new MouseButtonEvent(x, y, 0, shift), x - mouseX, y - mouseY);
            mouseX = x;
            mouseY = y;
        }
        screen.mouseReleased(new MouseButtonEvent(toX, toY, 0, shift));
    }

    private void pointAt(String x, String y) {
        mouseX = Integer.parseInt(x);
        mouseY = Integer.parseInt(y);
    }

    private void screenshot(Path file) throws IOException {
        Screen screen = requireScreen();
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Gui.GUI_WIDTH, Gui.GUI_HEIGHT, 2);
        screen.extractBackground(graphics, mouseX, mouseY, 0.0F);
        screen.extractRenderState(graphics, mouseX, mouseY, 0.0F);
        Path parent = file.toAbsolutePath().getParent();
        if (parent != null) {
            java.nio.file.Files.createDirectories(parent);
        }
        ImageIO.write(graphics.image(), "png", file.toFile());
        out.println("Screenshot written to " + file);
    }

    /**
     * Prints the player's health, food, changed attributes and experience, and per tree the skill
     * points, XP progress and unlocked nodes of the server's copy of the progress.
     */
    private void status(ServerPlayer player) {
        out.printf(Locale.ROOT, "%s: health %.1f/%.1f, food %d, saturation %.1f, experience %d%n",
                player.getName().getString(), player.getHealth(), player.getMaxHealth(),
                player.getFoodData().getFoodLevel(), player.getFoodData().getSaturationLevel(), player.getTotalExperience());
        for (Map.Entry<Holder<Attribute>, AttributeInstance> entry : player.getAttributes().entrySet()) {
            if (!entry.getValue().getModifiers().isEmpty()) {
                out.printf(Locale.ROOT, "  %s = %.4f%n", entry.getKey().value().name(), entry.getValue().getValue());
            }
        }
        PlayerSkillProgress progress = player.getAttached(PlayerSkillProgressAttachments.PROGRESS);
        if (progress == null) {
            out.println("  no skill progress");
            return;
        }
        for (SkillTreeDefinition tree : SkillTreeSavedData.get(server).collection().trees.values()) {
            out.printf(Locale.ROOT, "  tree %s [%s]: %d points, %d/%d XP, %d nodes unlocked%n", tree.name, tree.id,
                    progress.skillPoints(tree.id), progress.skillXpProgress(tree.id),
                    progress.xpRequiredForNextSkillPoint(tree.id, tree.xpPerSkillPoint, tree.extraXpPerSkillPoint),
                    progress.unlockedInTree(tree.id).size());
        }
    }

    /**
     * Runs queued server and client tasks until neither side has any left.
     */
    public void runTasks() {
        boolean ran = true;
        while (ran) {
            ran = server.runPendingTasks();
            ran |= client.runPendingTasks();
        }
    }

    /**
     * Initialising each class runs its static registrations.
     */
    private static void bootstrapRegistries() throws ClassNotFoundException {
        for (Class<?> registrar : new Class<?>[] {Blocks.class, Items.class, MobEffects.class, Potions.class}) {
            // The game fills all registries through Bootstrap.bootStrap(); here only the classes
            // listed are initialised.
            Class.forName(registrar.getName(), true, registrar.getClassLoader());
        }
    }

    /**
     * Creates the classes named under the entrypoint key in every fabric.mod.json on the class path
     * and calls them, as Fabric Loader does.
     */
    private void runEntrypoints(String key) throws IOException, ReflectiveOperationException {
        ClassLoader loader = GameHost.class.getClassLoader();
        // Only fabric.mod.json files on the class path are found, whereas Fabric Loader also
        // discovers mods in the mods folder of the game directory and jars nested in them.
        Enumeration<URL> manifests = loader.getResources("fabric.mod.json");
        while (manifests.hasMoreElements()) {
            JsonObject manifest;
            try (Reader reader = new InputStreamReader(manifests.nextElement().openStream(), StandardCharsets.UTF_8)) {
                manifest = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject entrypoints = manifest.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(key)) {
                continue;
            }
            for (JsonElement entry : entrypoints.getAsJsonArray(key)) {
                // Fabric Loader also accepts Class::field and Class::method references and honours
                // an object's adapter field; here value must name a class with an accessible
                // no-argument constructor, and adapter is ignored.
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                Object instance = Class.forName(className, true, loader).getDeclaredConstructor().newInstance();
                if (instance instanceof ModInitializer initializer && key.equals("main")) {
                    initializer.onInitialize();
                } else if (instance instanceof ClientModInitializer initializer && key.equals("client")) {
                    initializer.onInitializeClient();
                }
                out.println("[loader] " + key + " entrypoint " + className + " of " + manifest.get("id").getAsString());
            }
        }
    }
}
