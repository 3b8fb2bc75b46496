/*
 * Wraps a native Bopomofo engine: it loads the native libraries, installs dictionary files and a
 * bigram model from the app's assets into no-backup storage, and opens a native handle over them.
 * Each install is verified against SHA-256 hashes from an asset manifest. Installation and native
 * creation run in the constructor under a process-wide lock. Each public operation checks that the
 * handle is open, sends a command or span request through it, and turns the byte-array reply into
 * a Snapshot, SpanCandidates, string or list. close() zeroes the handle, after which every other
 * operation throws.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 離線注音引擎，透過原生 chewing 程式庫運作。
 */
public final class BopomofoEngine implements AutoCloseable {

    /**
     * Subdirectory of no-backup storage that holds the installed dictionary; a different value
     * makes the constructor install into a fresh directory instead of reusing files under the old
     * one.
     */
    private static final String DATA_VERSION = "traditional-phonetic-v4";
    /**
     * Static so that every instance in the process serializes directory creation, file
     * installation and native creation, since all instances write to the same target and temporary
     * file names.
     */
    private static final Object INSTALL_LOCK = new Object();

    /**
     * SpanCandidates upper-cases the third field of each candidate group before valueOf, so
     * "exact" maps to EXACT and any unlisted word throws IllegalArgumentException.
     */
    public enum EdgeClass { EXACT, CORRECTED, COMPLETION, ABBREVIATION, FUZZY, TONE }

    /**
     * Built only from rows that parseSegments has checked to have nine tab fields, read in
     * declaration order; each flag is true only when its field is exactly "1", so "0", "" or
     * "true" all read as false.
     */
    public static final class Segment {
        public final String text;
        public final String rawKeys;
        public final String reading;
        public final int syllableStart;
        public final int syllableEnd;
        public final boolean fromUserSelection;
        public final boolean learnable;
        public final String modelOriginal;
        public final boolean modelChosen;
        private Segment(String[] fields) {
            text = fields[0]; rawKeys = fields[1]; reading = fields[2];
            // A non-numeric field throws NumberFormatException, which escapes the Snapshot
            // constructor.
            syllableStart = Integer.parseInt(fields[3]);
            syllableEnd = Integer.parseInt(fields[4]);
            fromUserSelection = "1".equals(fields[5]); learnable = "1".equals(fields[6]);
            modelOriginal = fields[7]; modelChosen = "1".equals(fields[8]);
        }
    }

    /**
     * Snapshot splits with limit -1, so empty trailing fields still count: "a\tb\t\t\t3" gives
     * five fields with empty reading and phonetic and precedingCharacters 3.
     */
    public static final class Correction {
        public final String before, after, reading, phonetic;
        public final int precedingCharacters;
        private Correction(String[] f) {
            if (f.length != 5) throw new IllegalStateException("Invalid phrase correction");
            before = f[0]; after = f[1]; reading = f[2]; phonetic = f[3];
            precedingCharacters = Integer.parseInt(f[4]);
        }
    }

    public static final class ReadingRow {
        public final String reading;
        public final int group;
        public final List<String> characters;
        public ReadingRow(String reading, int group, List<String> characters) {
            this.reading = reading;
            this.group = group;
            // The characters are copied into a new list and wrapped read-only, so later changes to
            // the caller's list do not show through.
            this.characters = Collections.unmodifiableList(new ArrayList<>(characters));
        }
    }

    public static final class Candidate {
        public final String text;
        public final String reading;
        public final EdgeClass edgeClass;
        public final double score;
        public Candidate(String text, String reading, EdgeClass edgeClass, double score) {
            this.text = text;
            this.reading = reading;
            this.edgeClass = edgeClass;
            this.score = score;
        }
    }

    public static final class SpanCandidates {
        public final String typedFirstSyllable;
        public final List<ReadingRow> readingRows;
        public final List<Candidate> candidates;
        /**
         * Reply layout: r[0] is the typed first syllable, r[1] holds newline-separated reading
         * rows, and each candidate then takes four entries (text, reading, edge class, score). A
         * length of 10 gives (10 - 2) / 4 = 2 candidates; a length of 9 leaves a partial group and
         * is rejected.
         */
        private SpanCandidates(byte[][] r) {
            if (r == null || r.length < 2 || (r.length - 2) % 4 != 0)
                throw new IllegalStateException("Invalid span candidate metadata");
            typedFirstSyllable = decode(r[0]);
            readingRows = parseReadingRows(decode(r[1]));
            ArrayList<Candidate> values = new ArrayList<>();
            for (int i = 2; i < r.length; i += 4)
                values.add(new Candidate(decode(r[i]), decode(r[i + 1]),
                        EdgeClass.valueOf(decode(r[i + 2]).toUpperCase(Locale.ROOT)),
                        Double.parseDouble(decode(r[i + 3]))));
            candidates = Collections.unmodifiableList(values);
        }
    }

