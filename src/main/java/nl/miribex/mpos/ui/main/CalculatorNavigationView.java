/*
 * Shows a numpad inside a navigation drawer panel for typing a whole number, then hands that
 * number to a click handler when the confirm button is pressed. The constructors only inflate the
 * content and keep the edit text and the confirm button. initCalculator must be called with a
 * Session before the numpad or the button react, because it creates the parser and attaches both
 * listeners; isInitialized reports whether that call has happened. Typed keys go through the
 * parser, which returns the text shown in the edit text. Confirming sends the parser's value to
 * the handler, clears the input and closes the drawer.
 */
package nl.miribex.mpos.ui.main;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalteto.epos.services.data.Session;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.common.NumpadView;
import nl.miribex.mpos.utils.NumericInputParser;
import nl.miribex.mpos.utils.OnClickHandler;

public class CalculatorNavigationView extends NavigationView {

    /**
     * Stays null until initCalculator runs, and isInitialized relies on that.
     */
    private NumericInputParser mInputParser;
    private Button mConfirmButton;
    private EditText mEditText;
    /**
     * Receives the confirmed number, and may be set before or after initCalculator; while it is
     * null, the confirm button does nothing.
     */
    private OnClickHandler mOnClickHandler;

    public CalculatorNavigationView(Context context) {
        super(context);
        init(context);
    }

    public CalculatorNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalculatorNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // The layout is inflated without a parent, so its root's XML layout params are dropped;
        // the explicit MATCH_PARENT params below make the content fill this view.
        View root = LayoutInflater.from(context).inflate(R.layout.view_calculator_navigation_content, null);
        mEditText = (EditText) root.findViewById(R.id.calc_edit_text);
        mConfirmButton = (Button) root.findViewById(R.id.navigation_table_search_button);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addView(root, lp);
    }

    public void initCalculator(Session session) {
        // A new parser is built on each call, so calling initCalculator again drops any typed
        // input and replaces both listeners.
        mInputParser = new NumericInputParser(session.formatter(), 0, "");
        mInputParser.setSecureInput(true);
        // The calculator subview must exist in the inflated layout, or the title lookup on the
        // next line throws.
        View root = findViewById(R.id.calculator);
        TextView title = (TextView) root.findViewById(R.id.dialog_title_text);
        title.setText(R.string.dialog_select_table_number_title);
        // TYPE_NULL keeps the soft keyboard away, so text only changes through the setText calls
        // made by the numpad handler.
        mEditText.setInputType(InputType.TYPE_NULL);
        NumpadView mCalculator = (NumpadView) root.findViewById(R.id.calc_dialog_numpad);
        // Decimal, percent and sign keys are turned off, which leaves only digits, double zero and
        // clear, so the entry is a whole number.
        mCalculator.setTableSelectMode()
                .setEnableDecimalSeparator(false)
                .setEnablePercent(false)
                .setEnableSign(false)
                .setOnClickHandler(new OnClickHandler() {
                    @Override
                    public boolean onActionClick(int actionId, int position, int tap, Object data) {
                        // Only short taps are handled. Any other tap kind, or an action id not
                        // listed, falls through to return false and reports the event as
                        // unhandled.
                        switch (tap) {
                            // single tap
                            case OnActionClickListener.SHORT_TAP: {
                                switch (actionId) {
                                    case R.id.calc_key_clear: {
                                        mEditText.setText(mInputParser.clear());
                                        return true;
                                    }
                                    case R.id.calc_key_0:
                                    case R.id.calc_key_00:
                                    case R.id.calc_key_1:
                                    case R.id.calc_key_2:
                                    case R.id.calc_key_3:
                                    case R.id.calc_key_4:
                                    case R.id.calc_key_5:
                                    case R.id.calc_key_6:
                                    case R.id.calc_key_7:
                                    case R.id.calc_key_8:
                                    case R.id.calc_key_9: {
                                        // Digit keys are expected to pass their symbol as a String
                                        // in data, such as "00" for the double-zero key; the
                                        // parser appends it and returns the new display text.
                                        mEditText.setText(mInputParser.addSymbol((String) data));
                                        return true;
                                    }
                                }
                            }
                        }
                        return false;
                    }
                });

        // If no handler is set, the click leaves the input as it is and the drawer stays open.
        mConfirmButton.setOnClickListener(v -> {
            if (null != mOnClickHandler) {
                // The value is read before the clear on the next line; swapping the two would send
                // the cleared value instead of the typed one.
                mOnClickHandler.onClick(R.id.navigation_table_search_button, OnActionClickListener.SHORT_TAP, mInputParser.getMoneyValue().toString());
                mEditText.setText(mInputParser.clear());
                ViewParent vp = getParent();
                // Only the direct parent is checked, so a drawer placed further up the hierarchy
                // is not closed.
                if ((vp instanceof DrawerLayout)) {
                    DrawerLayout drawerLayout = ((DrawerLayout) vp);
                    drawerLayout.closeDrawers();
                }
            }
        });
    }

    public boolean isInitialized() {
        return mInputParser != null;
    }

    public void setOnClickHandler(OnClickHandler listener) {
        mOnClickHandler = listener;
    }
}
