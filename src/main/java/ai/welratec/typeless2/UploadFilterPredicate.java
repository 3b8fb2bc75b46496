/*
 * Filters items for several owners, with kind choosing the owner type and the test. Kind 0 sends
 * an audio chunk and reports whether the stream still has no failure, kinds 1, 2 and 4 delegate to
 * checks on the owner, and kind 3 keeps typed words that the lexicon does not report as active.
 */
package ai.welratec.typeless2;

import android.view.inputmethod.InputMethodInfo;

import java.util.Map;
import java.util.function.Predicate;

import okio.ByteString;

public final class UploadFilterPredicate implements Predicate {
  public final int    kind;
  public final Object target;
  public UploadFilterPredicate(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }
  @SuppressWarnings ("unchecked")
  @Override
  public final boolean test(Object item) {
    switch (kind) {
    case 0:
      AudioUploadStream stream = (AudioUploadStream) target;
      byte[] data = (byte[]) item;
      // A stream that has already failed rejects every chunk without sending it.
      if (stream.failure != null) return false;
      // Fails the stream when the socket backlog would exceed 512 KiB or the send is rejected.
      if (stream.socket.queueSize() + data.length > 512L * 1024L || !stream.socket.send(
          ByteString.of(data))) stream.fail(
          "串流上傳速度不足。"
      );
      // Because || short-circuits, a chunk that would pass the limit is never sent: with 520000
      // bytes queued, a 5000-byte chunk gives 525000, above 524288, and fails the stream. The test
      // returns true only while no failure is set.
      return stream.failure == null;
    case 1:
      return KeyGridBuilder.stalePickCheck(
          (BopomofoEngine.Snapshot) target, (Map.Entry) item
      );
    case 2:
      return OnboardingPage.isHostPackage(
          (OnboardingPage) target, (InputMethodInfo) item
      );
    case 3:
      PersonalLexicon lexicon = (PersonalLexicon) target;
      String typedWord = (String) item;
      // The word is split around index 2, so "abXcd" gives "ab" and "cd"; a word shorter than
      // three characters throws StringIndexOutOfBoundsException.
      return !lexicon.active(
          typedWord.substring(0, 2),
          typedWord.substring(3)
      );
    default:
      return SetupGuidePipActivity.isHostPackage(
          (SetupGuidePipActivity) target, (InputMethodInfo) item
      );
    }
  }
}
