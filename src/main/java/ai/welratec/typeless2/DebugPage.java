/*
 * Builds the debug settings page once debug mode is on and keeps it in sync. The page holds a
 * disable button, a row of three tabs, a content column filled by the selected tab, and a
 * recognition diagnostics card. The selected index drives refresh, which restyles every tab and
 * rebuilds the content: indices 0 and 1 show the typing review panel, and 2 shows the selection
 * history. While the page is visible, a task on the main handler reposts itself and refreshes the
 * review panel every 500 ms. selectOption and clearHistory change state and then call refresh.
 */
package ai.welratec.typeless2;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DebugPage extends SettingsPage {
    private TypingReviewPanel reviews;
    private LinearLayout content;
    private boolean visible;
    private int selected;
    private final List<Button> tabs = new ArrayList<>();
    /**
     * The chain ends by itself once the page is hidden, debug mode is turned off or the activity
     * is destroyed. Each tick refreshes only the review panel, and only for tabs 0 and 1, so the
     * selection history changes only when the whole page refreshes.
     */
    private final Runnable tick = new Runnable() { @Override public void run() { if (visible && DebugMode.enabled(host) && !host.isDestroyed()) { if (reviews != null && selected < 2) reviews.refresh(); host.main.postDelayed(this, 500); } } };

    public DebugPage(MainActivity activity) { super(activity); }

    public void build() {
        // Builds at most once, because content is set below and a second call returns here. It
        // also does nothing while debug mode is off.
        if (content != null || !DebugMode.enabled(host)) return;
        LinearLayout panel = host.page("debug", host.getString(R.string.settings_debug), "");
        Button disable = host.button(host.getString(R.string.debug_disable), new DeferredCallRunnable(2, this));
        disable.setId(R.id.debug_disable);
        panel.addView(disable);
        HorizontalScrollView tabScroll = new HorizontalScrollView(host);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.setFillViewport(true);
        tabScroll.setTag("debug-tabs-scroll");
        ViewGroup tabRow = host.row();
        int[] names = {R.string.debug_reviews, R.string.debug_observations, R.string.debug_selection};
        for (int i = 0; i < names.length; i++) {
            Button tab = host.button(host.getString(names[i]), new KeyGridIntRunnable(this, i, 2));
            tab.setSingleLine(true);
            tab.setTag("debug-tab-" + i);
            tabs.add(tab);
            // A weight of 1 on each tab spreads them across the row when fillViewport stretches
            // it; if the labels are wider than the screen, the row scrolls horizontally instead.
            tabRow.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        tabScroll.addView(tabRow, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        panel.addView(tabScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        content = host.column();
        panel.addView(content);
        reviews = new TypingReviewPanel(host);
        LinearLayout status = host.card(panel, host.getString(R.string.settings_text_313));
        host.addRecognitionDiagnostics(status);
        // refresh relies on content and reviews, so it runs only after both are set.
        refresh();
    }

    public void refresh() {
        // Returns early until build has run, so selection or visibility changes made before then
        // only update fields.
        if (content == null || !DebugMode.enabled(host)) return;
        for (int i = 0; i < tabs.size(); i++) {
            Button tab = tabs.get(i);
            tab.setSelected(i == selected);
            tab.setTextColor(i == selected ? host.accentText : host.foreground);
            tab.setBackground(host.pressableOutline(i == selected ? host.accent : host.softAccent, host.border));
        }
        // The content is rebuilt from empty on every call, so views from the previously selected
        // tab never remain.
        content.removeAllViews();
        // Indices 0 and 1 share the review panel, passing true only for index 1; any other index
        // shows the selection history.
        if (selected < 2) reviews.show(content, selected == 1);
        else showSelectionHistory();
        host.refreshRecognitionDiagnostics();
    }

    private void showSelectionHistory() {
        LingxiHistory history = new LingxiHistory(host);
        LingxiTimings timings = history.timings();
        LingxiTimings waits = history.waits();
        content.addView(host.label(host.getString(R.string.lingxi_stats, timings.count, timings.average(), timings.p95()), 13, false));
        content.addView(host.label(host.getString(R.string.lingxi_waits, waits.count, waits.percentile(50), waits.p95(), waits.max), 13, false));
        // Every override entry gets a row. An entry missing time, change or ms throws and is
        // skipped without a row, while a missing level falls back to null and rules version 0. The
        // ms value is formatted with Locale.ROOT, so 12.345 always prints as "12.3 ms" with a dot.
        JSONArray entries = history.entries("overrides");
        if (entries.length() == 0) content.addView(host.label(host.getString(R.string.lingxi_empty), 15, false));
        for (int i = 0; i < entries.length(); i++) {
            try {
                JSONObject observation = entries.getJSONObject(i);
                String time = DateFormat.getTimeInstance().format(new Date(observation.getLong("time")));
                content.addView(host.label(time + "  " + host.getString(LingxiLevel.recorded(observation.optString("level", null), observation.optInt("level_rules_version", 0)).title) + "  " + observation.getString("change") + "  " + String.format(Locale.ROOT, "%.1f ms", observation.getDouble("ms")), 15, false));
            } catch (Exception ignored) {}
        }
        JSONArray abandoned = history.entries("abandoned");
        // Only the first 10 abandoned entries are shown. Their ms is appended as a raw double, so
        // 12.5 prints as "12.5 ms".
        for (int i = 0; i < Math.min(10, abandoned.length()); i++) {
            try {
                JSONObject observation = abandoned.getJSONObject(i);
                String level = host.getString(LingxiLevel.recorded(observation.optString("level", null), observation.optInt("level_rules_version", 0)).title);
                content.addView(host.label(host.getString(R.string.lingxi_abandoned) + "  " + level + "  " + observation.getString("change") + " · " + observation.getDouble("ms") + " ms", 13, false));
            } catch (Exception ignored) {}
        }
        content.addView(host.button(host.getString(R.string.lingxi_clear), new MultiTaskRunnable(this, history, 2)));
    }

    static void disableDebug(DebugPage page) {
        MainActivity host = page.host;
        DebugMode.disable(host);
        host.settings.refreshDebugEntry();
        // Removing every "debug" key keeps back navigation from returning to a page whose build
        // and refresh now return early.
        host.pageHistory.removeIf(key -> "debug".equals(key));
        host.showPage("home");
    }

    static void selectOption(DebugPage page, int index) {
        page.selected = index;
        page.refresh();
    }

    static void clearHistory(DebugPage page, LingxiHistory history) {
        history.clearHistory();
        page.refresh();
    }

    public void visible(boolean visible) {
        this.visible = visible;
        // Removing the callback first keeps a single tick chain running, even when visible(true)
        // is called several times; hiding only removes it.
        host.main.removeCallbacks(tick);
        if (visible) host.main.post(tick);
    }
}
