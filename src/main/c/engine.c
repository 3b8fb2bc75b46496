/*
 * BopomofoEngine's natives. The composition is kept here as syllables of standard (Dachen) ASCII
 * keys; libchewing converts each run of syllables to text, serves the dictionary (the candidates
 * of any span), and tells which syllables exist. On top of its conversion this layer applies the
 * user's picks, the learned user phrases, the bigram context model and the reranker's override,
 * and answers in the byte[][] layouts BopomofoEngine parses.
 */
#include "native.h"

#include <chewing.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_SYLLABLES 32
#define MAX_FIXES (MAX_SYLLABLES * 2)
#define MAX_PHRASE 8
#define PAGE 10
#define ROW_LIMIT 80

static const char PHONETIC_KEYS[] = "1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-";
static const char *const PHONETIC_SYMBOLS[] = {
    "ㄅ", "ㄆ", "ㄇ", "ㄈ", "ㄉ", "ㄊ", "ㄋ", "ㄌ", "ㄍ", "ㄎ", "ㄏ", "ㄐ", "ㄑ", "ㄒ", "ㄓ", "ㄔ", "ㄕ", "ㄖ",
    "ㄗ", "ㄘ", "ㄙ", "ㄧ", "ㄨ", "ㄩ", "ㄚ", "ㄛ", "ㄜ", "ㄝ", "ㄞ", "ㄟ", "ㄠ", "ㄡ", "ㄢ", "ㄣ", "ㄤ", "ㄥ", "ㄦ"};
static const char INITIALS[] = "1qaz2wsxedcrfv5tgbyhn";
static const char MEDIALS[] = "ujm";
static const char FINALS[] = "8ik,9ol.0p;/-";
static const char TONES[] = " 6347";
static const char *const TONE_MARKS[] = {"ˉ", "ˊ", "ˇ", "ˋ", "˙"};
/* Near sounds: ㄓㄗ ㄔㄘ ㄕㄙ ㄋㄌ ㄈㄏ among initials, ㄣㄥ ㄢㄤ among finals. */
static const char NEAR_INITIALS[] = "5ytsgnsxzc";
static const char NEAR_FINALS[] = "p/0;";

typedef struct { char ini, med, fin, tone; } Syl;

typedef struct {
    Syl typed, eff;
    int corrected, valid;
} Syllable;

typedef struct {
    int start, end;
    char *text;
    int user, raw;
} Fix;

typedef struct {
    int start, end;
    char *text, *original;
    int user, fixed, learnable;
} Segment;

typedef struct {
    char **keys;
    int *values;
    int capacity, count;
} Index;

typedef struct {
    char *key, *value;
    double score;
    int next;
} Entry;

typedef struct {
    Entry *items;
    int count, capacity;
    Index heads;
} Table;

typedef struct {
    char *text, *reading;
    double score, extra;
    const char *edge;
    int rank;
} Scored;

typedef struct {
    ChewingContext *conv, *look;
    char layout[128];
    Syllable syl[MAX_SYLLABLES + 1];
    int count;
    Syl pending;
    int pending_corrected;
    Fix fixes[MAX_FIXES];
    int fix_count;
    Fix overrides[MAX_SYLLABLES];
    int override_count;
    Segment segs[MAX_SYLLABLES];
    int seg_count;
    Text committed, committed_rows;
    int page, near_sound, learning;
    char *context;
    Table phrases, bigrams, associated;
    Index left_totals;
    double *totals;
    int total_count;
    Index cache;
    Strings **lists;
    int list_count;
    jlong rerank_task;
} Engine;

/* ---- UTF-8 ---- */

static int cp_count(const char *s) {
    int n = 0;
    for (; *s; s++) if ((*s & 0xC0) != 0x80) n++;
    return n;
}

static const char *cp_skip(const char *s, int n) {
    while (*s && n > 0) {
        s++;
        while ((*s & 0xC0) == 0x80) s++;
        n--;
    }
    return s;
}

static unsigned decode_cp(const char **s) {
    const unsigned char *p = (const unsigned char *) *s;
    unsigned c = *p++;
    int extra = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
    if (extra) c &= 0x3F >> extra;
    while (extra-- > 0 && (*p & 0xC0) == 0x80) c = (c << 6) | (*p++ & 0x3F);
    *s = (const char *) p;
    return c;
}

static int all_han(const char *s) {
    if (!*s) return 0;
    while (*s) {
        unsigned c = decode_cp(&s);
        if (!((c >= 0x3400 && c <= 0x4DBF) || (c >= 0x4E00 && c <= 0x9FFF) || (c >= 0xF900 && c <= 0xFAFF)
                || (c >= 0x20000 && c <= 0x3134F))) return 0;
    }
    return 1;
}

/* The last code points of s, at most n of them. */
static const char *cp_tail(const char *s, int n) {
    int total = cp_count(s);
    return total <= n ? s : cp_skip(s, total - n);
}

/* ---- string index (open addressing) and tables of keyed entries ---- */

static unsigned hash(const char *s) {
    unsigned h = 2166136261u;
    for (; *s; s++) h = (h ^ (unsigned char) *s) * 16777619u;
    return h;
}

static int index_get(const Index *index, const char *key) {
    if (!index->capacity) return -1;
    for (unsigned i = hash(key) & (index->capacity - 1);; i = (i + 1) & (index->capacity - 1)) {
        if (!index->keys[i]) return -1;
        if (strcmp(index->keys[i], key) == 0) return index->values[i];
    }
}

static void index_put(Index *index, const char *key, int value) {
    if ((index->count + 1) * 2 > index->capacity) {
        Index grown = {calloc(index->capacity ? index->capacity * 2 : 64, sizeof(char *)), NULL,
                index->capacity ? index->capacity * 2 : 64, 0};
        grown.values = calloc(grown.capacity, sizeof(int));
        for (int i = 0; i < index->capacity; i++)
            if (index->keys[i]) {
                unsigned j = hash(index->keys[i]) & (grown.capacity - 1);
                while (grown.keys[j]) j = (j + 1) & (grown.capacity - 1);
                grown.keys[j] = index->keys[i];
                grown.values[j] = index->values[i];
                grown.count++;
            }
        free(index->keys);
        free(index->values);
        *index = grown;
    }
    unsigned i = hash(key) & (index->capacity - 1);
    while (index->keys[i] && strcmp(index->keys[i], key) != 0) i = (i + 1) & (index->capacity - 1);
    if (!index->keys[i]) {
        index->keys[i] = strdup(key);
        index->count++;
    }
    index->values[i] = value;
}

static void index_free(Index *index) {
    for (int i = 0; i < index->capacity; i++) free(index->keys[i]);
    free(index->keys);
    free(index->values);
    memset(index, 0, sizeof *index);
}

/* Adds score to the entry (key, value), creating it when missing. */
static void table_add(Table *table, const char *key, const char *value, double score) {
    int head = index_get(&table->heads, key);
    for (int i = head; i >= 0; i = table->items[i].next)
        if (strcmp(table->items[i].value, value) == 0) {
            table->items[i].score += score;
            return;
        }
    if (table->count == table->capacity) {
        table->capacity = table->capacity ? table->capacity * 2 : 64;
        table->items = realloc(table->items, sizeof(Entry) * table->capacity);
    }
    Entry *entry = &table->items[table->count];
    entry->key = strdup(key);
    entry->value = strdup(value);
    entry->score = score;
    entry->next = head;
    index_put(&table->heads, key, table->count++);
}