    public static final class Snapshot {
        public final String composing, committed, phonetic, rawInput;
        public final boolean hasPreviousPage, hasNextPage, corrected, completing;
        public final List<Segment> segments, committedSegments;
        public final List<Correction> corrections, pendingCorrections;
        public final List<String> rawSyllables, candidates;
        /**
         * The first 13 entries are fixed fields in the order assigned below, and every entry from
         * index 13 onward is a candidate string. A reply of length 16 gives three candidates; a
         * reply of length 13 gives none.
         */
        private Snapshot(byte[][] r) {
            if (r == null || r.length < 13) throw new IllegalStateException("注音引擎回應無效。");
            composing = decode(r[0]); committed = decode(r[1]);
            phonetic = decode(r[2]);
            hasPreviousPage = "1".equals(decode(r[3]));
            hasNextPage = "1".equals(decode(r[4]));
            rawInput = decode(r[5]);
            corrected = "1".equals(decode(r[6])); completing = "1".equals(decode(r[7]));
            segments = parseSegments(decode(r[8]));
            committedSegments = parseSegments(decode(r[9]));
            ArrayList<Correction> corr = new ArrayList<>();
            // split("\n") without a limit drops trailing empty rows, and the isEmpty check skips
            // blank rows in between, so an empty r[10] gives an empty list.
            for (String row : decode(r[10]).split("\n"))
                if (!row.isEmpty()) corr.add(new Correction(row.split("\t", -1)));
            corrections = Collections.unmodifiableList(corr);
            ArrayList<Correction> pending = new ArrayList<>();
            for (String row : decode(r[11]).split("\n"))
                if (!row.isEmpty()) pending.add(new Correction(row.split("\t", -1)));
            pendingCorrections = Collections.unmodifiableList(pending);
            // Unlike the other lists, this split uses limit -1 and keeps trailing empty entries:
            // "a\nb\n" gives three syllables, the last one empty. Only a fully empty string gives
            // an empty list.
            String raw = decode(r[12]);
            rawSyllables = raw.isEmpty() ? Collections.<String>emptyList()
                    : Collections.unmodifiableList(Arrays.asList(raw.split("\n", -1)));
            ArrayList<String> values = new ArrayList<>();
            for (int i = 13; i < r.length; i++) values.add(decode(r[i]));
            candidates = Collections.unmodifiableList(values);
        }
    }

    /**
     * Native engine pointer. Zero means never created or already closed, and requireOpen rejects
     * that. Every public access is under the instance monitor.
     */
    private long handle;
    /**
     * Last value sent to native code. It is null until setNearSound first runs, so the first call
     * always reaches native code.
     */
    private Boolean nearSound;

    public BopomofoEngine(Context context) throws IOException {
        this(context, false);
    }

    public BopomofoEngine(Context context, boolean synchronous) throws IOException {
        Context app = context.getApplicationContext();
        try {
            // Both libraries must load before any native method is called. A missing or
            // incompatible library surfaces as IOException rather than an Error.
            System.loadLibrary("chewing");
            System.loadLibrary("typeless2_chewing");
        } catch (LinkageError e) {
            throw new IOException("無法載入離線注音引擎。", e);
        }
        synchronized (INSTALL_LOCK) {
            File dataDir = new File(app.getNoBackupFilesDir(), DATA_VERSION);
            if (!dataDir.isDirectory() && !dataDir.mkdirs())
                throw new IOException("無法建立注音字典目錄。");
            // The dictionary files must be on disk before nativeCreate opens this directory.
            installDictionary(app.getAssets(), dataDir);
            File userPhrases = new File(dataDir, "unused-userphrases.dat");
            handle = nativeCreate(dataDir.getAbsolutePath().getBytes(StandardCharsets.UTF_8),
                    userPhrases.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
            if (handle == 0) throw new IOException("無法開啟離線注音字典。");
            // Key names from KeyboardLayout.BOPOMOFO_KEYS are sent as a single newline-joined
            // US-ASCII string.
            nativeKeyboardLayout(handle,
                    String.join("\n", KeyboardLayout.BOPOMOFO_KEYS)
                            .getBytes(StandardCharsets.US_ASCII));
            // Command 8 with argument 1 is sent before the bigram model loads; the returned reply
            // is discarded.
            nativeOperate(handle, 8, 1);
            try {
                // If installing or loading the bigram model fails, the native handle is closed and
                // zeroed before rethrowing as IOException.
                File model = installBigram(app);
                nativeBigram(handle, model.getAbsolutePath().getBytes(StandardCharsets.UTF_8),
                        true, false);
            } catch (IOException | RuntimeException e) {
                nativeClose(handle); handle = 0;
                throw new IOException("無法載入 Bigram 模型。", e);
            }
            // Command 5 with argument 1 is sent only for synchronous instances.
            if (synchronous) nativeOperate(handle, 5, 1);
        }
    }

    /**
     * Null replies become empty strings, so an absent field parses as an empty list or a false
     * flag instead of throwing.
     */
    private static String decode(byte[] bytes) { return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8); }

