/*
 * Adds a daily stock reset switch to CalculatorDialog. inflateDialogLayout sets the switch from
 * the boolean TAG_DAILY_RESET_STOCK argument, and buildResultDialogData puts its state under that
 * same key into the parent's result bundle. Builder.buildDialog creates this subclass and gives it
 * the arguments from the parent's validateArguments.
 */
package nl.miribex.mpos.ui.common;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import nl.miribex.mpos.R;

public class StockEditorDialog extends CalculatorDialog {

    protected int getLayoutId() {
        return R.layout.dialog_calculator_stock;
    }

    public static final String TAG_DAILY_RESET_STOCK = "CalcIsDailyReset";

    private SwitchCompat dailyResetSwitch;

    @Override
    protected View inflateDialogLayout() {
        View inflateView = super.inflateDialogLayout();
        dailyResetSwitch = inflateView.findViewById(R.id.switch_reset_stock);
        // If the layout lacks the switch, the argument is ignored here and buildResultDialogData
        // adds no reset flag; a missing argument leaves the switch off.
        if (dailyResetSwitch != null)
            dailyResetSwitch.setChecked(getArguments().getBoolean(TAG_DAILY_RESET_STOCK));

        return inflateView;
    }

    protected Bundle buildResultDialogData() {

        Bundle data = super.buildResultDialogData();
        CompoundButton resetSwitch = dailyResetSwitch;
        if (resetSwitch != null) {
            boolean isDailyReset = resetSwitch.isChecked();
            data.putBoolean(TAG_DAILY_RESET_STOCK, isDailyReset);
        }

        return data;
    }

    // --------------------------- BUILDER CLASS ---------------------------------------
    public static class Builder extends CalculatorDialog.Builder {

        @Override
        public CalculatorDialog buildDialog() {
            StockEditorDialog dlg = new StockEditorDialog();
            dlg.setArguments(validateArguments());
            return dlg;
        }
    }

}
