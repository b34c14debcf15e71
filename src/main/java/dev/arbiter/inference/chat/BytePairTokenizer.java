/*
 * Converts text to token ids and back using byte-level byte-pair encoding. encode splits text into
 * pieces with a regex and maps each UTF-8 byte of a piece to one character through a fixed
 * 256-entry table. It then repeatedly joins the adjacent pair with the lowest merge rank and looks
 * each resulting string up in the vocabulary. decode reverses the path: ids to strings through an
 * inverted vocabulary, characters back to bytes, and bytes to UTF-8 text. Instances come only from
 * load, and the maps are not changed after construction.
 */
package dev.arbiter.inference.chat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A minimal byte-level Byte-Pair-Encoding tokenizer that reads the
 * {@code vocab.json} + {@code merges.txt} files.
 */
public final class BytePairTokenizer {

    // Pre-tokenisation pattern.
    private static final Pattern PAT = Pattern.compile(
            "'s|'t|'re|'ve|'m|'ll|'d| ?\\p{L}+| ?\\p{N}+| ?[^\\s\\p{L}\\p{N}]+|\\s+(?!\\S)|\\s+");

    /**
     * Token string to id; reverse is built by inverting it, so if two strings share an id the one
     * iterated last wins.
     */
    private final Map<String, Integer> vocab;
    private final Map<Integer, String> reverse;
    /**
     * Keyed by "left right" exactly as written in the merges file; a lower rank means that pair is
     * joined earlier.
     */
    private final Map<String, Integer> mergeRanks;
    /**
     * byteToUni and uniToByte are exact inverses over all 256 byte values.
     */
    private final Map<Integer, Character> byteToUni;
    private final Map<Character, Integer> uniToByte;

    public final int imStart;
    public final int imEnd;

    private BytePairTokenizer(Map<String, Integer> vocab, Map<String, Integer> mergeRanks,
                              int imStart, int imEnd) {
        this.vocab = vocab;
        this.reverse = new HashMap<>(vocab.size());
        vocab.forEach((k, v) -> reverse.put(v, k));
        this.mergeRanks = mergeRanks;
        this.byteToUni = byteToUnicode();
        this.uniToByte = new HashMap<>();
        byteToUni.forEach((b, c) -> uniToByte.put(c, b));
        // The vocabulary's own ids for the chat markers take precedence; the passed values are
        // used only when a marker string is absent.
        this.imStart = vocab.getOrDefault("<|im_start|>", imStart);
        this.imEnd = vocab.getOrDefault("<|im_end|>", imEnd);
    }

    /** Loads the vocabulary and merges files. */
    public static BytePairTokenizer load(Path vocabJson, Path merges, int imStart, int imEnd) throws Exception {
        Map<String, Integer> vocab = new Gson().fromJson(
                Files.readString(vocabJson, StandardCharsets.UTF_8),
                new TypeToken<LinkedHashMap<String, Integer>>() {}.getType());
        Map<String, Integer> ranks = new HashMap<>();
        List<String> lines = Files.readAllLines(merges, StandardCharsets.UTF_8);
        int rank = 0;
        for (String line : lines) {
            // Blank and '#' lines do not consume a rank, so ranks count only real merge lines in
            // file order.
            if (line.isBlank() || line.startsWith("#")) continue;
            ranks.put(line.trim(), rank++);
        }
        return new BytePairTokenizer(vocab, ranks, imStart, imEnd);
    }

    /** Encodes text into token ids. */
    public List<Integer> encode(String text) {
        List<Integer> ids = new ArrayList<>();
        Matcher m = PAT.matcher(text);
        while (m.find()) {
            String piece = m.group();
            StringBuilder mapped = new StringBuilder();
            for (byte b : piece.getBytes(StandardCharsets.UTF_8)) {
                // Masking turns the signed Java byte into 0..255 to match the table keys, e.g.
                // byte 0xC3 is -61 and becomes 195.
                mapped.append(byteToUni.get(b & 0xFF));
            }
            for (String tok : bpe(mapped.toString())) {
                Integer id = vocab.get(tok);
                // Strings missing from the vocabulary are skipped, so they add no id to the
                // output.
                if (id != null) ids.add(id);
            }
        }
        return ids;
    }

    /** Decodes token ids back to text. */
    public String decode(List<Integer> ids) {
        StringBuilder mapped = new StringBuilder();
        for (int id : ids) {
            // Chat markers are dropped so they never appear in the returned text.
            if (id == imStart || id == imEnd) continue;
            String tok = reverse.get(id);
            if (tok != null) mapped.append(tok);
        }
        // Each character maps to at most one byte, so n never exceeds this length; characters
        // outside the table are skipped.
        byte[] bytes = new byte[mapped.length()];
        int n = 0;
        for (int i = 0; i < mapped.length(); i++) {
            Integer b = uniToByte.get(mapped.charAt(i));
            if (b != null) bytes[n++] = (byte) (int) b;
        }
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

    /** Applies BPE merges to a single pre-tokenised (byte-mapped) chunk. */
    private List<String> bpe(String token) {
        List<String> word = new ArrayList<>();
        for (int i = 0; i < token.length(); i++) word.add(String.valueOf(token.charAt(i)));
        // Zero or one character has no pair to merge.
        if (word.size() < 2) return word;
        while (true) {
            int bestRank = Integer.MAX_VALUE;
            int bestIdx = -1;
            // Scans every adjacent pair; the strict comparison keeps the leftmost pair when ranks
            // tie. Example: [a, b, c] with "a b"=5 and "b c"=2 joins b and c first, giving [a,
            // bc].
            for (int i = 0; i < word.size() - 1; i++) {
                Integer r = mergeRanks.get(word.get(i) + " " + word.get(i + 1));
                if (r != null && r < bestRank) {
                    bestRank = r;
                    bestIdx = i;
                }
            }
            // Ends once no adjacent pair appears in the merges, which is guaranteed because every
            // pass shortens the list by one.
            if (bestIdx < 0) return word;
            List<String> merged = new ArrayList<>(word.size() - 1);
            for (int i = 0; i < word.size(); i++) {
                if (i == bestIdx) {
                    merged.add(word.get(i) + word.get(i + 1));
                    i++;
                } else {
                    merged.add(word.get(i));
                }
            }
            word = merged;
        }
    }

    /** Reversible byte-to-unicode table used by byte-level BPE. */
    private static Map<Integer, Character> byteToUnicode() {
        List<Integer> bs = new ArrayList<>();
        // Bytes 33..126, 161..172 and 174..255 (188 values) map to the same code point; the other
        // 68 are assigned 256, 257, ... in ascending byte order, e.g. byte 0 gets 256 and byte 32
        // gets 288.
        for (int i = 33; i <= 126; i++) bs.add(i);
        for (int i = 161; i <= 172; i++) bs.add(i);
        for (int i = 174; i <= 255; i++) bs.add(i);
        List<Integer> cs = new ArrayList<>(bs);
        int n = 0;
        Map<Integer, Character> map = new HashMap<>();
        for (int b = 0; b < 256; b++) {
            if (!bs.contains(b)) {
                bs.add(b);
                cs.add(256 + n);
                n++;
            }
        }
        for (int i = 0; i < bs.size(); i++) {
            map.put(bs.get(i), (char) (int) cs.get(i));
        }
        return map;
    }
}
