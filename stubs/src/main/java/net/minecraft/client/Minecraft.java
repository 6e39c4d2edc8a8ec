// Stand-in for Minecraft's client: the local player, the screen holder, a task queue, the client
// tick, the font, the texture manager and the model manager.
package net.minecraft.client;

import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public final Gui gui;
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();
    private final Deque<Runnable> tasks = new ArrayDeque<>();

    public Minecraft(PrintStream out) {
        this.gui = new Gui(this, out);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Queues the task for the client thread; the game runs queued tasks between events.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean runPendingTasks() {
        boolean ran = false;
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
            ran = true;
        }
        return ran;
    }

    public void tick() {
        runPendingTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }
}
