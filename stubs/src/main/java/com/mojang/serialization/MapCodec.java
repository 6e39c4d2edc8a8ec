// Stand-in for DataFixerUpper's MapCodec: one named field of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public final class MapCodec<A> {
    private final String name;
    private final Codec<A> codec;
    private final A defaultValue;
    private final boolean optional;

    MapCodec(String name, Codec<A> codec, A defaultValue, boolean optional) {
        this.name = name;
        this.codec = codec;
        this.defaultValue = defaultValue;
        this.optional = optional;
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    /**
     * Works only on a Gson JsonObject and throws IllegalStateException for a missing required key
     * or a bad value, where DataFixerUpper works on any DynamicOps and reports errors through a
     * DataResult.
     */
    public A decode(JsonObject object) {
        JsonElement element = object.get(name);
        if (element == null || element.isJsonNull()) {
            if (optional) {
                return defaultValue;
            }
            throw new IllegalStateException("No key " + name + " in " + object);
        }
        try {
            return codec.decode(element);
        } catch (RuntimeException exception) {
            throw new IllegalStateException("Bad value for " + name + ": " + exception.getMessage(), exception);
        }
    }

    public void encode(A value, JsonObject object) {
        if (optional && Objects.equals(value, defaultValue)) {
            return;
        }
        object.add(name, codec.encode(value));
    }
}
