/*
 * Groups single-character choices by reading for a candidate list. Each distinct reading row
 * becomes a Group holding one Choice per character. Each Choice records whether the phrase
 * candidates back it (inLattice) and the learn flag derived from that.
 */
package ai.welratec.typeless2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class ZhuyinCandidateGroups {
    public ZhuyinCandidateGroups() {}

    public static final class Choice {
        final String text;
        final String reading;
        final boolean inLattice;
        final boolean learn;

        public Choice(String text, String reading, boolean inLattice, boolean learn) {
            this.text = text;
            this.reading = reading;
            this.inLattice = inLattice;
            this.learn = learn;
        }
    }

    public static final class Group {
        final String canonical;
        final String reading;
        final int tier;
        final List<Choice> candidates = new ArrayList<>();

        public Group(String canonical, int tier) {
            this.canonical = canonical;
            // The display reading with every U+02C9 character removed.
            this.reading = LexiconReviewClient.displayReading(canonical).replace("\u02c9", "");
            this.tier = tier;
        }
    }

    public static List<Group> singleCharacters(List<BopomofoEngine.Candidate> phraseCandidates,
            List<BopomofoEngine.ReadingRow> rows) {
        // With no phrase candidates the committed text is empty; otherwise the first candidate's
        // text is used.
        return singleCharacters(phraseCandidates, rows, phraseCandidates.isEmpty()
                ? "" : phraseCandidates.get(0).text);
    }

    public static List<Group> singleCharacters(List<BopomofoEngine.Candidate> phraseCandidates,
            List<BopomofoEngine.ReadingRow> rows, String scorerCommittedText) {
        List<Group> groups = new ArrayList<>();
        Set<String> readings = new HashSet<>();
        String preferredReading = rows.isEmpty() ? "" : rows.get(0).reading;
        // True when any phrase candidate passes a MatchPredicate built from the committed text
        // with kind 6.
        boolean committedOwnsPreferredReading =
                phraseCandidates.stream().anyMatch(new MatchPredicate(scorerCommittedText, 6));
        for (BopomofoEngine.ReadingRow row : rows) {
            // Caps the result at 16 groups; the check runs before each row.
            if (groups.size() == 16) break;
            // Only the first row of each reading is kept: for readings A, B, A the third row is
            // skipped, even if the first A group turned out empty and was dropped.
            if (!readings.add(row.reading)) continue;
            Group group = new Group(row.reading, row.group);
            for (String text : row.characters) {
                // Only low-tier rows with a matching phrase candidate count as lattice evidence.
                boolean inLattice = row.group <= 1
                        && phraseCandidates.stream().anyMatch(new CandidateMatchPredicate(
                        text, row, 0));
                boolean actuallyShown = phraseCandidates.stream().anyMatch(
                        new CandidateMatchPredicate(text, row, 1));
                // learn needs inLattice plus either the first row's reading, or a committed-text
                // match together with an EXACT candidate for this character.
                group.candidates.add(new Choice(text, row.reading, inLattice,
                        inLattice && (row.reading.equals(preferredReading)
                                || (committedOwnsPreferredReading && actuallyShown))));
            }
            if (!group.candidates.isEmpty()) groups.add(group);
        }
        return Collections.unmodifiableList(groups);
    }
}
