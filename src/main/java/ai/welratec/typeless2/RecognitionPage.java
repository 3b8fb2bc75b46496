/*
 * Settings page section that shows the recognition diagnostics log in a selectable monospace
 * scroll box, with buttons to copy, clear and refresh it. It also builds a styled speech spinner
 * whose selection turns English suggestions on or off. The log view's text is always produced by
 * RecognitionDiagnostics.report, so each refresh re-reads the stored log. diagnosticLogView stays
 * null until addRecognitionDiagnostics has run.
 */
package ai.welratec.typeless2;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

final class RecognitionPage extends SettingsPage {
    public RecognitionPage(MainActivity host) {
        super(host);
    }
    /**
     * Created by addRecognitionDiagnostics; refreshRecognitionDiagnostics checks it for null
     * before use.
     */
    TextView diagnosticLogView;
    TextView state;

    /**
     * Copies a freshly built report, so the clipboard gets the header and the full stored log
     * rather than the view's text. The confirmation toast is shown even when no clipboard service
     * is returned.
     */
    private void copyDiagnostics() {
        ClipboardManager clipboard = (ClipboardManager)
                host.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    host.getString(R.string.settings_text_511), RecognitionDiagnostics.report(host)
            ));
        }
        Toast.makeText(host, host.getString(R.string.settings_text_512), Toast.LENGTH_SHORT).show();
    }

    /**
     * The stored log is cleared first, then the view is refreshed, so it shows report's empty-log
     * message.
     */
    private void clearDiagnostics() {
        RecognitionDiagnostics.clear(host);
        refreshRecognitionDiagnostics();
    }
    /**
     * Static bridges that let other code trigger the private copy and clear actions when it has a
     * page instance.
     */
    static void copyDiagnostics(RecognitionPage page) {
        page.copyDiagnostics();
    }

    static void clearDiagnostics(RecognitionPage page) {
        page.clearDiagnostics();
    }
    public void addRecognitionDiagnostics(LinearLayout form) {
        form.addView(host.label(
                host.getString(R.string.settings_text_507), 14, true
        ));
        form.addView(host.label(
                host.getString(R.string.settings_text_508), 13, false
        ));

        ScrollView scroll = new ScrollView(host);
        scroll.setBackground(host.outline(
                host.surface, host.border, 12
        ));
        diagnosticLogView = host.label("", 12, false);
        diagnosticLogView.setId(R.id.recognition_diagnostic_log);
        diagnosticLogView.setTypeface(Typeface.MONOSPACE);
        diagnosticLogView.setTextIsSelectable(true);
        diagnosticLogView.setPadding(
                host.dp(12), host.dp(10), host.dp(12), host.dp(10)
        );
        scroll.addView(diagnosticLogView);
        // Line height and padding are read after the label has been created at size 12 with
        // padding, so the box height below matches the text actually shown.
        int lineHeight = diagnosticLogView.getLineHeight();
        int verticalPadding = diagnosticLogView.getCompoundPaddingTop()
                + diagnosticLogView.getCompoundPaddingBottom();
        form.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                // Tall enough for nine lines of the log plus the text view's padding.
                lineHeight * 9 + verticalPadding
        ));
        form.addView(host.button(
                host.getString(R.string.settings_text_509), () -> copyDiagnostics()
        ));
        form.addView(host.button(
                host.getString(R.string.settings_text_510), () -> clearDiagnostics()
        ));
        form.addView(host.button(
                host.getString(R.string.settings_text_513), () -> refreshRecognitionDiagnostics()
        ));
        // The view is filled once here. Later updates need refreshRecognitionDiagnostics, which
        // the refresh and clear buttons call.
        refreshRecognitionDiagnostics();
    }
    /**
     * Adds a labelled spinner over labels and preselects the entry whose key equals selected. keys
     * and labels must line up by index.
     */
    public Spinner addSpeechSpinner(LinearLayout form, String label, String description,
            String[] keys, String[] labels, String selected) {
        form.addView(host.label(label, 18, true));
        Spinner spinner = new Spinner(host);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(host, android.R.layout.simple_spinner_item, labels) {
            // Used by both getView and getDropDownView, so the closed spinner and each dropdown
            // row get the same wrapping and size.
            private void styleTextView(View view) {
                if (view instanceof TextView) {
                    TextView text = (TextView) view;
                    text.setSingleLine(false);
                    text.setMaxLines(Integer.MAX_VALUE);
                    text.setEllipsize(null);
                    text.setTextSize(15);
                    // Let options wrap onto several lines and keep each row at least 56dp tall.
                    text.setMinHeight(host.dp(56));
                    text.setPadding(host.dp(8), host.dp(10), host.dp(8), host.dp(10));
                }
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                styleTextView(view);
                return view;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                styleTextView(view);
                return view;
            }
        };
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // Falls back to index 0 when selected matches no key; if keys repeat, the last match wins.
        int selectedIndex = 0;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i].equals(selected)) {
                selectedIndex = i;
            }
        }
        spinner.setSelection(selectedIndex);
        spinner.setMinimumHeight(host.dp(56));
        // The listener ignores keys. Position 0 turns English suggestions on and any other
        // position turns them off. The setting is written only when it differs, so a selection
        // callback that repeats the current choice changes nothing.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean english = position == 0;

                if (EnglishSuggestions.enabled(host) != english) {
                    EnglishSuggestions.setEnabled(host, english);
                }
            }

            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
        form.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        return spinner;
    }
    /**
     * Does nothing until addRecognitionDiagnostics has created the log view.
     */
    public void refreshRecognitionDiagnostics() {
        if (diagnosticLogView != null) {
            diagnosticLogView.setText(RecognitionDiagnostics.report(host));
        }
    }
}
