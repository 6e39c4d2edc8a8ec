// Stand-in for Minecraft's (ranged) Attribute: a player's base value and the range values are clamped to.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(String name, double defaultValue, double minValue, double maxValue) {
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }
}
