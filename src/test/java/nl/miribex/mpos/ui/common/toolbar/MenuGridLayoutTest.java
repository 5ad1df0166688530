/*
 * Builds a CoordinatorLayout holding a FrameLayout sheet with AnchorPointBehavior, and places a
 * wrap-content MenuGridLayout inside it. The grid is filled from ToolbarMenu.MENU_FUNCTIONS with a
 * null second argument. It should then hold twelve cells: eleven distinct function views, and last
 * the overflow item.
 */
package nl.miribex.mpos.ui.common.toolbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.support.design.widget.CoordinatorLayout;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.orderlist.AnchorPointBehavior;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The menu screen's function grid, in its bottom sheet, with no toolbar layout from the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MenuGridLayoutTest {

    @Test
    public void functionsFillTheGridAndTheRestGoToTheOverflowButton() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(R.style.FuturePos_Light);
        CoordinatorLayout screen = new CoordinatorLayout(activity);
        FrameLayout sheet = new FrameLayout(activity);
        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(-1, -2);
        // Gives the sheet an AnchorPointBehavior, so the grid sits in the same kind of parent as
        // on the menu screen.
        params.setBehavior(new AnchorPointBehavior<>(activity, null));
        screen.addView(sheet, params);
        MenuGridLayout grid = new MenuGridLayout(activity, null);
        sheet.addView(grid, new FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The null second argument is the case with no toolbar layout from the server.
        grid.setMenu(ToolbarMenu.MENU_FUNCTIONS, null);

        // 11 different functions, then the overflow button in the twelfth cell
        assertEquals(12, grid.getChildCount());
        Set<Integer> shown = new HashSet<>();
        // The ids of the first eleven cells go into a set. A function shown twice would leave
        // fewer than eleven distinct ids.
        for (int i = 0; i < 11; i++) {
            shown.add(grid.getChildAt(i).getId());
        }
        assertEquals(11, shown.size());
        assertFalse(shown.contains(R.id.menu_functions_overflow_item));
        assertEquals(R.id.menu_functions_overflow_item, grid.getChildAt(11).getId());
    }
}