    /**
     * Blank lines are skipped. Every other row must split into exactly nine tab fields, or
     * IllegalStateException is thrown. The result is read-only.
     */
    private static List<Segment> parseSegments(String rows) {
        ArrayList<Segment> values = new ArrayList<>();
        for (String row : rows.split("\n")) {
            if (row.isEmpty()) continue;
            String[] f = row.split("\t", -1);
            if (f.length != 9) throw new IllegalStateException("Invalid phonetic segment");
            values.add(new Segment(f));
        }
        return Collections.unmodifiableList(values);
    }

    /**
     * Column order differs from the ReadingRow constructor: field 0 is the group number, field 1
     * the reading, and fields 2 onward the characters. "2\tr\tx\ty" gives group 2, reading "r" and
     * characters [x, y]; a row with only two fields throws.
     */
    public static List<ReadingRow> parseReadingRows(String rows) {
        ArrayList<ReadingRow> values = new ArrayList<>();
        for (String row : rows.split("\n")) {
            if (row.isEmpty()) continue;
            String[] fields = row.split("\t", -1);
            if (fields.length < 3)
                throw new IllegalStateException("Invalid reading row");
            values.add(new ReadingRow(fields[1], Integer.parseInt(fields[0]),
                    Arrays.asList(fields).subList(2, fields.length)));
        }
        return Collections.unmodifiableList(values);
    }

    /**
     * Common path for command-only calls: snapshot sends 0, process 1, select 2, page 3, reset 4
     * and confirmDisplayed 6, each with its argument as the second value.
     */
    private Snapshot operate(int mode, int candidate) {
        requireOpen();
        return new Snapshot(nativeOperate(handle, mode, candidate));
    }

    public synchronized Snapshot process(int outputKey) { return operate(1, outputKey); }

    /** 候選鍵最多 8 個，每個成本須為非負有限值。 */
    public synchronized Snapshot processTouch(int outputKey, int[] candidateKeys, float[] costs) {
        // The checks run before native code sees the arrays. The arrays must have equal length of
        // at most eight, and every cost must be finite and non-negative. NaN fails isFinite, so
        // {0.5f, NaN} is rejected, as is a ninth key.
        requireOpen();
        if (candidateKeys == null || costs == null || candidateKeys.length != costs.length
                || candidateKeys.length > 8)
            throw new IllegalArgumentException("注音候選鍵與成本數量不符。");
        for (float cost : costs) {
            if (!Float.isFinite(cost) || cost < 0f)
                throw new IllegalArgumentException("注音候選鍵成本無效。");
        }
        return new Snapshot(nativeTouch(handle, outputKey, candidateKeys, costs));
    }
    public synchronized Snapshot select(int index) { return operate(2, index); }
    public synchronized Snapshot page(int direction) { return operate(3, direction); }
    public synchronized Snapshot reset() { return operate(4, 0); }
    public synchronized Snapshot confirmDisplayed() { return operate(6, 0); }
    public synchronized Snapshot snapshot() { return operate(0, 0); }

    public synchronized long createRerankTask() {
        requireOpen();
        // The returned long comes straight from native code; this class keeps no record of it.
        return nativeCreateRerank(handle);
    }

    public synchronized Snapshot applyRerank(long retentionNs) {
        requireOpen();
        // retentionNs is passed unchanged as the native deadline argument.
        return new Snapshot(nativeApplyRerank(handle, retentionNs));
    }

