package dev.arbiter.filter;

import dev.arbiter.inference.Category;
import dev.arbiter.inference.InferenceResult;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Reports whether a chat message reads in the configured allowed language.
 *
 * <p>This is a dependency-free heuristic detector. A message written mostly in a non-Latin
 * script is decided by its script alone. Latin-script text is scored against small lists of
 * common words per language, weighted by how many languages share each word, plus a bonus for
 * spelling marks typical of one language. Chat slang shared across languages is ignored.</p>
 *
 * <p>Only a message judged foreign to the allowed language carries a {@code LANGUAGE} score;
 * with no allowed language configured, the detected language is only reported.</p>
 */
public final class LanguageDetector {

    /** Latin-script messages shorter than this are not judged. */
    private static final int MIN_CHARS = 5;

    /** Fewer usable words than this are only judged when one of them is decisive. */
    private static final int MIN_WORDS = 2;

    /** Minimum length for a word found in only one language's list to be decisive on its own. */
    private static final int DECISIVE_LENGTH = 4;

    /** Confidence that a message in a script other than the allowed language's is foreign. */
    private static final double SCRIPT_SCORE = 0.90;

    /** Letters needed before a script is trusted to characterise the message. */
    private static final int MIN_SCRIPT_LETTERS = 2;

    /** Confidence when a different Latin language outscores the allowed one by {@link #MARGIN}. */
    private static final double WORDS_SCORE = 0.55;

    /** Confidence when a different Latin language outscores the allowed one by {@link #STRONG_MARGIN}. */
    private static final double STRONG_WORDS_SCORE = 0.75;

    /** Score the best language needs before any verdict is given. */
    private static final double MIN_EVIDENCE = 1.0;

    /** How far the best language must outscore the allowed one before the message is flagged. */
    private static final double MARGIN = 1.0;

    /** Gap at which a flag carries {@link #STRONG_WORDS_SCORE} instead of {@link #WORDS_SCORE}. */
    private static final double STRONG_MARGIN = 2.5;

    /**
     * Chat slang and words shared across languages. They are ignored so they can't vote for
     * any one language.
     */
    private static final Set<String> UNIVERSAL = Set.of(
            "gg", "ggs", "lol", "lmao", "lmfao", "xd", "ez", "brb", "afk",
            "wp", "ty", "thx", "np", "omg", "rip", "pog", "poggers", "kek", "bruh",
            "yo", "ok", "okay", "kk", "hi", "hey", "bye", "pls", "plz", "op", "smp",
            "pvp", "pve", "afkers", "nvm", "idk", "imo", "wtf", "ffs", "gl", "hf",
            "gm", "gn", "wb", "ping", "lag", "noob", "pro", "admin", "mod", "staff",
            "server", "discord", "mc", "minecraft", "spawn", "tp", "tpa", "sry",
            "ye", "yea", "nah", "no", "si"
    );

    /** Writing systems the detector can tell apart. */
    private enum Script { LATIN, CYRILLIC, HAN, KANA, HANGUL, ARABIC, HEBREW, GREEK, THAI, DEVANAGARI }

    /**
     * Scripts each non-Latin language is written in. Languages not listed here are taken to
     * be written in Latin script.
     */
    private static final Map<String, Set<Script>> SCRIPTS = Map.ofEntries(
            Map.entry("ru", EnumSet.of(Script.CYRILLIC)),
            Map.entry("uk", EnumSet.of(Script.CYRILLIC)),
            Map.entry("bg", EnumSet.of(Script.CYRILLIC)),
            Map.entry("sr", EnumSet.of(Script.CYRILLIC)),
            Map.entry("zh", EnumSet.of(Script.HAN)),
            Map.entry("ja", EnumSet.of(Script.KANA, Script.HAN)),
            Map.entry("ko", EnumSet.of(Script.HANGUL, Script.HAN)),
            Map.entry("ar", EnumSet.of(Script.ARABIC)),
            Map.entry("fa", EnumSet.of(Script.ARABIC)),
            Map.entry("he", EnumSet.of(Script.HEBREW)),
            Map.entry("el", EnumSet.of(Script.GREEK)),
            Map.entry("th", EnumSet.of(Script.THAI)),
            Map.entry("hi", EnumSet.of(Script.DEVANAGARI))
    );

