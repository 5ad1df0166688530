/*
 * Builds a three-page wizard model in code, records every page its listener reports as changed,
 * and then works the pages as a user would. The choice page's list view is created in a
 * Robolectric activity, and one of its rows is clicked twice. The test checks the stored value and
 * completion, and that only the first click notifies the listener. It then tests the amount page
 * against zero, negative and positive text, and reads the choice back from the saved bundle.
 */
package nl.miribex.mpos.ui.wizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import nl.miribex.mpos.ui.wizard.model.AbstractWizardModel;
import nl.miribex.mpos.ui.wizard.model.CalculatorPage;
import nl.miribex.mpos.ui.wizard.model.ModelCallbacks;
import nl.miribex.mpos.ui.wizard.model.Page;
import nl.miribex.mpos.ui.wizard.model.PageList;
import nl.miribex.mpos.ui.wizard.model.SingleChoicePage;
import nl.miribex.mpos.ui.wizard.model.TextPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A wizard's pages, as the cash actions wizard builds them: choosing a row completes the choice
 * page and tells the model's listeners; the amount page completes only with an amount above zero.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WizardPagesTest {

    @Test
    public void pagesCompleteByTheirOwnRules() {
        // Each onPageDataChanged call appends its page here, so the list's size counts the
        // notifications.
        List<Page> changed = new ArrayList<>();
        AbstractWizardModel<ModelCallbacks> model = new AbstractWizardModel<ModelCallbacks>() {
            @Override
            protected PageList onNewRootPageList() {
                return new PageList(
                        new SingleChoicePage<String>(this, "ACTION", "Action")
                                .addChoice("Pay in", "IN").addChoice("Pay out", "OUT").setRequired(true),
                        new TextPage(this, "REMARKS", "Remarks"),
                        new CalculatorPage(this, "AMOUNT", "Amount").setPositiveOnly().setRequired(true));
            }
        };
        model.registerListener(new ModelCallbacks() {
            @Override
            public void onPageDataChanged(Page page) {
                changed.add(page);
            }

            @Override
            public void onPageTreeChanged() {
            }
        });
        // All three root pages make up the current sequence at the start.
        assertEquals(3, model.getCurrentPageSequence().size());

        SingleChoicePage<String> action = (SingleChoicePage<String>) model.findByKey("ACTION");
        assertFalse(action.hasCompleted());
        Activity activity = Robolectric.setupActivity(Activity.class);
        View view = action.createView(activity);
        // Runs any work the new view posted to the main looper, so the list is ready before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) view.findViewById(android.R.id.list);
        // Position 1 is the second choice added, "Pay out", so the stored value becomes "OUT".
        list.performItemClick(null, 1, 1);
        assertEquals("OUT", action.getValue());
        assertTrue(action.hasCompleted());
        assertEquals(1, changed.size());
        assertSame(action, changed.get(0));
        // Tapping the chosen row again changes nothing, so nobody is told
        list.performItemClick(null, 1, 1);
        assertEquals(1, changed.size());

        CalculatorPage amount = (CalculatorPage) model.findByKey("AMOUNT");
        // setValue returns the page, so each value is tested at once; "0" and "-5" fail the
        // positive-only rule, while "12.50" passes.
        assertFalse(amount.setValue("0").hasCompleted());
        assertFalse(amount.setValue("-5").hasCompleted());
        assertTrue(amount.setValue("12.50").hasCompleted());

        Bundle saved = model.save();
        // The choice page's data is saved in a nested bundle under its key "ACTION", with the
        // value under Page.SIMPLE_DATA_KEY.
        assertEquals("OUT", saved.getBundle("ACTION").getSerializable(Page.SIMPLE_DATA_KEY));
    }
}
