/*
 * OkHttp request body that sends audio as base64 inside a JSON document. writeTo writes the prefix
 * bytes, streams the audio through a base64 encoder in 8 KB chunks, then writes the suffix bytes.
 * contentLength is computed up front from the padded base64 size, so the body has a known length
 * before it is sent.
 */
package ai.welratec.typeless2;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

final class StreamingAudioBody extends RequestBody {
    public final byte[] audio;
    public final byte[] prefix;
    public final byte[] suffix;

    public StreamingAudioBody(byte[] audio, String prefixText, String suffixText) {
        this.audio = audio;
        this.prefix = prefixText.getBytes(StandardCharsets.UTF_8);
        this.suffix = suffixText.getBytes(StandardCharsets.UTF_8);
    }

    @Override public MediaType contentType() { return MediaType.parse("application/json"); }
    @Override public long contentLength() {
        // Padded base64 uses 4 bytes for each started group of 3; for example, 10 audio bytes give
        // (10 + 2) / 3 * 4 = 16.
        long base64Bytes = ((long) audio.length + 2L) / 3L * 4L;
        return prefix.length + base64Bytes + suffix.length;
    }

    @Override public void writeTo(BufferedSink sink) throws IOException {
        sink.write(prefix);
        // The wrapper stops the encoder's close, which writes the final padding, from also closing
        // the sink.
        OutputStream sinkStream = new FilterOutputStream(sink.outputStream()) {
            @Override public void write(byte[] data, int offset, int count) throws IOException {
                // Forwards whole ranges at once, because FilterOutputStream by default writes them
                // one byte at a time.
                out.write(data, offset, count);
            }
            @Override public void close() throws IOException {
                // Flush only; the sink stays open for the suffix.
                flush();
            }
        };
        try (OutputStream base64 = Base64.getEncoder().wrap(sinkStream)) {
            for (int offset = 0; offset < audio.length; offset += 8_192) {
                // Interruption is checked between chunks, so a cancelled thread stops within 8 KB
                // and the call fails with an IOException.
                if (Thread.currentThread().isInterrupted()) {
                    throw new IOException("已取消。");
                }
                base64.write(audio, offset, Math.min(8_192, audio.length - offset));
            }
        }
        sink.write(suffix);
    }
}