    public synchronized Snapshot clearRerank() {
        requireOpen();
        return new Snapshot(nativeClearRerank(handle));
    }
    /**
     * Uses the same native call as fixSpan and pickSpan. With a null expected text, the reply is
     * read as a flat list of candidate strings rather than as a Snapshot.
     */
    public synchronized List<String> spanCandidates(int start, int end) {
        requireOpen();
        ArrayList<String> values = new ArrayList<>();
        for (byte[] item : nativeSpan(handle, start, end, null, false)) values.add(decode(item));
        return Collections.unmodifiableList(values);
    }

    /**
     * Passes false for the learn flag; pickSpan makes the same call with true. expected must be
     * non-null because getBytes is called on it.
     */
    public synchronized Snapshot fixSpan(int start, int end, String expected) {
        requireOpen();
        return new Snapshot(nativeSpan(handle, start, end,
                expected.getBytes(StandardCharsets.UTF_8), false));
    }

    public synchronized Snapshot fixEngineOriginal(int start, int end) {
        requireOpen();
        // Passes learn = false; pickEngineOriginal sends the same request with true.
        return new Snapshot(nativePickEngineOriginal(handle, start, end, false));
    }

    /**
     * The text is sent as UTF-8 and the Bopomofo as US-ASCII, so any non-ASCII character in
     * bopomofo is replaced by '?' before native code sees it. The learn flag is false here and
     * true in pickSyllable.
     */
    public synchronized Snapshot fixSyllable(int start, String text, String bopomofo) {
        requireOpen();
        return new Snapshot(nativePickSyllable(handle, start, text.getBytes(StandardCharsets.UTF_8),
                bopomofo.getBytes(StandardCharsets.US_ASCII), false));
    }

    public synchronized Snapshot pickSyllable(int start, String text, String bopomofo) {
        requireOpen();
        return new Snapshot(nativePickSyllable(handle, start, text.getBytes(StandardCharsets.UTF_8),
                bopomofo.getBytes(StandardCharsets.US_ASCII), true));
    }

    public synchronized Snapshot pickEngineOriginal(int start, int end) {
        requireOpen();
        return new Snapshot(nativePickEngineOriginal(handle, start, end, true));
    }

    public synchronized Snapshot pickSpan(int start, int end, String expected) {
        requireOpen();
        return new Snapshot(nativeSpan(handle, start, end,
                expected.getBytes(StandardCharsets.UTF_8), true));
    }

    public synchronized SpanCandidates spanCandidateDetails(int start, int end) {
        requireOpen();
        // A malformed reply throws IllegalStateException from the SpanCandidates constructor.
        return new SpanCandidates(nativeSpanDetails(handle, start, end));
    }

    public synchronized String spanReading(int start, int end, String expected) {
        requireOpen();
        // A null native reply comes back as an empty string.
        return decode(nativeSpanReading(handle, start, end,
                expected.getBytes(StandardCharsets.UTF_8)));
    }

    public synchronized String candidateReading(int index) {
        requireOpen();
        return decode(nativeCandidateReading(handle, index));
    }
    public synchronized boolean isLearningEnabled() { requireOpen(); return nativeLearningEnabled(handle); }

    public synchronized Snapshot fixRawSpan(int start, int end) {
        requireOpen();
        return new Snapshot(nativeFixRawSpan(handle, start, end));
    }

    /** 最多保留最後 16 個 Unicode code point。 */
    public synchronized void setContext(String context, boolean learn) {
        requireOpen();
        // Null is treated as empty, so the native side then receives an empty context.
        if (context == null) context = "";
        // Counting code points instead of chars keeps surrogate pairs intact. With 20 code points,
        // the offset is 4 code points and the last 16 are kept.
        int limit = 16, count = context.codePointCount(0, context.length());
        if (count > limit) context = context.substring(context.offsetByCodePoints(0, count - limit));
        // This is the native entry the constructor uses to load the model. With loadTrie false the
        // bytes are context text, and learn is passed as userLearning.
        nativeBigram(handle, context.getBytes(StandardCharsets.UTF_8), false, learn);
    }
    public synchronized void setNearSound(boolean enabled) {
        requireOpen();
        // An unchanged value skips the native call.
        if (nearSound != null && nearSound == enabled) return;
        nativeOperate(handle, 7, enabled ? 1 : 0);
        nearSound = enabled;
    }
    public synchronized List<String> predict(String context) {
        requireOpen();
        // Null or empty context returns an empty list without calling native code.
        if (context == null || context.isEmpty()) return Collections.emptyList();
        int limit = 16, count = context.codePointCount(0, context.length());
        if (count > limit) context = context.substring(context.offsetByCodePoints(0, count - limit));
        byte[][] raw = nativePredict(handle, context.getBytes(StandardCharsets.UTF_8));
        // A null array is an error, whereas null or empty items inside it are decoded to "" and
        // dropped.
        if (raw == null) throw new IllegalStateException("接續候選回應無效。");
        ArrayList<String> out = new ArrayList<>();
        for (byte[] item : raw) {
            String text = decode(item);
            // Keeps native order, drops empty and duplicate strings, and stops adding after six
            // entries.
            if (!text.isEmpty() && !out.contains(text) && out.size() < 6) out.add(text);
        }
        return Collections.unmodifiableList(out);
    }

