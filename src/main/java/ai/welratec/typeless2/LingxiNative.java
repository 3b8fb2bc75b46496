/*
 * Java side of the native reranker. Strings cross the boundary as UTF-8 byte arrays. run encodes
 * the context, calls nativeRun with the level's weight and threshold, and decodes the six returned
 * arrays into a Result. paths decodes candidate paths the same way. Task handles are passed
 * through unchanged, and close, cancel and releaseModel are bare native calls.
 */
package ai.welratec.typeless2;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class LingxiNative {
    public static final class Result {
        final String status;
        final int index;
        final double margin;
        final double milliseconds;
        final String before;
        final String after;

        public Result(byte[][] values) {
            // The order is fixed: status, index, margin, milliseconds, before, after. The numeric
            // fields throw NumberFormatException when their text does not parse.
            status = decode(values[0]);
            index = Integer.parseInt(decode(values[1]));
            margin = Double.parseDouble(decode(values[2]));
            milliseconds = Double.parseDouble(decode(values[3]));
            before = decode(values[4]);
            after = decode(values[5]);
        }
    }

    public static final class Path {
        final String text;
        final String reading;
        final double score;

        public Path(String text, String reading, double score) {
            this.text = text;
            this.reading = reading;
            this.score = score;
        }
    }

    public static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void warm(String path) {
        nativeWarm(path.getBytes(StandardCharsets.UTF_8));
    }

    public static Result run(long task, String context, LingxiLevel level) {
        return new Result(nativeRun(task, context.getBytes(StandardCharsets.UTF_8), level.weight, level.threshold));
    }

    // The native side returns flat triples of text, reading and score.
    public static List<Path> paths(long task) {
        var values = nativePaths(task);
        var result = new ArrayList<Path>();
        // Expects a length that is a multiple of three; each step consumes one triple.
        for (int i = 0; i < values.length; i += 3)
            result.add(new Path(decode(values[i]), decode(values[i + 1]), Double.parseDouble(decode(values[i + 2]))));
        return result;
    }

    public static native void cancel(long task);

    public static native void close(long task);

    public static native void releaseModel();

    public static native void nativeWarm(byte[] path);

    public static native byte[][] nativeRun(long task, byte[] context, double interpolation, double threshold);

    public static native byte[][] nativePaths(long task);
}
