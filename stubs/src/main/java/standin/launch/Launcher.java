/*
 * Stand-in for Fabric Loader's Knot launcher: starts Mixin once per JVM with the mixin configs the
 * mods name in fabric.mod.json, then runs the stand-in game host in a game class loader that
 * weaves those mixins into the game's classes.
 */
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    /** Set once Mixin is started in this JVM. */
    private static GameMixinService service;
    private static List<String> mixinPackages;

    private Launcher() {
    }

    public static void main(String[] args) throws Throwable {
        Path gameDir = Path.of("run");
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--game-dir") && i + 1 < args.length) {
                gameDir = Path.of(args[++i]);
            } else {
                throw new IllegalArgumentException("Unknown argument " + args[i] + "; usage: [--game-dir DIR]");
            }
        }

        GameClassLoader loader = newGameLoader();
        Thread.currentThread().setContextClassLoader(loader);
        Method run = Class.forName("standin.host.GameHost", true, loader)
                .getMethod("run", Path.class, Reader.class, PrintStream.class);
        try {
            run.invoke(null, gameDir, new InputStreamReader(System.in, StandardCharsets.UTF_8), System.out);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /** A fresh game class loader; the first call in a JVM starts Mixin, later ones reuse it. */
    public static synchronized GameClassLoader newGameLoader() {
        if (service == null) {
            startMixin();
        }
        GameClassLoader loader = new GameClassLoader(Launcher.class.getClassLoader(), service.transformer(), mixinPackages);
        service.setGameLoader(loader);
        return loader;
    }

    private static void startMixin() {
        MixinBootstrap.init();
        for (String config : mixinConfigs()) {
            Mixins.addConfiguration(config);
        }
        if (!(MixinService.getService() instanceof GameMixinService gameService)) {
            throw new IllegalStateException("Mixin picked the service " + MixinService.getService().getName()
                    + " instead of " + GameMixinService.class.getName());
        }
        // One process holds both the client and the integrated server, as in single-player.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        gameService.enterDefaultPhase();

        List<String> packages = new ArrayList<>();
        for (Config config : Mixins.getConfigs()) {
            packages.add(config.getConfig().getMixinPackage() + ".");
        }
        mixinPackages = packages;
        service = gameService;
    }

    /** The "mixins" entries of every fabric.mod.json on the class path. */
    private static List<String> mixinConfigs() {
        List<String> configs = new ArrayList<>();
        try {
            Enumeration<URL> mods = Launcher.class.getClassLoader().getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                URL mod = mods.nextElement();
                try (InputStream in = mod.openStream()) {
                    JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonArray mixins = json.getAsJsonArray("mixins");
                    if (mixins != null) {
                        for (JsonElement config : mixins) {
                            configs.add(config.getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read fabric.mod.json from the class path", e);
        }
        return configs;
    }
}