static const Entry *table_find(const Table *table, const char *key, const char *value) {
    for (int i = index_get(&table->heads, key); i >= 0; i = table->items[i].next)
        if (strcmp(table->items[i].value, value) == 0) return &table->items[i];
    return NULL;
}

static void table_free(Table *table) {
    for (int i = 0; i < table->count; i++) {
        free(table->items[i].key);
        free(table->items[i].value);
    }
    free(table->items);
    index_free(&table->heads);
    memset(table, 0, sizeof *table);
}

/* Loads "key TAB value TAB score" lines ('#' lines skipped) into the table. */
static int table_load(Table *table, const char *path, int columns) {
    FILE *file = fopen(path, "r");
    if (!file) return 0;
    char line[1024];
    while (fgets(line, sizeof line, file)) {
        line[strcspn(line, "\r\n")] = 0;
        if (!line[0] || line[0] == '#') continue;
        char *second = strchr(line, '\t');
        if (!second) continue;
        *second++ = 0;
        char *third = columns == 3 ? strchr(second, '\t') : NULL;
        if (columns == 3) {
            if (!third) continue;
            *third++ = 0;
        }
        table_add(table, line, columns == 3 ? second : "", atof(columns == 3 ? third : second));
    }
    fclose(file);
    return 1;
}

/* ---- syllables ---- */

static int class_of(char key) {
    if (!key) return -1;
    if (strchr(INITIALS, key)) return 0;
    if (strchr(MEDIALS, key)) return 1;
    if (strchr(FINALS, key)) return 2;
    if (strchr(TONES, key)) return 3;
    return -1;
}

static char *slot(Syl *s, int cls) { return cls == 0 ? &s->ini : cls == 1 ? &s->med : cls == 2 ? &s->fin : &s->tone; }

static int syl_empty(Syl s) { return !s.ini && !s.med && !s.fin; }

static void syl_keys(Syl s, char out[6]) {
    int n = 0;
    if (s.ini) out[n++] = s.ini;
    if (s.med) out[n++] = s.med;
    if (s.fin) out[n++] = s.fin;
    if (s.tone) out[n++] = s.tone;
    out[n] = 0;
}

static int syl_equal(Syl a, Syl b) { return a.ini == b.ini && a.med == b.med && a.fin == b.fin && a.tone == b.tone; }

/* "keys:tone" with tone 1 to 5. */
static void syl_reading(Syl s, Text *out) {
    Syl toneless = s;
    toneless.tone = 0;
    char keys[6];
    syl_keys(toneless, keys);
    text_add(out, keys);
    text_addf(out, ":%d", s.tone ? (int) (strchr(TONES, s.tone) - TONES) + 1 : 1);
}

static void syl_zhuyin(Syl s, Text *out, int first_tone_mark) {
    char keys[6];
    syl_keys(s, keys);
    for (char *k = keys; *k; k++) {
        if (class_of(*k) == 3) {
            if (*k != ' ' || first_tone_mark) text_add(out, TONE_MARKS[strchr(TONES, *k) - TONES]);
        } else text_add(out, PHONETIC_SYMBOLS[strchr(PHONETIC_KEYS, *k) - PHONETIC_KEYS]);
    }
}

/* Parses one "keys:tone" syllable. */
static int parse_syllable(const char *reading, Syl *out) {
    memset(out, 0, sizeof *out);
    const char *colon = strrchr(reading, ':');
    if (!colon || colon == reading || colon[1] < '1' || colon[1] > '5' || colon[2]) return 0;
    for (const char *k = reading; k < colon; k++) {
        int cls = class_of(*k);
        if (cls < 0 || cls == 3) return 0;
        *slot(out, cls) = *k;
    }
    out->tone = TONES[colon[1] - '1'];
    return 1;
}

static void feed(ChewingContext *ctx, Syl s) {
    if (s.ini) chewing_handle_Default(ctx, s.ini);
    if (s.med) chewing_handle_Default(ctx, s.med);
    if (s.fin) chewing_handle_Default(ctx, s.fin);
    if (s.tone == ' ') chewing_handle_Space(ctx);
    else chewing_handle_Default(ctx, s.tone);
}

/* Every syllable the dictionary holds, found once per process by asking libchewing. */
static Syl *valid_syllables;
static int valid_count = -1;
static pthread_mutex_t valid_lock = PTHREAD_MUTEX_INITIALIZER;

static void prepare_syllables(Engine *e) {
    pthread_mutex_lock(&valid_lock);
    if (valid_count < 0) {
        int capacity = 2048, n = 0;
        valid_syllables = malloc(sizeof(Syl) * capacity);
        static const char *const parts[3] = {INITIALS, MEDIALS, FINALS};
        for (int i = -1; i < (int) strlen(parts[0]); i++)
            for (int m = -1; m < (int) strlen(parts[1]); m++)
                for (int f = -1; f < (int) strlen(parts[2]); f++) {
                    if (i < 0 && m < 0 && f < 0) continue;
                    for (int t = 0; TONES[t]; t++) {
                        Syl s = {i < 0 ? 0 : parts[0][i], m < 0 ? 0 : parts[1][m], f < 0 ? 0 : parts[2][f], TONES[t]};
                        chewing_Reset(e->look);
                        feed(e->look, s);
                        if (chewing_buffer_Len(e->look) != 1) continue;
                        if (n == capacity) valid_syllables = realloc(valid_syllables, sizeof(Syl) * (capacity *= 2));
                        valid_syllables[n++] = s;
                    }
                }
        chewing_Reset(e->look);
        valid_count = n;
    }
    pthread_mutex_unlock(&valid_lock);
}

static int syl_valid(Engine *e, Syl s) {
    prepare_syllables(e);
    for (int i = 0; i < valid_count; i++) if (syl_equal(valid_syllables[i], s)) return 1;
    return 0;
}

/* True when some syllable of the dictionary has every phoneme the partial syllable has. */
static int prefix_valid(Engine *e, Syl p) {
    prepare_syllables(e);
    for (int i = 0; i < valid_count; i++) {
        Syl v = valid_syllables[i];
        if ((!p.ini || v.ini == p.ini) && (!p.med || v.med == p.med) && (!p.fin || v.fin == p.fin)) return 1;
    }
    return 0;
}

/* ---- dictionary through libchewing ---- */

static int utf8_length_equals(const char *s, int n) { return cp_count(s) == n; }

/* Chewing's candidates (its own order, most frequent first) for phrases covering exactly the
 * given syllables. Cached by their keys. */
