/*
 * String helpers. appendBoth appends two strings to the given builder and returns its whole
 * content, including any earlier text. The concat methods append a number to a base string.
 */
package ai.welratec.typeless2;

public abstract class TextConcatKt {
   public static String appendBoth(StringBuilder builder, String prefix, String suffix) {
      builder.append(prefix);
      builder.append(suffix);
      return builder.toString();
   }

   public static String concatInt(int value, String base) {
      return base + value;
   }

   public static String concatLong(String base, long other) {
      return base + other;
   }
}