    /** Language reported for a message written mostly in each non-Latin script. */
    private static final Map<Script, String> SCRIPT_LANGUAGE = Map.of(
            Script.CYRILLIC, "ru",
            Script.HAN, "zh",
            Script.KANA, "ja",
            Script.HANGUL, "ko",
            Script.ARABIC, "ar",
            Script.HEBREW, "he",
            Script.GREEK, "el",
            Script.THAI, "th",
            Script.DEVANAGARI, "hi"
    );

    /**
     * High-frequency words per Latin-script language, written without diacritics so they
     * match folded message words.
     */
    private static final Map<String, Set<String>> COMMON = new LinkedHashMap<>();

    static {
        COMMON.put("en", words("""
                the and you that have for not with this but his they what when your can who how are
                was get just know here there then than from will would could should about been into
                only other some more most very want need going gonna make made take give come back
                still even also because before after where why does did done dont cant wont im ive
                its thats theres hes shes theyre youre our their them him her she everyone someone
                anyone nothing something anything again always never already please thanks thank
                sorry yeah nope sure maybe right wrong good bad best better really much many little
                over under being doing saying think thought said tell told look looking feel mean
                guys everybody let lets stop help wait mine yours ours my me we he it is be do go
                so or if on in at as up out one two new old all any own way off down now too use
                see say may put ask run try big low top end day lot bit far add buy sell find keep
                work play game time place thing people next last first both each every few less
                must might shall were had has am these those while until since without around
                through between another same different everything everywhere anywhere somewhere
                yet ever else once twice enough away together"""));
        COMMON.put("es", words("""
                que de la el en los se las por un para con una su pero como mas muy esta este
                tiene tengo hola gracias ya todo todos bien aqui alli ahora cuando donde quien
                porque tambien hacer hago puedo puede quiero quiere vamos voy va ver tener ser
                estar soy eres son somos estoy estas hay nada algo alguien nadie siempre nunca
                casa gente cosa dia vez otro otra mucho mucha poco mejor peor sin sobre entre
                hasta desde antes despues aunque entonces oye mira dale amigo jugar juego quieres
                sabes creo digo dice vale claro buenas buenos dias noches ayuda ayudame favor adios
                chao tio chico hermano nosotros ustedes ellos ellas nuestro tuyo suyo cual cuanto"""));
        COMMON.put("fr", words("""
                que de je est pas le vous la tu il et les des en un une pour dans sur avec mais
                bonjour merci oui non moi toi nous ils elle elles ce cette ces mon ma mes ton ta
                tes son sa ses notre votre leur qui quoi quand comment pourquoi aussi tres bien
                tout tous toute rien quelque quelquun personne jamais toujours encore deja alors
                donc parce faire fais fait peux peut veux veut vais aller avoir etre suis sommes
                sont etait sais sait dit dire voir vois prendre donner aide aidez salut coucou
                ouais jouer jeu chez sans sous apres avant depuis pendant comme meme autre beaucoup
                plus moins mieux mauvais bon bonne mec putain ferme casse"""));
        COMMON.put("de", words("""
                der die und ich das nicht ist du mit sich des auf fur den ein eine aber auch
                hallo danke nein wie was wer wann warum weil dass sie er es wir ihr mein meine
                dein deine sein seine ihre unser euer haben habe hat hast sind bin bist war
                waren werden wird will willst kann kannst konnen muss musst soll sollen machen
                mache macht gehen gehe geht kommen komme kommt sehen sehe sieht geben gibt nehmen
                sagen sagt weiss noch schon immer nie jetzt hier dort dann wieder sehr viel mehr
                wenig gut gute besser schlecht alle alles nichts etwas jemand niemand oder wenn
                also doch mal bitte tschuss moin spielen spiel hilfe leute freund bruder scheisse"""));
        COMMON.put("pt", words("""
                que nao de para com uma os se na por mais das dos como mas eu voce ola obrigado
                sim tem esta este isso isto aqui ali agora quando onde quem porque tambem fazer
                faco faz posso pode quero quer vamos vou vai ver ter ser estar sou sao somos
                estou ha nada algo alguem ninguem sempre nunca casa gente coisa dia vez outro outra
                muito muita pouco melhor pior sem sobre entre ate desde antes depois embora entao
                olha cara mano irmao jogar jogo sabe acho digo diz beleza valeu bom boa noite
                ajuda ajudar favor tchau tudo todos meu minha seu sua nos eles elas ele ela vamo
                caralho"""));
        COMMON.put("it", words("""
                che di non il la per una sono mi con ma come anche gli nel alla ciao grazie cosa
                molto questo questa quello quella io tu lui lei noi voi loro mio mia tuo tua suo
                sua essere avere ho hai ha abbiamo avete hanno fare faccio fa posso puo voglio
                vuole andare vado va vedere vedo dire dico dice sapere so sa dove quando chi
                perche quindi allora sempre mai ancora gia adesso ora qui bene male meglio peggio
                tutto tutti niente nulla qualcosa qualcuno nessuno senza sopra sotto tra fra prima
                dopo casa gente giorno volta altro altra poco giocare gioco aiuto amico fratello
                ragazzi scusa prego buongiorno buonasera"""));
        COMMON.put("nl", words("""
                de het een en van ik je niet dat is te zijn met voor maar hallo bedankt wat hoe ook
                naar heb hebben heeft ben bent was waren worden wordt wil wilt kan kunt kunnen moet
                moeten gaan ga gaat komen kom komt zien zie ziet geven geeft nemen zeggen zegt weet
                weten nog al altijd nooit nu hier daar dan weer heel veel meer weinig goed goede
                beter slecht alle alles niets iets iemand niemand of als dus toch even alsjeblieft
                doei spelen spel hulp mensen vriend broer mijn jouw haar ons jullie hun wij jij hij
                ze deze die dit waarom waar wanneer wie kut"""));
        COMMON.put("pl", words("""
                nie sie to jest na co jak ale tak do za ja juz tylko czy bardzo moze czesc dzieki
                dobrze wszystko jestem jestes byl byla bylo byc mam masz ma mamy macie maja chce
                chcesz moge mozesz musze musisz robic robie robi idzie ide widze widzi wiem wiesz
                mowi mowie gdzie kiedy kto dlaczego wiec zawsze nigdy teraz tutaj tam potem znowu
                duzo malo wiecej dobry dobra zly wszyscy nic cos ktos nikt bez pod nad przed dla
                oraz jesli prosze grac gra pomoc ludzie kolego bracie moj twoj jego jej nasz wasz
                ich my wy oni one ten te tego kurwa"""));
        COMMON.put("tr", words("""
                bir ve bu ne icin ile daha cok var ama gibi kadar sen ben evet hayir merhaba tesekkur
                nasil yok olur biz siz onlar benim senin onun bizim sizin degil cunku simdi burada
                orada sonra once zaman hep hic asla bazen iyi kotu guzel buyuk kucuk yeni eski
                herkes kimse birsey hicbir nerede kim neden kac hangi gel git yap yapma bak soyle
                bilmiyorum biliyorum istiyorum istemiyorum oyun oyna yardim arkadas kardes abi lan
                tamam sagol gunaydin selam nasilsin naber tabii belki ancak veya yani sadece
                benimle seninle onunla bende sende bana sana ona bizi sizi onu burda orda
                oynamak oynayan oynuyor isteyen istiyor geliyor gidiyor yapiyor yapti geldi gitti
                oldu olmus verir alir bekle dur hadi gelin gidelim kanka amk atarim gorursun anladim"""));
        COMMON.put("id", words("""
                yang dan di itu dengan untuk tidak ini dari dalam akan ada juga saya kamu apa bisa
                sudah halo terima kasih aku kita kami mereka dia nya ke pada oleh atau tapi tetapi
                karena kalau jika saat ketika dimana siapa kenapa mengapa bagaimana berapa banyak
                sedikit besar kecil baik bagus jelek semua belum masih lagi sekarang nanti tadi
                kemarin besok sini situ sana mau ingin harus boleh jangan pernah main bermain bantu
                tolong teman kawan gan iya gak nggak engga banget aja saja dong sih kok nih tuh
                anjay anjing bangsat"""));
        COMMON.put("ur", words("""
                hai hain nahi nhi kya kia kyu kyun bhai yaar yar acha accha theek thik karo karna
                kiya mujhe tumhe mera tera apna pata pta abhi abey abee chal chalo kaise kaisa kahan
                sab matlab bahut bohot bht haan hena mene maine tum hum koi kuch raha rahe gaya diya
                tha thi hoga hogi jayega milega samajh samjha dekh dekho suno bata batao bilkul
                zyada thoda phir agar lekin magar aur jab tab wahan yahan kaun kab kyunki isliye
                yeh woh mat nai khel khelo jaldi ruko bolo"""));
    }

