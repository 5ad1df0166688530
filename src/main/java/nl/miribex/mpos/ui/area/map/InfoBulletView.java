/*
 * Shows the small card that appears over a table on the area map, with an optional icon, minutes
 * value and current-of-total service levels. After inflation, init binds the child views; the two
 * setters then switch each part on or off and return the view so that calls can be chained.
 */
package nl.miribex.mpos.ui.area.map;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import nl.miribex.mpos.R;
import nl.miribex.mpos.utils.UiUtils;

class InfoBulletView extends CardView {
  private ImageView serviceLevelIcon;
  private TextView serviceLevelValue;
  private TextView serviceLevelsValue;
  private ImageView timerIcon;
  private TextView timerValue;

  public InfoBulletView(Context context) {
    super(context);
  }

  public InfoBulletView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public InfoBulletView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  /**
   * Must run before either setter, since they use these views.
   */
  public void init() {
    timerIcon = (ImageView) findViewById(R.id.info_bullet_timer_icon);
    timerValue = (TextView) findViewById(R.id.info_bullet_timer_value);

    serviceLevelValue = (TextView) findViewById(R.id.info_bullet_current_service_level);
    serviceLevelIcon = (ImageView) findViewById(R.id.info_bullet_service_level_icon);
    serviceLevelsValue = (TextView) findViewById(R.id.info_bullet_total_service_levels);
  }

  public InfoBulletView setLastVisitedTimer(int iconResId, int minutes) {
    if (iconResId != 0) {
      timerIcon.setImageDrawable(UiUtils.getDrawable(getContext(), iconResId));
      timerIcon.setVisibility(VISIBLE);
    } else {
      timerIcon.setVisibility(GONE);
    }

    // Zero or less hides the value, above 99 shows the infinity sign, otherwise the number: 45
    // shows "45", 120 shows "∞".
    if (minutes <= 0) {
      timerValue.setVisibility(GONE);
    } else if (minutes > 99) {
      timerValue.setVisibility(VISIBLE);
      timerValue.setText("\u221E");
    } else {
      timerValue.setVisibility(VISIBLE);
      timerValue.setText(String.valueOf(minutes));
    }

    return this;
  }

  public InfoBulletView setServiceLevel(int current, int total) {
    // Both counts must be positive to show the service-level group; otherwise all three views are
    // hidden together.
    if (current > 0 && total > 0) {
      serviceLevelValue.setVisibility(VISIBLE);
      serviceLevelIcon.setVisibility(VISIBLE);
      serviceLevelsValue.setVisibility(VISIBLE);
      serviceLevelValue.setText(String.valueOf(current));
      serviceLevelsValue.setText(String.valueOf(total));
    } else {
      serviceLevelValue.setVisibility(GONE);
      serviceLevelIcon.setVisibility(GONE);
      serviceLevelsValue.setVisibility(GONE);
    }

    return this;
  }

}
