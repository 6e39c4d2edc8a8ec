// Stand-in for Minecraft's EditBox: a one-line text field; a click focuses it, typing appends to
// its value up to the maximum length and Backspace removes the last character.
package net.minecraft.client.gui.components;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, EditBox copyFrom, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        if (copyFrom != null) {
            setValue(copyFrom.getValue());
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        onValueChange();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    @Override
    protected void onClick(MouseButtonEvent event) {
        // Focus is given by the screen, which sets the clicked widget as focused.
    }

    @Override
    public boolean charTyped(char character) {
        // Only control characters are refused here; the game also refuses the section sign and
        // DEL.
        if (!isFocused() || character < ' ' || value.length() >= maxLength) {
            return false;
        }
        // Typing always appends at the end, since there is no cursor or selection, unlike the
        // game's box, which inserts at the cursor and replaces any selection.
        value = value + character;
        onValueChange();
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode) {
        if (!isFocused() || keyCode != InputConstants.KEY_BACKSPACE || value.isEmpty()) {
            return false;
        }
        value = value.substring(0, value.length() - 1);
        onValueChange();
        return true;
    }

    private void onValueChange() {
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public void render(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        String shown = value;
        while (font.width(shown) > width - 8 && !shown.isEmpty()) {
            shown = shown.substring(1);
        }
        graphics.text(font, Component.literal(shown + (isFocused() ? "_" : "")).getVisualOrderText(), x + 4,
                y + (height - 8) / 2, 0xFFE0E0E0, true);
    }
}