    /**
     * The weight each common word carries: one divided by the number of languages whose list
     * contains it, so a word unique to one language counts fully.
     */
    private static final Map<String, Double> WEIGHT;

    static {
        // This block must stay below the one that fills COMMON. Static initialisers run in textual
        // order, so above it the weights would be built from an empty map.
        WEIGHT = new HashMap<>();
        Map<String, Integer> seen = new HashMap<>();
        for (Set<String> list : COMMON.values()) {
            // Each list is a set, so a word counts once per language however often it appears. For
            // example "que" is in the es, fr and pt lists and weighs 1/3, while a word in one list
            // only weighs 1.0.
            for (String w : list) seen.merge(w, 1, Integer::sum);
        }
        seen.forEach((w, n) -> WEIGHT.put(w, 1.0 / n));
    }

    /**
     * Letters and fragments typical of one language. Any match in the lowercased message adds
     * {@link #SPELLING_WEIGHT} to that language once.
     */
    private static final Map<String, String[]> SPELLING = Map.of(
            "es", new String[]{"ñ", "¿", "¡"},
            "pt", new String[]{"ã", "õ", "ç"},
            "fr", new String[]{"ç", "œ", "è", "ù", "ê", "j'", "l'", "qu'", "d'"},
            "de", new String[]{"ß", "ä", "ö", "ü"},
            "pl", new String[]{"ł", "ż", "ź", "ś", "ć", "ń", "ą", "ę"},
            "tr", new String[]{"ğ", "ş", "ı"},
            "it", new String[]{"à", "ì", "ò", "è"},
            "nl", new String[]{"ij"});

