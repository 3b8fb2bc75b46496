/*
 * Reranking levels, each with a stored id, the weight and threshold that LingxiNative.run passes
 * to the model, and string resources for a title and description. Stored values are mapped back to
 * a level through from and restore.
 */
package ai.welratec.typeless2;

enum LingxiLevel {
    OFF("off", 0d, 0d, R.string.lingxi_off, R.string.lingxi_off_description, 0, 0),
    CONSERVATIVE("conservative", 8d, 32d, R.string.lingxi_conservative,
            R.string.lingxi_conservative_description, 4, 0),
    BALANCED("balanced", 1d, 0.5d, R.string.lingxi_balanced, R.string.lingxi_balanced_description, 5, 0),
    AGGRESSIVE("aggressive", 2d, 0d, R.string.lingxi_aggressive, R.string.lingxi_aggressive_description, 9, 1);

    /**
     * Stored next to the level; a lower value means the level was saved under older rules.
     */
    static final int RULES_VERSION = 2;

    final String id;
    final double weight;
    final double threshold;
    final int title;
    final int description;
    final int fixed;
    final int broken;

    LingxiLevel(String id, double weight, double threshold, int title, int description,
            int fixed, int broken) {
        this.id = id;
        this.weight = weight;
        this.threshold = threshold;
        this.title = title;
        this.description = description;
        this.fixed = fixed;
        this.broken = broken;
    }

    public static LingxiLevel from(String value) {
        for (var level : values())
            if (level.id.equals(value))
                return level;
        // Unknown or null ids fall back to BALANCED.
        return BALANCED;
    }

    public static LingxiLevel recorded(String value, int rulesVersion) {
        // The legacy switch is taken as on, so a null value yields BALANCED.
        return restore(value, true, rulesVersion);
    }

    // Without a stored level the legacy on/off switch decides; older rules map "conservative" to BALANCED.
    public static LingxiLevel restore(String value, boolean legacyEnabled, int version) {
        if (value == null)
            return legacyEnabled ? BALANCED : OFF;
        // For example, conservative stored under version 1 becomes BALANCED, while under version 2
        // it stays CONSERVATIVE.
        if (version < RULES_VERSION && "conservative".equals(value))
            return BALANCED;
        return from(value);
    }

    public boolean enabled() {
        return this != OFF;
    }
}
