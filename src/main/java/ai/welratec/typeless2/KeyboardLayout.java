package ai.welratec.typeless2;

/**
 * Key rows of the manual keyboard. BOPOMOFO_KEYS is the standard (Dachen) layout in the US-ASCII
 * keys that the engine reads; BOPOMOFO_LABELS holds the symbol printed on each of those keys. The
 * tone key ㄦ ('-') sits on the bottom row, and space is the first tone.
 */
final class KeyboardLayout {
    static final String[] BOPOMOFO_KEYS = {"1234567890", "qwertyuiop", "asdfghjkl;", "zxcvbnm,./"};
    static final String[] BOPOMOFO_LABELS = {"ㄅㄉˇˋㄓˊ˙ㄚㄞㄢ", "ㄆㄊㄍㄐㄔㄗㄧㄛㄟㄣ",
            "ㄇㄋㄎㄑㄕㄘㄨㄜㄠㄤ", "ㄈㄌㄏㄒㄖㄙㄩㄝㄡㄥ"};
    /** A flick up on a Zhuyin key types this symbol; "" means none. */
    static final String[][] BOPOMOFO_FLICKS = {
            SymbolLayout.splitChars("1234567890"),
            {"", "", "", "", "", "", "", "", "", ""},
            {"", "", "", "", "", "", "", "", "", "："},
            {"", "", "", "", "", "", "", "，", "。", "？"}};
    static final String[] ENGLISH = {"qwertyuiop", "asdfghjkl", "zxcvbnm"};
    /** Each row is "" or as long as its ENGLISH row. */
    static final String[] ENGLISH_FLICKS = {"1234567890", "", ""};
    static final String[] SYMBOLS = {"1234567890", "@#$%&-+()/", "*\"':;!?"};
    static final String[] MORE_SYMBOLS = {"~`|•√π÷×¶∆", "£¢€¥^°={}\\", "©®™%[]<>"};

    private KeyboardLayout() {}
}
