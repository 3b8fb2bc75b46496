/*
 * Field snapshots arrive through open, observe, confirmClear and completeCurrent. Each one is
 * diffed by apply so tracked spans and typed characters follow their text. complete turns the
 * surviving corrections into a Message. A message moves through start, sent, then reviewed or
 * failed, each step logging an event and updating a Review. Only clear() saves by itself, so other
 * changes stay in memory until a caller invokes save(). prune, run at construction and after
 * completeHiddenFields, drops entries older than a day or judged expired by ExpiryPredicate.
 * generation grows when pending work is discarded by clear or forget.
 */
package ai.welratec.typeless2;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows each editor field's text together with the Zhuyin commits and candidate corrections
 * made in it. When the field is cleared, sent or stays hidden, its corrections become a pending
 * Message of before→after pairs for the lexicon review. Reviews and per-field observation logs
 * are kept for the debug panel. The main thread and the lexicon worker both call in, so every
 * method is synchronized. The state is stored as JSON.
 */
final class TypingCorrectionBuffer {
    /**
     * A hidden field is completed by completeHiddenFields once 30 s have passed since hide().
     */
    private static final long HIDDEN_DELAY_MS = 30_000L;
    /**
     * Reviews and observation events older than this are dropped by prune.
     */
    private static final long DAY_MS = 86_400_000L;
    /**
     * A field whose text is longer than this produces no message; only a "length" event is logged.
     */
    private static final int MAX_TEXT = 1000;
    /**
     * The oldest reviews beyond this count are dropped when a new one starts.
     */
    private static final int MAX_REVIEWS = 50;
    /**
     * Per-field event cap; the oldest events go first.
     */
    private static final int MAX_EVENTS = 200;

    static class Unit {
        /**
         * Absolute editor position of the unit's first character.
         */
        int start;
    }

    /** A committed or corrected phrase at an editor position; latest is the text there now. */
    static final class Span extends Unit {
        /**
         * Grown, shrunk or moved by apply as the text around it is edited.
         */
        int length;
        final String reading, phonetic, before, after;
        String latest;
        /** False until a snapshot has been applied after tracking, so the first diff leaves it in place. */
        boolean placed;

        Span(int start, int length, String reading, String phonetic, String before, String after) {
            this.start = start;
            this.length = length;
            this.reading = reading;
            this.phonetic = phonetic;
            this.before = before;
            this.after = after;
            // Starts as the chosen text. complete only keeps the pair while latest still equals
            // after.
            latest = after;
        }
    }

    static final class TypedCharacter extends Unit {
        final String text;
        /**
         * Time displayed() last found this character shown in the editor; 0 when never seen.
         */
        long projectedAt;

        TypedCharacter(int start, String text) {
            this.start = start;
            this.text = text;
        }
    }

    static final class Pair {
        final int start;
        final String before, after, reading, phonetic;

        Pair(int start, String before, String after, String reading, String phonetic) {
            this.start = start;
            this.before = before;
            this.after = after;
            this.reading = reading;
            this.phonetic = phonetic;
        }

        /**
         * Start position and chosen text, for example "12:你好" for after = "你好" at position 12.
         */
        String key() {
            return start + ":" + after;
        }

        /** A person's name that the review gives in full is learned as full and given name only. */
        boolean admitShort(String category, boolean fullNameProposed) {
            // Only the combination of category "person" and a proposed full name returns false;
            // any other case admits the short form.
            return !("person".equals(category) && fullNameProposed);
        }
    }

    static final class Message {
        final String field, text;
        final long time;
        final List<Pair> pairs;
        /** The pairs handed to start(), and the review made for them. */
        List<Pair> sending = new ArrayList<>();
        /**
         * -1 until start() links the message to a review id.
         */
        long review = -1;

        Message(String field, String text, long time, List<Pair> pairs) {
            this.field = field;
            this.text = text;
            this.time = time;
            this.pairs = pairs;
        }
    }

    static final class Verdict {
        final long time;
        final boolean accepted;
        final String note, category, fullText, fullReading, givenText, givenReading;

        Verdict(long time, boolean accepted, String note, String category, String fullText,
                String fullReading, String givenText, String givenReading) {
            this.time = time;
            this.accepted = accepted;
            this.note = note;
            this.category = category;
            this.fullText = fullText;
            this.fullReading = fullReading;
            this.givenText = givenText;
            this.givenReading = givenReading;
        }
    }

