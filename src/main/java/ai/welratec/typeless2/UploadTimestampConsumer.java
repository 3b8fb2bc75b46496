/*
 * Lets a LongConsumer feed the upload stream by adding each timestamp it receives to the stream's
 * pendingSegments.
 */
package ai.welratec.typeless2;

import java.util.function.LongConsumer;

public final class UploadTimestampConsumer implements LongConsumer {
  public final AudioUploadStream stream;
  public UploadTimestampConsumer(AudioUploadStream stream) {this.stream = stream;}
  @Override
  public final void accept(long timestamp) {
    stream.pendingSegments.add(
        timestamp
    );
  }
}
