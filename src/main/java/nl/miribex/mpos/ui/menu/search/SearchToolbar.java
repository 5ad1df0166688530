/*
 * A toolbar made of a search edit box and a clear button that reports every text change as
 * action_product_search with the full text. setActive switches the box between normal typing and a
 * passive mode, where a tap reports action_activate_search without opening the soft keyboard. The
 * ActionAwareLayout menu and action methods have no body.
 */
package nl.miribex.mpos.ui.menu.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalteto.epos.services.data.UIOptions;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.common.toolbar.ActionAwareLayout;
import nl.miribex.mpos.ui.common.toolbar.ToolbarItem;
import nl.miribex.mpos.utils.OnClickHandler;
import nl.miribex.mpos.utils.UiUtils;

public class SearchToolbar extends LinearLayout implements ActionAwareLayout {

    private final EditText editText;
    private OnClickHandler onClickHandler;

    public SearchToolbar(Context context) {
        this(context, null);
    }

    public SearchToolbar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setOrientation(HORIZONTAL);

        // The edit box and the clear button are built from the toolbar's own attribute set. The
        // box is 200 units wide through UiUtils.getPixels and fills the height.
        editText = new EditText(context, attrs);
        editText.setPadding(0, 0, 0, 0);
        this.addView(editText,new LinearLayout.LayoutParams(UiUtils.getPixels(200), LinearLayout.LayoutParams.MATCH_PARENT));
        editText.requestFocus();

        this.setHint(R.string.menu_search_hint);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Nothing is sent until a handler is set. After that every edit sends the whole
                // text with position 0, and that includes the clear button emptying the box.
                if (onClickHandler!=null) {
                    onClickHandler.onActionClick(R.id.action_product_search, 0, OnActionClickListener.SHORT_TAP,
                            s.toString());
                }
            }
        });

        ImageButton clearBtn = new ImageButton(context, attrs);
        clearBtn.setImageDrawable(UiUtils.getDrawable(context, R.attr.ic_close));
        TypedValue backgroundValue = new TypedValue();
        // Resolves the theme's borderless selectable background to a resource id for the clear
        // button.
        getContext().getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, backgroundValue, true);
        clearBtn.setBackgroundResource(backgroundValue.resourceId);
        this.addView(clearBtn);

        clearBtn.setOnClickListener((View v) -> {
            editText.setText("");
        });

    }

    @Override
    public void clearActions() {
    }

    @Override
    public void disableActions() {
    }

    public void setHint(int resId)  {
        editText.setHint(resId);
    }

    @Override
    public void setMenu(List<ToolbarItem> menu) {
    }

    @Override
    public void setMenu(List<ToolbarItem> menu, UIOptions menuOptions) {
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setActive(boolean isActive) {
        // Active removes both listeners, so the box is a plain editable field. Inactive makes taps
        // report action_activate_search.
        if (isActive) {
            editText.setOnClickListener(null);
            editText.setOnTouchListener(null);
        } else {
            editText.setOnClickListener(v -> {
                if(onClickHandler != null) {
                    onClickHandler.onActionClick(
                            R.id.action_activate_search, 0, OnActionClickListener.SHORT_TAP, null);
                }
            });
            // Handle touches without bringing up the soft keyboard
            editText.setOnTouchListener((view, e) -> {
                // Setting the input type to none for one onTouchEvent call stops the soft keyboard
                // from opening. The event still gets normal touch handling, so the click listener
                // fires. The old type is then restored, and true consumes the touch.
                int inType = editText.getInputType();
                editText.setInputType(InputType.TYPE_NULL);
                editText.onTouchEvent(e);
                editText.setInputType(inType);
                return true;
            });
        }
    }

    @Override
    public void setOnClickHandler(OnClickHandler clickHandler) {
        // Setting the handler also asks the input method to force the soft keyboard up for the
        // edit box.
        onClickHandler = clickHandler;
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm!=null) {
            imm.showSoftInput(this.editText, InputMethodManager.SHOW_FORCED);
        }
    }

    @Override
    public void switchAction(int action, boolean isActive) {
    }

    @Override
    public void switchActions(SparseBooleanArray switches) {
    }

    @Override
    public void updateAction(int action, int count) {
    }

}