    static final class Review {
        final long id, time;
        final String text;
        final List<Pair> pairs;
        /**
         * Volatile because another thread fills these while readers copy history. state moves from
         * "sending" to "reviewed" or "failed", and load falls back to "failed" when it is missing.
         */
        volatile String state = "sending", route = "", payload = "", response = "";
        volatile Map<String, Verdict> results = new LinkedHashMap<>();

        Review(long id, long time, String text, List<Pair> pairs) {
            this.id = id;
            this.time = time;
            this.text = text;
            this.pairs = pairs;
        }
    }

    static final class Field {
        final String key;
        String text;
        /**
         * Absolute editor position of text's first character; text may be only a window of the
         * field.
         */
        int offset;
        /**
         * hiddenAt is 0 while the field is shown.
         */
        long updated, hiddenAt;
        /**
         * Set by armClear and consumed by the next confirmClear, whatever text that call brings.
         */
        boolean armed;
        final List<Span> spans = new ArrayList<>();
        final List<TypedCharacter> typed = new ArrayList<>();

        Field(String key, String text, int offset, long updated) {
            this.key = key;
            this.text = text;
            this.offset = offset;
            this.updated = updated;
        }
    }

    static final class ObservationEvent {
        final String code, detail;
        final long time;

        ObservationEvent(String code, String detail, long time) {
            this.code = code;
            this.detail = detail;
            this.time = time;
        }

        @Override
        public String toString() {
            return time + " " + code + " " + detail;
        }
    }

    static final class FieldLog {
        final String key;
        final List<ObservationEvent> events;

        FieldLog(String key, List<ObservationEvent> events) {
            this.key = key;
            this.events = events;
        }
    }

    private final AtomicFile file;
    private final LongSupplier clock;
    /**
     * Insertion order, which is also the order fields are saved and reloaded in.
     */
    private final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
    private final ArrayList<Message> pending = new ArrayList<>();
    /** Newest first. */
    private final ArrayList<Review> reviews = new ArrayList<>();
    private final LinkedHashMap<String, List<ObservationEvent>> events = new LinkedHashMap<>();
    /**
     * Persisted with the state so a value read before a restart still compares correctly after it.
     */
    private long generation;
    /**
     * Persisted so review ids are not reused after a reload; load raises it to at least 1.
     */
    private long nextId = 1;

