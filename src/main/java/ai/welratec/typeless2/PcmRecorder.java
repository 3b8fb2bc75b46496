/*
 * Records 16 kHz mono 16-bit microphone audio and returns it as a WAV byte array. capture runs on
 * the calling thread and publishes its AudioRecord in audio under audioLock, so stop and cancel on
 * other threads can stop the device while a blocking read waits. The volatile flags stopRequested
 * and cancelled end the read loop and are never reset, so once either is set every later capture
 * throws at once. Recording also ends at 180 seconds or at MAX_PCM_BYTES, whichever comes first.
 */
package ai.welratec.typeless2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

class PcmRecorder {
	static final int SAMPLE_RATE = 16_000;
	static final int MAX_SECONDS = 180;
	private static final int WAV_HEADER_BYTES = 44;
	/**
	 * The first bound is 16,000 × 2 × 180 = 5,760,000 bytes; the second is 20 MiB less the 44-byte
	 * header, 20,971,476. The duration bound is the smaller one, so the finished WAV stays under
	 * 20 MiB.
	 */
	private static final int MAX_PCM_BYTES = Math.min(
			SAMPLE_RATE * 2 * MAX_SECONDS,
			20 * 1024 * 1024 - WAV_HEADER_BYTES);
	/**
	 * stopDevice and the finally block of capture both take this lock, so the device is never
	 * stopped after it has been released.
	 */
	private final Object audioLock = new Object();
	private AudioRecord audio;
	/**
	 * Volatile because stop and cancel set these flags on other threads while capture polls them
	 * between reads.
	 */
	private volatile boolean stopRequested;
	private volatile boolean cancelled;

	public PcmRecorder() {
	}

	/**
	 * bytes is always even. The array is the capture loop's reusable buffer and the next read
	 * overwrites it, so the consumer must use or copy the bytes before onChunk returns.
	 */
	public interface ChunkConsumer {
		void onChunk(byte[] audio, int bytes);
	}

	public static final class Result {
		final byte[] wav;
		final boolean reachedLimit;
		/**
		 * Derived from the stored sample count, not from the wall clock.
		 */
		final long durationMs;

		public Result(byte[] wav, boolean reachedLimit, long durationMs) {
			this.wav = wav;
			this.reachedLimit = reachedLimit;
			this.durationMs = durationMs;
		}
	}

	/**
	 * Only sets the flag and starts a daemon watchdog thread, so it returns without waiting for
	 * capture to finish.
	 */
	public void stop() {
		stopRequested = true;
		Thread watchdog = new Thread(
				new DeferredCallRunnable(5, this),
				"Typeless2-Mic-Stop-Guard");
		watchdog.setDaemon(true);
		watchdog.start();
	}

	public static void runStopGuard(PcmRecorder recorder) {
		recorder.stopDeviceAfterDelay();
	}

	/**
	 * The 250 ms wait lets the capture loop notice stopRequested and leave on its own. If the loop
	 * is still blocked in a read, stopping the device lets that read return.
	 */
	private void stopDeviceAfterDelay() {
		SystemClock.sleep(250L);
		stopDevice();
	}

	/**
	 * IllegalStateException is swallowed because the record may be uninitialized or already
	 * stopped. audio is non-null only between publication and release in capture.
	 */
	private void stopDevice() {
		synchronized (audioLock) {
			if (audio != null) {
				try {
					audio.stop();
				} catch (IllegalStateException ignored) {
				}
			}
		}
	}

	/**
	 * Unlike stop, this stops the device at once, and setting cancelled makes capture throw
	 * InterruptedIOException instead of returning audio.
	 */
	public void cancel() {
		cancelled = true;
		stopRequested = true;
		stopDevice();
	}

	public Result capture(Runnable afterStarted) throws IOException {
		return capture(afterStarted, null);
	}

