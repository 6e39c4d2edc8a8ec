// Stand-in for Minecraft's Gui: holds the open screen and opens new ones at the fixed GUI size.
package net.minecraft.client.gui;

import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;

    private final Minecraft minecraft;
    private final PrintStream out;
    private Screen screen;

    public Gui(Minecraft minecraft, PrintStream out) {
        this.minecraft = minecraft;
        this.out = out;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            // Screens are always initialised at a fixed 480 by 270, unlike the game, which uses
            // the window's scaled GUI size.
            screen.init(minecraft, GUI_WIDTH, GUI_HEIGHT);
            out.println("[screen] opened " + screen.getClass().getSimpleName());
        } else {
            out.println("[screen] closed");
        }
    }
}
