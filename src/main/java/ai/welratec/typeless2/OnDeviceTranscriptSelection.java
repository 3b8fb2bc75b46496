/*
 * Collects the on-device recognizer's partial and segment results for one utterance and picks the
 * text to use. A partial replaces the previous partial. A segment is appended to the joined
 * segments and clears the trailing partial. choose prefers a non-blank final result, then the
 * joined segments, then the last partial, and reports which source it used along with both counts.
 */
package ai.welratec.typeless2;

import java.util.List;

final class OnDeviceTranscriptSelection {
  private String segments = "";
  private String lastPartial = "";
  /**
   * segmentCount counts non-blank segments appended; nonEmptyPartialCount counts non-blank
   * partials seen. Both are copied into every Choice.
   */
  private int segmentCount;
  private int nonEmptyPartialCount;

  void acceptPartial(List<String> values) {
    String value = firstNonBlank(values);
    // A blank partial list is ignored, so it cannot wipe an earlier partial.
    if (value.isEmpty()) return;
    lastPartial = value;
    nonEmptyPartialCount++;
  }

  void acceptSegment(List<String> values) {
    String value = firstNonBlank(values);
    if (value.isEmpty()) return;
    segments = join(segments, value);
    segmentCount++;
    // A partial received before this segment is taken to be covered by it, so the partial is
    // dropped.
    lastPartial = "";
  }

  int segmentCount() {
    return segmentCount;
  }

  int trailingPartialChars() {
    return lastPartial.length();
  }

  Choice choose(List<String> finalValues) {
    String finalValue = firstNonBlank(finalValues);
    if (!finalValue.isEmpty()) {
      return new Choice(finalValue, false, false, segmentCount, nonEmptyPartialCount);
    }
    if (!segments.isEmpty()) {
      return new Choice(segments, false, true, segmentCount, nonEmptyPartialCount);
    }
    // fromPartial is true only for non-empty text; with no input at all the result is "" with both
    // flags false.
    return new Choice(lastPartial, !lastPartial.isEmpty(), false, segmentCount, nonEmptyPartialCount);
  }

  private static String join(String left, String right) {
    if (left.isEmpty()) return right;
    if (right.isEmpty()) return left;
    // A space is added only between two ASCII letters or digits: "hello" + "world" gives "hello
    // world", "ok" + "." gives "ok.", and two CJK pieces join with no space.
    boolean space = asciiWord(left.charAt(left.length() - 1)) && asciiWord(right.charAt(0));
    return left + (space ? " " : "") + right;
  }

  static String firstNonBlank(List<String> values) {
    if (values != null) {
      for (String value : values) {
        // Whitespace-only entries are skipped, and the first other entry is returned untrimmed.
        if (value != null && !value.trim().isEmpty()) return value;
      }
    }
    return "";
  }

  private static boolean asciiWord(char value) {
    return value >= 'a' && value <= 'z' || value >= 'A' && value <= 'Z' || value >= '0' && value <= '9';
  }

  static final class Choice {
    final String text;
    final boolean fromPartial;
    final boolean fromSegments;
    final int segmentCount;
    final int nonEmptyPartialCount;

    Choice(
        String text,
        boolean fromPartial,
        boolean fromSegments,
        int segmentCount,
        int nonEmptyPartialCount) {
      this.text = text;
      this.fromPartial = fromPartial;
      this.fromSegments = fromSegments;
      this.segmentCount = segmentCount;
      this.nonEmptyPartialCount = nonEmptyPartialCount;
    }

    /**
     * Flags partial-only text from long recordings, for example 6000 ms gives true and 5999 ms
     * gives false.
     */
    boolean partialOnlyTooLong(long durationMs) {
      return durationMs >= 6_000 && fromPartial && !fromSegments;
    }
  }
}
