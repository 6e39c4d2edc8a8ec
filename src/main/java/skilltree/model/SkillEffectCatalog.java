/*
 * Holds the global registry of skill effects, keyed by id and kept in registration order. Built-in
 * effects are added when the class loads and marked as runtime supported; other code adds more
 * through the public register overloads. ensurePlaceholder creates a Missing entry for an id
 * nothing registered, so a reference still resolves, and a later real registration may replace
 * that placeholder while any other duplicate id throws. clearMissingPlaceholders drops every
 * Missing entry. Every public method is synchronized on the class, so registration and lookups
 * from different threads do not interleave.
 */
package skilltree.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class SkillEffectCatalog {
    public static final String COMBAT = "Combat";
    public static final String DEFENSE = "Defense";
    public static final String MOVEMENT = "Movement";
    public static final String SURVIVAL = "Survival";
    public static final String UTILITY = "Utility";
    public static final String OTHER = "Other";
    public static final String MISSING = "Missing";

    /**
     * runtimeSupported is true for built-ins and false for placeholders and for the short register
     * overload.
     */
    public record Effect(
            String id,
            String displayName,
            String category,
            String description,
            boolean percentAllowed,
            boolean runtimeSupported
    ) {
    }

    /**
     * Insertion order makes all() list built-ins first in declaration order; put over an existing
     * key keeps that key's position.
     */
    private static final Map<String, Effect> BY_ID = new LinkedHashMap<>();

    static {
        // Nothing removes non-Missing entries, so attack_damage, registered first, stays the entry
        // first() returns.
        registerBuiltin("skill-tree:attack_damage", "Attack Damage", COMBAT,
                "Increases melee/base attack damage.", true);
        registerBuiltin("skill-tree:attack_speed", "Attack Speed", COMBAT,
                "Increases attack cooldown recovery speed.", true);
        registerBuiltin("skill-tree:attack_knockback", "Attack Knockback", COMBAT,
                "Adds extra knockback to attacks.", false);

        registerBuiltin("skill-tree:armor", "Armor", DEFENSE,
                "Adds vanilla armor points.", true);
        registerBuiltin("skill-tree:armor_toughness", "Armor Toughness", DEFENSE,
                "Adds vanilla armor toughness.", false);
        registerBuiltin("skill-tree:knockback_resistance", "Knockback Resistance", DEFENSE,
                "Increases resistance to knockback.", true);
        registerBuiltin("skill-tree:max_health", "Max Health", DEFENSE,
                "Raises maximum health; 1 point is half a heart.", true);
        registerBuiltin("skill-tree:max_absorption", "Max Absorption", DEFENSE,
                "Raises the absorption-heart cap; it does not grant absorption by itself.", false);
        registerBuiltin("skill-tree:safe_fall_distance", "Safe Fall Distance", DEFENSE,
                "Raises the distance that can be fallen before fall damage begins.", true);

        registerBuiltin("skill-tree:movement_speed", "Movement Speed", MOVEMENT,
                "Increases normal movement speed.", true);
        registerBuiltin("skill-tree:jump_strength", "Jump Strength", MOVEMENT,
                "Increases jump velocity and jump height.", true);
        registerBuiltin("skill-tree:step_height", "Step Height", MOVEMENT,
                "Raises the height of ledges that can be walked up without jumping.", true);
        registerBuiltin("skill-tree:sneaking_speed", "Sneaking Speed", MOVEMENT,
                "Increases the vanilla sneaking-speed multiplier.", true);
        registerBuiltin("skill-tree:water_movement_efficiency", "Water Movement Efficiency", MOVEMENT,
                "Reduces the movement slowdown from being in water.", false);

        registerBuiltin("skill-tree:natural_regeneration", "Natural Regeneration", SURVIVAL,
                "Improves health restored by vanilla natural-regeneration pulses.", true);
        registerBuiltin("skill-tree:saturation", "Saturation", SURVIVAL,
                "Improves saturation gained when food restores saturation.", true);
        registerBuiltin("skill-tree:oxygen_bonus", "Oxygen Bonus", SURVIVAL,
                "Makes it take longer to begin drowning underwater.", false);

        registerBuiltin("skill-tree:block_break_speed", "Block Break Speed", UTILITY,
                "Increases the player's general block-breaking speed multiplier.", true);
        registerBuiltin("skill-tree:mining_efficiency", "Mining Efficiency", UTILITY,
                "Adds mining speed when using the correct tool for a block.", false);
        registerBuiltin("skill-tree:submerged_mining_speed", "Submerged Mining Speed", UTILITY,
                "Increases the mining-speed multiplier while underwater.", true);
        registerBuiltin("skill-tree:block_interaction_range", "Block Interaction Range", UTILITY,
                "Increases reach for interacting with blocks.", true);
        registerBuiltin("skill-tree:entity_interaction_range", "Entity Interaction Range", UTILITY,
                "Increases reach for interacting with entities.", true);
        registerBuiltin("skill-tree:luck", "Luck", UTILITY,
                "Adds vanilla luck used by loot tables that consult the luck attribute.", false);
    }

    private SkillEffectCatalog() {
    }

    private static void registerBuiltin(
            String id,
            String displayName,
            String category,
            String description,
            boolean percentAllowed
    ) {
        register(id, displayName, category, description, percentAllowed, true);
    }

    /**
     * Short form for effects from other mods: category Other, a fixed description and no runtime
     * support.
     */
    public static synchronized void register(String id, String displayName, boolean percentAllowed) {
        register(id, displayName, OTHER, "Provided by another mod.", percentAllowed, false);
    }

    /**
     * Same as the short form, but the caller chooses runtimeSupported.
     */
    public static synchronized void register(
            String id,
            String displayName,
            boolean percentAllowed,
            boolean runtimeSupported
    ) {
        register(id, displayName, OTHER, "Provided by another mod.", percentAllowed, runtimeSupported);
    }

    public static synchronized void register(
            String id,
            String displayName,
            String category,
            String description,
            boolean percentAllowed,
            boolean runtimeSupported
    ) {
        // Validation runs before the lookup, so a blank id never reaches the map.
        if (id == null || id.isBlank() || displayName == null || displayName.isBlank()) {
            throw new IllegalArgumentException("Effect id and display name must not be blank");
        }

        Effect existing = BY_ID.get(id);
        // A placeholder is recognised by exactly what ensurePlaceholder builds: category Missing,
        // display name equal to the id, and no runtime support. Example: ensurePlaceholder("a:b")
        // followed by register("a:b", "B", true) replaces the placeholder, while registering "a:b"
        // a second time after that throws.
        boolean replaceMissingPlaceholder = existing != null
                && MISSING.equals(existing.category())
                && id.equals(existing.displayName())
                && !existing.runtimeSupported();
        if (existing != null && !replaceMissingPlaceholder) {
            throw new IllegalArgumentException("Duplicate skill effect id: " + id);
        }

        // A null or blank category becomes Other; a null description becomes empty. The display
        // name is stored untrimmed.
        String cleanCategory = category == null || category.isBlank() ? OTHER : category.trim();
        String cleanDescription = description == null ? "" : description.trim();
        BY_ID.put(id, new Effect(id, displayName, cleanCategory, cleanDescription, percentAllowed, runtimeSupported));
    }

    /**
     * Removes every entry whose category is Missing, including any registered through the full
     * overload with that category.
     */
    public static synchronized void clearMissingPlaceholders() {
        BY_ID.entrySet().removeIf(entry -> MISSING.equals(entry.getValue().category()));
    }

    /**
     * Returns any existing entry unchanged, real or placeholder; only an unknown id goes on to
     * validation and creation.
     */
    public static synchronized Effect ensurePlaceholder(String id) {
        Effect existing = BY_ID.get(id);
        if (existing != null) {
            return existing;
        }

        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Effect id must not be blank");
        }

        // The parse result is discarded; if parsing throws, no placeholder is stored.
        Identifier.parse(id);
        // The display name is the raw id, which is one of the markers register uses to let a real
        // provider replace the placeholder.
        Effect placeholder = new Effect(
                id,
                id,
                MISSING,
                "Missing effect provider: " + id,
                true,
                false
        );
        BY_ID.put(id, placeholder);
        return placeholder;
    }

    public static synchronized List<Effect> all() {
        // Returns a snapshot copy, so callers can iterate without holding the lock while
        // registration continues.
        return List.copyOf(BY_ID.values());
    }

    /**
     * Returns null for an unknown id, unlike ensurePlaceholder, which creates an entry.
     */
    public static synchronized Effect byId(String id) {
        return BY_ID.get(id);
    }

    /**
     * Built-ins fill the map when the class loads, so it is never empty and next() has an element.
     */
    public static synchronized Effect first() {
        return BY_ID.values().iterator().next();
    }
}