    /** Score added when a language's spelling marks appear in the message. */
    private static final double SPELLING_WEIGHT = 0.5;

    /** Normalised allowed language: blank, "off", "none", "disabled" and "any" all disable it. */
    private final String allowed;

    public LanguageDetector(String language) {
        // The value is trimmed and lowercased before matching, so " EN " becomes "en" and "OFF"
        // disables.
        String lang = language == null ? "" : language.trim().toLowerCase(Locale.ROOT);
        boolean off = lang.isEmpty() || lang.equals("off") || lang.equals("none")
                || lang.equals("disabled") || lang.equals("any");
        this.allowed = off ? null : lang;
    }

    /**
     * Reports the language the text reads in. The scores carry a {@code LANGUAGE} confidence
     * only when the text is judged foreign to the allowed language; {@link Verdict#UNKNOWN}
     * means there was too little to go on.
     */
    public Verdict inspect(String text) {
        // An empty or blank message has no script and is shorter than MIN_CHARS, so it ends as
        // UNKNOWN as well.
        if (text == null) return Verdict.UNKNOWN;
        String clean = text.trim();

        Script dominant = dominantScript(clean);
        // Non-Latin text skips MIN_CHARS, so two letters of one script are enough for a verdict.
        // Mixed text with no majority script falls through to word scoring.
        if (dominant != null && dominant != Script.LATIN) return fromScript(dominant);

        // This counts trimmed characters, spaces and punctuation included.
        if (clean.length() < MIN_CHARS) return Verdict.UNKNOWN;
        return fromWords(clean);
    }

    /** A non-Latin script answers the question outright; decide whether it is allowed. */
    private Verdict fromScript(Script script) {
        // An allowed language missing from SCRIPTS is treated as Latin-only, so any non-Latin
        // script is foreign to it. With "ja" allowed, Han text counts as allowed Japanese rather
        // than Chinese.
        if (allowed != null && SCRIPTS.getOrDefault(allowed, EnumSet.of(Script.LATIN)).contains(script)) {
            return Verdict.of(allowed);
        }
        // Every Cyrillic text is reported as ru, so uk, bg and sr are only returned when they are
        // the allowed language.
        String detected = SCRIPT_LANGUAGE.get(script);
        // Without an allowed language the script is only reported, never flagged.
        return allowed == null ? Verdict.of(detected) : Verdict.foreign(detected, SCRIPT_SCORE);
    }

