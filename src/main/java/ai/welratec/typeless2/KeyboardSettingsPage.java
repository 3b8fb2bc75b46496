/*
 * Builds the keyboard settings screen. It offers an appearance choice, status-line and vibration
 * switches, a key text size slider with live preview keys and a reset button, the Lingxi level
 * choice, fuzzy sound, English suggestions and context ranking. Each control is set from its
 * stored value before its listener is attached, so building the screen writes nothing back. The
 * listeners are built with this page and an index, and the static handlers below take the page and
 * write the new value to the matching settings class.
 */
package ai.welratec.typeless2;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

final class KeyboardSettingsPage extends SettingsPage {
    public KeyboardSettingsPage(MainActivity host) { super(host); }

    public void build() {
        // Migration runs before LingxiSettings.level is read in the Lingxi loop below.
        LingxiSettings.migrate(host);
        // The display, Lingxi, input and ranking cards go on the keyboard page, while the
        // appearance choice gets a separate page with its own card.
        LinearLayout keyboard = host.page("keyboard", host.getString(R.string.settings_text_260), host.getString(R.string.settings_text_275));
        LinearLayout appearance = host.page("appearance", host.getString(R.string.keyboard_appearance), "");
        ViewGroup appearanceCard = host.card(appearance, host.getString(R.string.keyboard_appearance));
        RadioGroup appearanceGroup = new RadioGroup(host);
        // The ids and labels are parallel arrays, so index i must line up in both. Each id also
        // becomes the tag suffix that onAppearanceChanged reads back.
        String[] appearances = {"system", "light", "dark"};
        int[] appearanceLabels = {R.string.keyboard_appearance_system, R.string.keyboard_appearance_light, R.string.keyboard_appearance_dark};
        for (int i = 0; i < appearances.length; i++) {
            RadioButton button = new RadioButton(host);
            // RadioGroup.check and the checked-change callback identify buttons only by view id,
            // so each button needs a unique one.
            button.setId(View.generateViewId());
            button.setTag("keyboard-appearance-" + appearances[i]);
            button.setText(appearanceLabels[i]);
            button.setTextColor(host.foreground);
            button.setTextSize(15);
            button.setButtonTintList(ColorStateList.valueOf(host.accent));
            button.setMinHeight(host.dp(48));
            appearanceGroup.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // The initial check happens before the listener is attached, so it does not
            // write the setting back.
            if (appearances[i].equals(ImeTheme.appearance(host))) appearanceGroup.check(button.getId());
        }
        appearanceGroup.setOnCheckedChangeListener(new KeyboardSettingsCheckListener(this, 0));
        appearanceCard.addView(appearanceGroup);
        LinearLayout display = host.card(keyboard,host.getString(R.string.settings_text_276));
        Switch showStatus = new Switch(host);
        showStatus.setText(R.string.keyboard_show_status_line); showStatus.setTextColor(host.foreground); showStatus.setTextSize(15); showStatus.setMinHeight(host.dp(52)); showStatus.setId(R.id.keyboard_show_status_line);
        // The switch state is set before the listener below, so the initial value is not saved
        // again.
        showStatus.setChecked(SpeechSettings.showStatusLine(host));
        showStatus.setOnCheckedChangeListener(new KeyboardSettingsToggleListener(this,0));
        display.addView(showStatus,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        Switch vibrate = new Switch(host);
        vibrate.setText(host.getString(R.string.settings_text_277)); vibrate.setTextColor(host.foreground); vibrate.setTextSize(15); vibrate.setMinHeight(host.dp(52)); vibrate.setId(R.id.key_vibration);
        vibrate.setChecked(KeyboardFeedback.isEnabled(host));
        vibrate.setOnCheckedChangeListener(new KeyboardSettingsToggleListener(this,1));
        display.addView(vibrate,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        // The label starts empty and is filled in after the slider listener is attached.
        TextView keySize = host.label("",16,true); display.addView(keySize);
        display.addView(host.label(host.getString(R.string.settings_text_278),16,false));
        LinearLayout samples = new LinearLayout(host); samples.setOrientation(LinearLayout.HORIZONTAL);
        // The preview array must be at least as long as glyph, because the loop stores into
        // preview[i] for every glyph.
        VectorKeyButton[] preview = new VectorKeyButton[3]; String[] glyph = {"\u3105","A","123"};
        // Each preview key is 76dp tall with weight 1 and zero width, so the three share the row
        // equally with 8dp gaps. The keys are not clickable, and their glyph scale comes from the
        // stored percent; for example, 120 gives 1.2.
        for (int i=0;i<glyph.length;i++) { VectorKeyButton key=new VectorKeyButton(host); key.setText(glyph[i]); key.setTextColor(host.foreground); key.setTextSize(15); key.setPadding(host.dp(4),0,host.dp(4),0); key.setBackground(host.outline(host.surface,host.border,10)); key.setClickable(false); key.setGlyphScale(SpeechSettings.keyTextScalePercent(host)/100f); key.setTypeface(Typeface.DEFAULT); LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,host.dp(76),1); if (i>0)params.leftMargin=host.dp(8); samples.addView(key,params); preview[i]=key; }
        display.addView(samples);
        // Progress 0..100 maps to a key text scale of 80..180 percent.
        SeekBar keySizeBar = new SeekBar(host); keySizeBar.setId(R.id.key_text_size); keySizeBar.setMax(100); keySizeBar.setProgress(SpeechSettings.keyTextScalePercent(host)-80);
        keySizeBar.setContentDescription(host.getString(R.string.settings_text_279));
        display.addView(keySizeBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,host.dp(48)));
        // Only user drags are saved, because of the fromUser check. Programmatic setProgress calls
        // still refresh the label, content description and previews. Example: progress 35 gives 115
        // percent and a glyph scale of 1.15.
        keySizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser){int percent=progress+80; keySize.setText(host.getString(R.string.settings_key_size_percent,String.valueOf(percent))); seekBar.setContentDescription(host.getString(R.string.settings_key_size_description,String.valueOf(percent))); for(VectorKeyButton key:preview)key.setGlyphScale(percent/100f); if(fromUser)SpeechSettings.setKeyTextScalePercent(host,percent);}public void onStartTrackingTouch(SeekBar seekBar){}public void onStopTrackingTouch(SeekBar seekBar){}});
        // Set by hand because setProgress ran before the listener existed, so the listener
        // never fired for the initial value.
        keySize.setText(host.getString(R.string.settings_key_size_percent,String.valueOf(SpeechSettings.keyTextScalePercent(host))));
        // The reset runnable carries the slider, so the reset can move it as well as store the
        // default.
        display.addView(host.button(host.getString(R.string.settings_text_282),new MultiTaskRunnable(this,keySizeBar,9)));
        LinearLayout lingxi = host.card(keyboard,host.getString(R.string.lingxi_title));
        RadioGroup lingxiGroup = new RadioGroup(host);
        lingxiGroup.setId(R.id.lingxi_reranking);
        for (LingxiLevel item : LingxiLevel.values()) {
            RadioButton option = new RadioButton(host);
            option.setId(View.generateViewId());
            // The tag holds the level id, which onLingxiLevelChanged turns back into a LingxiLevel
            // through LingxiLevel.from.
            option.setTag(item.id);
            option.setText(host.getString(item.title));
            option.setTextColor(host.foreground);
            option.setTextSize(15);
            option.setMinHeight(host.dp(48));
            lingxiGroup.addView(option,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
            // The description and measurement labels are plain children of the RadioGroup, so only
            // the RadioButton options take part in checking.
            TextView description = host.label(host.getString(item.description),14,false);
            description.setPadding(host.dp(32),0,0,0);
            lingxiGroup.addView(description);
            // A measurement line appears only for levels whose fixed value is not negative, and it
            // shows the fixed and broken counts.
            if (item.fixed >= 0) {
                TextView measurements = host.label(host.getString(R.string.lingxi_level_measurement,item.fixed,item.broken),12,false);
                measurements.setPadding(host.dp(32),0,0,host.dp(8));
                lingxiGroup.addView(measurements);
            }
            // Checked before the listener is attached, so the stored level is not rewritten.
            if (item == LingxiSettings.level(host)) lingxiGroup.check(option.getId());
        }
        lingxiGroup.setOnCheckedChangeListener(new KeyboardSettingsCheckListener(this, 1));
        lingxi.addView(lingxiGroup,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        lingxi.addView(host.label(host.getString(R.string.lingxi_explanation),16,false));
        LinearLayout ime = host.card(keyboard,host.getString(R.string.settings_text_283));
        ime.addView(host.label(host.getString(R.string.settings_text_284),16,false));
        Switch fuzzy = new Switch(host);
        fuzzy.setText(host.getString(R.string.fuzzy_sound));
        fuzzy.setTextColor(host.foreground); fuzzy.setTextSize(15); fuzzy.setMinHeight(host.dp(52)); fuzzy.setId(R.id.fuzzy_sound);
        fuzzy.setChecked(FuzzySoundSettings.enabled(host));
        fuzzy.setOnCheckedChangeListener(new KeyboardSettingsToggleListener(this,2));
        ime.addView(fuzzy,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        ime.addView(host.label(host.getString(R.string.fuzzy_sound_explanation),16,false));
        // The spinner starts at "original" when EnglishSuggestions.enabled is true and at "off"
        // otherwise, and it is stored under the key english_suggestions.
        View englishMode = host.addSpeechSpinner(ime,host.getString(R.string.settings_text_286),"english_suggestions",new String[]{"original","off"},new String[]{host.getString(R.string.settings_text_287),host.getString(R.string.settings_text_288)},EnglishSuggestions.enabled(host)?"original":"off");
        // The returned view gets a fixed id and description in place of whatever the helper gave
        // it.
        englishMode.setId(R.id.english_suggestions);
        englishMode.setContentDescription(host.getString(R.string.settings_text_286));
        ime.addView(host.label(host.getString(R.string.settings_text_289),16,false));
        LinearLayout ranking = host.card(keyboard,host.getString(R.string.settings_text_290));
        Switch bigram = new Switch(host);
        bigram.setText(host.getString(R.string.settings_text_291)); bigram.setTextColor(host.foreground); bigram.setTextSize(15); bigram.setMinHeight(host.dp(52)); bigram.setId(R.id.context_ranking);
        bigram.setChecked(BigramSettings.enabled(host));
        bigram.setOnCheckedChangeListener(new KeyboardSettingsToggleListener(this,3));
        ranking.addView(bigram,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
        ranking.addView(host.label(host.getString(R.string.settings_text_292),17,false));
        ranking.addView(host.label(host.getString(R.string.settings_text_293),16,false));
    }

    /**
     * The null check covers a cleared selection, where no child has the checked id. For example,
     * the tag keyboard-appearance-dark stores dark.
     */
    static void onAppearanceChanged(KeyboardSettingsPage page, RadioGroup group, int checked) {
        View button = group.findViewById(checked);
        // Tags carry the "keyboard-appearance-" prefix (20 characters).
        if (button != null) ImeTheme.setAppearance(page.host, button.getTag().toString().substring(20));
    }

    static void onLingxiLevelChanged(KeyboardSettingsPage page, RadioGroup group, int checked) {
        View option = group.findViewById(checked);
        if (option != null) LingxiSettings.setLevel(page.host,LingxiLevel.from(String.valueOf(option.getTag())));
    }

    static void onStatusLineChanged(KeyboardSettingsPage page, CompoundButton button, boolean checked) { SpeechSettings.setShowStatusLine(page.host,checked); }

    /**
     * Turning vibration on plays the feedback once on the switch itself as a sample.
     */
    static void onKeyboardFeedbackChanged(KeyboardSettingsPage page, CompoundButton button, boolean checked) { KeyboardFeedback.setEnabled(page.host,checked); if(checked)KeyboardFeedback.perform(button); }

    static void onFuzzySoundChanged(KeyboardSettingsPage page, CompoundButton button, boolean checked) { FuzzySoundSettings.setEnabled(page.host,checked); }

    static void onBigramChanged(KeyboardSettingsPage page, CompoundButton button, boolean checked) { BigramSettings.setEnabled(page.host,checked); }

    /**
     * Progress 20 maps to 100 percent. The listener fires with fromUser false, so it refreshes the
     * label and previews but saves nothing, which is why the percent is saved explicitly here. The
     * save also happens when the bar is already at 20 and no change event fires.
     */
    static void resetKeySize(KeyboardSettingsPage page, SeekBar keySizeBar) { keySizeBar.setProgress(20); SpeechSettings.setKeyTextScalePercent(page.host,100); }
}
