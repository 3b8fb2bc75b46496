/*
 * Draws a PopupMenu's items in a themed PopupWindow instead of the platform menu. show() turns
 * each visible item into a row button inside a scroll view, puts hairline dividers between rows,
 * and drops the window below the anchor. Tapping a row runs the item's action through the menu and
 * then closes the window. When the window closes, the listener stored by setOnDismissListener is
 * called. dismiss() does nothing until show() has created a window.
 */
package ai.welratec.typeless2;

import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ScrollView;

final class ImePopupMenu extends PopupMenu {
    public static final int DEFAULT_MODE=0;
    public final VoiceImeService service;
    public final View anchor;
    /**
     * A new window is made on every show().
     */
    public PopupWindow popupWindow;
    public OnDismissListener dismissListener;

    public ImePopupMenu(VoiceImeService service,View anchor){super(service,anchor);this.service=service;this.anchor=anchor;}

    /**
     * The listener is stored here rather than given to the base class. It is called from the
     * window's own dismiss callback.
     */
    @Override public void setOnDismissListener(OnDismissListener listener){dismissListener=listener;}
    @Override public void dismiss(){if(popupWindow!=null)popupWindow.dismiss();}

    @Override public void show(){
                LinearLayout rows=service.column();
                service.stylePanel(rows);
                for(int index=0;index<getMenu().size();index++){
                    MenuItem item=getMenu().getItem(index);
                    if(!item.isVisible())continue;
                    // A divider goes in only when a row already exists, so there is none above the
                    // first visible item.
                    if(rows.getChildCount()>0){
                        View divider=new View(service);
                        divider.setBackgroundColor(service.palette.DIVIDER);
                        // The divider is half a dp thick, rounded, and never under 1 px. At
                        // density 3, 1.5 rounds to 2 px; at density 1, 0.5 rounds to 1 px.
                        rows.addView(divider,new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,Math.max(1,Math.round(
                                service.getResources().getDisplayMetrics().density*.5f))));
                    }
                    Button row=service.compactMenuAction(
                            item.getTitle().toString(),
                            item.getTitle().toString(),
                            ()->{getMenu().performIdentifierAction(item.getItemId(),0);dismiss();});
                    row.setSelected(item.isChecked());
                    row.setEnabled(item.isEnabled());
                    row.setTextColor(item.isChecked()?service.ACCENT_LABEL:service.TEXT);
                    // Checked items get the secondary fill, and the others are transparent until
                    // pressed.
                    row.setBackground(service.pressable(item.isChecked()?service.palette.SECONDARY:ImeTheme.TRANSPARENT,service.dp(10)));
                    // A plain Button reports no checked state, so the item's checkable and checked
                    // flags are copied to the accessibility node.
                    row.setAccessibilityDelegate(new View.AccessibilityDelegate(){
                        @Override public void onInitializeAccessibilityNodeInfo(View host,AccessibilityNodeInfo info){
                            super.onInitializeAccessibilityNodeInfo(host,info);
                            info.setCheckable(item.isCheckable());info.setChecked(item.isChecked());}});
                    rows.addView(row,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,service.dp(44)));
                }
                ScrollView scroller=new ScrollView(service);scroller.addView(rows);
                // The width is capped at 280dp and also kept 24dp narrower than the keyboard's
                // available width.
                int width=Math.min(service.dp(280),
                        service.keyboardMetrics.availableWidth-service.dp(24));
                // The height allows 44dp per menu item plus 24dp, and adds one pixel per item for
                // dividers, capped at 320dp. For 5 items that is dp(244) plus 5 px. The ScrollView
                // scrolls anything taller.
                int height=Math.min(service.dp(320),service.dp(24+getMenu().size()*44)+getMenu().size());
                // The window is created focusable, and with setOutsideTouchable below, a tap
                // outside closes it.
                popupWindow=new PopupWindow(scroller,width,height,true);
                popupWindow.setBackgroundDrawable(service.panelBackground(14));
                popupWindow.setElevation(service.dp(8));
                popupWindow.setOutsideTouchable(true);
                // INPUT_METHOD_NOT_NEEDED lets the popup show without an input method being
                // needed.
                popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
                popupWindow.setOnDismissListener(()->{
                    if(dismissListener!=null)dismissListener.onDismiss(this);});
                popupWindow.showAsDropDown(anchor);
    }
}