    /** Latin script proves nothing on its own, so this is where most of the work is done. */
    private Verdict fromWords(String text) {
        // Words form a set, so repeats count once: "que que que" is a single word and fails
        // MIN_WORDS, since "que" is neither long nor unique.
        Set<String> words = usableWords(text);

        // Too few words say nothing, unless one of them is long enough and belongs to a
        // single language.
        if (words.size() < MIN_WORDS && !decisive(words)) return Verdict.UNKNOWN;

        // Spelling marks are matched in the lowercased but unfolded text, since folding would
        // strip the accents they look for.
        Map<String, Double> scores = scoreLanguages(words, text.toLowerCase(Locale.ROOT));

        String best = null;
        double bestScore = 0;
        for (Map.Entry<String, Double> e : scores.entrySet()) {
            // Strictly greater keeps the first of tied languages, and that order is the HashMap's,
            // not the order of COMMON.
            if (e.getValue() > bestScore) {
                bestScore = e.getValue();
                best = e.getKey();
            }
        }
        if (best == null || bestScore < MIN_EVIDENCE) return Verdict.UNKNOWN;

        if (allowed == null || best.equals(allowed)) return Verdict.of(best);
        // Reached only after the best language has passed MIN_EVIDENCE. Latin text with too little
        // evidence stays UNKNOWN even when the allowed language isn't written in Latin script.
        if (!SCRIPTS.getOrDefault(allowed, EnumSet.of(Script.LATIN)).contains(Script.LATIN)) {
            // The allowed language isn't written in Latin script, so Latin-script text is foreign.
            return Verdict.foreign(best, SCRIPT_SCORE);
        }
        // An allowed language with no word list scores 0, so the whole best score becomes the
        // margin. For example es 3.0 against en 0.5 gives a margin of 2.5 and confidence 0.75,
        // while es 1.5 against en 0.5 gives 1.0 and 0.55.
        double margin = bestScore - scores.getOrDefault(allowed, 0.0);
        // A gap under 1.0 still reports the best language, but with no LANGUAGE score.
        if (margin < MARGIN) return Verdict.of(best);
        return Verdict.foreign(best, margin >= STRONG_MARGIN ? STRONG_WORDS_SCORE : WORDS_SCORE);
    }

    /** Whether any word is both long enough and rare enough to settle the question alone. */
    private static boolean decisive(Set<String> words) {
        for (String word : words) {
            // Only a weight of exactly 1.0 reaches MIN_EVIDENCE, so only a word in a single
            // language's list can be decisive. Words in no list default to 0.0 and never are.
            if (word.length() >= DECISIVE_LENGTH && WEIGHT.getOrDefault(word, 0.0) >= MIN_EVIDENCE) {
                return true;
            }
        }
        return false;
    }

    /** Weighted vote per language; missing key means it scored nothing at all. */
    private static Map<String, Double> scoreLanguages(Set<String> words, String lower) {
        Map<String, Double> scores = new HashMap<>();
        for (Map.Entry<String, Set<String>> e : COMMON.entrySet()) {
            double s = 0.0;
            for (String w : words) {
                // Every word in a COMMON list has an entry in WEIGHT, so the default of 1.0 never
                // applies here.
                if (e.getValue().contains(w)) s += WEIGHT.getOrDefault(w, 1.0);
            }
            String[] spelling = SPELLING.get(e.getKey());
            if (spelling != null) {
                for (String mark : spelling) {
                    // The break caps the spelling bonus at 0.5 per language however many marks
                    // match. Spelling alone therefore stays below MIN_EVIDENCE and can only tip a
                    // language that already has words. A shared mark such as ç adds to both pt and
                    // fr.
                    if (lower.contains(mark)) { s += SPELLING_WEIGHT; break; }
                }
            }
            if (s > 0) scores.put(e.getKey(), s);
        }
        return scores;
    }

    /** Distinct folded words of two or more letters that aren't universal. */
    private static Set<String> usableWords(String text) {
        Set<String> out = new HashSet<>();
        // Digits, apostrophes and punctuation all split words, so "j'ai" yields "j" and "ai". The
        // length test drops single letters and the empty leading piece left by a leading
        // separator.
        for (String w : fold(text).split("[^\\p{L}]+")) {
            if (w.length() > 1 && !UNIVERSAL.contains(w)) out.add(w);
        }
        return out;
    }

