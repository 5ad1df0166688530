package nl.miribex.mpos.ui.orderlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import nl.miribex.mpos.R;

/**
 * Anchor numpad to a view, but also ensure that the bottom of the numpad does not leave the
 * bottom of the layouts window.
 */
public class NumpadBehavior extends CoordinatorLayout.Behavior<View> {
    private int dependsViewId;
    private int dependsViewMinHeight;

    public NumpadBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnchorPointBehavior);
        // Missing attributes default to 0 for both the view id and the minimum height.
        dependsViewId = a.getResourceId(1, 0);
        dependsViewMinHeight = a.getDimensionPixelSize(2, 0);
        a.recycle();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency.getId() == dependsViewId;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Example: dependency top 400 plus minimum height 100 gives 500; parent 1000 and child 300
        // give 700, so newTop is 500.
        int heightOffset = dependency.getTop() + dependsViewMinHeight;

        // Adjust the heightOffset to make sure the bottom of the view does not get out of parent's bounds
        int parentMaxHeight = parent.getHeight() - child.getHeight();
        int newTop = Math.min(heightOffset, parentMaxHeight);
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) child.getLayoutParams();
        // Layout params are only replaced when the margin changes, since setLayoutParams requests
        // a new layout.
        if (lp.topMargin != newTop) {
            lp.topMargin = newTop;

            // Remove the gravity, if any so that topMargin can be used
            if (lp.gravity != 0) {
                lp.gravity = 0;
            }
            child.setLayoutParams(lp);
        }

        // Always reports a change, even when the margin stayed the same.
        return true;
    }

    /**
     * Takes effect the next time the dependency changes and onDependentViewChanged runs.
     */
    public void setDependsViewMinHeight(int minHeight) {
        dependsViewMinHeight = minHeight;
    }

    /**
     * Throws IllegalArgumentException when the view is not inside a CoordinatorLayout or its
     * behavior is not a NumpadBehavior.
     */
    public static <V extends View> NumpadBehavior from(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;
            CoordinatorLayout.Behavior behavior = lp.getBehavior();
            if (behavior instanceof NumpadBehavior) {
                return (NumpadBehavior) behavior;
            } else {
                throw new IllegalArgumentException("The view is not associated with NumpadBehavior");
            }
        } else {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
    }
}
