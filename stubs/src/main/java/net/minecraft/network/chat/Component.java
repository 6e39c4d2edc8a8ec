// Stand-in for Minecraft's chat Component: plain literal text.
package net.minecraft.network.chat;

import net.minecraft.util.FormattedCharSequence;

public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text == null ? "" : text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public String getString() {
        return text;
    }

    public FormattedCharSequence getVisualOrderText() {
        return FormattedCharSequence.forward(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