    /**
     * Lowercases and strips diacritics, so "está"/"esta" and "ça"/"ca" all meet the same
     * word. Letters without a decomposition, such as ß, are replaced by hand first.
     */
    private static String fold(String s) {
        // These letters have no canonical decomposition, so NFD would leave them untouched and
        // they are mapped first. ß becomes two letters, so "scheiße" folds to "scheisse".
        String lower = s.toLowerCase(Locale.ROOT).replace("ß", "ss")
                .replace("ł", "l").replace("ı", "i")
                .replace("ø", "o").replace("æ", "ae").replace("œ", "oe").replace("đ", "d");
        // NFD splits an accented letter into its base plus combining marks, which \p{M} then
        // removes, so "está" becomes "esta".
        return Normalizer.normalize(lower, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
    }

    /**
     * The script most letters belong to, or null when no script covers more than half of
     * them or there are too few letters. Any kana makes the text Japanese and any Hangul makes
     * it Korean, since both languages mix in Han characters.
     */
    private static Script dominantScript(String text) {
        int letters = 0;
        Map<Script, Integer> counts = new EnumMap<>(Script.class);
        for (int i = 0; i < text.length(); i++) {
            // Characters outside the Basic Multilingual Plane arrive as surrogate halves, which
            // are not letters, so they are neither counted nor given a script.
            char c = text.charAt(i);
            if (!Character.isLetter(c)) continue;
            letters++;
            Script script = scriptOf(c);
            if (script != null) counts.merge(script, 1, Integer::sum);
        }
        // One kana or Hangul letter among any number of Latin letters is enough, because the
        // majority test below is skipped for both. Only the two-letter minimum still applies.
        if (counts.containsKey(Script.KANA)) return enough(letters) ? Script.KANA : null;
        if (counts.containsKey(Script.HANGUL)) return enough(letters) ? Script.HANGUL : null;

        Script top = null;
        int best = 0;
        for (Map.Entry<Script, Integer> e : counts.entrySet()) {
            if (e.getValue() > best) { best = e.getValue(); top = e.getKey(); }
        }
        // No script covers more than half of the letters.
        if (top == null || best * 2 <= letters) return null;
        return enough(letters) ? top : null;
    }

    private static boolean enough(int letters) {
        return letters >= MIN_SCRIPT_LETTERS;
    }

    private static Script scriptOf(char c) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
        if (block == null) return null;
        // Code points below U+0250, from Basic Latin through Latin Extended-B, are Latin without
        // further block checks.
        if (c < 0x0250) return Script.LATIN;
        if (block == Character.UnicodeBlock.CYRILLIC
                || block == Character.UnicodeBlock.CYRILLIC_SUPPLEMENTARY) return Script.CYRILLIC;
        if (block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS) return Script.HAN;
        if (block == Character.UnicodeBlock.HIRAGANA || block == Character.UnicodeBlock.KATAKANA) return Script.KANA;
        if (block == Character.UnicodeBlock.HANGUL_SYLLABLES || block == Character.UnicodeBlock.HANGUL_JAMO)
            return Script.HANGUL;
        if (block == Character.UnicodeBlock.ARABIC
                || block == Character.UnicodeBlock.ARABIC_SUPPLEMENT) return Script.ARABIC;
        if (block == Character.UnicodeBlock.HEBREW) return Script.HEBREW;
        if (block == Character.UnicodeBlock.GREEK) return Script.GREEK;
        if (block == Character.UnicodeBlock.THAI) return Script.THAI;
        if (block == Character.UnicodeBlock.DEVANAGARI) return Script.DEVANAGARI;
        // Any block not matched above, such as Armenian or Bengali, counts as Latin, so such text
        // goes on to word scoring.
        return Script.LATIN;
    }

    /** The detected language, or null, and the scores to report for the message. */
    public record Verdict(String language, InferenceResult scores) {

        static final Verdict UNKNOWN = new Verdict(null, InferenceResult.EMPTY);

        static Verdict of(String language) {
            return new Verdict(language, InferenceResult.EMPTY);
        }

        static Verdict foreign(String language, double confidence) {
            // Only foreign verdicts carry a score; every other verdict has EMPTY scores.
            return new Verdict(language, InferenceResult.builder().put(Category.LANGUAGE, confidence).build());
        }
    }

    private static Set<String> words(String block) {
        // Trimming removes the text block's leading newline and indent. Set.copyOf keeps one copy
        // of a word repeated within a list rather than failing as Set.of would.
        return Set.copyOf(Arrays.asList(block.trim().split("\\s+")));
    }
}
