// Stand-in for Minecraft's FormattedCharSequence: text laid out for drawing, here plain characters.
package net.minecraft.util;

public record FormattedCharSequence(String text) {
    public static FormattedCharSequence forward(String text) {
        return new FormattedCharSequence(text);
    }
}
