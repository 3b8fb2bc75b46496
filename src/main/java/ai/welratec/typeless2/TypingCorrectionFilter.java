package ai.welratec.typeless2;

import java.util.function.Predicate;

// Filters typed characters and spans of TypingCorrectionBuffer against a text placed at an offset; the mode picks the test.
public final class TypingCorrectionFilter implements Predicate {
  public final int mode;

  public final int offset;
  public final String text;

  public TypingCorrectionFilter(int offset, String text, int mode) {
      this.mode = mode;
      this.offset = offset;
      this.text = text;
  }

  public TypingCorrectionFilter(String text, int offset, int mode) {
      this.mode = mode;
      this.offset = offset;
      this.text = text;
  }

  @Override
  public final boolean test(Object value) {
      switch (this.mode) {
          // This is an overlap test between the typed range [start, start+length) and [offset,
          // offset+text length). Example: offset 4 and text length 3 cover 4..6, so typed text at 6 of
          // length 2 matches.
          case 0: {
              TypingCorrectionBuffer.TypedCharacter typed = (TypingCorrectionBuffer.TypedCharacter) value;
              return typed.start < text.length() + this.offset &&
                      typed.text.length() + typed.start > this.offset;
          }

          // A negative start always matches. Otherwise only characters with projectedAt 0 whose
          // text no longer matches at their position are selected.
          case 1: {
              TypingCorrectionBuffer.TypedCharacter typed = (TypingCorrectionBuffer.TypedCharacter) value;
              return typed.start < 0 ||
                      (typed.projectedAt == 0L &&
                      !TypingCorrectionBuffer.textMatchesAt(text, this.offset, typed.start, typed.text));
          }

          // This is a containment test: the whole span must lie within [offset, offset+text length].
          case 2: {
              TypingCorrectionBuffer.Span span = (TypingCorrectionBuffer.Span) value;
              return this.offset <= span.start &&
                      text.length() + this.offset >= span.start + span.length;
          }

          case 3: {
              TypingCorrectionBuffer.Span span = (TypingCorrectionBuffer.Span) value;
              return !TypingCorrectionBuffer.textMatchesAt(text, this.offset, span.start, span.latest);
          }

          default: {
              TypingCorrectionBuffer.TypedCharacter typed = (TypingCorrectionBuffer.TypedCharacter) value;
              return !TypingCorrectionBuffer.textMatchesAt(text, this.offset, typed.start, typed.text);
          }
      }
  }
}
