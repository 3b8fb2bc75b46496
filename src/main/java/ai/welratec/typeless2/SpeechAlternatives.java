package ai.welratec.typeless2;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The places where other recognition results differ from the committed text. Each region offers
 * the committed wording first and then the other wordings ("" deletes the region's text).
 */
final class SpeechAlternatives {
    /** Where one option differs: committed[start, end) is worded otherwise in option. */
    static final class Edit {
        final int start;
        final int end;
        final String option;

        Edit(int start, int end, String option) {
            this.start = start;
            this.end = end;
            this.option = option;
        }
    }

    static final class Region {
        final int start;
        final int end;
        final List<String> options = new ArrayList<>();
        int selected;

        Region(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    private final String committed;
    private final List<Region> regions;

    private SpeechAlternatives(String committed, List<Region> regions) {
        this.committed = committed;
        this.regions = regions;
    }

    @SuppressWarnings("unchecked")
    static SpeechAlternatives from(String committed, List<String> options) {
        ArrayList<Edit> edits = new ArrayList<>();
        for (String option : options) {
            Edit edit = edit(committed, option);
            if (edit != null) edits.add(edit);
        }
        edits.sort(Comparator.<Edit>comparingInt(new SpeechEditOffsetFunction(0))
                .thenComparingInt(new SpeechEditOffsetFunction(1)));
        // Edits that overlap or touch form one region.
        ArrayList<List<Edit>> groups = new ArrayList<>();
        int groupEnd = -1;
        for (Edit edit : edits) {
            if (groups.isEmpty() || edit.start > groupEnd) groups.add(new ArrayList<>());
            groups.get(groups.size() - 1).add(edit);
            groupEnd = Math.max(groupEnd, edit.end);
        }
        ArrayList<Region> regions = new ArrayList<>();
        for (List<Edit> group : groups) {
            int start = group.get(0).start;
            int end = start;
            for (Edit edit : group) end = Math.max(end, edit.end);
            Region region = new Region(start, end);
            region.options.add(committed.substring(start, end));
            // Each option shares the committed text outside its edit, so its wording of the
            // region lies between the same prefix and suffix lengths.
            for (Edit edit : group) {
                String wording = edit.option.substring(start, edit.option.length() - (committed.length() - end));
                if (!region.options.contains(wording)) region.options.add(wording);
            }
            if (region.options.size() > 1) regions.add(region);
        }
        return new SpeechAlternatives(committed, regions);
    }

    /** The single changed span between committed and option, or null when they are equal. */
    private static Edit edit(String committed, String option) {
        if (option == null || option.equals(committed)) return null;
        int prefix = 0;
        int limit = Math.min(committed.length(), option.length());
        while (prefix < limit && committed.charAt(prefix) == option.charAt(prefix)) prefix++;
        if (prefix > 0 && Character.isHighSurrogate(committed.charAt(prefix - 1))) prefix--;
        int suffix = 0;
        while (suffix < limit - prefix && committed.charAt(committed.length() - 1 - suffix)
                == option.charAt(option.length() - 1 - suffix)) suffix++;
        if (suffix > 0 && Character.isLowSurrogate(committed.charAt(committed.length() - suffix))) suffix--;
        return new Edit(prefix, committed.length() - suffix, option);
    }

    List<Region> regions() {
        return regions;
    }

    /** The committed text with each region's selected option in place. */
    String text() {
        StringBuilder text = new StringBuilder();
        int position = 0;
        for (Region region : regions) {
            text.append(committed, position, region.start).append(region.options.get(region.selected));
            position = region.end;
        }
        return text.append(committed.substring(position)).toString();
    }
}
