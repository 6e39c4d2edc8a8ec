package skilltree;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.launch.GameClassLoader;
import standin.launch.Launcher;

/**
 * Starts the stand-in game as the launcher does (a fresh, Mixin-weaving class loader, the mod
 * started from fabric.mod.json) and runs a static test body inside it. The body is the method
 * {@code static void name(GameHost game, ByteArrayOutputStream printed)} of the given test class,
 * loaded again through the game's class loader so it sees the woven game and mod classes.
 */
public final class InGame {
    private InGame() {
    }

    public static void run(Path gameDir, Class<?> testClass, String body) throws Throwable {
        GameClassLoader loader = Launcher.newGameLoader();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Class<?> hostClass = Class.forName("standin.host.GameHost", true, loader);
        try {
            Object host = hostClass.getConstructor(Path.class, PrintStream.class)
                    .newInstance(gameDir, new PrintStream(printed, true, StandardCharsets.UTF_8));
            Method method = Class.forName(testClass.getName(), true, loader)
                    .getDeclaredMethod(body, hostClass, ByteArrayOutputStream.class);
            method.setAccessible(true);
            method.invoke(null, host, printed);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        } finally {
            System.out.print(printed.toString(StandardCharsets.UTF_8));
        }
    }
}
