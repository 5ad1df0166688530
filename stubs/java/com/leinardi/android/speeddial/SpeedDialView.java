// Stand-in for com.leinardi.android:speed-dial (see SpeedDialActionItem): a main button that opens a column of
// labelled action buttons above it; picking one reports it to the listener and closes the dial unless the
// listener returns true.
package com.leinardi.android.speeddial;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

public class SpeedDialView extends LinearLayout {

    public interface OnActionSelectedListener {
        boolean onActionSelected(SpeedDialActionItem actionItem);
    }

    public interface OnChangeListener {
        boolean onMainActionSelected();

        void onToggleChanged(boolean isOpen);
    }

    private final LinearLayout actionsColumn;
    private final Button mainButton;
    private OnActionSelectedListener onActionSelectedListener;
    private OnChangeListener onChangeListener;
    private SpeedDialOverlayLayout overlayLayout;
    private boolean open;

    public SpeedDialView(Context context) {
        this(context, null);
    }

    public SpeedDialView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.END);

        actionsColumn = new LinearLayout(context);
        actionsColumn.setOrientation(VERTICAL);
        actionsColumn.setGravity(Gravity.END);
        actionsColumn.setVisibility(GONE);
        addView(actionsColumn, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // A plain Button showing "+" or "x" stands in for the library's floating action button,
        // and opening and closing are not animated.
        mainButton = new Button(context);
        mainButton.setText("+");
        mainButton.setTextColor(Color.WHITE);
        mainButton.setBackground(roundShape(Color.rgb(0x1E, 0x88, 0xE5)));
        mainButton.setOnClickListener(v -> {
            if (onChangeListener != null && onChangeListener.onMainActionSelected())
                return;
            toggle();
        });
        addView(mainButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnActionSelectedListener(OnActionSelectedListener listener) {
        onActionSelectedListener = listener;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        onChangeListener = listener;
    }

    public void setOverlayLayout(SpeedDialOverlayLayout overlay) {
        overlayLayout = overlay;
        if (overlay != null)
            overlay.setOnClickListener(v -> close());
    }

    /**
     * Each action is a single button that carries its label and icon, where the library shows a
     * small floating button with a separate label beside it.
     */
    public void addActionItem(SpeedDialActionItem item) {
        Button button = new Button(getContext());
        if (item.getLabelRes() != 0)
            button.setText(item.getLabelRes());
        button.setTextColor(Color.WHITE);
        button.setBackground(roundShape(Color.rgb(0x42, 0x42, 0x42)));
        if (item.getFabImageResource() != 0)
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getFabImageResource(), 0, 0, 0);
        button.setOnClickListener(v -> {
            boolean keepOpen = onActionSelectedListener != null && onActionSelectedListener.onActionSelected(item);
            if (!keepOpen)
                close();
        });
        actionsColumn.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private void close() {
        setOpen(false);
    }

    private void toggle() {
        setOpen(!open);
    }

    private void setOpen(boolean value) {
        if (open == value)
            return;
        open = value;
        actionsColumn.setVisibility(value ? VISIBLE : GONE);
        mainButton.setText(value ? "x" : "+");
        if (overlayLayout != null)
            overlayLayout.show(value);
        if (onChangeListener != null)
            onChangeListener.onToggleChanged(value);
    }

    private static GradientDrawable roundShape(int color) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(color);
        shape.setCornerRadius(48f);
        return shape;
    }
}
