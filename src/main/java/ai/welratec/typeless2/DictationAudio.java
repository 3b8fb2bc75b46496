/*
 * Turns a WAV recording into Ogg Opus. pcm walks the RIFF chunks and extracts the body of a 16 kHz
 * mono 16-bit file. encodeWav then feeds that body to an encoder in fixed 640-byte frames, and
 * OggOpus.mux wraps the resulting packets. Invalid input fails with IOException before any encoder
 * is created. If the encoder throws a runtime or linkage error, the error is reported through the
 * failure callback and the original WAV is returned.
 */
package ai.welratec.typeless2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * Converts 16 kHz mono PCM16 WAV recordings to Opus in an Ogg container,
 * falling back to the original WAV when the encoder cannot be used.
 */
final class DictationAudio {
    private static final int HEADER_BYTES = 44;
    private static final int MAX_WAV_BYTES = 20 * 1024 * 1024;
    /**
     * 640 bytes is 320 16-bit samples, which is 20 ms at 16 kHz.
     */
    private static final int FRAME_BYTES = 640;
    private static final int SAMPLE_RATE = 16000;

    public static final class Encoded {
        final byte[] bytes;
        final String format;
        public Encoded(byte[] bytes, String format) { this.bytes = bytes; this.format = format; }
    }

    public interface Factory { Encoder create(); }

    public interface Encoder extends AutoCloseable {
        int preSkip();
        byte[] encode(byte[] pcm);
        @Override void close();
    }

    public static Encoded encodeWav(byte[] wav, Consumer<String> failure) throws IOException {
        return encodeWav(wav, new SpeechBackendFactory(), failure);
    }

    public static Encoded encodeWav(byte[] wav, Factory factory, Consumer<String> failure) throws IOException {
        byte[] pcm = pcm(wav);
        try (Encoder encoder = factory.create()) {
            int preSkip = encoder.preSkip();
            ArrayList<byte[]> packets = new ArrayList<>();
            // Feed preSkip extra samples of silence so the whole recording is flushed.
            for (int sample = 0; sample < preSkip * 2 + pcm.length; sample += FRAME_BYTES) {
                byte[] frame = new byte[FRAME_BYTES];
                if (sample < pcm.length)
                    System.arraycopy(pcm, sample, frame, 0, Math.min(FRAME_BYTES, pcm.length - sample));
                packets.add(encoder.encode(frame));
            }
            // The muxer is given the real PCM length in samples, which excludes the padding
            // frames.
            return new Encoded(OggOpus.mux(packets, preSkip, pcm.length / 2), "ogg");
        } catch (RuntimeException | LinkageError error) {
            failure.accept(error.getClass().getSimpleName());
            return new Encoded(wav, "wav");
        }
    }

    public static byte[] pcm(byte[] wav) throws IOException {
        if (wav == null || wav.length < HEADER_BYTES || wav.length > MAX_WAV_BYTES
                || !matches(wav, 0, "RIFF") || !matches(wav, 8, "WAVE"))
            throw new IOException("無效錄音。");
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        boolean pcmFormat = false;
        // Each chunk is an 8-byte header (a four-character id and a little-endian length) followed
        // by a body padded to an even size. A 16-byte fmt chunk at offset 12 therefore puts the
        // next chunk at 36.
        for (int offset = 12; offset <= wav.length - 8;
             offset += 8 + Integer.toUnsignedLong(buffer.getInt(offset + 4)) +
                       Integer.toUnsignedLong(buffer.getInt(offset + 4)) % 2) {
            long length = Integer.toUnsignedLong(buffer.getInt(offset + 4));
            // Rejects a declared length that runs past the end of the array before the body is
            // read or stepped over.
            if (length > wav.length - offset - 8) throw new IOException("無效錄音長度。");
            if (matches(wav, offset, "fmt ")) {
                pcmFormat = length >= 16 && buffer.getShort(offset + 8) == 1 &&
                        buffer.getShort(offset + 10) == 1 &&
                        buffer.getInt(offset + 12) == SAMPLE_RATE &&
                        buffer.getShort(offset + 22) == 16;
            } else if (matches(wav, offset, "data")) {
                // The data chunk must come after a matching fmt chunk; if data comes first,
                // parsing fails here even when a valid fmt chunk follows.
                if (!pcmFormat || length == 0 || length % 2 != 0)
                    throw new IOException("錄音必須為 16 kHz mono PCM16。");
                return Arrays.copyOfRange(wav, offset + 8, offset + 8 + (int) length);
            }
        }
        throw new IOException("沒有錄音資料。");
    }

    public static boolean matches(byte[] bytes, int offset, String text) {
        for (int i = 0; i < 4; i++) if (bytes[offset + i] != (byte) text.charAt(i)) return false;
        return true;
    }
}