	public Result capture(Runnable afterStarted, ChunkConsumer chunkConsumer)
			throws IOException {
		if (cancelled || stopRequested) throw new InterruptedIOException("錄音已取消");
		int minimum = AudioRecord.getMinBufferSize(
				SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// A zero or negative result from getMinBufferSize is an error code, meaning this format is
		// unsupported here.
		if (minimum <= 0) throw new IOException("此裝置無法使用 16 kHz 麥克風錄音");
		AudioRecord record = null;
		try {
			// The device buffer is at least twice the minimum and at least 6,400 bytes, which is
			// 200 ms of audio.
			record = new AudioRecord.Builder()
					.setAudioSource(MediaRecorder.AudioSource.MIC)
					.setAudioFormat(new AudioFormat.Builder()
							.setSampleRate(SAMPLE_RATE)
							.setChannelMask(AudioFormat.CHANNEL_IN_MONO)
							.setEncoding(AudioFormat.ENCODING_PCM_16BIT)
							.build())
					.setBufferSizeInBytes(Math.max(minimum * 2, SAMPLE_RATE / 5 * 2))
					.build();
			synchronized (audioLock) {
				// The flags are checked again under the lock so a stop or cancel that ran after
				// the first check is not lost. audio is set before the state checks so stopDevice
				// can reach the record from here on.
				if (cancelled || stopRequested) throw new InterruptedIOException("錄音已取消");
				audio = record;
				if (record.getState() != AudioRecord.STATE_INITIALIZED) {
					throw new IOException("麥克風初始化失敗");
				}
				record.startRecording();
				if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
					throw new IOException("無法開始錄音，麥克風可能正在使用中");
				}
			}
			long started = SystemClock.elapsedRealtime();
			// Runs on this thread once the microphone is recording, and it must not be null.
			afterStarted.run();
			ByteArrayOutputStream pcm = new ByteArrayOutputStream(SAMPLE_RATE * 2 * 10);
			// 3,200 bytes, or 100 ms per read; the same size is the shortest recording accepted
			// below.
			byte[] buffer = new byte[SAMPLE_RATE / 10 * 2];
			// Stays false when the loop ends because stop or cancel was requested.
			boolean reachedLimit = false;
			while (!stopRequested && !cancelled) {
				int remaining = MAX_PCM_BYTES - pcm.size();
				if (remaining < 2) {
					reachedLimit = true;
					break;
				}
				if (SystemClock.elapsedRealtime() - started >= MAX_SECONDS * 1_000L) {
					reachedLimit = true;
					break;
				}
				// Capping each read at remaining keeps pcm from ever exceeding MAX_PCM_BYTES.
				int read = record.read(buffer, 0, Math.min(buffer.length, remaining), AudioRecord.READ_BLOCKING);
				if (read > 0) {
					// Clearing the low bit keeps only whole 2-byte samples: a 3,199-byte read
					// stores 3,198 bytes and drops the last one.
					int stored = read & ~1;
					pcm.write(buffer, 0, stored);
					if (chunkConsumer != null) chunkConsumer.onChunk(buffer, stored);
					if (pcm.size() >= MAX_PCM_BYTES) {
						reachedLimit = true;
						break;
					}
				} else if (read < 0 && !stopRequested && !cancelled) {
					// A negative read is an error only while no stop is pending; otherwise the
					// loop just exits at its next check.
					throw new IOException("讀取麥克風失敗（" + read + "）");
				}
			}
			// A cancel discards audio already captured, while a plain stop falls through and
			// returns it.
			if (cancelled) throw new InterruptedIOException("錄音已取消");
			if (pcm.size() < SAMPLE_RATE / 10 * 2) throw new IOException("錄音太短，請再試一次");
			byte[] samples = pcm.toByteArray();
			// Duration is bytes divided by 32,000 bytes per second, so 5,760,000 bytes gives
			// 180,000 ms.
			return new Result(
					toWav(samples),
					reachedLimit,
					samples.length * 1_000L / (SAMPLE_RATE * 2L));
		} catch (SecurityException error) {
			throw new IOException("請先在設定頁允許麥克風權限", error);
		} catch (IllegalArgumentException | IllegalStateException error) {
			throw new IOException("麥克風無法使用，請關閉其他錄音程式後再試", error);
		} finally {
			// audio is cleared under the lock first, so a late stopDevice finds null rather than a
			// released record. The record is then stopped and released on every path, including
			// when it failed its checks.
			synchronized (audioLock) {
				audio = null;
				if (record != null) {
					try {
						record.stop();
					} catch (IllegalStateException ignored) {
					}
					record.release();
				}
			}
		}
	}

	/**
	 * Writes the canonical 44-byte PCM header: format 1, one channel, 16 kHz, 16 bits. The RIFF
	 * size is 36 plus the data length, the byte rate is 32,000 and the block align is 2.
	 */
	private static byte[] toWav(byte[] pcm) {
		byte[] wav = new byte[WAV_HEADER_BYTES + pcm.length];
		writeAscii(wav, 0, "RIFF");
		writeLittleEndian(wav, 4, 36 + pcm.length, 4);
		writeAscii(wav, 8, "WAVEfmt ");
		writeLittleEndian(wav, 16, 16, 4);
		writeLittleEndian(wav, 20, 1, 2);
		writeLittleEndian(wav, 22, 1, 2);
		writeLittleEndian(wav, 24, SAMPLE_RATE, 4);
		writeLittleEndian(wav, 28, SAMPLE_RATE * 2, 4);
		writeLittleEndian(wav, 32, 2, 2);
		writeLittleEndian(wav, 34, 16, 2);
		writeAscii(wav, 36, "data");
		writeLittleEndian(wav, 40, pcm.length, 4);
		System.arraycopy(pcm, 0, wav, WAV_HEADER_BYTES, pcm.length);
		return wav;
	}

	private static void writeAscii(byte[] output, int offset, String value) {
		for (int index = 0; index < value.length(); index++) {
			output[offset + index] = (byte) value.charAt(index);
		}
	}

	/**
	 * Writes the low byte first: 16,000 is 0x3E80 and becomes 0x80, 0x3E, 0x00, 0x00.
	 */
	private static void writeLittleEndian(byte[] output, int offset, int value, int bytes) {
		for (int index = 0; index < bytes; index++) {
			output[offset + index] = (byte) (value >>> (8 * index));
		}
	}
}
