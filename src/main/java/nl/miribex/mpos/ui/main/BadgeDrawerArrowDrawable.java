package nl.miribex.mpos.ui.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

import org.apache.commons.lang3.StringUtils;

/**
 * The toolbar's drawer toggle icon with a round badge in its top right corner that shows the
 * count of unread server messages. The badge is drawn only while enabled and its text is not
 * empty.
 */
public class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
	private String text;
	private boolean enabled = true;

	public BadgeDrawerArrowDrawable(Context context) {
		super(context);
		backgroundPaint.setColor(Color.RED);
		textPaint.setColor(Color.WHITE);
		textPaint.setFakeBoldText(true);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(9 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		if (!enabled || StringUtils.isEmpty(text)) {
			return;
		}
		final Rect bounds = getBounds();
		final float radius = bounds.width() / 4f;
		final float x = bounds.right - radius;
		final float y = bounds.top + radius;
		canvas.drawCircle(x, y, radius, backgroundPaint);
		final Rect textBounds = new Rect();
		textPaint.getTextBounds(text, 0, text.length(), textBounds);
		canvas.drawText(text, x, y + textBounds.height() / 2f, textPaint);
	}

	public void setText(String text) {
		if (!StringUtils.equals(this.text, text)) {
			this.text = text;
			invalidateSelf();
		}
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			invalidateSelf();
		}
	}
}