    public synchronized void setUserPhrases(byte[] binary) {
        requireOpen();
        nativeUserPhrases(handle, binary);
    }

    private void requireOpen() { if (handle == 0) throw new IllegalStateException("注音引擎已關閉。"); }

    /**
     * Idempotent: a second call does nothing. After close, every other public method throws
     * through requireOpen.
     */
    @Override public synchronized void close() { if (handle != 0) { nativeClose(handle); handle = 0; } }

    /**
     * Installs the bigram model at bigram-v1/model.bin and returns it, reusing an existing copy
     * when it already matches the manifest.
     */
    private static File installBigram(Context context) throws IOException {
        try (InputStream input = context.getAssets().open("bigram/manifest.json")) {
            // Reading the manifest is capped at 16384 bytes.
            JSONObject manifest = new JSONObject(new String(readLimited(input, 16384),
                    StandardCharsets.UTF_8));
            String expectedSha = manifest.getString("sha256");
            long expectedBytes = manifest.getLong("bytes");
            // The hash must be 64 lowercase hex digits, which is the form hash() produces. The
            // declared size must be between 20 bytes and 128 MiB (134,217,728 bytes).
            if (!expectedSha.matches("[a-f0-9]{64}") || expectedBytes < 20
                    || expectedBytes > 128L * 1024L * 1024L)
                throw new IOException("Bigram 模型資訊無效。");
            File dir = new File(context.getNoBackupFilesDir(), "bigram-v1");
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("無法建立 Bigram 目錄。");
            File target = new File(dir, "model.bin");
            // An existing model is reused only when both its length and its hash match, so a
            // truncated or stale file is copied again.
            if (target.isFile() && target.length() == expectedBytes
                    && expectedSha.equals(hash(target))) return target;
            File temporary = new File(dir, "model.bin.tmp");
            try {
                try (InputStream source = context.getAssets().open("bigram/model.bin");
                     FileOutputStream out = new FileOutputStream(temporary)) {
                    byte[] buffer = new byte[32 * 1024];
                    long copied = 0;
                    // The copy stops as soon as the running total passes the declared size, so an
                    // oversized asset is never written in full.
                    for (int read; (read = source.read(buffer)) != -1;) {
                        copied += read;
                        if (copied > expectedBytes) throw new IOException("Bigram 模型大小無效。");
                        out.write(buffer, 0, read);
                    }
                    // Syncing before the rename makes the bytes reach disk before the file can
                    // appear under the target name.
                    out.getFD().sync();
                }
                // Checking the length again also catches short copies. The rename happens only
                // after both the length and hash checks pass.
                if (temporary.length() != expectedBytes
                        || !expectedSha.equals(hash(temporary)) || !temporary.renameTo(target))
                    throw new IOException("Bigram 模型校驗失敗。");
            } finally {
                // After a successful rename the temporary file no longer exists; on any failure
                // the partial copy is removed here.
                if (temporary.exists()) temporary.delete();
            }
            return target;
        } catch (JSONException e) {
            throw new IOException("Bigram 模型資訊無效。", e);
        }
    }