    TypingCorrectionBuffer(File file, LongSupplier clock) {
        this.file = new AtomicFile(file);
        this.clock = clock;
        // An unreadable or invalid file leaves the collections cleared. generation and nextId keep
        // whatever load had already set.
        try {
            load(new JSONObject(new String(this.file.readFully(), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException | RuntimeException ignored) {
            // A missing or damaged file starts empty.
            fields.clear();
            pending.clear();
            reviews.clear();
            events.clear();
        }
        prune();
    }

    /**
     * The four parts are joined by newlines, with nulls as empty strings. For example, package
     * "p", id 5, no name and no hint give "p\n5\n\n".
     */
    static String fieldKey(String packageName, int fieldId, String fieldName, String hint) {
        return (packageName == null ? "" : packageName) + "\n" + fieldId + "\n"
                + (fieldName == null ? "" : fieldName) + "\n" + (hint == null ? "" : hint);
    }

    /** True when value stands in windowText at the absolute position start. */
    static boolean textMatchesAt(String windowText, int windowOffset, int start, String value) {
        // Example: window offset 10, window "abcdef", start 12, value "cd" gives index 2, and "cd"
        // is at index 2, so the result is true. A start before the window or a value running past
        // its end gives false.
        int index = start - windowOffset;
        return value != null && index >= 0 && index + value.length() <= windowText.length()
                && windowText.startsWith(value, index);
    }

    long now() {
        return clock.getAsLong();
    }

    /**
     * Callers can compare this with an earlier reading to tell whether pending work was discarded
     * in between.
     */
    synchronized long generation() {
        return generation;
    }

    synchronized void clear() {
        fields.clear();
        pending.clear();
        reviews.clear();
        events.clear();
        generation++;
        save();
    }

    synchronized void open(String key, String text, int offset, boolean preserveSelection) {
        // An unknown key is registered with this snapshot as its baseline and nothing else
        // happens.
        Field field = fields.get(key);
        if (field == null) {
            fields.put(key, new Field(key, text, offset, now()));
            event(key, "opened", text.length() + " 字");
            return;
        }
        field.hiddenAt = 0L;
        event(key, preserveSelection ? "shown" : "restart", text.length() + " 字");
        // A field that comes back empty was sent or cleared while the keyboard was away.
        if (text.isEmpty() && offset == 0 && !field.text.isEmpty()) complete(field, "empty when reopened");
        // complete runs before apply, so the message holds the text as it was before the field
        // emptied, and apply then diffs with no spans left.
        apply(field, text, offset);
    }

    synchronized void hide(String key) {
        Field field = fields.get(key);
        if (field == null) return;
        // Starts the 30 s window measured by completeHiddenFields and hiddenDelay; open() resets
        // it to 0.
        field.hiddenAt = now();
        event(key, "hidden", field.text.length() + " 字");
    }

    synchronized void completeHiddenFields() {
        Iterator<Field> iterator = fields.values().iterator();
        while (iterator.hasNext()) {
            Field field = iterator.next();
            // Example: hidden at 1 000 and now 31 000 makes the difference 30 000, which is due.
            if (field.hiddenAt != 0L && now() - field.hiddenAt >= HIDDEN_DELAY_MS) {
                complete(field, "hidden");
                // Removal goes through the iterator so the map is not modified behind the loop.
                iterator.remove();
            }
        }
        prune();
    }

    synchronized long hiddenDelay() {
        long delay = Long.MAX_VALUE;
        for (Field field : fields.values()) {
            // Time left until the next hidden field is due, never below 0; Long.MAX_VALUE when no
            // field is hidden. Example: hiddenAt 1 000, now 20 000 gives 11 000.
            if (field.hiddenAt != 0L) delay = Math.min(delay, Math.max(0L, field.hiddenAt + HIDDEN_DELAY_MS - now()));
        }
        return delay;
    }

    synchronized String text(String key) {
        Field field = fields.get(key);
        return field == null ? "" : field.text;
    }

    synchronized void armClear(String key) {
        Field field = fields.get(key);
        // An unknown or already empty field is not armed, so a later confirmClear returns false.
        if (field != null && !field.text.isEmpty()) field.armed = true;
    }

    synchronized boolean confirmClear(String key, String text, int offset, String path) {
        Field field = fields.get(key);
        if (field == null || !field.armed) return false;
        // The arm is spent even when the new text is not empty, so one armClear covers only one
        // check.
        field.armed = false;
        if (!text.isEmpty()) return false;
        complete(field, path);
        apply(field, text, offset);
        return true;
    }

    synchronized void completeCurrent(String key, String path) {
        Field field = fields.get(key);
        if (field == null) return;
        complete(field, path);
        apply(field, "", 0);
    }

    synchronized boolean observe(String key, String text, int offset, boolean manualActivity) {
        Field field = fields.get(key);
        if (field == null) {
            fields.put(key, new Field(key, text, offset, now()));
            // A first observation only records the baseline and never completes.
            return false;
        }
        // Deleting by hand down to nothing is an edit, not a sent message.
        boolean completed = !manualActivity && text.isEmpty() && !field.text.isEmpty() && !field.spans.isEmpty();
        // A field with no tracked spans is simply updated, because it would have nothing to
        // report.
        if (completed) complete(field, "emptied");
        apply(field, text, offset);
        return completed;
    }

    synchronized void displayed(String key, int start, int replacedLength, String text) {
        Field field = fields.get(key);
        if (field == null || start < 0) return;
        // Typed characters now shown in the editor are projected; ones the display contradicts go.
        field.typed.removeIf(new RangeOverlapPredicate(start, start + Math.max(replacedLength, text.length()), 0)
                .and(new TypingCorrectionFilter(start, text, 4)));
        for (TypedCharacter character : field.typed) {
            // Only characters whose text stands at their position inside the displayed text get a
            // fresh timestamp.
            if (textMatchesAt(text, start, character.start, character.text)) character.projectedAt = now();
        }
    }

    synchronized void editRange(String key, int start, int end) {
        Field field = fields.get(key);
        if (field != null) field.typed.removeIf(new RangeOverlapPredicate(start, end, 0));
    }

    synchronized void forgetCharacters(String key, int start, int end) {
        Field field = fields.get(key);
        if (field != null) field.typed.removeIf(new RangeOverlapPredicate(start, end, 1));
    }

    synchronized void track(String key, String reading, String phonetic, String before, String after, int cursor) {
        Field field = fields.get(key);
        // cursor is where after begins; an empty after or a negative cursor records nothing.
        if (field == null || cursor < 0 || after.isEmpty()) return;
        int end = cursor + after.length();
        // A later commit or correction over the same text replaces the earlier span.
        field.spans.removeIf(span -> span.start < end && span.start + span.length > cursor);
        field.spans.add(new Span(cursor, after.length(), reading, phonetic, before, after));
        field.updated = now();
        // Identical before and after text is a plain commit rather than a correction.
        boolean commit = before.equals(after);
        event(key, commit ? "commit" : "correction", commit ? after : before + " → " + after);
    }

    synchronized void trackCharacters(String key, String reading, String text, int offset) {
        Field field = fields.get(key);
        if (field == null || offset < 0 || text.isEmpty()) return;
        field.typed.removeIf(new TypingCorrectionFilter(offset, text, 0));
        field.typed.add(new TypedCharacter(offset, text));
    }

    synchronized void event(String key, String code, String detail) {
        List<ObservationEvent> list = events.computeIfAbsent(key, new CollectionMapper(2));
        list.add(new ObservationEvent(code, detail, now()));
        while (list.size() > MAX_EVENTS) list.remove(0);
    }

    synchronized void forget(String key) {
        fields.remove(key);
        events.remove(key);
        // generation moves only when a pending message of this field was actually dropped.
        if (pending.removeIf(new MatchPredicate(key, 1))) generation++;
    }

    synchronized List<Message> pending() {
        // Expired messages are dropped before the copy is taken. The copy lets callers iterate
        // without holding the lock.
        pending.removeIf(new ExpiryPredicate(this, 3));
        return new ArrayList<>(pending);
    }

    synchronized void excluded(Message message, Pair pair, String reason) {
        event(message.field, "excluded", pair.before + " → " + pair.after + "：" + reason);
    }

    /** False, and the message is retired, when it is no longer pending or nothing is left to send. */
    synchronized boolean start(Message message, List<Pair> toSend) {
        // A message no longer pending returns false with no event. A pending one with nothing to
        // send is removed and logs "nothing".
        if (!pending.contains(message) || toSend.isEmpty()) {
            if (pending.remove(message)) event(message.field, "nothing", "無需審核");
            return false;
        }
        Review review = new Review(nextId++, now(), message.text, new ArrayList<>(toSend));
        // Newest reviews go to the front, and the oldest are trimmed off the end past MAX_REVIEWS.
        reviews.add(0, review);
        while (reviews.size() > MAX_REVIEWS) reviews.remove(reviews.size() - 1);
        // The message shares the review's copy of the pairs, not the caller's list.
        message.sending = review.pairs;
        message.review = review.id;
        return true;
    }

    synchronized void sent(Message message, String route, String payload) {
        // The review may already have been trimmed or pruned. The message is still logged and, in
        // reviewed(), removed.
        Review review = review(message);
        if (review != null) {
            review.route = route;
            review.payload = payload;
        }
        event(message.field, "sent", route);
    }

    synchronized void reviewed(Message message, Map<String, Verdict> results, String response) {
        Review review = review(message);
        int accepted = 0;
        for (Verdict verdict : results.values()) if (verdict.accepted) accepted++;
        if (review != null) {
            review.results = new LinkedHashMap<>(results);
            review.response = response;
            review.state = "reviewed";
        }
        // Once a reply arrives the message leaves pending whatever the verdicts were.
        pending.remove(message);
        event(message.field, "reply", accepted + " / " + results.size());
    }

    /** A request the server may have taken is not sent again; any other failure stays pending. */
    synchronized void failed(Message message, boolean mayHaveBeenAccepted) {
        Review review = review(message);
        if (review != null) review.state = "failed";
        if (mayHaveBeenAccepted) pending.remove(message);
        event(message.field, "failed", mayHaveBeenAccepted ? "可能已送達" : "稍後重試");
    }

    synchronized List<Review> history() {
        return new ArrayList<>(reviews);
    }

    /** Most recently active field first, each with its events oldest first. */
    synchronized List<FieldLog> logs() {
        ArrayList<FieldLog> result = new ArrayList<>();
        for (Map.Entry<String, List<ObservationEvent>> entry : events.entrySet()) {
            if (!entry.getValue().isEmpty()) result.add(new FieldLog(entry.getKey(), new ArrayList<>(entry.getValue())));
        }
        // Each log is sorted by its last event's time, newest first; the filter above guarantees
        // every list has at least one event.
        result.sort(Comparator.comparingLong(log -> -log.events.get(log.events.size() - 1).time));
        return result;
    }

    /** Nothing marks unseen activity, so there is nothing to acknowledge. */
    void acknowledgeActivity() {
    }

    /**
     * AtomicFile writes to a new file and replaces the old one only on finishWrite. On failure
     * failWrite discards the partial write, the state stays in memory and the error is not
     * reported.
     */
    synchronized void save() {
        FileOutputStream output = null;
        try {
            byte[] bytes = toJson().toString().getBytes(StandardCharsets.UTF_8);
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (IOException | JSONException ignored) {
            if (output != null) file.failWrite(output);
        }
    }

    private Review review(Message message) {
        // Message and review are matched by id; null when the review has been trimmed, pruned or
        // never started.
        for (Review review : reviews) if (review.id == message.review) return review;
        return null;
    }

    /** Turns the field's corrections that still read as chosen into a pending message. */
    private void complete(Field field, String path) {
        field.spans.sort(Comparator.comparingInt(new SpeechEditOffsetFunction(2)));
        ArrayList<Pair> pairs = new ArrayList<>();
        for (Span span : field.spans) {
            Pair pair = new Pair(span.start, span.before, span.after, span.reading, span.phonetic);
            // A pair is kept only while the editor still reads its chosen text at the span and
            // SwitchPredicate(0) accepts it.
            if (span.after.equals(span.latest) && new SwitchPredicate(0).test(pair)) pairs.add(pair);
        }
        // Only one of three outcomes applies: no pairs logs "nothing", over-long text logs
        // "length", and otherwise a message is queued.
        if (pairs.isEmpty()) {
            event(field.key, "nothing", path);
        } else if (field.text.length() > MAX_TEXT) {
            event(field.key, "length", field.text.length() + " 字");
        } else {
            pending.add(new Message(field.key, field.text, now(), pairs));
            event(field.key, "complete", path + " · " + pairs.size());
        }
        // Tracking restarts after every completion, whichever outcome was taken.
        field.spans.clear();
        field.typed.clear();
        field.armed = false;
    }

    /**
     * Moves spans and typed characters past the edited part of the text, resizes spans the edit
     * touched and rereads their latest text; empty spans and stale characters go.
     */
    private void apply(Field field, String text, int offset) {
        String old = field.text;
        // Positions are remapped only when the window did not move and the text changed. A new
        // offset keeps spans where they are and only rereads them below.
        if (field.offset == offset && !old.equals(text)) {
            // Example: old "abcdef" and new "abXYef" at offset 0 give prefix 2 and suffix 2, so
            // changeStart 2, oldEnd 4, newEnd 4 and delta 0.
            int prefix = 0;
            while (prefix < old.length() && prefix < text.length() && old.charAt(prefix) == text.charAt(prefix)) prefix++;
            int suffix = 0;
            // The suffix is capped at what is left after the prefix, so the two never overlap. For
            // "abcd" becoming "abXcd" this gives prefix 2, suffix 2 and delta 1.
            while (suffix < old.length() - prefix && suffix < text.length() - prefix
                    && old.charAt(old.length() - 1 - suffix) == text.charAt(text.length() - 1 - suffix)) suffix++;
            int changeStart = offset + prefix, oldEnd = offset + old.length() - suffix, newEnd = offset + text.length() - suffix;
            int delta = newEnd - oldEnd;
            for (Span span : field.spans) {
                // A span tracked since the last snapshot already sits at its current position and
                // must not be shifted by this older diff.
                if (!span.placed) continue;
                int end = span.start + span.length;
                // A start before the change stays, one at or after oldEnd shifts by delta, and one
                // inside collapses to changeStart. Ends map the same way, and inside ends go to
                // newEnd. Example: a span from 3 to 5 over the change above becomes 2 to 5, length
                // 3.
                span.start = span.start < changeStart ? span.start : span.start >= oldEnd ? span.start + delta : changeStart;
                end = end <= changeStart ? end : end >= oldEnd ? end + delta : newEnd;
                span.length = end - span.start;
            }
            // Characters inside or before the changed part keep their start. Only those at or
            // after oldEnd shift.
            for (TypedCharacter character : field.typed) if (character.start >= oldEnd) character.start += delta;
        }
        field.text = text;
        field.offset = offset;
        field.updated = now();
        for (Span span : field.spans) {
            // From here on, every span takes part in the next diff.
            span.placed = true;
            if (span.length > 0 && new TypingCorrectionFilter(offset, text, 2).test(span)
                    && new TypingCorrectionFilter(offset, text, 3).test(span)) {
                // latest is read from the window relative to offset, and only for non-empty spans
                // that both filters accept.
                span.latest = text.substring(span.start - offset, span.start - offset + span.length);
            }
        }
        field.spans.removeIf(new SwitchPredicate(2));
        field.typed.removeIf(new TypingCorrectionFilter(offset, text, 1));
    }

    private void prune() {
        fields.values().removeIf(new ExpiryPredicate(this, 0));
        pending.removeIf(new ExpiryPredicate(this, 3));
        // Reviews older than one day are removed, whatever their state.
        reviews.removeIf(review -> now() - review.time > DAY_MS);
        for (List<ObservationEvent> list : events.values()) list.removeIf(event -> now() - event.time > DAY_MS);
        // Fields whose events all expired lose their log entry entirely.
        events.values().removeIf(List::isEmpty);
    }

    private JSONObject toJson() throws JSONException {
        JSONArray fieldList = new JSONArray();
        for (Field field : fields.values()) {
            JSONArray spans = new JSONArray();
            for (Span span : field.spans) {
                spans.put(new JSONObject().put("start", span.start).put("length", span.length).put("reading", span.reading)
                        .put("phonetic", span.phonetic).put("before", span.before).put("after", span.after)
                        .put("latest", span.latest).put("placed", span.placed));
            }
            JSONArray typed = new JSONArray();
            for (TypedCharacter character : field.typed) {
                typed.put(new JSONObject().put("start", character.start).put("text", character.text)
                        .put("projected", character.projectedAt));
            }
            fieldList.put(new JSONObject().put("key", field.key).put("text", field.text).put("offset", field.offset)
                    .put("updated", field.updated).put("hidden", field.hiddenAt).put("armed", field.armed)
                    .put("spans", spans).put("typed", typed));
        }
        JSONArray messages = new JSONArray();
        for (Message message : pending) {
            messages.put(new JSONObject().put("field", message.field).put("text", message.text)
                    .put("time", message.time).put("pairs", pairs(message.pairs))
                    .put("sending", pairs(message.sending)).put("review", message.review));
        }
        JSONArray history = new JSONArray();
        for (Review review : reviews) {
            JSONObject results = new JSONObject();
            for (Map.Entry<String, Verdict> entry : review.results.entrySet()) {
                Verdict verdict = entry.getValue();
                results.put(entry.getKey(), new JSONObject().put("time", verdict.time).put("accepted", verdict.accepted)
                        .put("note", verdict.note).put("category", verdict.category).put("full", verdict.fullText)
                        .put("full_reading", verdict.fullReading).put("given", verdict.givenText)
                        .put("given_reading", verdict.givenReading));
            }
            history.put(new JSONObject().put("id", review.id).put("time", review.time).put("text", review.text)
                    .put("pairs", pairs(review.pairs)).put("state", review.state).put("route", review.route)
                    .put("payload", review.payload).put("response", review.response).put("results", results));
        }
        JSONObject logs = new JSONObject();
        for (Map.Entry<String, List<ObservationEvent>> entry : events.entrySet()) {
            JSONArray list = new JSONArray();
            for (ObservationEvent event : entry.getValue()) {
                list.put(new JSONObject().put("code", event.code).put("detail", event.detail).put("time", event.time));
            }
            logs.put(entry.getKey(), list);
        }
        return new JSONObject().put("generation", generation).put("next", nextId).put("fields", fieldList)
                .put("pending", messages).put("reviews", history).put("logs", logs);
    }

    private static JSONArray pairs(List<Pair> pairs) throws JSONException {
        JSONArray list = new JSONArray();
        for (Pair pair : pairs) {
            list.put(new JSONObject().put("start", pair.start).put("before", pair.before).put("after", pair.after)
                    .put("reading", pair.reading).put("phonetic", pair.phonetic));
        }
        return list;
    }

    private static List<Pair> pairs(JSONArray list) throws JSONException {
        ArrayList<Pair> pairs = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            pairs.add(new Pair(item.getInt("start"), item.getString("before"), item.getString("after"),
                    item.getString("reading"), item.optString("phonetic")));
        }
        return pairs;
    }

    private void load(JSONObject state) throws JSONException {
        generation = state.optLong("generation");
        // A stored value below 1, or none, restarts ids at 1.
        nextId = Math.max(1L, state.optLong("next", 1L));
        JSONArray fieldList = state.optJSONArray("fields");
        for (int i = 0; fieldList != null && i < fieldList.length(); i++) {
            JSONObject item = fieldList.getJSONObject(i);
            Field field = new Field(item.getString("key"), item.getString("text"), item.getInt("offset"), item.getLong("updated"));
            field.hiddenAt = item.optLong("hidden");
            field.armed = item.optBoolean("armed");
            JSONArray spans = item.optJSONArray("spans");
            for (int j = 0; spans != null && j < spans.length(); j++) {
                JSONObject value = spans.getJSONObject(j);
                Span span = new Span(value.getInt("start"), value.getInt("length"), value.getString("reading"),
                        value.optString("phonetic"), value.getString("before"), value.getString("after"));
                // Older entries without latest or placed fall back to after and to false.
                span.latest = value.optString("latest", span.after);
                span.placed = value.optBoolean("placed");
                field.spans.add(span);
            }
            JSONArray typed = item.optJSONArray("typed");
            for (int j = 0; typed != null && j < typed.length(); j++) {
                JSONObject value = typed.getJSONObject(j);
                TypedCharacter character = new TypedCharacter(value.getInt("start"), value.getString("text"));
                character.projectedAt = value.optLong("projected");
                field.typed.add(character);
            }
            fields.put(field.key, field);
        }
        JSONArray messages = state.optJSONArray("pending");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject item = messages.getJSONObject(i);
            Message message = new Message(item.getString("field"), item.getString("text"),
                    item.getLong("time"), pairs(item.optJSONArray("pairs")));
            message.sending = pairs(item.optJSONArray("sending"));
            // A missing review id means no review was started, matching the -1 a new Message
            // starts with.
            message.review = item.optLong("review", -1L);
            pending.add(message);
        }
        JSONArray history = state.optJSONArray("reviews");
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject item = history.getJSONObject(i);
            Review review = new Review(item.getLong("id"), item.getLong("time"), item.getString("text"), pairs(item.optJSONArray("pairs")));
            // A review stored without a state is treated as failed.
            review.state = item.optString("state", "failed");
            review.route = item.optString("route");
            review.payload = item.optString("payload");
            review.response = item.optString("response");
            JSONObject results = item.optJSONObject("results");
            LinkedHashMap<String, Verdict> verdicts = new LinkedHashMap<>();
            for (Iterator<String> keys = results == null ? null : results.keys(); keys != null && keys.hasNext(); ) {
                String key = keys.next();
                JSONObject value = results.getJSONObject(key);
                verdicts.put(key, new Verdict(value.getLong("time"), value.getBoolean("accepted"), value.optString("note"),
                        value.optString("category"), value.optString("full"), value.optString("full_reading"),
                        value.optString("given"), value.optString("given_reading")));
            }
            review.results = verdicts;
            reviews.add(review);
        }
        JSONObject logs = state.optJSONObject("logs");
        for (Iterator<String> keys = logs == null ? null : logs.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            JSONArray list = logs.getJSONArray(key);
            for (int j = 0; j < list.length(); j++) {
                JSONObject value = list.getJSONObject(j);
                // Each stored event list is rebuilt in file order, so the oldest-first order of
                // the saved log is kept.
                events.computeIfAbsent(key, new CollectionMapper(2))
                        .add(new ObservationEvent(value.getString("code"), value.optString("detail"), value.getLong("time")));
            }
        }
    }
}