static const Strings *lookup_syls(Engine *e, const Syl *syls, int n) {
    static const Strings none = {0};
    if (n <= 0 || n > MAX_SYLLABLES) return &none;
    Text key = {0};
    for (int i = 0; i < n; i++) {
        char keys[6];
        syl_keys(syls[i], keys);
        text_add(&key, keys);
        text_add(&key, "|");
    }
    int found = index_get(&e->cache, text_str(&key));
    if (found >= 0) {
        text_free(&key);
        return e->lists[found];
    }
    if (e->list_count % 256 == 0) e->lists = realloc(e->lists, sizeof(Strings *) * (e->list_count + 256));
    Strings *list = e->lists[e->list_count] = calloc(1, sizeof(Strings));
    ChewingContext *ctx = e->look;
    chewing_Reset(ctx);
    for (int i = 0; i < n; i++) feed(ctx, syls[i]);
    if (chewing_buffer_Len(ctx) == n) {
        chewing_handle_Home(ctx);
        if (chewing_cand_open(ctx) == 0) {
            chewing_cand_list_first(ctx);
            do {
                int total = chewing_cand_TotalChoice(ctx);
                if (total > 0 && utf8_length_equals(chewing_cand_string_by_index_static(ctx, 0), n)) {
                    for (int i = 0; i < total; i++) strings_add(list, chewing_cand_string_by_index_static(ctx, i));
                    break;
                }
            } while (chewing_cand_list_next(ctx) == 0);
            chewing_cand_close(ctx);
        }
    }
    chewing_Reset(ctx);
    index_put(&e->cache, text_str(&key), e->list_count++);
    text_free(&key);
    return list;
}

/* Empties the cache when it grew large; only called where no looked-up list is held. */
static void cache_trim(Engine *e, int limit) {
    if (e->list_count < limit) return;
    for (int i = 0; i < e->list_count; i++) {
        strings_free(e->lists[i]);
        free(e->lists[i]);
    }
    e->list_count = 0;
    index_free(&e->cache);
}

static const Strings *lookup(Engine *e, int start, int end) {
    Syl syls[MAX_SYLLABLES];
    for (int i = start; i < end; i++) syls[i - start] = e->syl[i].eff;
    return lookup_syls(e, syls, end - start);
}

static int contains(const Strings *list, const char *text) {
    for (int i = 0; i < list->count; i++) if (strcmp(list->items[i], text) == 0) return 1;
    return 0;
}

static void span_reading(Engine *e, int start, int end, Text *out) {
    for (int i = start; i < end; i++) {
        if (i > start) text_add(out, ",");
        syl_reading(e->syl[i].eff, out);
    }
}

/* ---- scoring: chewing's order, learned user phrases and the bigram model ---- */

static double user_score(Engine *e, const char *reading, const char *word) {
    const Entry *entry = table_find(&e->phrases, reading, word);
    return entry ? entry->score : 0;
}

/* The longest tail of the text (at most four characters) that the bigram model knows as a left
 * word, or NULL. */
static const char *bigram_left(Engine *e, const char *text) {
    if (!text || !*text) return NULL;
    for (int n = 4; n >= 1; n--) {
        const char *tail = cp_tail(text, n);
        if (cp_count(tail) == n && index_get(&e->left_totals, tail) >= 0) return tail;
    }
    return NULL;
}

static double bigram_probability(Engine *e, const char *left_text, const char *word) {
    const char *left = bigram_left(e, left_text);
    if (!left) return 0;
    const Entry *entry = table_find(&e->bigrams, left, word);
    return entry ? entry->score / e->totals[index_get(&e->left_totals, left)] : 0;
}

static double bigram_bonus(Engine *e, const char *left, const char *word) {
    if (!e->learning) return 0;
    double p = bigram_probability(e, left, word);
    return p > 0 ? fmax(0.5, 8 + log(p)) : 0;
}

static int compare_scored(const void *a, const void *b) {
    const Scored *x = a, *y = b;
    return x->score < y->score ? 1 : x->score > y->score ? -1 : x->rank - y->rank;
}

static void scored_free(Scored *list, int n) {
    for (int i = 0; i < n; i++) {
        free(list[i].text);
        free(list[i].reading);
    }
    free(list);
}

/* Near-sound variants of a syllable that the dictionary holds. */
static int near_sounds(Engine *e, Syl s, Syl out[3]) {
    int n = 0;
    const char *ini = s.ini ? strchr(NEAR_INITIALS, s.ini) : NULL;
    const char *fin = s.fin ? strchr(NEAR_FINALS, s.fin) : NULL;
    char ini_swap = ini ? NEAR_INITIALS[(ini - NEAR_INITIALS) ^ 1] : 0;
    char fin_swap = fin ? NEAR_FINALS[(fin - NEAR_FINALS) ^ 1] : 0;
    Syl variants[3] = {s, s, s};
    variants[0].ini = ini_swap;
    variants[1].fin = fin_swap;
    variants[2].ini = ini_swap;
    variants[2].fin = fin_swap;
    for (int i = 0; i < 3; i++) {
        if ((i != 1 && !ini_swap) || (i != 0 && !fin_swap)) continue;
        if (syl_valid(e, variants[i])) out[n++] = variants[i];
    }
    return n;
}

/* The candidates of a span, best first. left is the text before the span, for the bigram model.
 * Single syllables also get their near sounds when that option is on. */
static Scored *score_span(Engine *e, int start, int end, const char *left, int *count) {
    const Strings *list = lookup(e, start, end);
    int corrected = 0;
    for (int i = start; i < end; i++) corrected |= e->syl[i].corrected;
    Text reading = {0};
    span_reading(e, start, end, &reading);
    int capacity = list->count + 1, n = 0;
    Syl near[3];
    int near_count = e->near_sound && end - start == 1 ? near_sounds(e, e->syl[start].eff, near) : 0;
    for (int v = 0; v < near_count; v++) capacity += lookup_syls(e, &near[v], 1)->count;
    Scored *out = calloc(capacity, sizeof(Scored));
    for (int i = 0; i < list->count; i++) {
        double extra = user_score(e, text_str(&reading), list->items[i]) + bigram_bonus(e, left, list->items[i]);
        out[n++] = (Scored) {strdup(list->items[i]), strdup(text_str(&reading)), -log(1.0 + i) + extra, extra,
                corrected ? "corrected" : "exact", i};
    }
    for (int v = 0; v < near_count; v++) {
        const Strings *chars = lookup_syls(e, &near[v], 1);
        Text near_reading = {0};
        syl_reading(near[v], &near_reading);
        for (int i = 0; i < chars->count; i++) {
            int duplicate = 0;
            for (int j = 0; j < n && !duplicate; j++) duplicate = strcmp(out[j].text, chars->items[i]) == 0;
            if (duplicate) continue;
            out[n++] = (Scored) {strdup(chars->items[i]), strdup(text_str(&near_reading)), -20 - v - log(1.0 + i),
                    0, "fuzzy", n};
        }
        text_free(&near_reading);
    }
    qsort(out, n, sizeof(Scored), compare_scored);
    text_free(&reading);
    *count = n;
    return out;
}

/* ---- conversion ---- */

static void segments_free(Segment *segs, int n) {
    for (int i = 0; i < n; i++) {
        free(segs[i].text);
        free(segs[i].original);
    }
}

static void fix_free(Fix *fix) { free(fix->text); }

static void zhuyin_span(Engine *e, int start, int end, Text *out) {
    for (int i = start; i < end; i++) syl_zhuyin(e->syl[i].typed, out, 0);
}

