package nl.miribex.mpos.ui.main;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps a NavigationView and reports a long press on one of its menu rows to the listener, which
 * is the hosting context (MainActivity) when it implements OnNavigationItemLongClickListener.
 * After a long press the rest of the gesture is taken from the row, so it is not also clicked.
 */
public class NavigationItemLongPressInterceptor extends FrameLayout {

	public interface OnNavigationItemLongClickListener {
		void onNavigationItemLongClick(SelectedItem itemHandle, View view);
	}

	/**
	 * The row that was long pressed.
	 */
	public static class SelectedItem {
		private final View row;

		SelectedItem(View row) {
			this.row = row;
		}

		/**
		 * The id of the menu item shown by the row, or View.NO_ID when the row is no longer part
		 * of the given navigation view.
		 */
		public int getItemId(NavigationView navigationView) {
			for (View v = row; v != null; v = (v.getParent() instanceof View) ? (View) v.getParent() : null) {
				if (v == navigationView) {
					return ((MenuView.ItemView) row).getItemData().getItemId();
				}
			}
			return View.NO_ID;
		}
	}

	private OnNavigationItemLongClickListener listener;
	private final GestureDetector gestureDetector;
	private boolean longPressed;

	public NavigationItemLongPressInterceptor(Context context) {
		this(context, null);
	}

	public NavigationItemLongPressInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context instanceof OnNavigationItemLongClickListener) {
			listener = (OnNavigationItemLongClickListener) context;
		}
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				View row = findItemView(NavigationItemLongPressInterceptor.this, (int) e.getRawX(), (int) e.getRawY());
				if (row != null && listener != null) {
					longPressed = true;
					listener.onNavigationItemLongClick(new SelectedItem(row), row);
				}
			}
		});
	}

	public void setOnNavigationItemLongClickListener(OnNavigationItemLongClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			longPressed = false;
		}
		gestureDetector.onTouchEvent(ev);
		return longPressed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return longPressed || super.onTouchEvent(ev);
	}

	/**
	 * The deepest visible menu row under the given screen point.
	 */
	private static View findItemView(View view, int x, int y) {
		if (view.getVisibility() != VISIBLE) {
			return null;
		}
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
			return null;
		}
		if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData() != null) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View found = findItemView(group.getChildAt(i), x, y);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
