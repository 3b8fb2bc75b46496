/*
 * Tidies a dictation transcript with an on-device Nano engine and falls back to the untouched
 * transcript, with a message, whenever a step fails. edit builds a JSON prompt and generates once.
 * When the editor prompt asks for punctuation and the reply has no sentence end, it runs a second
 * pass, keeping that pass only if punctuationOnly shows that nothing but punctuation and
 * whitespace changed. cancel may run on another thread: it sets a flag that check reads between
 * steps and cancels whichever engine active holds.
 */
package ai.welratec.typeless2;

import android.content.Context;

import com.google.mlkit.genai.common.GenAiException;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

final class NanoTextEditor {
  private final NanoTrial.Factory factory;
  /**
   * Set only while edit's try block runs, so cancel can reach the engine in use from another
   * thread.
   */
  private volatile NanoTrial.Engine active;
  private volatile boolean cancelled;

  NanoTextEditor() {
    this(NanoTrial::createEngine);
  }

  NanoTextEditor(NanoTrial.Factory factory) {
    this.factory = factory;
  }

  Result edit(Context context, String text, List<String> vocabulary, String trailingContext)
      throws IOException {
    return edit(
        context, text, vocabulary, trailingContext, SpeechSettings.nanoEditorPrompt(context));
  }

  Result edit(
      Context context,
      String text,
      List<String> vocabulary,
      String trailingContext,
      String editorPrompt)
      throws IOException {
    // Checked first so an earlier cancel or thread interrupt stops the call before any engine is
    // created.
    check();
    if (text == null || text.trim().isEmpty()) throw new IOException("沒有可整理的辨識原文。");
    // Text over 6000 chars never reaches the engine and comes back unchanged.
    if (text.length() > 6000) {
      return new Result(
          text,
          "本次文字較長，已保留完整原稿。");
    }

    String prompt;
    NanoTrial.Reply first;
    String punctuated;
    // try-with-resources closes the engine on every exit, including the early returns inside.
    try (NanoTrial.Engine engine = factory.create()) {
      active = engine;
      check();
      int status = engine.status();
      check();
      // Any status other than 3 returns the original text with NanoTrial's message for that
      // status.
      if (status != 3) {
        return new Result(text, NanoTrial.statusMessage(status));
      }
      prompt = prompt(context, text, vocabulary, trailingContext, editorPrompt);
      first = engine.generate(prompt, 2048);
      check();
      // A null finishReason also counts as incomplete, since Integer.valueOf(0).equals(null) is
      // false.
      if (first.text == null
          || first.text.trim().isEmpty()
          || !Integer.valueOf(0).equals(first.finishReason)) {
        return new Result(text, "Nano 未完整生成，已保留原稿。");
      }
      if (first.text.length() > 32768) {
        return new Result(text, "Nano 回應超過上限，已保留原稿。");
      }
      String markRequest = punctuationRule(editorPrompt);
      String compact = text.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
      // Whitespace is removed and case lowered first, so "以下為 AI 指令" matches in either script
      // form; such text keeps the first reply without a punctuation pass.
      boolean exactPrompt = compact.contains("以下為ai指令") || compact.contains("以下为ai指令");
      if (markRequest.isEmpty() || hasSentenceEnd(first.text) || exactPrompt) {
        return new Result(first.text, "");
      }
      // The second pass treats the first reply as the dictation, with no vocabulary or trailing
      // context, and uses the extracted punctuation rule as the whole editor prompt.
      NanoTrial.Reply repair = engine.generate(prompt(context, first.text, null, "", markRequest), 2048);
      check();
      punctuated =
          repair.text != null && Integer.valueOf(0).equals(repair.finishReason)
              ? punctuationOnly(first.text, repair.text)
              : null;
    } catch (Exception | LinkageError e) {
      Throwable failure = e;
      // Checking here reports a failure caused by cancel() as a cancellation rather than as a Nano
      // error message.
      check();
      // Unwraps nested ExecutionException layers to reach the cause the checks below test.
      while (failure instanceof ExecutionException && failure.getCause() != null)
        failure = failure.getCause();
      if (failure instanceof InterruptedException || failure instanceof CancellationException) {
        if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
        throw new IOException("已取消。", failure);
      }
      String failureText = "Nano 整理失敗，已保留原稿。";
      if (failure instanceof GenAiException) {
        int code = ((GenAiException) failure).getErrorCode();
        if (code == 9 || code == 27) {
          failureText = "Nano 忙碌或已達本機用量限制，已保留原稿。";
        } else if (code == 12) {
          failureText = "文字超過 Nano 可處理長度，已保留完整原稿。";
        } else if (code == 30) {
          failureText = "系統不允許目前鍵盤情境呼叫 Nano，已保留原稿。";
        }
        // The code is always appended; code 12, for example, ends the text with "（12）".
        failureText += "（" + code + "）";
      } else if (failure instanceof TimeoutException) {
        failureText = "Nano 回應逾時，已保留原稿。";
      }
      return new Result(text, failureText);
    } finally {
      // Cleared on every exit so a later cancel() does not touch a closed engine.
      active = null;
    }
    if (punctuated == null) return new Result(text,
        "Nano 標點結果改動了字詞或未完整生成，已保留原稿。");
    return new Result(punctuated, "");
  }

  void cancel() {
    cancelled = true;
    NanoTrial.Engine engine = active;
    if (engine != null) engine.cancel();
  }