static void add_segment(Engine *e, Segment *out, int *n, int start, int end, const char *text, const Fix *fix) {
    int valid = 1;
    for (int i = start; i < end; i++) valid &= e->syl[i].valid;
    Segment *seg = &out[(*n)++];
    seg->start = start;
    seg->end = end;
    seg->text = strdup(text);
    seg->original = strdup("");
    seg->user = fix && fix->user;
    seg->fixed = fix != NULL;
    seg->learnable = valid && !(fix && fix->raw) && all_han(text);
}

static const Fix *fix_at(const Fix *fixes, int n, int position) {
    for (int i = 0; i < n; i++) if (fixes[i].start <= position && position < fixes[i].end) return &fixes[i];
    return NULL;
}

/* Converts the run [a, b) of valid syllables in chewing; its phrases become segments. Choices are
 * never made inside chewing, since choosing there would also teach its own user phrase store. */
static void convert_run(Engine *e, int a, int b, Segment *out, int *n) {
    ChewingContext *ctx = e->conv;
    chewing_Reset(ctx);
    for (int i = a; i < b; i++) feed(ctx, e->syl[i].eff);
    char *buffer = chewing_buffer_String(ctx);
    int phrase_end[MAX_SYLLABLES];
    for (int i = 0; i < b - a; i++) phrase_end[i] = i + 1;
    chewing_interval_Enumerate(ctx);
    while (chewing_interval_hasNext(ctx)) {
        IntervalType interval;
        chewing_interval_Get(ctx, &interval);
        if (interval.from >= 0 && interval.to <= b - a && interval.from < interval.to)
            phrase_end[interval.from] = interval.to;
    }
    int converted = chewing_buffer_Len(ctx) == b - a;
    chewing_Reset(ctx);
    for (int i = a; i < b;) {
        int end = converted ? a + phrase_end[i - a] : i + 1;
        if (converted) {
            const char *from = cp_skip(buffer, i - a), *to = cp_skip(buffer, end - a);
            char *text = strndup(from, to - from);
            add_segment(e, out, n, i, end, text, NULL);
            free(text);
        } else {
            /* Should not happen for valid syllables; each one then shows its first candidate. */
            const Strings *list = lookup(e, i, i + 1);
            add_segment(e, out, n, i, end, list->count ? list->items[0] : "", NULL);
        }
        i = end;
    }
    chewing_free(buffer);
}

/* One conversion of the whole composition: fixes and invalid syllables stand alone, and chewing
 * converts the runs between them. */
static void convert_pass(Engine *e, const Fix *fixes, int fix_count, Segment *out, int *n) {
    *n = 0;
    for (int i = 0; i < e->count;) {
        const Fix *fix = fix_at(fixes, fix_count, i);
        if (fix) {
            add_segment(e, out, n, fix->start, fix->end, fix->text, fix);
            i = fix->end;
        } else if (!e->syl[i].valid) {
            Text zhuyin = {0};
            zhuyin_span(e, i, i + 1, &zhuyin);
            add_segment(e, out, n, i, i + 1, text_str(&zhuyin), NULL);
            text_free(&zhuyin);
            i++;
        } else {
            int end = i + 1;
            while (end < e->count && e->syl[end].valid && !fix_at(fixes, fix_count, end)) end++;
            convert_run(e, i, end, out, n);
            i = end;
        }
    }
}

static int overlaps(const Fix *fixes, int n, int start, int end) {
    for (int i = 0; i < n; i++) if (fixes[i].start < end && start < fixes[i].end) return 1;
    return 0;
}

static Fix make_fix(int start, int end, const char *text, int user, int raw) {
    Fix fix = {start, end, strdup(text), user, raw};
    return fix;
}

/* Text of the segment that ends right before start, or the context before the composition. */
static const char *left_of(Engine *e, const Segment *segs, int n, int start) {
    if (start == 0) return e->context;
    for (int i = 0; i < n; i++) if (segs[i].end == start) return segs[i].text;
    return NULL;
}

typedef struct { int start, end; char *word; double score; } Learned;

static int compare_learned(const void *a, const void *b) {
    const Learned *x = a, *y = b;
    if (x->end - x->start != y->end - y->start) return (y->end - y->start) - (x->end - x->start);
    return x->score < y->score ? 1 : x->score > y->score ? -1 : 0;
}

/* Choices made for the user: learned phrases whose reading the composition holds, then for every
 * other segment the best candidate when user phrases or the bigram model rank it above the
 * engine's text. */
static int auto_fixes(Engine *e, const Segment *base, int base_count, Fix *autos) {
    int n = 0, learned_count = 0;
    Learned *learned = NULL;
    for (int i = 0; i < e->count; i++)
        for (int len = 1; len <= MAX_PHRASE && i + len <= e->count; len++) {
            int usable = !overlaps(e->fixes, e->fix_count, i, i + len);
            for (int j = i; j < i + len && usable; j++) usable = e->syl[j].valid;
            /* A learned phrase may join whole segments but never cut one. */
            for (int s = 0; s < base_count && usable; s++)
                if (base[s].start < i + len && i < base[s].end && (base[s].start < i || base[s].end > i + len))
                    usable = 0;
            if (!usable) continue;
            Text reading = {0};
            span_reading(e, i, i + len, &reading);
            const Entry *best = NULL;
            for (int k = index_get(&e->phrases.heads, text_str(&reading)); k >= 0; k = e->phrases.items[k].next)
                if (e->phrases.items[k].score > 0 && cp_count(e->phrases.items[k].value) == len
                        && (!best || e->phrases.items[k].score > best->score))
                    best = &e->phrases.items[k];
            if (best) {
                learned = realloc(learned, sizeof(Learned) * (learned_count + 1));
                learned[learned_count++] = (Learned) {i, i + len, best->value, best->score};
            }
            text_free(&reading);
        }
    qsort(learned, learned_count, sizeof(Learned), compare_learned);
    for (int i = 0; i < learned_count && n < MAX_FIXES; i++)
        if (!overlaps(autos, n, learned[i].start, learned[i].end))
            autos[n++] = make_fix(learned[i].start, learned[i].end, learned[i].word, 0, 0);
    free(learned);
    const char *left = e->context;
    for (int s = 0; s < base_count && n < MAX_FIXES; s++) {
        const Segment *seg = &base[s];
        const Fix *taken = fix_at(autos, n, seg->start);
        if (taken) {
            if (taken->end == seg->end) left = taken->text;
            continue;
        }
        if (seg->fixed || !seg->learnable) {
            left = seg->text;
            continue;
        }
        int count;
        Scored *list = score_span(e, seg->start, seg->end, left, &count);
        const Scored *current = NULL;
        for (int i = 0; i < count; i++) if (strcmp(list[i].text, seg->text) == 0) current = &list[i];
        if (count && strcmp(list[0].text, seg->text) != 0 && strcmp(list[0].edge, "fuzzy") != 0
                && (!current || (list[0].extra > current->extra && list[0].score > current->score))) {
            autos[n++] = make_fix(seg->start, seg->end, list[0].text, 0, 0);
            left = autos[n - 1].text;
        } else left = seg->text;
        scored_free(list, count);
    }
    return n;
}

