/*
 * BERT-style text encoding for the ONNX model. Text first passes through basic, which lower-cases
 * it, strips accents and spaces out punctuation and Han characters. The result is split on spaces,
 * and wordPiece breaks each word into vocabulary ids, greedy longest match first. encode then
 * frames the ids with the CLS and SEP ids and truncates them to maxLen.
 */
package dev.arbiter.inference.onnx;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The lower-casing WordPiece tokenizer of BERT models, read from a {@code vocab.txt} that holds one
 * token a line (the id is the line index). Output is {@code [CLS] tokens [SEP]}, unpadded.
 */
public final class WordPieceTokenizer {

    /** Token ids and their attention mask, of equal length. */
    public record Encoded(long[] inputIds, long[] attentionMask) {}

    /**
     * Words longer than this many code points become a single unknown token and are not split into
     * pieces.
     */
    private static final int MAX_WORD_CHARS = 100;

    private final Map<String, Integer> vocab;
    private final int maxLen;
    private final int cls;
    private final int sep;
    private final int unk;

    private WordPieceTokenizer(Map<String, Integer> vocab, int maxLen) {
        this.vocab = vocab;
        // At least 2, so that the CLS and SEP ids always fit.
        this.maxLen = Math.max(2, maxLen);
        // When the vocabulary lacks one of the special tokens, a fixed fallback id is used in its
        // place.
        this.cls = vocab.getOrDefault("[CLS]", 101);
        this.sep = vocab.getOrDefault("[SEP]", 102);
        this.unk = vocab.getOrDefault("[UNK]", 100);
    }

    public static WordPieceTokenizer load(Path vocabTxt, int maxLen) throws IOException {
        Map<String, Integer> vocab = new HashMap<>();
        List<String> lines = Files.readAllLines(vocabTxt, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            // putIfAbsent keeps the first line's index when a token appears twice.
            vocab.putIfAbsent(lines.get(i).strip(), i);
        }
        return new WordPieceTokenizer(vocab, maxLen);
    }

    public Encoded encode(String text) {
        List<Integer> ids = new ArrayList<>();
        ids.add(cls);
        for (String word : basic(text).split(" ")) {
            if (!word.isEmpty()) {
                wordPiece(word, ids);
            }
        }
        // Keeps at most maxLen - 1 ids, CLS included, to leave room for SEP. For example, with
        // maxLen 4 and ids [CLS, a, b, c, d], kept is [CLS, a, b] and the output is [CLS, a, b,
        // SEP].
        List<Integer> kept = ids.subList(0, Math.min(ids.size(), maxLen - 1));
        long[] inputIds = new long[kept.size() + 1];
        for (int i = 0; i < kept.size(); i++) {
            inputIds[i] = kept.get(i);
        }
        inputIds[kept.size()] = sep;
        long[] mask = new long[inputIds.length];
        // There is no padding, so every position is real and the mask is all ones.
        Arrays.fill(mask, 1L);
        return new Encoded(inputIds, mask);
    }

    /** Cleans, lower-cases and strips accents, and spaces out punctuation and CJK characters. */
    private static String basic(String text) {
        // Lower-casing comes before NFD. NFD splits accented letters into a base letter and
        // combining marks, which the NON_SPACING_MARK test below drops, so "é" becomes "e".
        String folded = Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        StringBuilder out = new StringBuilder(folded.length() + 16);
        folded.codePoints().forEach(c -> {
            // Each whitespace character becomes one space. Runs of spaces make empty words, which
            // encode skips.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                out.append(' ');
            } else if (c == 0 || c == 0xFFFD || Character.isISOControl(c)
                    || Character.getType(c) == Character.NON_SPACING_MARK) {
                return;
            } else if (punctuation(c) || cjk(c)) {
                out.append(' ').appendCodePoint(c).append(' ');
            } else {
                out.appendCodePoint(c);
            }
        });
        return out.toString();
    }

    /** Greedy longest match first, {@code ##} marking a continuation; no match gives {@code [UNK]}. */
    private void wordPiece(String word, List<Integer> ids) {
        // Counts code points, not chars, so a character outside the BMP counts once.
        if (word.codePointCount(0, word.length()) > MAX_WORD_CHARS) {
            ids.add(unk);
            return;
        }
        List<Integer> pieces = new ArrayList<>();
        int start = 0;
        while (start < word.length()) {
            Integer id = null;
            int end = word.length();
            // Shrinks the candidate from the end of the word until a vocabulary entry matches. A
            // piece after the first gets the "##" prefix. For example, "playing" with "play" and
            // "##ing" in the vocabulary gives [play, ##ing].
            for (; end > start; end--) {
                id = vocab.get((start > 0 ? "##" : "") + word.substring(start, end));
                if (id != null) {
                    break;
                }
            }
            if (id == null) {
                // When any position has no match, the pieces found so far are discarded and the
                // whole word becomes one unknown token.
                ids.add(unk);
                return;
            }
            pieces.add(id);
            start = end;
        }
        ids.addAll(pieces);
    }

    private static boolean punctuation(int c) {
        // Every ASCII symbol in these ranges counts as punctuation, including ones such as $, +
        // and < that Unicode does not class as punctuation.
        if ((c >= 33 && c <= 47) || (c >= 58 && c <= 64) || (c >= 91 && c <= 96) || (c >= 123 && c <= 126)) {
            return true;
        }
        int t = Character.getType(c);
        return t == Character.CONNECTOR_PUNCTUATION || t == Character.DASH_PUNCTUATION
                || t == Character.START_PUNCTUATION || t == Character.END_PUNCTUATION
                || t == Character.INITIAL_QUOTE_PUNCTUATION || t == Character.FINAL_QUOTE_PUNCTUATION
                || t == Character.OTHER_PUNCTUATION;
    }

    private static boolean cjk(int c) {
        // Only characters of the Han script are spaced out. Other CJK scripts stay inside their
        // words.
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
    }
}
