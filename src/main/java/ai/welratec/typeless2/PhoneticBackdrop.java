/*
 * Draws one phonetic string, right-aligned and vertically centred, in 12sp muted text. The view
 * takes no focus, no clicks and no accessibility role.
 */
package ai.welratec.typeless2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.View;

@SuppressLint("ViewConstructor")
final class PhoneticBackdrop extends View {
	public final Paint paint;
	public String phoneticText = "";

	public PhoneticBackdrop(Context context) {
		super(context);
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(new ImeTheme(context).MUTED);
		paint.setTextSize(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP,
				12,
				getResources().getDisplayMetrics()));
		paint.setTextAlign(Paint.Align.RIGHT);
		setFocusable(false);
		setClickable(false);
		setLongClickable(false);
		setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
	}

	public String phonetic() {
		return phoneticText;
	}

	public void setPhonetic(String text) {
		// Repaints only when the text actually changes.
		if (phoneticText.equals(text)) return;
		phoneticText = text;
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		// Clipping to the view's bounds keeps long text from drawing outside it.
		canvas.clipRect(0, 0, getWidth(), getHeight());
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// ascent is negative, so this centres the span from ascent to descent: a height of 40 with
		// ascent -11 and descent 3 gives a baseline of 24.
		float baseline = (getHeight() - metrics.ascent - metrics.descent) / 2f;
		// With right alignment, x is the right edge inside the padding.
		canvas.drawText(phoneticText, getWidth() - getPaddingRight(), baseline, paint);
		canvas.restore();
	}
}