static void convert(Engine *e) {
    cache_trim(e, 4096);
    segments_free(e->segs, e->seg_count);
    e->seg_count = 0;
    if (!e->count) return;
    Segment base[MAX_SYLLABLES];
    int base_count;
    convert_pass(e, e->fixes, e->fix_count, base, &base_count);
    Fix autos[MAX_FIXES], all[MAX_FIXES * 2];
    int auto_count = auto_fixes(e, base, base_count, autos);
    segments_free(base, base_count);
    int all_count = 0;
    for (int i = 0; i < e->fix_count; i++) all[all_count++] = e->fixes[i];
    for (int i = 0; i < auto_count; i++) all[all_count++] = autos[i];
    convert_pass(e, all, all_count, e->segs, &e->seg_count);
    for (int i = 0; i < auto_count; i++) fix_free(&autos[i]);
    /* The reranker's choice replaces the text of exactly its span, remembering the engine's. */
    for (int o = 0; o < e->override_count; o++)
        for (int s = 0; s < e->seg_count; s++) {
            Segment *seg = &e->segs[s];
            if (seg->start != e->overrides[o].start || seg->end != e->overrides[o].end || seg->user) continue;
            free(seg->original);
            seg->original = seg->text;
            seg->text = strdup(e->overrides[o].text);
        }
}

/* ---- composition edits ---- */

static void clear_overrides(Engine *e, int start, int end) {
    for (int i = 0; i < e->override_count;)
        if (e->overrides[i].start < end && start < e->overrides[i].end) {
            fix_free(&e->overrides[i]);
            e->overrides[i] = e->overrides[--e->override_count];
        } else i++;
}

static void remove_fixes(Engine *e, int start, int end) {
    for (int i = 0; i < e->fix_count;)
        if (e->fixes[i].start < end && start < e->fixes[i].end) {
            fix_free(&e->fixes[i]);
            memmove(&e->fixes[i], &e->fixes[i + 1], sizeof(Fix) * (e->fix_count - i - 1));
            e->fix_count--;
        } else i++;
}

static void set_fix(Engine *e, int start, int end, const char *text, int raw) {
    remove_fixes(e, start, end);
    clear_overrides(e, start, end);
    if (e->fix_count < MAX_FIXES) e->fixes[e->fix_count++] = make_fix(start, end, text, 1, raw);
}

/* Fixes the span to text and, when learn is set, learns it as a phrase of the span's reading. */
static void fix_span(Engine *e, int start, int end, const char *text, int learn) {
    set_fix(e, start, end, text, 0);
    if (learn) {
        Text reading = {0};
        span_reading(e, start, end, &reading);
        table_add(&e->phrases, text_str(&reading), text, 1.0);
        text_free(&reading);
    }
}

static void segment_row(Engine *e, const Segment *seg, Text *out) {
    text_add(out, seg->text);
    text_add(out, "\t");
    for (int i = seg->start; i < seg->end; i++) {
        char keys[6];
        syl_keys(e->syl[i].typed, keys);
        text_add(out, keys);
    }
    text_add(out, "\t");
    span_reading(e, seg->start, seg->end, out);
    text_addf(out, "\t%d\t%d\t%d\t%d\t", seg->start, seg->end, seg->user, seg->learnable);
    text_add(out, seg->original);
    text_addf(out, "\t%d\n", seg->original[0] ? 1 : 0);
}

/* Commits the first `segments` segments: their text and rows go out with the next snapshot. */
static void commit_segments(Engine *e, int segments) {
    if (segments > e->seg_count) segments = e->seg_count;
    if (segments <= 0) return;
    int cut = e->segs[segments - 1].end;
    for (int s = 0; s < segments; s++) {
        text_add(&e->committed, e->segs[s].text);
        segment_row(e, &e->segs[s], &e->committed_rows);
    }
    memmove(e->syl, e->syl + cut, sizeof(Syllable) * (e->count - cut));
    e->count -= cut;
    remove_fixes(e, 0, cut);
    for (int i = 0; i < e->fix_count; i++) {
        e->fixes[i].start -= cut;
        e->fixes[i].end -= cut;
    }
    clear_overrides(e, 0, MAX_SYLLABLES + 1);
    e->page = 0;
    convert(e);
}

static void add_key(Engine *e, char key, int corrected) {
    int cls = class_of(key);
    if (cls < 0 || (cls < 3 && key != '-' && e->layout[0] && !strchr(e->layout, key))) return;
    if (cls == 3) {
        if (syl_empty(e->pending)) return;
        Syllable *s = &e->syl[e->count++];
        s->typed = e->pending;
        s->typed.tone = key;
        s->eff = s->typed;
        s->corrected = e->pending_corrected || corrected;
        s->valid = syl_valid(e, s->typed);
        memset(&e->pending, 0, sizeof e->pending);
        e->pending_corrected = 0;
    } else {
        *slot(&e->pending, cls) = key;
        e->pending_corrected |= corrected;
    }
    clear_overrides(e, 0, MAX_SYLLABLES + 1);
    e->page = 0;
    convert(e);
    while (e->count > MAX_SYLLABLES - 1) commit_segments(e, 1);
}

static void backspace(Engine *e) {
    if (!syl_empty(e->pending)) {
        if (e->pending.fin) e->pending.fin = 0;
        else if (e->pending.med) e->pending.med = 0;
        else e->pending.ini = 0;
        if (syl_empty(e->pending)) e->pending_corrected = 0;
    } else if (e->count > 0) {
        e->count--;
        remove_fixes(e, e->count, e->count + 1);
    }
    clear_overrides(e, 0, MAX_SYLLABLES + 1);
    e->page = 0;
    convert(e);
}

static void reset(Engine *e) {
    e->count = 0;
    memset(&e->pending, 0, sizeof e->pending);
    e->pending_corrected = 0;
    remove_fixes(e, 0, MAX_SYLLABLES + 1);
    clear_overrides(e, 0, MAX_SYLLABLES + 1);
    e->page = 0;
    convert(e);
}

/* Cost of typing key next: 0 when it keeps a syllable the dictionary holds in reach, a little
 * when it replaces a phoneme already typed, and out of reach otherwise. */
static double key_penalty(Engine *e, char key) {
    int cls = class_of(key);
    if (cls < 0) return 1e9;
    Syl next = e->pending;
    if (cls == 3) {
        if (syl_empty(next)) return 1e9;
        next.tone = key;
        return syl_valid(e, next) ? 0 : 1e9;
    }
    double replaced = *slot(&next, cls) && *slot(&next, cls) != key ? 1.0 : 0;
    *slot(&next, cls) = key;
    return prefix_valid(e, next) ? replaced : 1e9;
}

/* ---- snapshots ---- */

static void pending_zhuyin(Engine *e, Text *out) { syl_zhuyin(e->pending, out, 0); }

static Scored *last_candidates(Engine *e, int *count) {
    *count = 0;
    if (!e->seg_count) return NULL;
    const Segment *last = &e->segs[e->seg_count - 1];
    return score_span(e, last->start, last->end, left_of(e, e->segs, e->seg_count, last->start), count);
}

