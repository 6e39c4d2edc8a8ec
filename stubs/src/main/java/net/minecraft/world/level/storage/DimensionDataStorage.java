// Stand-in for Minecraft's DimensionDataStorage: saved data read from and written to JSON files
// (data/<namespace>/<path>.json) through each type's codec.
package net.minecraft.world.level.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");

    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    /**
     * Returns the cached data, else reads its file through the codec, else constructs it (new data
     * is dirty, so it gets saved). A file that fails to read is logged and replaced by new data.
     */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T cached = (T) cache.get(type);
        if (cached != null) {
            return cached;
        }
        T data = null;
        Path file = fileOf(type.id());
        if (Files.isRegularFile(file)) {
            try {
                data = type.codec().decode(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
            } catch (IOException | RuntimeException exception) {
                LOGGER.error("Error loading saved data: {}", type.id(), exception);
            }
        }
        if (data == null) {
            data = type.constructor().get();
            data.setDirty();
        }
        cache.put(type, data);
        return data;
    }

    @SuppressWarnings("unchecked")
    public void saveAll() {
        cache.forEach((type, data) -> {
            if (!data.isDirty()) {
                return;
            }
            Path file = fileOf(type.id());
            try {
                Files.createDirectories(file.getParent());
                String json = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
                        .toJson(((SavedDataType<SavedData>) type).codec().encode(data));
                Files.writeString(file, json, StandardCharsets.UTF_8);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            data.setDirty(false);
        });
    }

    private Path fileOf(Identifier id) {
        return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
    }
}
