// Stand-in for Minecraft's AbstractWidget: a widget with bounds, a message and focus; left clicks inside it press it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // There is no active or visible check and no click sound, unlike the game, which ignores
        // clicks on inactive or hidden widgets.
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) {
            return false;
        }
        onClick(event);
        return true;
    }

    protected abstract void onClick(MouseButtonEvent event);

    public abstract void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY);

    public boolean keyPressed(int keyCode) {
        return false;
    }

    public boolean charTyped(char character) {
        return false;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    public boolean isFocused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }
}
