/*
 * Stand-in for Fabric Loader's Knot class loader: defines the game, the mod and the host itself
 * from class-path bytes and passes every class it defines through Mixin's transformer, so the
 * mod's mixins are woven into their targets before the classes exist.
 */
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

public final class GameClassLoader extends ClassLoader {
    /** Libraries and the launcher itself, which the game shares with the JVM instead of owning. */
    private static final List<String> PARENT_PREFIXES = List.of(
            "java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "com.google.", "org.slf4j.",
            "org.lwjgl.", "org.joml.", "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "standin.launch.");

    private final IMixinTransformer transformer;
    private final List<String> mixinPackages;

    /**
     * @param parent        the loader whose class path holds the game and whose classes are shared
     * @param mixinPackages package prefixes (ending in '.') of the registered mixin configs
     */
    GameClassLoader(ClassLoader parent, IMixinTransformer transformer, List<String> mixinPackages) {
        super("game", parent);
        this.transformer = transformer;
        this.mixinPackages = List.copyOf(mixinPackages);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        for (String prefix : PARENT_PREFIXES) {
            if (name.startsWith(prefix)) {
                return super.loadClass(name, resolve);
            }
        }

        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                loaded = findClass(name);
            }
            if (resolve) {
                resolveClass(loaded);
            }
            return loaded;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        for (String mixinPackage : mixinPackages) {
            if (name.startsWith(mixinPackage)) {
                throw new ClassNotFoundException(name + " is a mixin; Mixin merges it into its targets and it is never loaded as a class");
            }
        }

        byte[] bytes;
        try {
            bytes = readClassBytes(getParent(), name);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }

        // With no bytes the transformer may still generate a class Mixin synthesises; otherwise null.
        byte[] woven = transformer.transformClassBytes(name, name, bytes);
        if (woven == null) {
            throw new ClassNotFoundException(name);
        }
        return defineClass(name, woven, 0, woven.length);
    }

    /** The class-file bytes of a class (dotted or slashed name) as the loader finds them, or null. */
    static byte[] readClassBytes(ClassLoader loader, String name) throws IOException {
        try (InputStream in = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }
}
