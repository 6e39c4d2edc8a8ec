package skilltree.network;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a JSON snapshot into pieces that fit the chunk payloads.
 */
public final class SkillTreeTransferUtil {
    /**
     * The chunk payloads' writeUtf limit.
     */
    public static final int MAX_CHUNK_LENGTH = 24000;

    private SkillTreeTransferUtil() {
    }

    /**
     * Pieces of at most 24,000 characters that join back to the input in order. An empty input
     * still gives one empty piece, since every transfer announces at least one chunk. A piece never
     * ends between the two halves of a surrogate pair.
     */
    public static List<String> split(String value) {
        List<String> chunks = new ArrayList<>();
        int start = 0;
        do {
            int end = Math.min(value.length(), start + MAX_CHUNK_LENGTH);
            if (end < value.length() && Character.isHighSurrogate(value.charAt(end - 1))) {
                end--;
            }
            chunks.add(value.substring(start, end));
            start = end;
        } while (start < value.length());
        return chunks;
    }
}