static jobjectArray snapshot(JNIEnv *env, Engine *e) {
    cache_trim(e, 4096);
    Strings r = {0};
    Text composing = {0}, phonetic = {0}, raw = {0}, rows = {0}, syllables = {0};
    for (int i = 0; i < e->seg_count; i++) text_add(&composing, e->segs[i].text);
    pending_zhuyin(e, &phonetic);
    text_add(&composing, text_str(&phonetic));
    int corrected = e->pending_corrected;
    for (int i = 0; i < e->count; i++) {
        char keys[6];
        syl_keys(e->syl[i].typed, keys);
        text_add(&raw, keys);
        if (i) text_add(&syllables, "\n");
        text_add(&syllables, keys);
        corrected |= e->syl[i].corrected;
    }
    if (!syl_empty(e->pending)) {
        char keys[6];
        syl_keys(e->pending, keys);
        text_add(&raw, keys);
        if (e->count) text_add(&syllables, "\n");
        text_add(&syllables, keys);
    }
    for (int i = 0; i < e->seg_count; i++) segment_row(e, &e->segs[i], &rows);
    int count;
    Scored *candidates = last_candidates(e, &count);
    int first = e->page * PAGE;
    if (first >= count) first = 0;
    strings_add(&r, text_str(&composing));
    strings_add(&r, text_str(&e->committed));
    strings_add(&r, text_str(&phonetic));
    strings_add(&r, first > 0 ? "1" : "0");
    strings_add(&r, first + PAGE < count ? "1" : "0");
    strings_add(&r, text_str(&raw));
    strings_add(&r, corrected ? "1" : "0");
    strings_add(&r, "0");
    strings_add(&r, text_str(&rows));
    strings_add(&r, text_str(&e->committed_rows));
    strings_add(&r, "");
    strings_add(&r, "");
    strings_add(&r, text_str(&syllables));
    for (int i = first; i < count && i < first + PAGE; i++) strings_add(&r, candidates[i].text);
    scored_free(candidates, count);
    text_free(&composing);
    text_free(&phonetic);
    text_free(&raw);
    text_free(&rows);
    text_free(&syllables);
    /* Committed text is reported once. */
    text_free(&e->committed);
    text_free(&e->committed_rows);
    jobjectArray result = strings_to_java(env, &r);
    strings_free(&r);
    return result;
}

#define ENGINE ((Engine *) (intptr_t) handle)
#define JNI(name) Java_ai_welratec_typeless2_BopomofoEngine_##name

static int span_ok(Engine *e, int start, int end) { return start >= 0 && start < end && end <= e->count; }

JNIEXPORT jlong JNICALL JNI(nativeCreate)(JNIEnv *env, jclass type, jbyteArray dir, jbyteArray user) {
    char *data = java_bytes(env, dir), *user_path = java_bytes(env, user);
    Engine *e = calloc(1, sizeof(Engine));
    e->conv = chewing_new2(data, user_path, NULL, NULL);
    e->look = e->conv ? chewing_new2(data, user_path, NULL, NULL) : NULL;
    if (!e->look) {
        if (e->conv) chewing_delete(e->conv);
        free(e);
        free(data);
        free(user_path);
        return 0;
    }
    chewing_set_maxChiSymbolLen(e->conv, 39);
    chewing_set_maxChiSymbolLen(e->look, 39);
    e->context = strdup("");
    Text path = {0};
    text_add(&path, data);
    text_add(&path, "/mcbopomofo_associated.tsv");
    table_load(&e->associated, text_str(&path), 2);
    text_free(&path);
    free(data);
    free(user_path);
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL JNI(nativeClose)(JNIEnv *env, jclass type, jlong handle) {
    Engine *e = ENGINE;
    if (!e) return;
    reset(e);
    chewing_delete(e->conv);
    chewing_delete(e->look);
    text_free(&e->committed);
    text_free(&e->committed_rows);
    free(e->context);
    table_free(&e->phrases);
    table_free(&e->bigrams);
    table_free(&e->associated);
    index_free(&e->left_totals);
    free(e->totals);
    cache_trim(e, 0);
    free(e->lists);
    free(e);
}

JNIEXPORT void JNICALL JNI(nativeKeyboardLayout)(JNIEnv *env, jclass type, jlong handle, jbyteArray keys) {
    char *layout = java_bytes(env, keys);
    snprintf(ENGINE->layout, sizeof ENGINE->layout, "%s", layout ? layout : "");
    free(layout);
}

/* Commands: 0 snapshot, 1 key, 2 select a candidate of the last segment, 3 page, 4 reset,
 * 5 prepare the syllable table now, 6 commit what is displayed, 7 near sounds on/off,
 * 8 chewing's Chinese/English mode. */
JNIEXPORT jobjectArray JNICALL JNI(nativeOperate)(JNIEnv *env, jclass type, jlong handle, jint command,
        jint argument) {
    Engine *e = ENGINE;
    switch (command) {
        case 1:
            if (argument == 8) backspace(e);
            else if (argument == 13) commit_segments(e, e->seg_count);
            else if (argument == ' ' && syl_empty(e->pending)) commit_segments(e, e->seg_count);
            else if (argument > 0 && argument < 128) add_key(e, (char) argument, 0);
            break;
        case 2: {
            int count;
            Scored *list = last_candidates(e, &count);
            int index = e->page * PAGE + argument;
            if (argument >= 0 && index < count) {
                const Segment *last = &e->segs[e->seg_count - 1];
                set_fix(e, last->start, last->end, list[index].text, 0);
                e->page = 0;
                convert(e);
            }
            scored_free(list, count);
            break;
        }
        case 3: {
            int count;
            Scored *list = last_candidates(e, &count);
            scored_free(list, count);
            int page = e->page + (argument > 0 ? 1 : argument < 0 ? -1 : 0);
            if (page >= 0 && page * PAGE < count) e->page = page;
            break;
        }
        case 4:
            reset(e);
            break;
        case 5:
            prepare_syllables(e);
            break;
        case 6: {
            Text phonetic = {0};
            pending_zhuyin(e, &phonetic);
            commit_segments(e, e->seg_count);
            text_add(&e->committed, text_str(&phonetic));
            text_free(&phonetic);
            reset(e);
            break;
        }
        case 7:
            e->near_sound = argument != 0;
            break;
        case 8:
            chewing_set_ChiEngMode(e->conv, argument);
            break;
    }
    return snapshot(env, e);
}

JNIEXPORT jobjectArray JNICALL JNI(nativeTouch)(JNIEnv *env, jclass type, jlong handle, jint output,
        jintArray keys, jfloatArray costs) {
    Engine *e = ENGINE;
    jsize n = (*env)->GetArrayLength(env, keys);
    jint key_values[8];
    jfloat cost_values[8];
    if (n > 8) n = 8;
    (*env)->GetIntArrayRegion(env, keys, 0, n, key_values);
    (*env)->GetFloatArrayRegion(env, costs, 0, n, cost_values);
    char chosen = (char) output;
    double best = key_penalty(e, chosen);
    for (int i = 0; i < n; i++) {
        /* A neighbour costing 1 or more lies well off the touch: the key was touched squarely and
         * stays, even one that cannot follow, so add_key's own rules apply to it. */
        if (key_values[i] <= 0 || key_values[i] >= 128 || cost_values[i] >= 1) continue;
        double total = cost_values[i] + key_penalty(e, (char) key_values[i]);
        if (total < best) {
            best = total;
            chosen = (char) key_values[i];
        }
    }
    add_key(e, chosen, chosen != (char) output);
    return snapshot(env, e);
}

JNIEXPORT jobjectArray JNICALL JNI(nativeSpan)(JNIEnv *env, jclass type, jlong handle, jint start, jint end,
        jbyteArray expected, jboolean learn) {
    Engine *e = ENGINE;
    if (!expected) {
        Strings texts = {0};
        int count = 0;
        Scored *list = span_ok(e, start, end)
                ? score_span(e, start, end, left_of(e, e->segs, e->seg_count, start), &count) : NULL;
        for (int i = 0; i < count; i++) strings_add(&texts, list[i].text);
        scored_free(list, count);
        jobjectArray result = strings_to_java(env, &texts);
        strings_free(&texts);
        return result;
    }
    char *text = java_bytes(env, expected);
    if (span_ok(e, start, end) && *text) {
        fix_span(e, start, end, text, learn);
        convert(e);
    }
    free(text);
    return snapshot(env, e);
}

static void reading_row(Engine *e, int group, Syl s, Text *out) {
    const Strings *chars = lookup_syls(e, &s, 1);
    if (!chars->count) return;
    text_addf(out, "%d\t", group);
    syl_reading(s, out);
    for (int i = 0; i < chars->count && i < ROW_LIMIT; i++) {
        text_add(out, "\t");
        text_add(out, chars->items[i]);
    }
    text_add(out, "\n");
}

/* Layout: the typed first syllable, the reading rows, then text, reading, edge class and score
 * per candidate. Rows are the syllable's reading (group 0), the reading typed before a pick
 * changed it (1), its other tones (2) and its near sounds (3). */
JNIEXPORT jobjectArray JNICALL JNI(nativeSpanDetails)(JNIEnv *env, jclass type, jlong handle, jint start,
        jint end) {
    Engine *e = ENGINE;
    Strings r = {0};
    if (!span_ok(e, start, end)) {
        strings_add(&r, "");
        strings_add(&r, "");
    } else {
        Text first = {0}, rows = {0};
        syl_zhuyin(e->syl[start].typed, &first, 1);
        Syl eff = e->syl[start].eff, typed = e->syl[start].typed;
        reading_row(e, 0, eff, &rows);
        if (!syl_equal(eff, typed)) reading_row(e, 1, typed, &rows);
        for (int t = 0; TONES[t]; t++) {
            Syl other = eff;
            other.tone = TONES[t];
            if (other.tone != eff.tone && syl_valid(e, other)) reading_row(e, 2, other, &rows);
        }
        if (e->near_sound) {
            Syl near[3];
            int n = near_sounds(e, eff, near);
            for (int i = 0; i < n; i++) reading_row(e, 3, near[i], &rows);
        }
        strings_add(&r, text_str(&first));
        strings_add(&r, text_str(&rows));
        text_free(&first);
        text_free(&rows);
        int count;
        Scored *list = score_span(e, start, end, left_of(e, e->segs, e->seg_count, start), &count);
        char number[48];
        for (int i = 0; i < count; i++) {
            strings_add(&r, list[i].text);
            strings_add(&r, list[i].reading);
            strings_add(&r, list[i].edge);
            decimal(number, sizeof number, list[i].score);
            strings_add(&r, number);
        }
        scored_free(list, count);
    }
    jobjectArray result = strings_to_java(env, &r);
    strings_free(&r);
    return result;
}

static jbyteArray bytes_to_java(JNIEnv *env, const char *text) {
    jsize length = (jsize) strlen(text);
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (result) (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) text);
    return result;
}

