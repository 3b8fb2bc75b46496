/*
 * Scans little-endian PCM16 audio in 480-sample frames, using per-frame energy and an adaptive
 * noise floor to mark speech, and reports segment boundaries as byte offsets through onPause. A
 * boundary is reported in two cases: after a silence of at least 12800 samples following speech,
 * placed 6400 samples into that silence, or when speech runs 480000 bytes without one, placed at
 * the quietest frame in a ring of recent frames. All state, including a low byte held when a call
 * ends mid-sample, carries across offer calls, so one instance serves one continuous stream.
 */
package ai.welratec.typeless2;

import java.util.function.LongConsumer;

final class PauseSegmenter {
    /**
     * 67 frames of 960 bytes cover 64320 bytes, enough for the 64000-byte window searched for a
     * forced split.
     */
    private static final int ENERGY_HISTORY_FRAMES = 67;
    /**
     * 10^-2.25 of full scale 32768, about 184.3 in RMS sample units.
     */
    public static final double SILENCE_THRESHOLD = Math.pow(10.0, -2.25) * 32768.0;
    public final double[] recentEnergy = new double[ENERGY_HISTORY_FRAMES];
    public final long[] recentByteOffset = new long[ENERGY_HISTORY_FRAMES];
    public long sampleCount;
    public long silenceStartSample = -1;

    public int pendingByte = -1;
    public double frameEnergy;
    /**
     * The noise floor starts at a quarter of the threshold, about 46.
     */
    public double noiseFloor = SILENCE_THRESHOLD / 4.0;
    public int frameSampleCount;
    public boolean voiceStarted;
    public boolean pauseSubmitted;
    public int recentEnergyWriteIndex;
    public long lastSubmittedBoundaryBytes;
    public long voiceStartSampleCount = -1;

    public PauseSegmenter() {}

    public void offer(byte[] bytes, int count, LongConsumer onPause) {
        for (int offset = 0; offset < count; offset++) {
            // Little-endian PCM16: hold the low byte until the high byte arrives.
            if (pendingByte < 0) {
                pendingByte = bytes[offset] & 0xff;
                continue;
            }
            // The high byte is sign-extended when shifted, and the cast to short keeps the low 16
            // bits, giving the signed sample.
            short sample = (short) (pendingByte | (bytes[offset] << 8));
            pendingByte = -1;
            // Squares are summed as double because 480 full-scale squares would overflow an int.
            frameEnergy += sample * (double) sample;
            sampleCount++;
            if (++frameSampleCount < 480) continue;

            double rms = Math.sqrt(frameEnergy / 480.0);
            recentEnergy[recentEnergyWriteIndex] = frameEnergy;
            recentByteOffset[recentEnergyWriteIndex] = sampleCount * Short.BYTES;
            recentEnergyWriteIndex = (recentEnergyWriteIndex + 1) % ENERGY_HISTORY_FRAMES;
            // A frame is speech only if its RMS beats both four times the noise floor and the
            // fixed threshold.
            boolean speech = rms > Math.max(noiseFloor * 4.0, SILENCE_THRESHOLD);
            // The floor drops at once to a quieter frame but rises by at most 0.01 per frame.
            noiseFloor = rms < noiseFloor ? rms : Math.min(rms, noiseFloor + 0.01);
            frameSampleCount = 0;
            frameEnergy = 0;
            if (speech) {
                // Voice start is the first sample of the first speech frame since the last
                // boundary.
                if (voiceStartSampleCount < 0) voiceStartSampleCount = sampleCount - 480;
                voiceStarted = true;
                silenceStartSample = -1;
                pauseSubmitted = false;
            } else {
                if (silenceStartSample < 0) silenceStartSample = sampleCount - 480;
                long pauseOffset = (silenceStartSample + 6400L) * Short.BYTES;
                // E.g. silence starting at sample 200000 yields pauseOffset (200000 + 6400) * 2 =
                // 412800 once 12800 silent samples have passed, reported only if it lies at least
                // 256000 bytes beyond the previous boundary; pauseSubmitted blocks a second report
                // in the same silence.
                if (!pauseSubmitted && voiceStarted
                            && sampleCount - silenceStartSample >= 12800L
                        && pauseOffset - lastSubmittedBoundaryBytes >= 256000L) {
                    lastSubmittedBoundaryBytes = pauseOffset;
                    voiceStarted = false;
                    voiceStartSampleCount = -1;
                    pauseSubmitted = true;
                    onPause.accept(pauseOffset);
                }
            }
            // Speech ran too long without a pause: split at the quietest recent frame.
            long currentBoundaryBytes = sampleCount * (long) Short.BYTES;
            // Forced split once 480000 bytes have passed since the later of the last boundary and
            // the start of voice.
            if (voiceStarted
                            && currentBoundaryBytes
                                            - Math.max(lastSubmittedBoundaryBytes, voiceStartSampleCount * Short.BYTES)
                                    >= 480000L) {
                long internalBoundaryBytes = currentBoundaryBytes;
                double quietestEnergy = Double.POSITIVE_INFINITY;
                for (int index = 0; index < ENERGY_HISTORY_FRAMES; index++) {
                    long candidateBytes = recentByteOffset[index];
                    // A candidate frame qualifies if its start (end offset minus 960) lies within
                    // the last 64000 bytes and it ends after the last boundary; unwritten slots
                    // hold 0, which is never beyond a boundary, since boundaries are never
                    // negative.
                    boolean insideSafetyWindow = candidateBytes - 960L >= currentBoundaryBytes - 64000L;
                    if (!insideSafetyWindow || candidateBytes <= lastSubmittedBoundaryBytes) continue;
                    double candidateEnergy = recentEnergy[index];
                    // Ties go to the later frame; if nothing qualifies, the split falls at the
                    // current position.
                    if (candidateEnergy < quietestEnergy || candidateEnergy == quietestEnergy && candidateBytes > internalBoundaryBytes) {
                        quietestEnergy = candidateEnergy;
                        internalBoundaryBytes = candidateBytes;
                    }
                }
                lastSubmittedBoundaryBytes = internalBoundaryBytes;
                silenceStartSample = -1;
                pauseSubmitted = false;
                // The next forced split is measured from this boundary.
                voiceStartSampleCount = internalBoundaryBytes / Short.BYTES;
                onPause.accept(internalBoundaryBytes);
            }
        }
    }
}
