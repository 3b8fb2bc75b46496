package ai.welratec.typeless2;

final class LingxiTimings {
    // One bin per millisecond; the last bin collects everything longer.
    final long[] bins = new long[3001];
    long count;
    double sum;
    double max;

    public LingxiTimings() {
    }

    public void add(double value) {
        // NaN, infinite and negative samples are ignored.
        if (!Double.isFinite(value) || value < 0)
            return;
        count++;
        sum += value;
        max = Math.max(max, value);
        // Values are rounded up: 0.2 ms lands in bin 1, 0 in bin 0, and anything above 2999 in bin
        // 3000.
        bins[Math.min(bins.length - 1, (int) Math.ceil(value))]++;
    }

    public double average() {
        return count == 0 ? 0 : sum / count;
    }

    public double percentile(int percent) {
        if (count == 0)
            return 0;
        // Rank is ceil(count × percent / 100). With 40 samples, p95 gives (3800 + 99) / 100 = 38.
        // The result is that sample's bin, or max when it falls in the overflow bin.
        long threshold = (count * percent + 99) / 100, seen = 0;
        for (int i = 0; i < bins.length; i++) {
            seen += bins[i];
            if (seen >= threshold)
                return i == bins.length - 1 ? max : i;
        }
        return max;
    }

    public double p95() {
        return percentile(95);
    }

    // Lists only the differing runs when both texts have the same length.
    public static String changes(String before, String after) {
        int[] left = before.codePoints().toArray(), right = after.codePoints().toArray();
        // Lengths are compared in code points. Equal texts give an empty string, and runs are
        // joined with "、", as in "你 → 妳、嗎 → 媽".
        if (left.length != right.length)
            return before + " → " + after;
        var result = new StringBuilder();
        for (int i = 0; i < left.length; ) {
            if (left[i] == right[i]) {
                i++;
                continue;
            }
            var oldText = new StringBuilder();
            var newText = new StringBuilder();
            while (i < left.length && left[i] != right[i]) {
                oldText.appendCodePoint(left[i]);
                newText.appendCodePoint(right[i]);
                i++;
            }
            if (result.length() > 0)
                result.append("、");
            result.append(oldText)
                    .append(" → ")
                    .append(newText);
        }
        return result.toString();
    }
}
