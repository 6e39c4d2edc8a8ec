// Stand-in for Minecraft's ServerPlayer: the server's copy of a player with health, food, experience,
// attributes, permissions, Fabric attachments and a connection to its client.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;

public class ServerPlayer {
    private final ServerLevel level;
    private final String name;
    private final UUID uuid;
    private final PermissionSet permissions;
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new LinkedHashMap<>();
    private final Map<AttachmentType<?>, Object> attachments = new LinkedHashMap<>();
    private final FoodData foodData = new FoodData();
    private float health;
    private int totalExperience;

    /**
     * Where payloads sent to this player go: the local client for the player of this game,
     * nowhere for the others.
     */
    public Consumer<CustomPacketPayload> connection = payload -> {
    };

    public ServerPlayer(ServerLevel level, String name, int permissionLevel) {
        this.level = level;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        this.permissions = new PermissionSet(permissionLevel);
        for (Holder<Attribute> attribute : Attributes.all()) {
            attributes.put(attribute, new AttributeInstance(attribute));
        }
        this.health = getMaxHealth();
    }

    public ServerLevel level() {
        return level;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public UUID getUUID() {
        return uuid;
    }

    public PermissionSet permissions() {
        return permissions;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this);
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public Map<Holder<Attribute>, AttributeInstance> getAttributes() {
        return attributes;
    }

    public float getHealth() {
        return health;
    }

    /**
     * Clamped to 0 .. max health.
     */
    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(getMaxHealth(), health));
    }

    public float getMaxHealth() {
        return (float) getAttribute(Attributes.MAX_HEALTH).getValue();
    }

    public void heal(float amount) {
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public int getTotalExperience() {
        return totalExperience;
    }

    public void giveExperiencePoints(int amount) {
        this.totalExperience = (int) Math.max(0L, Math.min(Integer.MAX_VALUE, (long) this.totalExperience + amount));
    }

    public void sendSystemMessage(Component message) {
        level.getServer().log("[to " + name + "] " + message.getString());
    }

    /**
     * One server tick of the player: the food tick.
     */
    public void tick() {
        foodData.tick(this);
    }

    @SuppressWarnings("unchecked")
    public <A> A getAttached(AttachmentType<A> type) {
        return (A) attachments.get(type);
    }

    @SuppressWarnings("unchecked")
    public <A> A setAttached(AttachmentType<A> type, A value) {
        return value == null ? (A) attachments.remove(type) : (A) attachments.put(type, value);
    }

    public Map<AttachmentType<?>, Object> attachments() {
        return attachments;
    }
}
