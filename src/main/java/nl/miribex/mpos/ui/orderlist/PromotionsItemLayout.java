/*
 * Draws one promotion row of the order list in one of two modes: the inherited item layout, or a
 * compact ticket-discount layout. setData picks the mode from the promotion type and fills the
 * inherited subtitles list. onMeasure then sizes the view from the subtitle count, and onDraw
 * paints one big-font line per subtitle. The mode flag lives on the view, so setData must run
 * before measure and draw can reflect a new item.
 */
package nl.miribex.mpos.ui.orderlist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.zalteto.epos.services.data.OrderComponent;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.PromotionsOrderItem;

import info.javaperformance.money.Money;

public class PromotionsItemLayout extends OrderItemLayout {
	private boolean isTicketDiscount;

	public PromotionsItemLayout(Context context) {
		this(context, null);
	}

	public PromotionsItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isTicketDiscount) {
			adjustTouchZones();
			drawTicketDiscount(canvas);
		} else {
			super.onDraw(canvas);
		}
	}

	protected void drawTicketDiscount(Canvas canvas) {
		textPaint.setTextSize(bigFontSize);
		int enabledWidth = getWidth() - 2 * xPadding;
		// The usable width is split into 7.6 units. Column 4 is right-aligned at the right edge,
		// column 3 is right-aligned 1.6 units left of that, and column 2 starts 2 units further
		// left. Column 1 starts at the left padding and is cut to 4 units. With width 800 and
		// xPadding 20: unit 100, edges at 780, 620 and 420, and column 1 is cut to 400px.
		float unit = enabledWidth / 7.6f;
		// y is a text baseline, so the first line sits one font size down and each later line
		// moves down by another font size.
		float y = bigFontSize;
		float subtitleWidth = unit * 4f;
		if (subtitles != null) {
			for (OrderComponent component : subtitles) {
				textPaint.setColor(getColor(component.highlight()));
				// Alignment is reset on each pass because columns 2 and 1 switch the shared paint
				// to LEFT.
				textPaint.setTextAlign(Paint.Align.RIGHT);
				float x = getWidth() - xPadding;
				if (component.column4() != null) {
					canvas.drawText(component.column4(), x, y, textPaint);
				}
				x -= unit * 1.6f;
				if (component.column3() != null) {
					canvas.drawText(component.column3(), x, y, textPaint);
				}
				x -= unit * 2f;
				if (component.column2() != null) {
					textPaint.setTextAlign(Paint.Align.LEFT);
					canvas.drawText(component.column2(), x, y, textPaint);
				}
				if (component.column1() != null) {
					textPaint.setTextAlign(Paint.Align.LEFT);
					CharSequence txt = TextUtils.ellipsize(component.column1(), textPaint, subtitleWidth, TextUtils.TruncateAt.END);
					canvas.drawText(txt, 0, txt.length(), xPadding, y, textPaint);
				}
				y += bigFontSize;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (isTicketDiscount) {
			int width = getMeasuredWidth();
			// Height is 3 * yPadding plus one big-font line per subtitle, e.g. yPadding 10, font
			// 30 and 2 subtitles give 90. The width from super is kept.
			int height = 3 * yPadding;
			if (subtitles != null) {
				int size = subtitles.size();
				if (size >0) {
					height += bigFontSize * size;
				}
			}
			setMeasuredDimension(width, height);
		}
	}

	@Override
	public void setData(OrderItem item, Money size, boolean isSelected) {
		prepareForNewData(size, isSelected);
		// Any item that is not a PromotionsOrderItem fails here with a ClassCastException.
		PromotionsOrderItem promoItem = (PromotionsOrderItem) item;
		isTicketDiscount = promoItem.promotionType() == PromotionsOrderItem.PromotionType.TICKETDISCOUNT;
		if (isTicketDiscount) {
			// A ticket discount draws the item itself as its only subtitle line.
			subtitles.add(promoItem);
		} else {
			setHeader(promoItem, size);
			setInnerItems(promoItem);
			addOrderLines(promoItem.bottomLines());
		}
		invalidate();
	}

	/**
	 * Each inner promotion adds one subtitle, then its top lines, options and bottom lines, in
	 * that order.
	 */
	private void setInnerItems(PromotionsOrderItem promoItem) {
		if (promoItem.promotions() != null) {
			for (OrderItem innerItem : promoItem.promotions()) {
				subtitles.add(innerItem);
				addOrderLines(innerItem.topLines());
				addOrderLines(innerItem.extraOptions());
				addOrderLines(innerItem.bottomLines());
			}
		}
	}
}
