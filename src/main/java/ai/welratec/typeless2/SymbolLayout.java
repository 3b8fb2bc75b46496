/*
 * Supplies symbol keyboard rows and long-press alternatives. rows picks one of four fixed row sets
 * from two flags: cjk selects the CJK and fullwidth sets, and symbols selects the secondary page.
 * alternatives maps a key label to its variants, grouping related ASCII, fullwidth and CJK forms
 * so several keys share one list; other single printable characters map to their ASCII or
 * fullwidth counterpart.
 */
package ai.welratec.typeless2;

final class SymbolLayout {
    /**
     * Each row holds one string per key; splitChars builds rows of single-character keys, and rows
     * written out as arrays list each label directly.
     */
    public static final String[][] basicRows={splitChars("1234567890"),splitChars("@#$%&-+()/"),
            {"!","?","\"","'",":",";",","}};
    public static final String[][] extraRows={splitChars("[]{}<>^*=~"),
            {"\\","|","_","€","£","¥","¢","©","®","™"},
            {"×","÷","±","≠","≤","≥","√"}};
    /**
     * The third row is written out because the doubled ellipsis and doubled dash keys are two
     * characters each, which splitChars would break apart.
     */
    public static final String[][] cjkRows={splitChars("1234567890"),splitChars("，。？！：；、（）％"),
            {"「","」","『","』","……","——","／"}};
    public static final String[][] fullwidthRows={splitChars("［］｛｝〈〉《》【】"),
            splitChars("＠＃＄＆＋－＝＿＼｜"),{"×","÷","±","≠","≤","≥","√"}};

    /**
     * Example: cjk true and symbols false returns cjkRows; cjk false and symbols true returns
     * extraRows.
     */
    public static String[][] rows(boolean cjk,boolean symbols){
        return cjk?(symbols?fullwidthRows:cjkRows):(symbols?extraRows:basicRows);
    }

    /**
     * Splits by UTF-16 char, so a character outside the Basic Multilingual Plane would be split
     * into two surrogate halves; all rows here use BMP characters only.
     */
    public static String[] splitChars(String value){
        String[]out=new String[value.length()];
        for(int i=0;i<value.length();i++)out[i]=String.valueOf(value.charAt(i));
        return out;
    }

    /**
     * Returns a new array on each call; keys sharing a case label share one list, so "€" and "$"
     * both yield the same eleven currency signs.
     */
    public static String[]alternatives(String key){
        switch(key){
            case "1":return new String[]{"１","¹","½","⅓","¼"};
            case "2":return new String[]{"２","²","⅔"};
            case "3":return new String[]{"３","³","¾"};
            case "$":case "€":case "£":case "¥":case "＄":
            case "¢":return new String[]{"$","＄","€","£","¥","￥","¢","₩","₹","₱","₽"};
            case "%":case "％":return new String[]{"%","％","‰","‱"};
            case "-":case "－":case "——":
                return new String[]{"-","－","–","—","——","_","＿"};
            case "(":case "（":return new String[]{"(","（","[","［","〔","【"};
            case ")":case "）":return new String[]{")","）","]","］","〕","】"};
            case "+":case "±":case "＋":return new String[]{"+","＋","±","∓"};
            case "=":case "＝":return new String[]{"=","＝","≠","≈","≡","∞"};
            case "!":case "！":return new String[]{"!","！","¡"};
            case "?":case "？":return new String[]{"?","？","¿"};
            case "\"":case "「":case "『":return new String[]{"\"","＂","「","『","“","”"};
            case "'":case "」":case "』":return new String[]{"'","＇","」","』","‘","’"};
            case ":":case "：":return new String[]{":","："};
            case ";":case "；":return new String[]{";","；"};
            case ",":case "，":return new String[]{",","，","、"};
            case "、":return new String[]{"、","，",",","／","/"};
            case ".":case "。":return new String[]{".","。","．","…","……","·","•"};
            case "……":return new String[]{"……","…","...","·","•","・"};
            case "[":case "【":case "［":return new String[]{"[","［","〔","【","〖"};
            case "]":case "】":case "］":return new String[]{"]","］","〕","】","〗"};
            case "^":return new String[]{"^","＾","↑","↓","←","→","↔","↕"};
            case "｜":return new String[]{"｜","|","～","~","＾","^","↑","↓","←","→"};
            case "_":case "＿":return new String[]{"_","＿","`","｀"};
            case "<":case "〈":case "《":return new String[]{"<","＜","〈","《","«","‹"};
            case ">":case "〉":case "》":return new String[]{">","＞","〉","》","»","›"};
            case "×":return new String[]{"×","*","＊","∙"};
            case "÷":return new String[]{"÷","/","／"};
            case "√":return new String[]{"√","∛","π","∆","∑","∞","°","℃","℉"};
            case "©":case "®":case "™":return new String[]{"©","®","™","℠","§","¶","✓"};
            default:
                // Map between ASCII and the fullwidth forms block.
                if(key.length()==1){char c=key.charAt(0);
                    // Printable ASCII from '!' to '~' sits 0xFEE0 below its fullwidth form, so 'A'
                    // (0x41) becomes 0xFF21; space, below '!', is not mapped.
                    if(c>='!'&&c<='~')return new String[]{String.valueOf((char)(c+0xfee0))};
                    // The reverse shift for '！' to '～'; both ranges yield exactly one alternative.
                    if(c>='！'&&c<='～')return new String[]{String.valueOf((char)(c-0xfee0))};
                }
                // Multi-character keys without a case and single characters outside both ranges
                // get an empty array, never null.
                return new String[0];
        }
    }
}
