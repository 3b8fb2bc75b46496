/*
 * Loads two word-frequency assets into memory and ranks English spelling suggestions for a typed
 * word. The constructor keeps lowercase words of letters with at most one inner apostrophe and up
 * to 24 characters. It then builds a sorted set for prefix lookup and an index keyed by deletion
 * variants of each word's first seven letters, used for one-edit lookup. suggest merges prefix
 * completions, one-edit neighbours, adjacent swaps and personal-lexicon words, ranks them with
 * PhraseScorer and copies the casing of the typed word.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/** English frequency dictionary plus chat vocabulary loaded from the app assets. */
final class EnglishSuggestions {
    public final android.content.Context appContext;
    public final HashMap<String,Long> frequencies = new HashMap<>();
    public final HashMap<String, List<String>> wordsByPrefix = new HashMap<>();
    public final TreeSet<String> sortedWords = new TreeSet<>();

    public EnglishSuggestions(Context context) throws IOException {
        appContext = context.getApplicationContext();
        // A word present in both files keeps the count from the second, since put replaces the
        // earlier value.
        String[] files = {"frequency_dictionary_en_82_765.txt", "chat_words.txt"};
        for (String file : files) try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("english/"+file), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                // Strips a byte-order mark; only lines with exactly two whitespace-separated
                // fields that do not start with # are used.
                String[] parts = line.replace("\uFEFF", "").trim().split("\\s+");
                if (parts.length != 2 || parts[0].startsWith("#")) continue;
                String word = parts[0].toLowerCase(Locale.ROOT);
                if (word.matches("[a-z]+(?:'[a-z]+)?") && word.length() <= 24)
                    frequencies.put(word, Long.parseLong(parts[1]));
            }
        }
        sortedWords.addAll(frequencies.keySet());
        // Indexes each word under the deletion variants of its first seven characters.
        for (String word : sortedWords) for (String key : deletionVariants(
                word.substring(0, Math.min(7, word.length()))))
            wordsByPrefix.computeIfAbsent(key, unused -> new ArrayList<>()).add(word);
    }

    public static boolean enabled(Context context) {
        return context.getSharedPreferences("english_suggestions", Context.MODE_PRIVATE)
                .getBoolean("enabled", true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences("english_suggestions", Context.MODE_PRIVATE)
                .edit().putBoolean("enabled", enabled).apply();
    }

    public boolean known(String word) { return frequencies.containsKey(word); }

    /** Returns the single lexicon reading of a Han phrase, or empty when missing or ambiguous. */
    public String reading(String phrase) {
        // Accepts only phrases of Han characters up to 12 long; the whole asset is rescanned on
        // every call.
        if (phrase.length()>12 || !phrase.matches("[\\p{IsHan}]+"))return "";
        try(BufferedReader reader=new BufferedReader(new InputStreamReader(appContext.getAssets()
                .open("chewing/mcbopomofo_lexicon.tsv"), StandardCharsets.UTF_8))){
            String found="";
            for(String line;(line=reader.readLine())!=null;) if(line.startsWith(phrase+"\t")){
                String[] columns=line.split("\t"); if(columns.length!=3)continue;
                // Two matching lines with different third columns make the reading ambiguous;
                // malformed lines are skipped, and read errors return empty.
                if(!found.isEmpty()&&!found.equals(columns[2]))return"";
                found=columns[2];
            }
            return found;
        }catch(Exception e){return "";}
    }

    public List<String> suggest(String raw, PersonalLexicon personal, boolean allowLearning) {
        String word = raw.toLowerCase(Locale.ROOT);
        if(word.isEmpty()||word.length()>24)return Collections.emptyList();
        HashSet<String> matches = new HashSet<>();
        // Prefix completions from the sorted word set.
        for (String known : sortedWords.tailSet(word)) {
            if (!known.startsWith(word)) break;
            matches.add(known);
        }
        // One-edit and swap searches start at three letters.
        if (word.length()>=3) {
            // Candidates share a deletion key of their first seven letters with the typed word,
            // and distanceOne then checks the full words.
            for(String variant:deletionVariants(
                    word.substring(0, Math.min(7, word.length()))))
                for(String source:wordsByPrefix.getOrDefault(variant, Collections.emptyList()))
                    if(distanceOne(word,source))matches.add(source);
            for(int i=0;i<word.length()-1;i++){
                String swapped=word.substring(0,i)+word.charAt(i+1)+word.charAt(i)+word.substring(i+2);
                if(frequencies.containsKey(swapped))matches.add(swapped);
            }
        }
        // Learned words from the personal lexicon, when allowed.
        if(allowLearning)for(String learned:personal.englishWords())
            if(learned.startsWith(word)||word.length()>=3&&distanceOne(word,learned))
                matches.add(learned);
        // The typed word itself is never offered.
        matches.remove(word);
        ArrayList<String> ranked=new ArrayList<>(matches);
        // Sorts by ascending score from PhraseScorer, breaking ties alphabetically.
        ranked.sort(Comparator.comparingDouble(new PhraseScorer(this, word, personal, allowLearning))
                .thenComparing(value->value));
        ArrayList<String> cased=new ArrayList<>();
        for(String candidate:ranked)cased.add(caseLike(raw,candidate));
        // Removes case-insensitive repeats of the input and duplicates created by casing, without
        // limiting the count.
        return EnglishWordBoundary.alternatives(raw, cased, Integer.MAX_VALUE);
    }

    public static HashSet<String> deletionVariants(String word) {
        HashSet<String> variants = new HashSet<>();
        variants.add(word);
        for (int i = 0; i < word.length(); i++)
            variants.add(word.substring(0, i) + word.substring(i + 1));
        return variants;
    }

    public static String caseLike(String source, String value) {
        // Input of more than one character in all capitals gives all capitals; otherwise only a
        // leading capital is copied, e.g. "Teh" turns "the" into "The".
        if(source.length()>1&&source.equals(source.toUpperCase(Locale.ROOT)))
            return value.toUpperCase(Locale.ROOT);
        return Character.isUpperCase(source.charAt(0))
                ? Character.toUpperCase(value.charAt(0))+value.substring(1) : value;
    }

    /** Whether the strings differ by at most one edit; an adjacent transposition counts as one. */
    public static boolean distanceOne(String first, String second) {
        if (first.equals(second)) return true;
        if (Math.abs(first.length()-second.length())>1) return false;
        if(first.length()==second.length()){
            int changed=0, firstDiff=-1, secondDiff=-1;
            for(int i=0;i<first.length();i++)if(first.charAt(i)!=second.charAt(i)){
                if(changed++==0)firstDiff=i;else secondDiff=i;
            }
            // One mismatch, or two adjacent mismatches that are swapped, such as "form" and
            // "from".
            return changed==1||changed==2&&secondDiff==firstDiff+1
                    &&first.charAt(firstDiff)==second.charAt(secondDiff)
                    &&first.charAt(secondDiff)==second.charAt(firstDiff);
        }
        // Makes first the shorter string so the loop only ever skips characters in second.
        if(first.length()>second.length())return distanceOne(second,first);
        int i=0,j=0,skipped=0;
        while(i<first.length()&&j<second.length()){
            if(first.charAt(i)==second.charAt(j)){i++;j++;continue;}
            // Skips one character of the longer string; e.g. "cat" and "cart" skip "r", and a
            // trailing extra character passes because the loop ends first.
            if(++skipped>1)return false;j++;
        }
        return true;
    }
}
