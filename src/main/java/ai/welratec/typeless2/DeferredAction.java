/*
 * Captures the arguments of one of three deferred callbacks so they can run later as a Runnable,
 * for example on another thread. Each constructor fixes variant: 0 and 1 for TextEditController
 * edits, 2 for a DictationSession transcription. The arguments go into shared Object fields, and
 * run() switches on variant and casts each field back to the type that constructor stored in it.
 */
package ai.welratec.typeless2;

import android.view.inputmethod.InputConnection;

/** Runnable that forwards its captured arguments to a dictation or text-edit callback. */
public final class DeferredAction implements Runnable {

  public final int variant;

  public final Object owner;

  public final Object target;

  public final Object request;

  public final InputConnection connection;

  public final long timestamp;

  public final String text;

  public final Object extra;

  public DeferredAction(DictationSession owner, String text, long token, InputConnection ic,
      TranscriptionClient.Call call, String label, String path) {
    // Variant 2 keeps the transcription call in target, the label in request and the path in
    // extra, and run's default branch reads them back with that mapping.
    this.variant = 2;
    this.owner = owner;
    this.text = text;
    this.timestamp = token;
    this.connection = ic;
    this.target = call;
    this.request = label;
    this.extra = path;
  }

  public DeferredAction(TextEditController owner, Network.Request request, AiEditTarget target,
      InputConnection ic, long token, String text, TextEditTransaction.Target tx) {
    // Variants 0 and 1 take their arguments in different orders but fill the same fields with the
    // same types, so run casts them identically in both branches.
    this.variant = 1;
    this.owner = owner;
    this.request = request;
    this.target = target;
    this.connection = ic;
    this.timestamp = token;
    this.text = text;
    this.extra = tx;
  }

  public DeferredAction(TextEditController owner, AiEditTarget target, String userSaid,
      Network.Request request, InputConnection ic, long token, TextEditTransaction.Target tx) {
    this.variant = 0;
    this.owner = owner;
    this.target = target;
    this.text = userSaid;
    this.request = request;
    this.connection = ic;
    this.timestamp = token;
    this.extra = tx;
  }

  @Override
  public void run() {
    // The casts in each branch must match the field layout of the constructor that set variant.
    // Any variant other than 0 or 1 goes to the dictation branch.
    switch (variant) {
      case 0 -> TextEditController.runAiEdit((TextEditController) owner, (AiEditTarget) target,
          text, (Network.Request) request, connection, timestamp,
          (TextEditTransaction.Target) extra);
      case 1 -> TextEditController.applyAiEdit((TextEditController) owner, (AiEditTarget) target,
          text, (Network.Request) request, connection, timestamp,
          (TextEditTransaction.Target) extra);
      default -> DictationSession.commitTranscription((DictationSession) owner, text, timestamp,
          connection, (TranscriptionClient.Call) target, (String) request, (String) extra);
    };
  }
}
