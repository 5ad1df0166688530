/*
 * A CoordinatorLayout behavior that keeps the child's height equal to the top coordinate of one
 * dependency view. That view is identified by an id read from the DependencyBehavior styleable
 * attributes.
 */
package nl.miribex.mpos.ui.orderlist;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import nl.miribex.mpos.R;

public class OrderListBehavior extends CoordinatorLayout.Behavior<View> {
    private int dependsViewId;

    public OrderListBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DependencyBehavior);
        // The styleable's first attribute holds the id; it falls back to 0 when the attribute is
        // not set.
        dependsViewId = a.getResourceId(0, 0);
        a.recycle();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency.getId() == dependsViewId;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        int dependencyPos = dependency.getTop();
        ViewGroup.LayoutParams layoutParams = child.getLayoutParams();
        // The layout is only updated when the height actually differs. Returning true tells
        // CoordinatorLayout the child changed.
        if (layoutParams.height != dependencyPos) {
            layoutParams.height = dependencyPos;
            child.setLayoutParams(layoutParams);
            return true;
        }
        return false;
    }
}
