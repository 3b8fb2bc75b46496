/*
 * Finds this IME in the system's input method list and recognizes its two keyboard subtypes by
 * comparing InputMethodSubtype.hashCode against two fixed ids. The IME lookup matches on the
 * component name of VoiceImeService. The subtype checks and find use the ids, and on Android 14
 * and later enableBoth turns both subtypes on when either is not explicitly enabled.
 */
package ai.welratec.typeless2;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

/** Looks up and enables this IME's English and Zhuyin subtypes, identified by their subtype ids. */
final class LanguageSubtypes {
    /**
     * Every check here compares these ids with InputMethodSubtype.hashCode, so they must equal the
     * hash codes of the declared subtypes.
     */
    static final int ENGLISH_ID = 1701737843, ZHUYIN_ID = 2053665911;

    /**
     * This is the short flattened component name, the same form that InputMethodInfo.getId
     * returns, which info relies on when matching.
     */
    public static String imeId(Context context) { return new ComponentName(context,VoiceImeService.class).flattenToShortString(); }

    public static InputMethodInfo info(Context context) {
        InputMethodManager manager=context.getSystemService(InputMethodManager.class);
        // The method returns null when the manager is unavailable or this IME is absent from the
        // list.
        if (manager==null) return null;
        String id=imeId(context);
        for (InputMethodInfo method:manager.getInputMethodList())
            if (id.equals(method.getId())) return method;
        return null;
    }

    public static boolean known(InputMethodSubtype subtype) { return subtype!=null&&(subtype.hashCode()==ZHUYIN_ID||subtype.hashCode()==ENGLISH_ID); }

    public static boolean zhuyin(InputMethodSubtype subtype) { return subtype!=null&&subtype.hashCode()==ZHUYIN_ID; }

    /** Explicitly enables both keyboard subtypes when either one is not currently enabled. */
    public static void enableBoth(Context context) {
        // setExplicitlyEnabledInputMethodSubtypes is only available from API 34, so older releases
        // return without changes.
        if (Build.VERSION.SDK_INT<Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return;
        InputMethodManager manager=context.getSystemService(InputMethodManager.class);
        InputMethodInfo info=info(context);
        if (manager==null||info==null) return;
        boolean zhuyin=false,english=false;
        // Passing false lists only explicitly enabled subtypes, so implicitly selected ones do not
        // count as enabled.
        for (InputMethodSubtype subtype:manager.getEnabledInputMethodSubtypeList(info,false)) {
            zhuyin|=subtype.hashCode()==ZHUYIN_ID;
            english|=subtype.hashCode()==ENGLISH_ID;
        }
        // Both ids are set together, so the call never leaves just one of them enabled.
        if (!zhuyin||!english) manager.setExplicitlyEnabledInputMethodSubtypes(info.getId(),new int[]{ZHUYIN_ID,ENGLISH_ID});
    }

    public static InputMethodSubtype find(Context context, boolean zhuyin) {
        InputMethodInfo info=info(context);
        if (info==null) return null;
        int target=zhuyin?ZHUYIN_ID:ENGLISH_ID;
        // Only the subtypes declared by this IME are scanned, and the method returns null when
        // none has the target id.
        for (int i=0;i<info.getSubtypeCount();i++) if (info.getSubtypeAt(i).hashCode()==target) return info.getSubtypeAt(i);
        return null;
    }
}
