/*
 * Keeps up to SIZE recent AI instructions as a JSON array string in private shared preferences,
 * newest first. load parses and dedupes the stored list. pushed builds the next list. remember
 * joins the two and writes the result with apply.
 */
package ai.welratec.typeless2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

final class AiInstructionHistory {
  private static final String PREFS_FILE = "ai_instruction_history";
  private static final String RECENT = "recent";
  static final int SIZE = 5;

  /**
   * Entries are trimmed, and blanks and repeats are skipped until SIZE are kept. Any parse or read
   * failure yields an empty immutable list.
   */
  public static List<String> load(Context context) {
    try {
      JSONArray array = new JSONArray(context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(RECENT, "[]"));
      ArrayList<String> history = new ArrayList<>();
      int index = 0;
      while (index < array.length() && history.size() < SIZE) {
        String instruction = array.optString(index, "").trim();
        if (!instruction.isEmpty() && !history.contains(instruction)) {
          history.add(instruction);
        }

        index++;
      }

      return history;
    } catch (Exception ignored) {
      return Collections.emptyList();
    }
  }

  /**
   * The trimmed instruction goes first, followed by previous entries in order minus any equal one,
   * capped at SIZE. Example: [a,b,c,d,e] pushed with "c" gives [c,a,b,d,e]; pushed with "f" it
   * gives [f,a,b,c,d].
   */
  public static List<String> pushed(List<String> previous, String instruction) {
    ArrayList<String> history = new ArrayList<>();
    instruction = instruction == null ? "" : instruction.trim();
    if (!instruction.isEmpty()) {
      history.add(instruction);
    }

    Iterator<String> iterator = previous.iterator();
    while (iterator.hasNext()) {
      String item = iterator.next();
      if (history.size() < SIZE && !item.equals(instruction)) {
        history.add(item);
      }
    }

    return history;
  }

  public static void remember(Context context, String instruction) {
    context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(RECENT, new JSONArray(pushed(load(context), instruction)).toString()).apply();
  }
}