/* The reading of the candidate with this text, or the span's own reading. */
JNIEXPORT jbyteArray JNICALL JNI(nativeSpanReading)(JNIEnv *env, jclass type, jlong handle, jint start,
        jint end, jbyteArray expected) {
    Engine *e = ENGINE;
    if (!span_ok(e, start, end)) return bytes_to_java(env, "");
    char *text = java_bytes(env, expected);
    int count;
    Scored *list = score_span(e, start, end, NULL, &count);
    Text reading = {0};
    for (int i = 0; i < count && text; i++)
        if (strcmp(list[i].text, text) == 0) {
            text_add(&reading, list[i].reading);
            break;
        }
    if (!reading.length) span_reading(e, start, end, &reading);
    jbyteArray result = bytes_to_java(env, text_str(&reading));
    text_free(&reading);
    scored_free(list, count);
    free(text);
    return result;
}

JNIEXPORT jbyteArray JNICALL JNI(nativeCandidateReading)(JNIEnv *env, jclass type, jlong handle, jint index) {
    Engine *e = ENGINE;
    int count;
    Scored *list = last_candidates(e, &count);
    int at = e->page * PAGE + index;
    jbyteArray result = bytes_to_java(env, index >= 0 && at < count ? list[at].reading : "");
    scored_free(list, count);
    return result;
}

JNIEXPORT jobjectArray JNICALL JNI(nativePickSyllable)(JNIEnv *env, jclass type, jlong handle, jint start,
        jbyteArray text, jbyteArray bopomofo, jboolean learn) {
    Engine *e = ENGINE;
    char *word = java_bytes(env, text), *reading = java_bytes(env, bopomofo);
    Syl syllable;
    if (span_ok(e, start, start + 1) && word && *word && reading && parse_syllable(reading, &syllable)) {
        e->syl[start].eff = syllable;
        e->syl[start].valid = syl_valid(e, syllable);
        set_fix(e, start, start + 1, word, 0);
        if (learn) table_add(&e->phrases, reading, word, 1.0);
        convert(e);
    }
    free(word);
    free(reading);
    return snapshot(env, e);
}

/* Keeps the span as the engine had it before the reranker changed it. */
JNIEXPORT jobjectArray JNICALL JNI(nativePickEngineOriginal)(JNIEnv *env, jclass type, jlong handle,
        jint start, jint end, jboolean learn) {
    Engine *e = ENGINE;
    for (int s = 0; s < e->seg_count; s++) {
        Segment *seg = &e->segs[s];
        if (seg->start != start || seg->end != end) continue;
        char *text = strdup(seg->original[0] ? seg->original : seg->text);
        fix_span(e, start, end, text, learn);
        free(text);
        convert(e);
        break;
    }
    return snapshot(env, e);
}

/* Keeps the span as the zhuyin that was typed. */
JNIEXPORT jobjectArray JNICALL JNI(nativeFixRawSpan)(JNIEnv *env, jclass type, jlong handle, jint start,
        jint end) {
    Engine *e = ENGINE;
    if (span_ok(e, start, end)) {
        Text zhuyin = {0};
        zhuyin_span(e, start, end, &zhuyin);
        set_fix(e, start, end, text_str(&zhuyin), 1);
        text_free(&zhuyin);
        convert(e);
    }
    return snapshot(env, e);
}

JNIEXPORT jboolean JNICALL JNI(nativeLearningEnabled)(JNIEnv *env, jclass type, jlong handle) {
    return ENGINE->learning ? JNI_TRUE : JNI_FALSE;
}

