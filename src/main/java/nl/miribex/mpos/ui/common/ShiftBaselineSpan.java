package nl.miribex.mpos.ui.common;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Raises the text it covers by the given part of the text's ascent (0.2f lifts it by a fifth).
 */
public class ShiftBaselineSpan extends MetricAffectingSpan {

	private final float ratio;

	public ShiftBaselineSpan(float ratio) {
		this.ratio = ratio;
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.baselineShift += (int) (tp.ascent() * ratio);
	}

	@Override
	public void updateMeasureState(TextPaint tp) {
		tp.baselineShift += (int) (tp.ascent() * ratio);
	}
}
