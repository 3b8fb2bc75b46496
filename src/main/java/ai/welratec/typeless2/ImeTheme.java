/*
 * Fixes a whole light or dark palette once, in the constructor. Night is chosen from the stored
 * appearance or, under system, from the configuration's night flag. The uppercase fields are the
 * keyboard colors, and the lowercase fields repeat some of them. appearance and setAppearance keep
 * the stored value to system, light or dark. labels and pressed pick state colors by comparing
 * plain ints with palette fields, so any two fields that hold the same color are treated the same.
 */
package ai.welratec.typeless2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;

/** Keyboard theme resolved from the app setting; system follows night mode. */
final class ImeTheme {
    static final int TRANSPARENT=0;
    static final int GUIDE_BACKGROUND=Color.rgb(13,25,34);
    static final int GUIDE_TEXT=Color.WHITE;
    final int BG,SURFACE,FUNCTION,SURFACE_PRESSED,FUNCTION_PRESSED,SHADOW;
    final int TEXT,FUNCTION_TEXT,MUTED,ACCENT,ACCENT_LABEL,ACCENT_TEXT,RECORDING,RECORDING_TEXT;
    final int PANEL,INPUT,DIVIDER,SEGMENT,SECONDARY;
    final int background,surface,foreground,secondary,border,accent,accentText,softAccent;
    final boolean dark;

    public ImeTheme(Context c){this(c,true);}

    /**
     * With autoLighting false, the stored choice is ignored and the theme always follows system
     * night mode.
     */
    public ImeTheme(Context c,boolean autoLighting){
        String mode=autoLighting?appearance(c):APPEARANCE_SYSTEM;
        // For example, stored dark gives night; stored system with UI_MODE_NIGHT_YES gives night;
        // stored light never does.
        boolean night=APPEARANCE_DARK.equals(mode)||(APPEARANCE_SYSTEM.equals(mode)&&
                (c.getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)==
                        Configuration.UI_MODE_NIGHT_YES);
        dark=night;
        BG=Color.parseColor(night?"#1E1F23":"#D2D5DB");
        SURFACE=Color.parseColor(night?"#46474D":"#FFFFFF");
        FUNCTION=Color.parseColor(night?"#303136":"#AEB3BD");
        SURFACE_PRESSED=Color.parseColor(night?"#5A5B62":"#AEB3BD");
        FUNCTION_PRESSED=Color.parseColor(night?"#3C3D43":"#C4C8D0");
        SHADOW=Color.parseColor(night?"#0E0F11":"#898C93");
        TEXT=Color.parseColor(night?"#F2F2F7":"#1C1C1E");
        FUNCTION_TEXT=TEXT;
        MUTED=Color.parseColor(night?"#D0D3DB":"#41464E");
        ACCENT=Color.parseColor(night?"#3FC6C1":"#0A7F8C");
        ACCENT_LABEL=Color.parseColor(night?"#60E7E2":"#004D5A");
        ACCENT_TEXT=Color.parseColor(night?"#0B1F22":"#FFFFFF");
        RECORDING=Color.parseColor(night?"#FF6369":"#E5484D");
        // In dark mode, recording text reuses the dark accent text color.
        RECORDING_TEXT=night?ACCENT_TEXT:Color.parseColor("#181818");
        PANEL=Color.parseColor(night?"#2C2D32":"#FFFFFF");
        INPUT=Color.parseColor(night?"#1E1F23":"#EEEFF3");
        DIVIDER=Color.parseColor(night?"#3A3B41":"#C2C6CE");
        SEGMENT=Color.parseColor(night?"#2A2B30":"#C4C8D0");
        SECONDARY=Color.parseColor(night?"#3A3B41":"#E5E6EB");
        background=Color.parseColor(night?"#1E1F23":"#F2F2F7");
        // These assignments give other names to existing palette colors and add no new colors.
        surface=PANEL;foreground=FUNCTION_TEXT;secondary=MUTED;border=DIVIDER;
        accent=ACCENT;accentText=ACCENT_TEXT;softAccent=SECONDARY;
    }

    static final String APPEARANCE_SYSTEM="system",APPEARANCE_LIGHT="light",APPEARANCE_DARK="dark";
    private static final String PREFS="keyboard_appearance",MODE="mode";

    public static String appearance(Context c){
        String mode=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getString(MODE,APPEARANCE_SYSTEM);
        // Any stored value that is not light or dark, including an unknown string, is read as
        // system.
        return APPEARANCE_LIGHT.equals(mode)||APPEARANCE_DARK.equals(mode)?mode:APPEARANCE_SYSTEM;
    }

    public static void setAppearance(Context c,String mode){
        // Any value other than the three modes, including null, throws before anything is written.
        if(!APPEARANCE_SYSTEM.equals(mode)&&!APPEARANCE_LIGHT.equals(mode)&&!APPEARANCE_DARK.equals(mode))
            throw new IllegalArgumentException("Unknown keyboard appearance");
        c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).edit().putString(MODE,mode).apply();
    }

    public ColorStateList labels(int normal,int fill){
        // A disabled label keeps its normal color on an accent or recording fill, and turns muted
        // on any other fill. The disabled state comes first because the empty set after it matches
        // every state.
        int disabled=fill==ACCENT||fill==RECORDING?normal:MUTED;
        return new ColorStateList(new int[][]{{-android.R.attr.state_enabled},{}},
                new int[]{disabled,normal});
    }

    /**
     * Matching is by color value, so checks that come earlier win. In light mode, PANEL and
     * SURFACE are both white, so pressed(PANEL) returns SURFACE_PRESSED, not SECONDARY. Colors
     * that match nothing are returned unchanged.
     */
    public int pressed(int color){
        if(color==SURFACE)return SURFACE_PRESSED;
        if(color==FUNCTION||color==SECONDARY||color==TRANSPARENT)return FUNCTION_PRESSED;
        if(color==PANEL||color==INPUT||color==BG||color==SEGMENT)return SECONDARY;
        return color;
    }
}
