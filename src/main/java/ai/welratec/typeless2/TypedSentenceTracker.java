/*
 * Holds the latest sentence seen while the user edits, so take can hand it out once editing stops.
 * observe records text only after edit has marked the tracker tentative, and emptySince times how
 * long the sentence has read empty. take returns and clears the text, refusing repeats of the
 * previous result and very short input.
 */
package ai.welratec.typeless2;

final class TypedSentenceTracker {
    public String text = "", last = "";
    public long emptySince = -1L;
    public boolean deleting;
    public boolean tentative;

    public boolean active() {
        return tentative || !text.isEmpty();
    }

    public boolean cleared(long now) {
        // Example: emptySince 5000 and now 6200 gives 1200, so the sentence counts as cleared.
        return emptySince >= 0L && now-emptySince >= 1200L;
    }

    public boolean deleting() {
        return tentative && deleting;
    }

    public void edit(boolean removing) {
        tentative = true;
        deleting = removing;
    }

    public void observe(String sentence, boolean completed, long now) {
        if (sentence == null) return;
        if (sentence.isEmpty()) {
            // An empty reading drops the text at once when deleting or completed; otherwise it
            // only starts the timer, once, and keeps the text.
            if (deleting || completed) {
                text = "";
                emptySince = -1L;
                tentative = false;
            } else if (!text.isEmpty() && emptySince < 0L) {
                emptySince=now;
            }
            return;
        }
        if (tentative) {
            text = sentence.length() > 240
                    ? sentence.substring(sentence.length()-240) : sentence;
            emptySince = -1L;
        }
    }

    public String take() {
        return take(true);
    }

    public String take(boolean requireCjkCharacter) {
        String source=text;
        text="";
        emptySince=-1L;
        tentative=deleting=false;
        // The text is consumed even when rejected: a repeat of last or under two characters after
        // trimming returns empty.
        if(source.equals(last)||source.trim().length()<2)return"";
        // Requires at least two code points passing CharClassPredicate(3).
        if(requireCjkCharacter&&
                source.codePoints().filter(new CharClassPredicate(3))
                        .count()<2L)return"";
        last=source;
        return source;
    }

    public void reset() {
        text=last="";
        emptySince=-1L;
        tentative=deleting=false;
    }
}
