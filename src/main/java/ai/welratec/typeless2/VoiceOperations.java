/*
 * Turns a dictated phrase into a voice command, or null when it is not one.
 */
package ai.welratec.typeless2;

final class VoiceOperations {
    public enum Action {NEWLINE, PERIOD, ENGLISH, BOPOMOFO, SYMBOLS, UNDO, AI}

    public static Action parse(String rawText) {
        if (rawText == null) return null;
        // Whitespace and full- or half-width commas, colons and semicolons are removed everywhere,
        // so "聽鍵指令, 換行。" becomes "聽鍵指令換行。".
        String compact = rawText.trim().replaceAll("[\\s，,：:；;]+", "");
        if (compact.matches("(?:聽見|聽鍵|TingKey)AI[。.!！?？]*")) return Action.AI;
        if (!compact.startsWith("聽鍵指令")) return null;
        // Drops the four-character prefix and any trailing end marks; the example above yields 換行
        // and so NEWLINE.
        String command = compact.substring(4).replaceAll("[。.!！?？]+$", "");
        switch (command) {
            case "換行": return Action.NEWLINE;
            case "加句號":
            case "輸入句號":
                return Action.PERIOD;
            case "切換英文": return Action.ENGLISH;
            case "切換注音": return Action.BOPOMOFO;
            case "切換符號": return Action.SYMBOLS;
            case "還原上一次修改": return Action.UNDO;
            case "AI": return Action.AI;
            default: return null;
        }
    }
}
