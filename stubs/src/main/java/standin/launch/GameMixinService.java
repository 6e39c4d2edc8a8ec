/*
 * Stand-in for Fabric Loader's Mixin service for Knot: tells Mixin how to find classes and class
 * bytes in the stand-in game, keeps the transformer Mixin offers and lets the launcher move the
 * Mixin environment to its DEFAULT phase. Registered in META-INF/services.
 */
package standin.launch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

public final class GameMixinService extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider {
    /** The loader whose class path holds the game; game loaders read their bytes from it too. */
    private final ClassLoader classPath = GameMixinService.class.getClassLoader();

    private volatile GameClassLoader gameLoader;
    private IConsumer<MixinEnvironment.Phase> phaseConsumer;
    private IMixinTransformer transformer;

    @Override
    public String getName() {
        return "Stand-in Knot";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    /** Makes the newest game loader the one Mixin loads classes through. */
    void setGameLoader(GameClassLoader loader) {
        this.gameLoader = loader;
    }

    /**
     * Mixin hands over its phase switch here when the environment starts. Deprecated in Mixin as
     * internal wiring, but it is how 0.8.7 lets a service move the environment on.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        this.phaseConsumer = phaseConsumer;
    }

    /** Moves the Mixin environment to DEFAULT, the phase in which the game's classes are woven. */
    void enterDefaultPhase() {
        if (phaseConsumer == null) {
            throw new IllegalStateException("Mixin has not started its environment (MixinBootstrap.init)");
        }
        phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
    }

    /** The transformer made by the factory Mixin offered during its bootstrap, created once. */
    synchronized IMixinTransformer transformer() {
        if (transformer == null) {
            transformer = getInternal(IMixinTransformerFactory.class).createTransformer();
        }
        return transformer;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null; // the game loader runs no transformers besides Mixin's
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(); // mixin configs come from fabric.mod.json, not from jar manifests
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return classPath.getResourceAsStream(name);
    }

    @Override
    protected ILogger createLogger(String name) {
        return new WarningLogger(name);
    }

    // IClassProvider

    @Override
    @SuppressWarnings("deprecation")
    public URL[] getClassPath() {
        return new URL[0]; // the game loader has no URLs of its own; it reads through its parent
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        GameClassLoader loader = gameLoader;
        if (loader == null) {
            throw new IllegalStateException("No game class loader yet to load " + name);
        }
        return Class.forName(name, initialize, loader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, classPath);
    }

    // IClassBytecodeProvider

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        // runTransformers is moot: Mixin's is the only transformer, and Mixin asks for raw bytes.
        byte[] bytes = GameClassLoader.readClassBytes(classPath, name);
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    /** Mixin's log: warnings and errors go to standard error, the rest is dropped. */
    private static final class WarningLogger extends LoggerAdapterAbstract {
        WarningLogger(String name) {
            super(name);
        }

        @Override
        public String getType() {
            return "Standard error, WARN and above";
        }

        @Override
        public void catching(Level level, Throwable t) {
            log(level, "Catching " + t, t);
        }

        @Override
        public void log(Level level, String message, Object... params) {
            if (shown(level)) {
                FormattedMessage formatted = new FormattedMessage(message, params);
                print(level, formatted.getMessage(), formatted.hasThrowable() ? formatted.getThrowable() : null);
            }
        }

        @Override
        public void log(Level level, String message, Throwable t) {
            if (shown(level)) {
                print(level, message, t);
            }
        }

        @Override
        public <T extends Throwable> T throwing(T t) {
            return t;
        }

        private static boolean shown(Level level) {
            return level.compareTo(Level.WARN) <= 0;
        }

        private void print(Level level, String message, Throwable t) {
            System.err.println("[" + getId() + "/" + level + "] " + message);
            if (t != null) {
                t.printStackTrace();
            }
        }
    }
}
