/*
 * Runnable bound to a RecognitionPage. Kind 0 refreshes the recognition diagnostics through an
 * instance method. Kind 1 copies them and any other value clears them, both through static
 * helpers.
 */
package ai.welratec.typeless2;

public final class RecognitionRunnable implements Runnable {
   public final int kind;
   public final RecognitionPage page;

   public RecognitionRunnable(RecognitionPage page, int kind) {
      this.kind = kind;
      this.page = page;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0: {
            this.page.refreshRecognitionDiagnostics();
            return;
         }
         case 1: {
            RecognitionPage.copyDiagnostics(this.page);
            return;
         }
         default: {
            RecognitionPage.clearDiagnostics(this.page);
         }
      }
   }
}
