/*
 * Groups PCM16 bytes into fixed 640-byte frames, encodes each full frame with a DictationAudio
 * encoder and passes each packet to a caller predicate, which can stop the loop by returning
 * false. open returns null when the encoder cannot be created, and codec maps that null to "pcm16"
 * and a live instance to "opus". finish then encodes zero-padded frames until the decodable
 * length, after removing the encoder lookahead, covers every input byte. The expected order is
 * repeated offer calls, one finish, then close.
 */
package ai.welratec.typeless2;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Predicate;

final class OpusFrames implements AutoCloseable {
    /**
     * 640 bytes hold 320 16-bit samples.
     */
    static final int FRAME_BYTES = 640;
    public static String codec(OpusFrames state) {
        return state == null ? "pcm16" : "opus";
    }

    public static OpusFrames open(DictationAudio.Factory factory, Consumer<String> logDecoderFailure) {
        try {
            return new OpusFrames(factory.create());
        } catch (RuntimeException | LinkageError error) {
            // Only the simple class name of the failure is reported, and callers get null.
            logDecoderFailure.accept(error.getClass().getSimpleName());
            return null;
        }
    }

    public final DictationAudio.Encoder encoder;
    /**
     * Encoder lookahead in samples; values outside 0 to 1280 are rejected, and the encoder is
     * closed before rethrowing so a failed construction does not leave it open.
     */
    final int preSkip;
    /**
     * Reused for every frame and zeroed after each encode, so a partly filled frame is padded with
     * silence.
     */
    public final byte[] frame = new byte[FRAME_BYTES];
    public int frameBytes;
    public long encodedFrames;
    public long totalBytes;

    public OpusFrames(DictationAudio.Encoder encoder) {
        this.encoder = encoder;
        try {
            preSkip = encoder.preSkip();
            if (preSkip < 0 || preSkip > 1280) throw new IllegalStateException("invalid Opus lookahead");
        } catch (RuntimeException | LinkageError error) {
            encoder.close();
            throw error;
        }
    }

    public void offer(byte[] bytes, int offset, int count, Predicate<byte[]> consume) {
        // Counted before copying, so bytes left uncopied when consume returns false still count
        // toward totalBytes and toward finish.
        totalBytes += count;
        while (count > 0) {
            // E.g. with 600 bytes buffered and 100 offered, 40 bytes complete the frame for
            // encoding and the other 60 start the next one.
            int chunk = Math.min(count, FRAME_BYTES - frameBytes);
            System.arraycopy(bytes, offset, frame, frameBytes, chunk);
            frameBytes += chunk;
            offset += chunk;
            count -= chunk;
            if (frameBytes != FRAME_BYTES) continue;
            byte[] packet = encoder.encode(frame);
            encodedFrames++;
            frameBytes = 0;
            Arrays.fill(frame, (byte) 0);
            if (!consume.test(packet)) break;
        }
    }

    public void finish(Predicate<byte[]> consume) {
        // An odd byte total would leave half a sample, which cannot be encoded.
        if (totalBytes % Short.BYTES != 0) throw new IllegalStateException("partial PCM16 sample");
        // E.g. preSkip 312 and 1000 input bytes: after offer one frame gives 640 - 624 = 16
        // decoded bytes, a second gives 656, a third gives 1296, which is at least 1000, so the
        // loop stops.
        while (decodedBytes() < totalBytes) {
            // Encode the zero-padded remainder until the encoder lookahead is covered.
            byte[] packet = encoder.encode(frame);
            encodedFrames++;
            frameBytes = 0;
            Arrays.fill(frame, (byte) 0);
            if (!consume.test(packet)) break;
        }
    }

    public long decodedBytes() {
        // Clamped at 0 because the first frames may be shorter than the lookahead.
        return Math.max(0, encodedFrames * FRAME_BYTES - preSkip * (long) Short.BYTES);
    }

    public long inputBytes() {
        return totalBytes;
    }

    @Override
    public void close() {
        encoder.close();
    }
}
