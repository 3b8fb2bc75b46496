package ai.welratec.typeless2;

public abstract class TextConcatKt {
   /**
    * Appends prefix, then suffix, and returns the builder's whole content, so any text already in
    * the builder comes first.
    */
   public static String appendBoth(StringBuilder builder, String prefix, String suffix) {
      builder.append(prefix);
      builder.append(suffix);
      String result = builder.toString();
      return result;
   }

   public static String concatInt(int value, String base) {
      return base + value;
   }

   public static String concatLong(String base, long other) {
      return base + other;
   }

   public static void throwIfNull(int value) {
      if (value == 0) {
         NullPointerException exception = new NullPointerException();
         i.b_2.g(exception, i.b_2.class.getName());
         throw exception;
      }
   }

   /**
    * When value is 0, throws a NullPointerException that names the first caller frame outside the
    * helper class and the given parameter name.
    */
   public static void throwIfParamNull(int value, String name) {
      if (value == 0) {
         StackTraceElement[] stack = Thread.currentThread().getStackTrace();
         String owner = i.b_2.class.getName();

         // skip the frames up to and inside the helper class to reach the calling method
         int index;
         for(index = 0; !stack[index].getClassName().equals(owner); ++index) {
         }

         while(stack[index].getClassName().equals(owner)) {
            ++index;
         }

         StackTraceElement element = stack[index];
         // Example: "Parameter specified as non-null is null: method pkg.Foo.bar, parameter text".
         String message = "Parameter specified as non-null is null: method " + element.getClassName() + '.' + element.getMethodName() + ", parameter " + name;
         NullPointerException exception = new NullPointerException(message);
         i.b_2.g(exception, owner);
         throw exception;
      }
   }
}