/* Lines of "reading TAB word TAB score", any further columns ignored; repeated pairs add up. */
JNIEXPORT void JNICALL JNI(nativeUserPhrases)(JNIEnv *env, jclass type, jlong handle, jbyteArray binary) {
    Engine *e = ENGINE;
    char *data = java_bytes(env, binary);
    table_free(&e->phrases);
    for (char *line = data, *next; line && *line; line = next) {
        next = strchr(line, '\n');
        if (next) *next++ = 0;
        else next = line + strlen(line);
        char *word = strchr(line, '\t');
        char *score = word ? strchr(word + 1, '\t') : NULL;
        if (!score) continue;
        *word++ = 0;
        *score++ = 0;
        char *rest = strchr(score, '\t');
        if (rest) *rest = 0;
        table_add(&e->phrases, line, word, atof(score));
    }
    free(data);
    convert(e);
}

/* With loadModel the bytes name the model file, "left TAB right TAB count" lines; otherwise they
 * are the text before the composition, and ranking says whether the model ranks candidates. */
JNIEXPORT void JNICALL JNI(nativeBigram)(JNIEnv *env, jclass type, jlong handle, jbyteArray bytes,
        jboolean loadModel, jboolean ranking) {
    Engine *e = ENGINE;
    char *value = java_bytes(env, bytes);
    if (loadModel) {
        table_free(&e->bigrams);
        index_free(&e->left_totals);
        free(e->totals);
        e->totals = NULL;
        e->total_count = 0;
        if (!value || !table_load(&e->bigrams, value, 3) || !e->bigrams.count) {
            free(value);
            throw_state(env, "Bigram model unreadable");
            return;
        }
        for (int i = 0; i < e->bigrams.count; i++) {
            int at = index_get(&e->left_totals, e->bigrams.items[i].key);
            if (at < 0) {
                e->totals = realloc(e->totals, sizeof(double) * (e->total_count + 1));
                e->totals[e->total_count] = 0;
                index_put(&e->left_totals, e->bigrams.items[i].key, at = e->total_count++);
            }
            e->totals[at] += e->bigrams.items[i].score;
        }
    } else {
        free(e->context);
        e->context = strdup(value ? value : "");
        e->learning = ranking;
        convert(e);
    }
    free(value);
}

typedef struct { const char *text; double score; } Next;

static int compare_next(const void *a, const void *b) {
    double x = ((const Next *) a)->score, y = ((const Next *) b)->score;
    return x < y ? 1 : x > y ? -1 : 0;
}

static void add_next(Strings *out, Next *next, int count) {
    qsort(next, count, sizeof(Next), compare_next);
    for (int i = 0; i < count; i++)
        if (!contains(out, next[i].text)) strings_add(out, next[i].text);
}

/* Next words after the context: the bigram model's followers of its last word, then the rest of
 * the associated phrases whose beginning the context ends with. */
JNIEXPORT jobjectArray JNICALL JNI(nativePredict)(JNIEnv *env, jclass type, jlong handle, jbyteArray bytes) {
    Engine *e = ENGINE;
    char *context = java_bytes(env, bytes);
    Strings out = {0};
    Next *next = malloc(sizeof(Next) * (e->bigrams.count + e->associated.count + 1));
    int count = 0;
    const char *left = bigram_left(e, context);
    for (int i = left ? index_get(&e->bigrams.heads, left) : -1; i >= 0; i = e->bigrams.items[i].next)
        next[count++] = (Next) {e->bigrams.items[i].value, e->bigrams.items[i].score};
    add_next(&out, next, count);
    count = 0;
    int context_length = context ? cp_count(context) : 0;
    for (int i = 0; i < e->associated.count; i++) {
        const char *phrase = e->associated.items[i].key;
        for (int k = cp_count(phrase) - 1; k >= 1; k--) {
            const char *rest = cp_skip(phrase, k);
            if (k > context_length || strncmp(cp_tail(context, k), phrase, rest - phrase) != 0) continue;
            next[count++] = (Next) {rest, e->associated.items[i].score};
            break;
        }
    }
    add_next(&out, next, count);
    free(next);
    free(context);
    jobjectArray result = strings_to_java(env, &out);
    strings_free(&out);
    return result;
}

/* ---- rerank tasks ---- */

/* A task holds the engine's path and, for each segment the engine chose itself, the paths with
 * one of its next candidates instead. 0 when nothing is left to choose. */
JNIEXPORT jlong JNICALL JNI(nativeCreateRerank)(JNIEnv *env, jclass type, jlong handle) {
    Engine *e = ENGINE;
    if (!e->seg_count) return 0;
    Text composing = {0}, reading = {0};
    for (int i = 0; i < e->seg_count; i++) text_add(&composing, e->segs[i].text);
    span_reading(e, 0, e->count, &reading);
    int count = 1;
    RerankPath *paths = calloc(1, sizeof(RerankPath));
    paths[0] = (RerankPath) {strdup(text_str(&composing)), strdup(text_str(&reading)), strdup(""), 0, 0, 0};
    for (int s = 0; s < e->seg_count && count < 9; s++) {
        const Segment *seg = &e->segs[s];
        if (seg->fixed || !seg->learnable) continue;
        int n;
        Scored *list = score_span(e, seg->start, seg->end, left_of(e, e->segs, e->seg_count, seg->start), &n);
        double current = n ? list[0].score : 0;
        for (int i = 0; i < n; i++) if (strcmp(list[i].text, seg->text) == 0) current = list[i].score;
        for (int i = 0, taken = 0; i < n && taken < 2 && count < 9; i++) {
            if (strcmp(list[i].text, seg->text) == 0 || strcmp(list[i].edge, "fuzzy") == 0) continue;
            Text text = {0};
            for (int j = 0; j < e->seg_count; j++) text_add(&text, j == s ? list[i].text : e->segs[j].text);
            paths = realloc(paths, sizeof(RerankPath) * (count + 1));
            paths[count++] = (RerankPath) {strdup(text_str(&text)), strdup(text_str(&reading)),
                    strdup(list[i].text), seg->start, seg->end, list[i].score - current};
            text_free(&text);
            taken++;
        }
        scored_free(list, n);
    }
    text_free(&composing);
    text_free(&reading);
    if (count == 1) {
        free(paths[0].text);
        free(paths[0].reading);
        free(paths[0].replacement);
        free(paths);
        return 0;
    }
    return e->rerank_task = rerank_register(paths, count);
}

/* Applies what the reranker chose for the engine's latest task. */
JNIEXPORT jobjectArray JNICALL JNI(nativeApplyRerank)(JNIEnv *env, jclass type, jlong handle, jlong deadline) {
    Engine *e = ENGINE;
    int start, end;
    char *replacement;
    if (rerank_chosen(e->rerank_task, &start, &end, &replacement)) {
        if (span_ok(e, start, end) && !overlaps(e->fixes, e->fix_count, start, end)) {
            clear_overrides(e, start, end);
            e->overrides[e->override_count++] = (Fix) {start, end, replacement, 0, 0};
            convert(e);
        } else free(replacement);
    }
    return snapshot(env, e);
}

JNIEXPORT jobjectArray JNICALL JNI(nativeClearRerank)(JNIEnv *env, jclass type, jlong handle) {
    Engine *e = ENGINE;
    clear_overrides(e, 0, MAX_SYLLABLES + 1);
    convert(e);
    return snapshot(env, e);
}