    private static void installDictionary(AssetManager assets, File dir) throws IOException {
        try (InputStream manifestInput = assets.open("chewing/manifest.json")) {
            JSONObject manifest = new JSONObject(new String(readLimited(manifestInput, 65536),
                    StandardCharsets.UTF_8));
            JSONArray files = manifest.getJSONArray("files");
            // The manifest must list exactly the names from dictionaryFiles: the count must match
            // and each name must be removed from the set once. Ten entries with one name repeated
            // fail on the second occurrence because remove returns false.
            HashSet<String> expected = new HashSet<>(dictionaryFiles());
            if (files.length() != expected.size())
                throw new IOException("注音字典清單無效。");
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.getJSONObject(i);
                String name = item.getString("name");
                if (!expected.remove(name))
                    throw new IOException("注音字典檔名無效。");
                String sha = item.getString("sha256");
                File target = new File(dir, name);
                // A file whose hash already matches is left in place. Any other file is copied to
                // a temporary file, verified, then renamed over the target.
                if (target.isFile() && sha.equals(hash(target))) continue;
                File temporary = new File(dir, name + ".tmp");
                try {
                    try (InputStream source = assets.open("chewing/" + name);
                         FileOutputStream output = new FileOutputStream(temporary)) {
                        byte[] buffer = new byte[32 * 1024];
                        // Unlike the bigram copy, this loop has no size cap; only the hash check
                        // afterwards guards the content.
                        for (int read; (read = source.read(buffer)) != -1;)
                            output.write(buffer, 0, read);
                        output.getFD().sync();
                    }
                    if (!sha.equals(hash(temporary)))
                        throw new IOException("注音字典校驗失敗。");
                    if (!temporary.renameTo(target))
                        throw new IOException("無法儲存注音字典。");
                } finally {
                    if (temporary.exists()) temporary.delete();
                }
            }
        } catch (JSONException e) {
            throw new IOException("注音字典清單無效。", e);
        }
    }

    /**
     * Returns a new read-only set of the ten file names that the dictionary manifest must list
     * exactly.
     */
    public static Set<String> dictionaryFiles() {
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList("dictionary.dat",
                "index_tree.dat", "pinyin.tab", "swkb.dat", "symbols.dat",
                "phonetic_lexicon.tsv", "mcbopomofo_lexicon.tsv",
                "mcbopomofo_associated.tsv", "conversational_unigrams.tsv",
                "bopomofo_char_readings.tsv")));
    }

    private static byte[] readLimited(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = input.read(buffer)) != -1;) {
            // Throws before the buffer grows past maximum. With a 16384 limit, 16000 bytes already
            // read plus a 4096-byte read gives 20096 and fails.
            if (output.size() + read > maximum) throw new IOException("注音字典清單過大。");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Streams the file through SHA-256 and formats each byte as two lowercase hex digits, so the
     * 32-byte digest becomes 64 characters.
     */
    private static String hash(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[32 * 1024];
                for (int read; (read = input.read(buffer)) != -1;) digest.update(buffer, 0, read);
            }
            StringBuilder value = new StringBuilder();
            for (byte item : digest.digest())
                value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return value.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("無法驗證注音字典。", e);
        }
    }

    /**
     * Every native method takes the handle returned by nativeCreate, which returns zero on
     * failure. Callers encode text as UTF-8, and the key lists and Bopomofo as US-ASCII.
     */
    private static native long nativeCreate(byte[] dictionaryDir, byte[] userPhrasesPath);
    private static native byte[][] nativeOperate(long handle, int command, int argument);
    private static native byte[][] nativeSpan(long handle, int start, int end, byte[] expected, boolean learn);
    private static native byte[][] nativeSpanDetails(long handle, int start, int end);
    private static native byte[][] nativePickEngineOriginal(long handle, int start, int end, boolean learn);
    private static native byte[][] nativePickSyllable(long handle, int start, byte[] text, byte[] bopomofo, boolean learn);
    private static native byte[] nativeSpanReading(long handle, int start, int end, byte[] expected);
    private static native byte[] nativeCandidateReading(long handle, int index);
    private static native byte[][] nativeFixRawSpan(long handle, int start, int end);
    private static native boolean nativeLearningEnabled(long handle);
    private static native void nativeClose(long handle);

    private static native long nativeCreateRerank(long handle);
    private static native byte[][] nativeApplyRerank(long handle, long deadlineMonosecNs);
    private static native byte[][] nativeClearRerank(long handle);
    private static native byte[][] nativeTouch(long handle, int outputKey, int[] candidateKeys, float[] costs);

    private static native void nativeUserPhrases(long handle, byte[] binary);
    private static native void nativeKeyboardLayout(long handle, byte[] keys);
    private static native void nativeBigram(long handle, byte[] path, boolean loadTrie, boolean userLearning);
    private static native byte[][] nativePredict(long handle, byte[] context);

}