  private void check() throws IOException {
    if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("已取消。");
  }

  static String prompt(Context context, String dictation, List<String> glossary, String trailing)
      throws Exception {
    return prompt(context, dictation, glossary, trailing, SpeechSettings.nanoEditorPrompt(context));
  }

  private static String prompt(
      Context context,
      String dictation,
      List<String> glossary,
      String trailing,
      String editorPrompt)
      throws Exception {
    JSONArray words = new JSONArray();
    // Keeps at most 60 entries, each non-null and at most 40 chars; entries that fail are skipped
    // without ending the loop.
    if (glossary != null) for (String word : glossary) if (words.length() < 60 && word != null && word.length() <= 40) words.put(word);
    if (trailing == null) trailing = "";
    if (trailing.length() > 600) {
      // Keeps the last 600 chars; if the cut falls on a low surrogate, one more char is dropped so
      // a surrogate pair is never split.
      int start = trailing.length() - 600;
      if (Character.isLowSurrogate(trailing.charAt(start))) start++;
      trailing = trailing.substring(start);
    }
    return editorPrompt
        + "\n"
        + OutputLanguageCatalog.instruction(context, SpeechSettings.outputLanguage(context))
        + "\n\n"
        + new JSONObject()
            .put("dictation", dictation)
            .put("context_only", trailing)
            .put("vocabulary", words);
  }

  /**
   * Prefers a numbered rule such as "3. 補上標點", taking it and the unnumbered lines after it up to
   * the next numbered line. Without one, it keeps each sentence or line that asks to add
   * punctuation. A result over 1200 chars, or one that does not ask for punctuation, gives "",
   * which edit reads as no punctuation pass.
   */
  static String punctuationRule(String prompt) {
    StringBuilder out = new StringBuilder();
    boolean rules = false;
    for (String line : prompt.split("\\R")) {
      boolean number = line.trim().matches("[0-9]+[.、)）].*");
      if (rules && number) break;
      if (!rules && number && line.contains("標點")) rules = true;
      if (rules) out.append(line).append('\n');
    }
    if (!rules) {
      // The lookbehind splits after end marks, so each mark stays with its sentence.
      for (String line : prompt.split("(?<=[。！？!?])|[\\r\\n]+"))
        if (asksForPunctuation(line)) out.append(line).append('\n');
    }
    String result = out.toString().trim();
    return result.length() <= 1200 && asksForPunctuation(result) ? result : "";
  }

  private static boolean asksForPunctuation(String line) {
    return line.contains("標點")
        && (line.contains("補") || line.contains("添加") || line.contains("加上"));
  }

  private static boolean hasSentenceEnd(String text) {
    String value = text.trim();
    int end = value.length();
    while (end > 0 && "\"'」』）)】]”’".indexOf(value.charAt(end - 1)) >= 0) end--;
    return end > 0 && "。！？.!?".indexOf(value.charAt(end - 1)) >= 0;
  }

  private static boolean asciiToken(int character) {
    return character >= 'a' && character <= 'z'
        || character >= 'A' && character <= 'Z'
        || character >= '0' && character <= '9'
        || "_-./:@$%+,".indexOf(character) >= 0;
  }

  /**
   * Walks the revised code points against the original. Revised whitespace is copied, and a
   * matching char is copied from the original, so the original casing is kept. Any other char must
   * be punctuation from the list, otherwise the result is null. For example, "你好 世界" revised to
   * "你好，世界。" gives "你好，世界。".
   */
  static String punctuationOnly(String original, String revised) {
    if (revised == null || revised.length() > 32768) return null;
    int[] source = original.codePoints().toArray();
    StringBuilder output = new StringBuilder();
    int position = 0;
    for (int next : revised.codePoints().toArray()) {
      if (Character.isWhitespace(next)) {
        output.appendCodePoint(next);
        continue;
      }
      boolean adjacentToSpace = false;
      while (position < source.length && Character.isWhitespace(source[position])) {
        position++;
        adjacentToSpace = true;
      }
      if (position < source.length
          && (source[position] == next
              || (source[position] < 128
                  && next < 128
                  && Character.isLetter(source[position])
                  && Character.isLetter(next)
                  && Character.toLowerCase(source[position]) == Character.toLowerCase(next)))) {
        output.appendCodePoint(source[position++]);
        continue;
      }
      if ("，。！？；：、,.!?;:「」『』（）()“”‘’《》〈〉【】[]…—\"'".indexOf(next) < 0) return null;
      // Punctuation may not split a run of ASCII token chars. With original "ab" and revised
      // "a.b", the '.' falls between 'a' and 'b' and the result is null, while "a b" allows it.
      if (!adjacentToSpace
          && position > 0
          && position < source.length
          && asciiToken(source[position - 1])
          && asciiToken(source[position])) return null;
      output.appendCodePoint(next);
    }
    while (position < source.length && Character.isWhitespace(source[position])) position++;
    // Any unconsumed non-whitespace in the original means the revision dropped words, so the
    // result is null.
    return position == source.length ? output.toString() : null;
  }

  static final class Result {
    final String text;
    final String failure;

    Result(String text, String failure) {
      this.text = text;
      this.failure = failure;
    }

    /**
     * Success is signalled only by an empty failure message, so failure must never be null.
     */
    boolean edited() {
      return failure.isEmpty();
    }
  }
}
