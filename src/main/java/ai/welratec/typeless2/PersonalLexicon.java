/*
 * Stores a personal vocabulary of Chinese and English words in one private SharedPreferences file,
 * each entry a JSON object under a key of the form "w:<type>:<word>", with queued suggestions
 * under "q:<word>" and a status summary under "lexicon_pending_status". Learning, editing, removal
 * and usage-recording paths read and rewrite these JSON entries, mostly inside the static dbLock,
 * so read-modify-write steps from different instances do not interleave. Content changes bump
 * "lexicon_revision", which chineseWords compares against a separately built PersonalLexicon
 * instance holding a key-prefix index and tab-separated phonetic lines. Settings changes,
 * removals, manual edits and clearing also bump "generation". The index combines stored readings
 * with a bundled per-character reading table.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are views over the same preferences file; the instance made by prepareChineseIndex
 * also fills the index fields and is published through chineseIndex, so the index fields of the
 * calling instance itself stay empty.
 */
final class PersonalLexicon {
    public final SharedPreferences prefs;
    public final Context appContext;
    // Phonetic index built off the current lexicon revision.
    public byte[] phoneticData; public HashMap<Character,List<PersonalReading>> readingIndex; public final HashSet<String> syllablePrefixes; public final HashSet<String> fullSyllables;
    /**
     * Every construction, including the temporary one inside prepareChineseIndex, normalizes each
     * stored "w:" JSON entry through PersonalLexiconPolicy.initialize and rewrites only entries
     * whose serialized text changed. Entries that fail to parse are skipped unchanged, and commit
     * runs synchronously only when at least one entry changed.
     */
    public PersonalLexicon(Context context) { int migrated=0; phoneticData=new byte[0]; readingIndex=new HashMap<>(); syllablePrefixes=new HashSet<>(); fullSyllables=new HashSet<>(); appContext=context.getApplicationContext(); prefs=appContext.getSharedPreferences("personal_words_v3",Context.MODE_PRIVATE); synchronized(dbLock){SharedPreferences.Editor editor=prefs.edit();for(Map.Entry<String,?> item:prefs.getAll().entrySet()) if(item.getKey().startsWith("w:")&&item.getValue() instanceof String)try{JSONObject entry=new JSONObject((String)item.getValue());String old=entry.toString();PersonalLexiconPolicy.initialize(entry,System.currentTimeMillis());if(!old.equals(entry.toString())){editor.putString(item.getKey(),entry.toString());migrated=1;}}catch(Exception ignored){} if(migrated!=0)editor.commit();}}
    public String entryId(String key){return entryDetails(key).optString("id");}
    /**
     * Linear scan over entries(), parsing each entry's JSON; an empty or null id never matches, so
     * it returns null.
     */
    public String entryForId(String id){if(id==null||id.isEmpty())return null;for(String key:entries())if(id.equals(entryId(key)))return key;return null;}
    public boolean enabled() { return prefs.getBoolean("enabled", true); }
    public boolean reviewSuggestions(){return prefs.getBoolean("review_suggestions",false);}
    /**
     * Both setters also bump "generation" so holders of the old value can notice the settings
     * change.
     */
    public void setEnabled(boolean value) { prefs.edit().putBoolean("enabled", value).putLong("generation", generation()+1).apply(); }
    public void setReviewSuggestions(boolean value){prefs.edit().putBoolean("review_suggestions",value).putLong("generation",generation()+1).apply();}
    public long generation(){return prefs.getLong("generation",0);}
    /**
     * Only "q:" keys whose remaining text passes safeChinese are listed, sorted. The description
     * is "category · usage_context", with a suffix for a recorded mistake; unparseable JSON gives
     * "".
     */
    public List<String> pendingWords(){ArrayList<String>values=new ArrayList<>();for(String key:prefs.getAll().keySet())if(key.startsWith("q:")&&safeChinese(key.substring(2)))values.add(key.substring(2));Collections.sort(values);return values;} public String pendingDescription(String word){try{JSONObject item=new JSONObject(prefs.getString("q:"+word,"{}"));return item.optString("category")+" · "+item.optString("usage_context")+(item.optString("mistake").isEmpty()?"":" · 曾誤辨："+item.optString("mistake"));}catch(Exception ignored){return "";}}
    /**
     * Null or more than three values fail; an empty list passes. Each value must be a valid
     * Chinese word different from the target and must not repeat, so ["甲乙","甲乙"] fails on the
     * second.
     */
    public static boolean validMistakes(String word,List<String>values){if(values==null||values.size()>3)return false;HashSet<String>seen=new HashSet<>();for(String value:values)if(!safeMistake(word,value)||!seen.add(value))return false;return true;}
    /**
     * When approval of suggestions is off, or the word is already stored, the word is learned at
     * once. Otherwise it is queued under "q:<word>", unless the lexicon is full (canAddWord also
     * records a not-added status) or 80 words are already queued and this word is not among them.
     * An invalid reading or mistake is queued as an empty string.
     */
    public synchronized boolean proposeVoice(String word,String reading,String category,String description,String mistake){if(!enabled()||!safeChinese(word)||!PersonalLexiconPolicy.reviewedCategory(category)||!safeUsageContext(description))return false;if(!reviewSuggestions()||prefs.contains(wordKey("zh",word))){String key=learnVoice(word,reading,category,description,mistake);return key!=null;}synchronized(dbLock){if(!canAddWord(word))return false;}if(!prefs.contains("q:"+word)&&pendingWords().size()>=80)return false;try{JSONObject item=new JSONObject().put("category",category.trim()).put("usage_context",description.trim()).put("reading",validReading(word,reading)?reading:"").put("mistake",safeMistake(word,mistake)?mistake:"");prefs.edit().putString("q:"+word,item.toString()).apply();return true;}catch(Exception ignored){return false;}}
    /**
     * The queued item is removed only after learnVoice succeeds, so a failed acceptance leaves it
     * queued; a missing item parses as "{}" and passes empty fields to learnVoice.
     */
    public synchronized boolean acceptPending(String word){if(!safeChinese(word))return false;try{JSONObject item=new JSONObject(prefs.getString("q:"+word,"{}"));String key=learnVoice(word,item.optString("reading"),item.optString("category"),item.optString("usage_context"),item.optString("mistake"));if(key==null)return false;prefs.edit().remove("q:"+word).apply();return true;}catch(Exception ignored){return false;}}
    public boolean rejectPending(String word){if(!safeChinese(word))return false;prefs.edit().remove("q:"+word).apply();return true;}
    /**
     * Counts each term reported as used only if it really appears in the final text, once per
     * case-insensitive spelling, then stores the request id so a repeated delivery of the same
     * result is ignored. An empty id is never stored, so such results are always counted.
     */
    public void applyDictationResult(DictationResult result){
        if(result==null||!enabled())return;
        synchronized(dbLock){
            String id=result.requestId;
            // A request already counted is not counted twice.
            if(id.isEmpty()||!id.equals(prefs.getString("last_usage_result",""))){
                ArrayList<String>used=new ArrayList<>();
                for(String word:result.lexiconUsed)
                    if(PersonalLexiconPolicy.containsTerm(result.text,word)&&used.stream().noneMatch(other->other.equalsIgnoreCase(word)))
                        used.add(word);
                recordUses(used,System.currentTimeMillis());
                if(!id.isEmpty())prefs.edit().putString("last_usage_result",id).apply();
            }
        }
    }
    /**
     * For each removal name, only the first case-insensitively matching non-manual entry is
     * considered; the loop breaks after it whether or not removal succeeded. Each successful
     * removal is logged with its reason, and every not-added word is logged too. Returns true only
     * if something was removed.
     */
    public boolean applyReviewChanges(LexiconReviewClient.ReviewResult result){if(result==null||!enabled())return false;boolean changed=false;synchronized(dbLock){for(Map.Entry<String,String>rejected:result.remove.entrySet())for(String key:entries())if(key.substring(3).equalsIgnoreCase(rejected.getKey())&&!PersonalLexiconPolicy.isManual(entryDetails(key))){if(removeById(entryId(key))){addPendingStatus("removed",key.substring(3),rejected.getValue());changed=true;}break;}for(String word:result.notAdded)addPendingStatus("not_added",word,"");}return changed;}
    /**
     * Learning proceeds only when the result permits this word; the return follows learnVoice: ""
     * for a new entry, the old JSON for an existing one, null on refusal.
     */
    public String learnReviewed(LexiconReviewClient.VoiceWord word,LexiconReviewClient.ReviewResult result){if(!result.permitsAddition(word.word))return null;return learnVoice(word.word,word.reading,word.category,word.description,word.mistake);}
    /**
     * Peek and delete happen under the same lock, so a status added in between cannot be lost; the
     * lock is reentrant, so the nested lock in peekMaintenanceStatus is fine.
     */
    public String takeMaintenanceStatus(){String status;synchronized(dbLock){status=peekMaintenanceStatus();if(!status.isEmpty())prefs.edit().remove("lexicon_pending_status").apply();}return status;}
    public String peekMaintenanceStatus(){synchronized(dbLock){try{if(prefs.contains("lexicon_pending_status"))return LexiconReviewStatus.format(new JSONObject(prefs.getString("lexicon_pending_status","{}")));}catch(Exception ignored){return "";}}return "";}
    /**
     * The status object maps "added", "removed" and "not_added" to arrays. "removed" items are
     * objects with word and reason, the others plain strings. A word already present under that
     * key, compared ignoring case, is not added again. JSON errors are swallowed.
     */
    public final void addPendingStatus(String key,String word,String reason){try{JSONObject status=new JSONObject(prefs.getString("lexicon_pending_status","{}"));JSONArray list=status.optJSONArray(key);if(list==null)list=new JSONArray();for(int i=0;i<list.length();i++){Object item=list.opt(i);String existing=item instanceof JSONObject?((JSONObject)item).optString("word"):String.valueOf(item);if(existing.equalsIgnoreCase(word))return;}list.put("removed".equals(key)?new JSONObject().put("word",word).put("reason",reason):word);status.put(key,list);prefs.edit().putString("lexicon_pending_status",status.toString()).apply();}catch(Exception ignored){}}
    /**
     * indexRevision of -1 marks an instance whose index was never built. dbLock and the
     * single-thread executor are static, so every instance in the process shares them.
     */
    public long indexRevision=-1; public static final Object dbLock=new Object(); public static final ExecutorService executor=Executors.newSingleThreadExecutor(); public final AtomicBoolean indexScheduled=new AtomicBoolean();
    /**
     * Replaced as a whole by prepareChineseIndex; readers copy it into a local first so one lookup
     * uses a single consistent index.
     */
    public volatile PersonalLexicon chineseIndex;
    /**
     * On the main thread a stale index is never rebuilt inline. At most one rebuild is queued at a
     * time through indexScheduled, and the old index, or nothing, is answered meanwhile. Other
     * threads rebuild synchronously and then use the new index. Candidates are looked up only by
     * the first typed key.
     */
    public List<String> chineseWords(String reading){ if(!enabled()||reading==null||reading.isEmpty())return Collections.emptyList(); PersonalLexicon index=chineseIndex; if(index==null||index.indexRevision!=prefs.getLong("lexicon_revision",0))if(Looper.myLooper()==Looper.getMainLooper()){if(indexScheduled.compareAndSet(false,true))executor.execute(new DeferredCallRunnable(6, this));} else{prepareChineseIndex();index=chineseIndex;} if(index==null)return Collections.emptyList(); List<PersonalReading>candidates=index.readingIndex.get(reading.charAt(0)); if(candidates==null)return Collections.emptyList(); ArrayList<String>result=new ArrayList<>();
        // The typed keys are cut into syllables. A tone key closes the current syllable, and a
        // leading tone key rejects the candidate. Any other key starts a new syllable when
        // appending it would form no known syllable prefix. The part count must equal the word's
        // syllable count. A toned part must match a spelling's tone and whole body. A toneless
        // part must equal the body, except the last part, which may be a shorter prefix when it is
        // not itself a complete syllable, so a partly typed final syllable still finds the word.
        nextWord:for(PersonalReading candidate:candidates){ if(!index.active("zh",candidate.word))continue; List<List<String>>syllables=candidate.syllables; ArrayList<String>parts=new ArrayList<>(); StringBuilder current=new StringBuilder(); for(int i=0;i<reading.length();i++){char c=reading.charAt(i);if(isToneEnd(c)){if(current.length()==0)continue nextWord;parts.add(current.append(c).toString());current.setLength(0);}else{if(current.length()>0&&!index.syllablePrefixes.contains(current.toString()+c)){parts.add(current.toString());current.setLength(0);}current.append(c);}} if(current.length()>0)parts.add(current.toString()); if(parts.size()!=syllables.size())continue; boolean ok=true; for(int i=0;i<parts.size()&&ok;i++){ char typedEnd=parts.get(i).charAt(parts.get(i).length()-1);char tone=isToneEnd(typedEnd)?typedEnd:0;String head=tone==0?parts.get(i):parts.get(i).substring(0,parts.get(i).length()-1); boolean matched=false; for(String spelling:syllables.get(i)){char spellingEnd=spelling.charAt(spelling.length()-1);char spellingTone=isToneEnd(spellingEnd)?spellingEnd:0;String body=spellingTone==0?spelling:spelling.substring(0,spelling.length()-1); if((tone==0||tone==spellingTone)&&body.startsWith(head)&&(body.length()<=head.length()||(tone==0&&i+1==parts.size()&&!index.fullSyllables.contains(head)))){matched=true;break;}} ok=matched; } if(ok)result.add(candidate.word); }
        return result; }
    /**
     * Builds into a fresh instance and publishes it only at the end, so readers never see a
     * half-filled index.
     */
    public void prepareChineseIndex(){
        PersonalLexicon built=new PersonalLexicon(appContext);
        long revision=built.prefs.getLong("lexicon_revision",0);
        if(built.indexRevision!=revision){
            HashMap<Character,List<PersonalReading>>map=new HashMap<>();
            HashSet<String>needed=new HashSet<>();
            ArrayList<String>words=new ArrayList<>();
            // Only active Chinese entries are indexed; the distinct characters of those words, by
            // code point, decide which table rows are worth keeping.
            for(String key:built.entries())if(key.startsWith("zh:")){String word=key.substring(3);if(built.active("zh",word)&&safeChinese(word)){words.add(word);for(int i=0;i<word.length();i+=Character.charCount(word.codePointAt(i)))needed.add(new String(Character.toChars(word.codePointAt(i))));}}
            HashMap<String,String[]>chars=new HashMap<>();
            // Every syllable in the table feeds the prefix sets; readings are kept only for needed characters.
            if(!needed.isEmpty())try(BufferedReader reader=new BufferedReader(new InputStreamReader(built.appContext.getAssets().open("chewing/bopomofo_char_readings.tsv"),StandardCharsets.UTF_8))){String line;while((line=reader.readLine())!=null){int tab=line.indexOf('\t');if(tab<0)continue;String word=line.substring(0,tab);String[]values=line.substring(tab+1).split("\\|");if(needed.remove(word))chars.put(word,values);for(String value:values){int split=value.lastIndexOf(':');if(split>0){String syllable=value.substring(0,split);built.fullSyllables.add(syllable);for(int i=1;i<=syllable.length();i++)built.syllablePrefixes.add(syllable.substring(0,i));}}}}catch(IOException ignored){}
            for(String word:words){
                String reading=built.loadDetails("zh",word).optString("reading");
                // Splitting only at a comma right after ":digit" keeps ',' key characters inside a
                // syllable; for "ab:2,cd:4" it gives "ab:2" and "cd:4".
                String[]parts=validReading(word,reading)?reading.split("(?<=:[0-5]),"):null;
                ArrayList<List<String>>syllables=new ArrayList<>();
                int position=0;
                for(int i=0;i<word.length();i+=Character.charCount(word.codePointAt(i))){
                    String character=new String(Character.toChars(word.codePointAt(i)));
                    LinkedHashSet<String>spellings=new LinkedHashSet<>();
                    // parts is indexed by position, which advances once per code point;
                    // validReading guarantees parts has one element per code point.
                    if(parts!=null)addToneVariants(spellings,parts[position]);
                    String[]fallback=chars.get(character);
                    // Dictionary readings are used when the stored reading is missing or toneless.
                    if(fallback!=null&&(parts==null||parts[position].endsWith(":0")))for(String pronunciation:fallback)addToneVariants(spellings,pronunciation);
                    // A character with no spelling stops the loop, so the size check below drops
                    // the whole word from the index.
                    if(spellings.isEmpty())break;
                    syllables.add(new ArrayList<>(spellings));
                    position++;
                }
                // The word is filed once under each distinct first key of its first syllable's
                // spellings, which is what chineseWords looks up by reading.charAt(0).
                if(syllables.size()==word.codePointCount(0,word.length())){PersonalReading personal=new PersonalReading(word,syllables);HashSet<Character>seen=new HashSet<>();for(String spelling:syllables.get(0))if(seen.add(spelling.charAt(0)))map.computeIfAbsent(spelling.charAt(0),ignored->new ArrayList<>()).add(personal);}
            }
            // Within each first-key bucket, candidates with a higher boost come first, so
            // chineseWords returns them in that order.
            for(List<PersonalReading>list:map.values())list.sort((left,right)->Double.compare(built.boost("zh",right.word),built.boost("zh",left.word)));
            // Each word is written once, even though it may sit in several buckets. Only toned
            // spellings are kept and turned back into "base:n" form (' '→1, '6'→2, '3'→3, '4'→4,
            // others→5). Every combination of syllable spellings then becomes its own line.
            StringBuilder data=new StringBuilder();HashSet<String>emitted=new HashSet<>();for(List<PersonalReading>list:map.values())for(PersonalReading entry:list){if(!emitted.add(entry.word))continue;ArrayList<List<String>>expanded=new ArrayList<>();for(List<String>syllable:entry.syllables){ArrayList<String>values=new ArrayList<>();for(String spelling:syllable)if(isToneEnd(spelling.charAt(spelling.length()-1)))values.add(spelling.substring(0,spelling.length()-1)+":"+(spelling.charAt(spelling.length()-1)==' '?1:spelling.charAt(spelling.length()-1)=='6'?2:spelling.charAt(spelling.length()-1)=='3'?3:spelling.charAt(spelling.length()-1)=='4'?4:5));expanded.add(values);}appendEntryLines(data,entry.word,expanded,0,"");}
            built.phoneticData=data.toString().getBytes(StandardCharsets.UTF_8);built.readingIndex=map;built.indexRevision=revision;
        }
        chineseIndex=built;
    }
    /**
     * Accepts only "base:t" with a non-empty base of at most four allowed key characters and t
     * from 0 to 5. It always adds the bare base, then a toned form unless t is 0. For example,
     * "su:4" adds "su" and "su4", and "su:2" adds "su" and "su6".
     */
    public static void addToneVariants(LinkedHashSet<String>values,String spelling){int colon=spelling==null?-1:spelling.lastIndexOf(':');if(colon<1||colon+2!=spelling.length())return;String base=spelling.substring(0,colon);if(base.length()>4||!base.matches("[1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-]+"))return;char tone=spelling.charAt(colon+1);if(tone<'0'||tone>'5')return;values.add(base);switch(tone){case'0':break;case'1':values.add(base+" ");break;case'2':values.add(base+"6");break;case'3':values.add(base+"3");break;case'4':values.add(base+"4");break;default:values.add(base+"7");}}
    /**
     * These are the final characters addToneVariants appends for tones 1 to 5.
     */
    public static boolean isToneEnd(char c){return c==' '||c=='3'||c=='4'||c=='6'||c=='7';}
    /**
     * English words must pass safeEnglish; Chinese words need a reading that expandReading
     * accepts. The result is that of saveLearned.
     */
    public synchronized String learn(String type,String value,String reading,boolean explicit,String category,String description){if(!enabled()||(type.equals("en")&&!safeEnglish(value))||(type.equals("zh")&&(!safeChinese(value)||expandReading(value,reading)==null))||!PersonalLexiconPolicy.reviewedCategory(category)||!safeUsageContext(description))return null;return saveLearned(type,value,reading,explicit,category,description,"");}
    public synchronized String learnVoice(String word,String reading,String category,String description){return learnVoice(word,reading,category,description,"");}
    /**
     * An invalid reading is dropped rather than rejecting the word, and voice-learned words are
     * always marked explicit.
     */
    public synchronized String learnVoice(String word,String reading,String category,String description,String mistake){if(!enabled()||!safeChinese(word)||!PersonalLexiconPolicy.reviewedCategory(category)||!safeUsageContext(description))return null;return saveLearned("zh",word,validReading(word,reading)?reading:"",true,category,description,mistake);}
    /**
     * New entries start from initializeLearned, existing ones are normalized, and manual entries
     * are never overwritten. count is capped at 100000 and explicit stays true once set. The
     * reading is replaced only by a non-empty one or when none exists. A valid new mistake goes
     * first, followed by up to two earlier distinct valid ones. Returns "" for a new word, the
     * previous JSON for an existing one, or null when refused or failing.
     */
    public final String saveLearned(String type,String word,String reading,boolean explicit,String category,String description,String mistake){synchronized(dbLock){String key=wordKey(type,word); String existing=prefs.getString(key,null); try{JSONObject item=new JSONObject(existing==null?"{}":existing);if(existing==null)PersonalLexiconPolicy.initializeLearned(item,System.currentTimeMillis());else PersonalLexiconPolicy.initialize(item,System.currentTimeMillis());if(PersonalLexiconPolicy.isManual(item))return null;item.put("count",Math.min(100000,item.optInt("count")+1)).put("last",System.currentTimeMillis()).put("explicit",explicit||item.optBoolean("explicit"));if(!reading.isEmpty()||!item.has("reading"))item.put("reading",reading);item.put("category",category.trim()).put("usage_context",description.trim());if(safeMistake(word,mistake)){JSONArray previous=item.optJSONArray("mistakes");JSONArray unique=new JSONArray();unique.put(mistake);if(previous!=null)for(int i=0;i<previous.length()&&unique.length()<3;i++){String candidate=previous.optString(i,"");if(safeMistake(word,candidate)&&!candidate.equals(mistake))unique.put(candidate);}item.put("mistakes",unique);}if(existing==null&&!canAddWord(word))return null;prefs.edit().putString(key,item.toString()).putLong("lexicon_revision",prefs.getLong("lexicon_revision",0)+1).apply();if(existing==null)addPendingStatus("added",word,"");return existing==null?"":existing;}catch(Exception ignored){ return null;}}}
    /**
     * An empty mistake list keeps the entry's stored mistakes instead of erasing them. The stored
     * reading is passed through, and an existing entry is edited in place under the same word.
     */
    public synchronized String learnManual(String word,String category,String usageContext,List<String> mistakes){if(!enabled()||!safeChinese(word)||!safeCategory(category)||!safeUsageContext(usageContext)||!validMistakes(word,mistakes))return null;String key=wordKey("zh",word);String existing=prefs.getString(key,null);List<String>effective=mistakes.isEmpty()&&existing!=null?mistakes("zh",word):mistakes;return editWord("zh",existing==null?null:word,word,reading("zh",word),category,usageContext,effective)?existing==null?"":existing:null;}
    /**
     * Non-blank, at most 16 UTF-16 units, only Han characters, ASCII letters, digits and spaces.
     */
    public static boolean safeCategory(String value){return value!=null&&!value.trim().isEmpty()&&value.length()<=16&&value.matches("[\\p{IsHan}A-Za-z0-9 ]+");}
    public synchronized boolean setDetails(String type,String word,String category,String usageContext){return setDetails(type,word,category,usageContext,null);}
    /**
     * Mistakes may be replaced only for Chinese entries and must pass validMistakes; null leaves
     * them as they are. The entry is also marked explicit. Only "lexicon_revision" is bumped, not
     * "generation".
     */
    public synchronized boolean setDetails(String type,String word,String category,String usageContext,List<String> mistakes){if(!("zh".equals(type)||"en".equals(type))||!prefs.contains(wordKey(type,word))||!safeCategory(category)||!safeUsageContext(usageContext)||(mistakes!=null&&(!"zh".equals(type)||!validMistakes(word,mistakes))))return false;try{JSONObject item=loadDetails(type,word);item.put("category",category.trim()).put("usage_context",usageContext.trim()).put("explicit",true);if(mistakes!=null){JSONArray array=new JSONArray();for(String value:mistakes)array.put(value);item.put("mistakes",array);}prefs.edit().putString(wordKey(type,word),item.toString()).putLong("lexicon_revision",prefs.getLong("lexicon_revision",0)+1).apply();return true;}catch(Exception ignored){return false;}}
    public static String wordKey(String type,String value){return "w:"+type+":"+value;}
    /**
     * A missing or unparseable entry yields an empty object, so callers' opt* reads return
     * defaults.
     */
    public final JSONObject loadDetails(String type,String word){try{return new JSONObject(prefs.getString(wordKey(type,word),"{}"));}catch(Exception ignored){return new JSONObject();}}
    public String category(String type,String word){return loadDetails(type,word).optString("category");}
    public String usageContext(String type,String word){return loadDetails(type,word).optString("usage_context");}
    public String reading(String type,String word){return loadDetails(type,word).optString("reading");}
    /**
     * Keys come from entries() in "type:word" form; the type is taken as the first two characters
     * and the word from index 3.
     */
    public JSONObject entryDetails(String key){return loadDetails(key.substring(0,2),key.substring(3));}
    /**
     * Returns at most three distinct stored mistakes that still pass safeMistake, in stored order.
     */
    public List<String> mistakes(String type,String word){ArrayList<String>result=new ArrayList<>();JSONArray values=loadDetails(type,word).optJSONArray("mistakes");if(values!=null)for(int i=0;i<values.length()&&result.size()<3;i++){String value=values.optString(i,"");if(safeMistake(word,value)&&!result.contains(value))result.add(value);}return result;}
    public static boolean safeMistake(String word,String value){return safeChinese(word)&&safeChinese(value)&&!word.equals(value);}
    /**
     * At most 80 UTF-16 units, not blank, with no line breaks, control characters or private-use
     * characters.
     */
    public static boolean safeUsageContext(String value){return value!=null&&!value.trim().isEmpty()&&value.length()<=80&&value.indexOf('\n')<0&&value.indexOf('\r')<0&&value.chars().noneMatch(character->Character.isISOControl(character)||Character.getType(character)==Character.PRIVATE_USE);}
    /**
     * Each key character is replaced by the symbol at the same position in the symbol string. Tone
     * 1 adds no mark, and tones 2 to 5 add the mark at index tone minus one, so tone 2 gives "ˊ".
     * Any tone 0 syllable makes the whole result "".
     */
    public String displayReading(String type,String word){String reading=loadDetails(type,word).optString("reading");if(!validReading(word,reading))return "";List<String>parts=new ArrayList<>();for(String entry:reading.split("(?<=:[0-5]),")){int separator=entry.lastIndexOf(':');char tone=entry.charAt(separator+1);if(tone=='0')return "";StringBuilder spelling=new StringBuilder();for(char key:entry.substring(0,separator).toCharArray())spelling.append("ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ".charAt("1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-".indexOf(key)));if(tone>'1')spelling.append("ˉˊˇˋ˙".charAt(tone-'1'));parts.add(spelling.toString());}return TextUtils.join(" ",parts);}
    /**
     * Copies at most the first 100 items.
     */
    public static List<String> limitedWords(List<String>values){return values==null?Collections.emptyList():new ArrayList<>(values.subList(0,Math.min(values.size(),100)));}
    /**
     * Returns "type:word" strings, sorted, only for keys whose type is "zh" or "en", whose word
     * passes the matching check, and whose category and usage context are valid.
     */
    public List<String> entries(){ ArrayList<String>result=new ArrayList<>(); for(String key:prefs.getAll().keySet())if(key.startsWith("w:")){String value=key.substring(2);int separator=value.indexOf(':');if(separator<=0)continue;String type=value.substring(0,separator),word=value.substring(separator+1);if(("zh".equals(type)&&safeChinese(word))||("en".equals(type)&&safeEnglish(word))){JSONObject details=loadDetails(type,word);if(safeCategory(details.optString("category"))&&safeUsageContext(details.optString("usage_context")))result.add(value);}}Collections.sort(result);return result; }
    public List<String> englishWords(){ ArrayList<String>result=new ArrayList<>(); if(!enabled())return result; for(String entry:entries())if(entry.startsWith("en:")&&active("en",entry.substring(3)))result.add(entry.substring(3)); return result; }
    public List<String> speechWords(){ ArrayList<String>result=new ArrayList<>(); for(String entry:topEntries(true))result.add(entry.substring(3)); return result; }
    public List<String> wordsForUsage(){ ArrayList<String>result=new ArrayList<>(); if(enabled())for(String entry:entries())result.add(entry.substring(3)); return result; }
    /**
     * Sorted by stored count, highest first, and capped at 100 by limitedWords.
     */
    public final List<String> topEntries(boolean activeOnly){ synchronized(dbLock){ if(!enabled())return Collections.emptyList(); ArrayList<String>result=new ArrayList<>(entries()); if(activeOnly)result.removeIf(entry->!active(entry.substring(0,2),entry.substring(3))); result.sort((left,right)->Integer.compare(count(right.substring(0,2),right.substring(3)),count(left.substring(0,2),left.substring(3)))); return limitedWords(result);} }
    /**
     * Also clears TypingCorrectionStore. Only "w:" keys are removed, so queued suggestions, status
     * and settings remain.
     */
    public void clear(){TypingCorrectionStore.clear(appContext);SharedPreferences.Editor editor=prefs.edit();for(String key:prefs.getAll().keySet())if(key.startsWith("w:"))editor.remove(key);editor.putLong("generation",generation()+1).putLong("lexicon_revision",prefs.getLong("lexicon_revision",0)+1).apply();}
    public int count(String type,String word){try{return new JSONObject(prefs.getString(wordKey(type,word),"{}")).optInt("count");}catch(Exception ignored){return 0;}}
    /**
     * The key is "type:word" without the "w:" prefix.
     */
    public void remove(String key){prefs.edit().remove("w:"+key).putLong("generation",generation()+1).putLong("lexicon_revision",prefs.getLong("lexicon_revision",0)+1).apply();}
    public boolean removeById(String id){synchronized(dbLock){String key=entryForId(id);if(key==null)return false;remove(key);return true;}}
    /**
     * Category and context must be valid, and the entry must be manual or have an accepted
     * category. A stored Chinese entry is then always active; English entries need the explicit
     * flag or a count of at least 3.
     */
    public boolean active(String type,String word){try{JSONObject item=new JSONObject(prefs.getString(wordKey(type,word),"{}"));if(!safeCategory(item.optString("category"))||!safeUsageContext(item.optString("usage_context"))||!(PersonalLexiconPolicy.isManual(item)||PersonalLexiconPolicy.reviewedCategory(item.optString("category"))))return false;return ("zh".equals(type)&&safeChinese(word)&&prefs.contains(wordKey(type,word)))||item.optBoolean("explicit")||item.optInt("count")>=3;}catch(Exception ignored){return false;}}
    /**
     * Single-character Chinese words get 0. The base is min(2, ln(1+count)·0.4), divided by
     * days-since-last/30 + 1. With count 10 used 30 days ago: ln 11 ≈ 2.40, ×0.4 ≈ 0.96, halved ≈
     * 0.48. The cap of 2 is reached near count 148.
     */
    public double boost(String type,String word){ if(!enabled()||!active(type,word)||(type.equals("zh")&&word.codePointCount(0,word.length())<2))return 0; try{JSONObject item=new JSONObject(prefs.getString(wordKey(type,word),"{}")); double days=Math.max(0,System.currentTimeMillis()-item.optLong("last"))/86400000.0; double base=Math.min(2,Math.log1p(item.optInt("count"))*.4); return base/((days/30)+1);}catch(Exception ignored){return 0;}}
    /**
     * A null originalWord creates an entry; otherwise the entry is edited and, if the word
     * changed, moved to the new key. The move is refused when the old key is missing or the new
     * key is taken. Edited entries become MANUAL and explicit, so saveLearned will not overwrite
     * them. A Chinese edit replaces the mistake list, and a non-empty reading must be valid.
     */
    public synchronized boolean editWord(String type,String originalWord,String word,String reading,String category,String description,List<String> mistakes){if(!("zh".equals(type)?safeChinese(word):("en".equals(type)&&safeEnglish(word)))||!safeCategory(category)||!safeUsageContext(description)||reading==null||(!reading.isEmpty()&&!validReading(word,reading))||("zh".equals(type)&&!validMistakes(word,mistakes)))return false;synchronized(dbLock){String newKey=wordKey(type,word),oldKey=originalWord==null?null:wordKey(type,originalWord);if((oldKey!=null&&!prefs.contains(oldKey))||(!newKey.equals(oldKey)&&prefs.contains(newKey)))return false;try{JSONObject item=oldKey==null?new JSONObject():loadDetails(type,originalWord);if(oldKey==null)PersonalLexiconPolicy.initializeLearned(item,System.currentTimeMillis());else PersonalLexiconPolicy.initialize(item,System.currentTimeMillis());item.put("category",category.trim()).put("usage_context",description.trim()).put("reading",reading).put("explicit",true).put("entry_category",PersonalLexiconPolicy.EntryCategory.MANUAL.name());if("zh".equals(type)){JSONArray array=new JSONArray();for(String mistake:mistakes)array.put(mistake);item.put("mistakes",array);}if(!item.has("count"))item.put("count",1);if(!item.has("last"))item.put("last",System.currentTimeMillis());SharedPreferences.Editor editor=prefs.edit();if(oldKey==null&&!canAddWord(word))return false;if(oldKey!=null&&!oldKey.equals(newKey))editor.remove(oldKey);editor.putString(newKey,item.toString()).putLong("generation",generation()+1).putLong("lexicon_revision",prefs.getLong("lexicon_revision",0)+1).apply();if(oldKey==null)addPendingStatus("added",word,"");return true;}catch(Exception ignored){return false;}}}
    /**
     * At capacity it returns false and records the word under "not_added".
     */
    public final boolean canAddWord(String word){if(storedCount()<PersonalLexiconPolicy.MAX_ENTRIES)return true;addPendingStatus("not_added",word,"");return false;}
    /**
     * Counts every "w:" key, including ones entries() would skip as invalid.
     */
    public int storedCount(){int count=0;for(String key:prefs.getAll().keySet())if(key.startsWith("w:"))count++;return count;}
    /**
     * syllables holds, per code point, the accepted key spellings, bare and toned.
     */
    public static final class PersonalReading { final String word; final List<List<String>> syllables; public PersonalReading(String word,List<List<String>>syllables){this.word=word;this.syllables=syllables;} }
    /**
     * Recursively emits one line per combination of spellings, joined by commas. For spellings
     * [["a:1"],["b:2","b:5"]] it writes "a:1,b:2" and "a:1,b:5", each followed by tab, word, "32"
     * and "personal".
     */
    public static void appendEntryLines(StringBuilder output,String word,ArrayList<List<String>>values,int index,String reading){if(index==values.size()){output.append(reading).append('\t').append(word).append("\t32\tpersonal\n");return;}for(String value:values.get(index))appendEntryLines(output,word,values,index+1,reading+(index==0?"":",")+value);}
    /**
     * Checks one "keys:tone" part per code point, each with at most four allowed key characters
     * and a tone from 0 to 5. It returns the keyed form with tone keys, where tone 1 adds nothing,
     * plus the tone-free form. For "ab:2,cd:4" it returns {"ab6cd4","abcd"}. Any tone 0 drops the
     * keyed form, giving only {"abcd"}.
     */
    public static String[] expandReading(String word,String reading){if(reading==null||reading.isEmpty())return null;String[]parts=reading.split("(?<=:[0-5]),");if(parts.length!=word.codePointCount(0,word.length()))return null;StringBuilder spelling=new StringBuilder(),ordinary=new StringBuilder();boolean includeDefault=true;for(String part:parts){int colon=part.lastIndexOf(':');if(colon<1||colon+2!=part.length())return null;String key=part.substring(0,colon);if(key.length()>4)return null;for(int i=0;i<key.length();i++)if("1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-".indexOf(key.charAt(i))<0)return null;char mark=part.charAt(colon+1);if(mark<'0'||mark>'5')return null;if(mark=='0')includeDefault=false;spelling.append(key);ordinary.append(key);switch(mark){case'2':spelling.append('6');break;case'3':spelling.append('3');break;case'4':spelling.append('4');break;case'5':spelling.append('7');break;}}return includeDefault?new String[]{spelling.toString(),ordinary.toString()}:new String[]{ordinary.toString()};}
    /**
     * Uses only active top entries, rechecks category and context, and stops at 100 objects;
     * mistakes are included only when present.
     */
    public String speechDetailsJson(){ JSONArray result=new JSONArray(); if(!enabled())return result.toString(); for(String entry:topEntries(true)){ String type=entry.substring(0,2),word=entry.substring(3); JSONObject item=entryDetails(entry); String category=item.optString("category"),description=item.optString("usage_context");
            if(!safeCategory(category)||!safeUsageContext(description))continue; try{JSONObject value=new JSONObject().put("word",word).put("category",category).put("description",description);List<String>itemMistakes=mistakes(type,word);if(!itemMistakes.isEmpty()){JSONArray values=new JSONArray();for(String mistake:itemMistakes)values.put(mistake);value.put("mistakes",values);}if(result.length()<100)result.put(value);else break;}catch(Exception ignored){}}return result.toString(); }
    /**
     * Fills the given request in place with all top entries, active or not, split into manual and
     * learned word arrays.
     */
    public JSONObject reviewVocabulary(JSONObject request)throws JSONException{synchronized(dbLock){JSONArray learned=new JSONArray(),manual=new JSONArray();for(String entry:topEntries(false))(PersonalLexiconPolicy.isManual(entryDetails(entry))?manual:learned).put(entry.substring(3));return request.put("lexicon",learned).put("manual",manual);}}
    /**
     * chineseWords("u") is called only to trigger the freshness check and possible rebuild. Lines
     * whose word column the user phrase model excludes are dropped. phoneticRevision returns -2
     * when disabled and -1 before any index exists.
     */
    public byte[] phoneticEntries(){chineseWords("u");PersonalLexicon index=chineseIndex;if(!enabled()||index==null)return new byte[0];UserPhraseModel model=UserPhraseStore.get(appContext).model;StringBuilder filtered=new StringBuilder();for(String line:new String(index.phoneticData,StandardCharsets.UTF_8).split("\n")){String[]parts=line.split("\t");if(parts.length<3||model.excluded(parts[1]))continue;filtered.append(line).append('\n');}return filtered.toString().getBytes(StandardCharsets.UTF_8);}public long phoneticRevision(){if(!enabled())return -2;PersonalLexicon index=chineseIndex;return index==null?-1:index.indexRevision;}
    /**
     * Each entry's use_count grows by how many items in uses equal its word ignoring case, capped
     * at Integer.MAX_VALUE. "lexicon_revision" is bumped only when some entry changed.
     */
    public void recordUses(List<String>uses,long now){if(!enabled()||uses.isEmpty())return;synchronized(dbLock){SharedPreferences.Editor editor=prefs.edit();boolean changed=false;for(String entry:entries()){String word=entry.substring(3);int matches=0;for(String item:uses)if(word.equalsIgnoreCase(item))matches++;if(matches==0)continue;try{JSONObject item=entryDetails(entry);item.put("last_used_at",now).put("use_count",Math.min((long)Integer.MAX_VALUE,item.optLong("use_count")+matches));editor.putString("w:"+entry,item.toString());changed=true;}catch(Exception ignored){}}if(changed)editor.putLong("lexicon_revision",prefs.getLong("lexicon_revision",0)+1).apply();}}
    /**
     * Tokens are split on whitespace, "、" and commas. Each symbol maps to the key character at the
     * same index, and the first tone mark sets the tone (index+1); a second mark or any other
     * character gives null. The default tone is 1, so "ㄅ ㄅˊ" becomes "1:1,1:2". Blank input gives
     * "", and a result that validReading rejects gives null.
     */
    public static String parseDisplayReading(String word,String display){if(display.trim().isEmpty())return "";ArrayList<String>parts=new ArrayList<>();for(String token:display.trim().split("[\\s、,，]+")){StringBuilder bopomofo=new StringBuilder();int tone=1;boolean seen=false;for(char c:token.toCharArray()){int index="ㄅㄆㄇㄈㄉㄊㄋㄌㄍㄎㄏㄐㄑㄒㄓㄔㄕㄖㄗㄘㄙㄧㄨㄩㄚㄛㄜㄝㄞㄟㄠㄡㄢㄣㄤㄥㄦ".indexOf(c);if(index>=0)bopomofo.append("1qaz2wsxedcrfv5tgbyhnujm8ik,9ol.0p;/-".charAt(index));else if("ˉˊˇˋ˙".indexOf(c)>=0&&!seen){tone="ˉˊˇˋ˙".indexOf(c)+1;seen=true;}else return null;}parts.add(bopomofo+":"+tone);}String result=TextUtils.join(",",parts);return validReading(word,result)?result:null;}
    /**
     * readingFromSelections tries each starting event and joins the readings of consecutive
     * single-character events until their text equals the word. A multi-character event or an
     * empty reading ends that attempt. For "甲乙" with events 甲/r1 and 乙/r2 it returns "r1,r2"; no
     * match returns "".
     */
    public static boolean permitsLearning(EditorInfo info){return info!=null&&UserPhraseModel.permitsLearning(info.inputType,info.imeOptions);}public static boolean permitsUse(EditorInfo info){return info!=null&&UserPhraseModel.permitsUse(info.inputType);}public static boolean permitsSpeechVocabulary(EditorInfo info){return permitsUse(info);}public static String readingFromSelections(String word,List<LexiconReviewClient.Event>events){for(int start=0;start<events.size();start++){StringBuilder observed=new StringBuilder(),spelling=new StringBuilder();for(int index=start;index<events.size()&&observed.length()<word.length();index++){LexiconReviewClient.Event event=events.get(index);if(event.after.codePointCount(0,event.after.length())!=1||event.reading.isEmpty())break;observed.append(event.after);if(spelling.length()>0)spelling.append(',');spelling.append(event.reading);if(observed.toString().equals(word))return spelling.toString();}}return "";}
    /**
     * Requires 2 to 12 code points, all Han characters.
     */
    public static boolean safeChinese(String word){if(word==null)return false;int codePoints=word.codePointCount(0,word.length());return codePoints>=2&&codePoints<=12&&word.matches("[\\p{IsHan}]+");}
    /**
     * Lowercase letters with at most one apostrophe-joined part, 2 to 24 characters. Words over 5
     * characters need a vowel or "y", and no character may repeat four times in a row, so "aaaa"
     * fails.
     */
    public static boolean safeEnglish(String word){return word!=null&&word.length()>=2&&word.length()<=24&&word.matches("[a-z]+(?:'[a-z]+)?")&&(word.matches(".*[aeiouy].*")||word.length()<=5)&&!word.matches(".*(.)\\1{3}.*");}
    /**
     * The reading must be valid for this exact word, one syllable per code point, as checked by
     * expandReading.
     */
    public static boolean validReading(String word,String reading){return safeChinese(word)&&expandReading(word,reading)!=null;}
}
