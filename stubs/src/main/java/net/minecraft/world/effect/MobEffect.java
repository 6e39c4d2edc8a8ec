// Stand-in for Minecraft's MobEffect: a status effect type with its English name.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final Component displayName;

    public MobEffect(String name) {
        this.displayName = Component.literal(name);
    }

    public Component getDisplayName() {
        return displayName;
    }
}
