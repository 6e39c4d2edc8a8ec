// Stand-in for Fabric API's KeyMappingHelper: adds a mod's key mapping to the game's controls.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> MOD_KEYS = new ArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        for (KeyMapping existing : MOD_KEYS) {
            if (existing.getName().equals(keyMapping.getName())) {
                throw new IllegalArgumentException("Attempted to register two key mappings with equal ID: " + keyMapping.getName() + "!");
            }
        }
        // The mapping is only kept in this list.
        MOD_KEYS.add(keyMapping);
        return keyMapping;
    }

    /**
     * Exposes the list kept by this stub; Fabric's helper has no such accessor.
     */
    public static List<KeyMapping> registered() {
        return Collections.unmodifiableList(MOD_KEYS);
    }
}
