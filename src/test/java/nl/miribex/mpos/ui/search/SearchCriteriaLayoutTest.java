package nl.miribex.mpos.ui.search;

import android.app.Activity;

import com.appyvet.materialrangebar.RangeBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import nl.miribex.mpos.R;

import static org.junit.Assert.assertEquals;

/** The order-total filter: amounts and the 60 ticks of its range bar (5, 50 and 250 a tick). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SearchCriteriaLayoutTest {

    @Test
    public void amountsMapToTheirTicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.FuturePos_Light);
        SearchCriteriaLayout criteria = new SearchCriteriaLayout(activity);
        RangeBar bar = criteria.findViewById(R.id.order_total_rangebar);

        criteria.setOrderTotalMinMax(50, 600);
        assertEquals(10, bar.getLeftIndex());
        assertEquals(30, bar.getRightIndex());

        // 950 lies in the 50-a-tick band: tick 37, not 38 (which is 1000).
        criteria.setOrderTotalMinMax(950, 4100);
        assertEquals(37, bar.getLeftIndex());
        assertEquals(50, bar.getRightIndex());

        // No upper limit: the last tick.
        criteria.setOrderTotalMinMax(0, 0);
        assertEquals(0, bar.getLeftIndex());
        assertEquals(60, bar.getRightIndex());
    }
}
