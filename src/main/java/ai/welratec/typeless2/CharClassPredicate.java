/*
 * Tests a Unicode code point against one character class chosen by kind: kind 0 accepts ISO
 * control characters, and every other kind accepts code points of the Han script.
 */
package ai.welratec.typeless2;

import java.util.function.IntPredicate;

public final class CharClassPredicate implements IntPredicate {
  public final int kind;
  public CharClassPredicate(int kind) {this.kind = kind;}
  @Override
  public final boolean test(int code) {
    boolean result;
    switch (kind) {
    case 0: result = Character.isISOControl(code); break;
    case 1:
      // Character.UnicodeScript.of throws IllegalArgumentException for a value that is not a valid
      // code point; 0x4E2D tests true and 0x41 ('A') tests false.
      result = Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN;
      break;
    case 2:
      result = Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN;
      break;
    case 3:
      result = Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN;
      break;
    case 4:
      result = Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN;
      break;
    default:
      result = Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN;
      break;
    }
    return result;
  }
}
