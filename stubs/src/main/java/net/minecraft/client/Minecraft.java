// Stand-in for Minecraft's client: the local player, the screen holder, a task queue, the client
// tick, the font, the texture manager and the model manager.
package net.minecraft.client;

import java.io.PrintStream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.util.thread.BlockableEventLoop;

public class Minecraft extends BlockableEventLoop {
    private static Minecraft instance;

    public LocalPlayer player;
    public final Gui gui;
    public final Font font = new Font();
    private final TextureManager textureManager = new TextureManager();
    private final ModelManager modelManager = new ModelManager();

    public Minecraft(PrintStream out) {
        this.gui = new Gui(this, out);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Only runs queued tasks and then fires the end-of-tick event; unlike the game's tick, it does
     * no world, input or screen updates.
     */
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
