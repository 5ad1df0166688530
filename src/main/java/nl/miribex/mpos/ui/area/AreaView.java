/*
 * Hosts the area screen, which shows an area either as a pager of grid pages or as a zoomable
 * table map, and picks between them on each updateUI call from the settings and from whether the
 * area has a table map. Each form lives in an InnerViewHolder, which inflates its layout into the
 * fragment's FrameLayout, sets up the toolbar and the tab or pager link, and receives later
 * updates. The table map holder also handles dragging an order: beginDragOrder records the source
 * area and starts a drag, the map and the child-plan list react to the drag events, and every
 * outcome goes to the owner's action click handler.
 */
package nl.miribex.mpos.ui.area;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.TablePlan;
import com.qozix.tileview.widgets.ZoomPanLayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.OnActionClickListener;
import nl.miribex.mpos.ui.WorkspaceView;
import nl.miribex.mpos.ui.area.grid.AreaPageView;
import nl.miribex.mpos.ui.area.grid.ViewPagerAdapter;
import nl.miribex.mpos.ui.area.map.AreaMapData;
import nl.miribex.mpos.ui.area.map.AreaMapLayout;
import nl.miribex.mpos.ui.main.CalculatorNavigationView;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;

public class AreaView extends WorkspaceView {
    public static final int TYPE_TABLE_MAP = 1;
    public static final int TYPE_AREA_GRID = 2;
    /**
     * Starts at 0, which matches neither type, so the first updateUI call that finds a fragment
     * view always builds a holder.
     */
    @Type private int mViewType;

    /**
     * Null until updateUI builds the first holder, and replaced each time the view type changes.
     */
    private InnerViewHolder innerViewHolder;

    /**
     * Set by updateUI to 3 when customer accounts are enabled, otherwise to 2.
     */
    private int numberOfPages;
    public static final int PAGE_AREA_GRID = 0;
    public static final int PAGE_OPEN_ORDERS = 1;
    public static final int PAGE_CUSTOMERS = 2;
    public static final int NUMBER_OF_PAGES = 3;

    /**
     * Shared interface for the two display forms, so AreaView can pass on page, update and drag
     * calls without knowing which form is active.
     */
    private interface InnerViewHolder {
        View getView();
        int getActivePage();
        void setActivePage(int p);
        void updateUI(Workspace ws, AreaMapData data, boolean isNewArea);
        void beginDragOrder(AreaItem area);
    }

    private static class PagerGridViewHolder implements InnerViewHolder {
        private final View mView;
        private final AreaView mOwner;
        private final ViewPager mViewPager;
        private final ViewPagerAdapter mPagerAdapter;
        private final MenuItem mTablePlanAction;

        /**
         * Because attachToRoot is true, inflate returns container itself, so mView is the
         * FrameLayout and findViewById searches the children just inflated into it.
         */
        PagerGridViewHolder(AreaView owner, ViewGroup container, Session session, Settings settings) {
            mOwner = owner;
            mView = LayoutInflater.from(owner.getActivity()).inflate(R.layout.fragment_area_grid_screen, container, true);
            mViewPager = (ViewPager) mView.findViewById(R.id.facility_view_pager);
            mPagerAdapter = new ViewPagerAdapter(owner);
            mViewPager.setAdapter(mPagerAdapter);
            // Each page change is sent to the owner's action handler as action_area_page_selected,
            // with the new position as the argument.
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    mOwner.getActionClickHandler().onClick(R.id.action_area_page_selected, OnActionClickListener.SHORT_TAP, position);
                }
            });

            // The table selection panel is shown only when the setting is on and
            // getDisplayOrientation() returns 3; otherwise it keeps the visibility set in the
            // layout.
            boolean alwaysVisible = settings.getBoolean(Settings.Meta.ALWAYS_SHOW_TABLE_SELECT);
            if (alwaysVisible && owner.getDisplayOrientation() == 3) {
                CalculatorNavigationView tableSelectPanel = (CalculatorNavigationView) mView.findViewById(R.id.table_navigation_panel);
                tableSelectPanel.setVisibility(View.VISIBLE);
                tableSelectPanel.initCalculator(session);
                tableSelectPanel.setOnClickHandler(owner.getActionClickHandler());
            }

            ViewGroup toolbar = owner.setPrimaryToolbar(R.id.app_toolbar, R.menu.area_screen);
            // Kept so that updateUI can show the table-plan switch action only when the area has a
            // table map.
            mTablePlanAction = ((Toolbar)toolbar).getMenu().findItem(R.id.menu_area_change_tableplan);

            int orientation = UiUtils.getOrientation(owner.getActivity());
            // Orientation 1 uses the area's own tab layout, 2 and 3 use the app tab layout, and
            // any other value sets no tab layout.
            switch (orientation) {
                case 1: owner.setTabLayout(R.id.area_tab_layout); break;
                case 2:
                case 3: owner.setTabLayout(R.id.app_tab_layout); break;
            }

            owner.setViewPager(mViewPager);
        }

        @Override
        public View getView() {
            return mView;
        }

        @Override
        public int getActivePage() {
            return mViewPager.getCurrentItem();
        }

        @Override
        public void setActivePage(int p) {
            mViewPager.setCurrentItem(p);
        }

        @Override
        public void updateUI(Workspace ws, AreaMapData data, boolean isNewArea) {
            mTablePlanAction.setVisible(data.hasTableMap());

            // Only the page currently shown is refreshed, and only when the adapter's view for it
            // is an AreaPageView.
            View activePageView = mPagerAdapter.getView(mViewPager.getCurrentItem());
            if (activePageView instanceof AreaPageView) {
                ((AreaPageView)activePageView).updateUI(ws.settings(), data.items(), isNewArea);
            }
        }

        /**
         * Does nothing in the grid form.
         */
        @Override
        public void beginDragOrder(AreaItem area) {

        }
    }

    private static class TableMapViewHolder implements InnerViewHolder {
        private final View rootView;
        private final ImageView dragShadowView;
        private final AreaMapLayout areaMapLayout;
        private final LinearLayout childrenTableMapView;
        private final MenuItem mSubPlansMenuItem;
        private final ZoomPanLayout zoomPanLayout;

        /**
         * The last size given to zoomPanLayout, compared in updateUI so that setSize runs only
         * when the map's dimensions change.
         */
        private Point areaDimensions;
        /**
         * The child-plan row highlighted under the drag, or null when none is.
         */
        private View dragSelectedChildTableMapView;
        /**
         * Height of one child-plan row, 40dp converted to pixels; it is also the step size of the
         * slide-open animation.
         */
        private final int childItemHeight = UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 40f);

        /**
         * The area whose order is being dragged, set by beginDragOrder and cleared on drop or drag
         * end; while it is set, updateUI skips redraws unless a new area is loaded.
         */
        private AreaItem dragStart;
        /**
         * The map item highlighted last during a drag, so highlightArea runs only when the item
         * under the pointer changes.
         */
        private AreaItem dragHoverItem;


        TableMapViewHolder(AreaView owner, ViewGroup container, Session session, Settings settings) {
            rootView = LayoutInflater.from(owner.getActivity()).inflate(R.layout.fragment_table_map_screen, container, true);

            childrenTableMapView = (LinearLayout) rootView.findViewById(R.id.area_map_list);
            // The child-plan list is a drop target that the toolbar button opens, and it reports
            // the hovered child plan to the owner.
            childrenTableMapView.setOnDragListener(((v, event) -> {
                switch (event.getAction()) {
                    // A drop collapses the list to zero height and then falls through into the
                    // drag-ended case, which hides it.
                    case DragEvent.ACTION_DROP:
                        ViewGroup.LayoutParams params = childrenTableMapView.getLayoutParams();
                        params.height = 0;
                        childrenTableMapView.setLayoutParams(params);
                    case DragEvent.ACTION_DRAG_ENDED:
                        v.setVisibility(View.INVISIBLE);
                        break;
                    // Leaving the list collapses it, clears the highlighted row and hides it.
                    case DragEvent.ACTION_DRAG_EXITED:
                        ViewGroup.LayoutParams layoutParams = childrenTableMapView.getLayoutParams();
                        layoutParams.height = 0;
                        childrenTableMapView.setLayoutParams(layoutParams);
                        if (dragSelectedChildTableMapView != null) {
                            dragSelectedChildTableMapView.setBackground(null);
                            dragSelectedChildTableMapView = null;
                        }
                        childrenTableMapView.setVisibility(View.INVISIBLE);
                        break;
                    // Drag coordinates are relative to this list, the same frame as the children's
                    // hit rectangles; a hover report carrying the row's UUID tag is sent only when
                    // the row under the pointer changes.
                    case DragEvent.ACTION_DRAG_LOCATION:
                        View targetChild = getHoverChildTableMapView(Math.round(event.getX()), Math.round(event.getY()));
                        if (targetChild == null && dragSelectedChildTableMapView != null) {
                            dragSelectedChildTableMapView.setBackground(null);
                            dragSelectedChildTableMapView = null;
                            break;
                        }

                        if (targetChild != null && targetChild != dragSelectedChildTableMapView) {
                            if (dragSelectedChildTableMapView != null)
                                dragSelectedChildTableMapView.setBackground(null);
                            targetChild.setBackgroundResource(android.R.color.holo_blue_light);
                            dragSelectedChildTableMapView = targetChild;

                            if (targetChild.getTag() instanceof UUID) {
                                UUID targetArea = (UUID) targetChild.getTag();
                                owner.getActionClickHandler().onClick(R.id.action_area_item_drag_hover_child_table_map, OnActionClickListener.LONG_TAP, targetArea);
                            }
                        }
                        break;
                }

                return true;
            }));

            // The menu setup below needs a Toolbar; with any other toolbar view, mSubPlansMenuItem
            // stays null and updateUI skips the sub-plan menu.
            ViewGroup toolbar = owner.setPrimaryToolbar(R.id.app_toolbar, R.menu.table_map_screen);
            if (toolbar instanceof Toolbar) {
                mSubPlansMenuItem = ((Toolbar)toolbar).getMenu().findItem(R.id.menu_area_subplans);
                MenuItem mCustomerAccount = ((Toolbar) toolbar).getMenu().findItem(R.id.action_go_to_customer_accounts);
                // The customer accounts action is only ever made visible here, never hidden.
                if (mCustomerAccount != null && session.isCustomerAccountEnabled()) {
                    mCustomerAccount.setVisible(true);
                }


                // ======= Show child table plans on drag-over =========
                View vi = toolbar.findViewById(R.id.menu_area_subplans);
                if (vi != null) {
                    // Dragging onto the sub-plans toolbar button shows the child-plan list and
                    // animates its height from 0 to one row per child; for example, 3 child plans
                    // grow it to 120dp over 300 ms, after which the list's own listener handles
                    // hover and drop.
                    vi.setOnDragListener((v, event) -> {
                        if (event.getAction() == DragEvent.ACTION_DRAG_ENTERED){
                            childrenTableMapView.setVisibility(View.VISIBLE);
                            ValueAnimator slideAnimator = ValueAnimator
                                    .ofInt(0, childItemHeight * childrenTableMapView.getChildCount())
                                    .setDuration(300);
                            slideAnimator.addUpdateListener(animation -> {
                                childrenTableMapView.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                                childrenTableMapView.requestLayout();
                            });

                            AnimatorSet set = new AnimatorSet();
                            set.play(slideAnimator);
                            set.setInterpolator(new AccelerateDecelerateInterpolator());
                            set.start();
                        }
                        return true;
                    });
                }
            } else {
                mSubPlansMenuItem = null;
            }

            dragShadowView = (ImageView) rootView.findViewById(R.id.area_drag_shadow);
            zoomPanLayout = (ZoomPanLayout) rootView.findViewById(R.id.area_zoom_pan_layout);
            // The zoom layout gets its scaling options here, but the map's size is only set later
            // in updateUI, once setData has measured it.
            zoomPanLayout.setShouldScaleToFit(true);
            zoomPanLayout.setScaleMode(1);
            areaMapLayout = new AreaMapLayout(owner.getActivity());
            areaMapLayout.setOnClickHandler(owner.getActionClickHandler());
            // The map is the main drop target for an order drag started by beginDragOrder.
            areaMapLayout.setOnDragListener((view, event) -> {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_LOCATION:
                        AreaItem target = areaMapLayout.getAreaItemAtScreenPosition((int)event.getX(), (int)event.getY());
                        if (target != dragHoverItem) {
                            areaMapLayout.highlightArea(target);
                            dragHoverItem = target;
                        }
                        break;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        break;
                    // A drop on an area reports the source and target as AreaDragDropInfo, and a
                    // drop on empty space reports the source's parentId; dragStart is cleared here
                    // so that the DRAG_ENDED which follows does not report a second void drop.
                    case DragEvent.ACTION_DROP:
                        AreaItem areaHit = areaMapLayout.getAreaItemAtScreenPosition((int)event.getX(), (int)event.getY());
                        if (areaHit != null) {
                            AreaDragDropInfo result = new AreaDragDropInfo(dragStart, areaHit);
                            owner.getActionClickHandler().onClick(R.id.action_area_item_dropped, OnActionClickListener.LONG_TAP, result);
                        } else {
                            owner.getActionClickHandler().onClick(R.id.action_area_item_dropped_void, OnActionClickListener.LONG_TAP, dragStart.parentId());
                        }

                        dragStart = null;
                        childrenTableMapView.setVisibility(View.INVISIBLE);
                        areaMapLayout.selectArea(null);
                        break;
                    // If dragStart is still set when the drag ends, no drop reached the map, so
                    // the order is reported as dropped into the void for its parent area.
                    case DragEvent.ACTION_DRAG_ENDED:
                        areaMapLayout.selectArea(null);
                        areaMapLayout.highlightArea(null);
                        dragHoverItem = null;

                        if (dragStart != null) {
                            owner.getActionClickHandler().onClick(R.id.action_area_item_dropped_void, OnActionClickListener.LONG_TAP, dragStart.parentId());
                            dragStart = null;
                        }
                        break;
                }

                return true;
            });
            // The map follows zoom and pan through this listener and fills the whole zoom layout.
            zoomPanLayout.addZoomPanListener(areaMapLayout.getZoomPanListener());
            zoomPanLayout.addView(areaMapLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            boolean alwaysVisible = settings.getBoolean(Settings.Meta.ALWAYS_SHOW_TABLE_SELECT);
            if (alwaysVisible && owner.getDisplayOrientation() == 3) {
                CalculatorNavigationView tableSelectPanel = (CalculatorNavigationView) rootView.findViewById(R.id.table_navigation_panel);
                tableSelectPanel.setVisibility(View.VISIBLE);
                tableSelectPanel.initCalculator(session);
                tableSelectPanel.setOnClickHandler(owner.getActionClickHandler());
            }

            // The table map has no pager, so the owner's pager link is cleared.
            owner.setViewPager(null);
        }

        @Override
        public View getView() {
            return rootView;
        }

        @Override
        public int getActivePage() {
            // A single view, so it always reports page 0 and ignores requests to change the page.
            return 0;
        }

        @Override
        public void setActivePage(int p) {
            // ignore
        }

        @Override
        public void updateUI(Workspace ws, AreaMapData data, boolean isNewArea) {
            // While a drag is running, updates for the same area are skipped; a newly loaded area
            // is still drawn.
            if (dragStart != null && !isNewArea) {
                return;
            }

            // setData returns the map's size, and the zoom layout is resized only when that size
            // differs from the last one; for example, going from 800x600 to 1000x600 calls
            // setSize, while a repeated 800x600 does not.
            Point dims = areaMapLayout.setData(data);
            if (areaDimensions == null || !areaDimensions.equals(dims.x, dims.y)) {
                areaDimensions = dims;
                zoomPanLayout.setSize(dims.x, dims.y);
            }

            if (mSubPlansMenuItem != null) {
                if (!data.childrenTablePlans().isEmpty()) {
                    SubMenu subMenu = mSubPlansMenuItem.getSubMenu();
                    // Rebuilt on every update; all entries share the item id
                    // action_show_child_table_map and carry their plan's area id as the
                    // "facilityId" intent extra.
                    subMenu.clear();
                    for(TablePlan plan : data.childrenTablePlans()) {
                        subMenu
                                .add(Menu.NONE, R.id.action_show_child_table_map, Menu.NONE, plan.title())
                                .setIntent(new Intent().putExtra("facilityId", plan.areaId()));
                    }

                    mSubPlansMenuItem.setVisible(true);
                } else {
                    mSubPlansMenuItem.setVisible(false);
                }
            }

            // When the area now shown is the parent of the dragged item, that item is selected
            // again on the redrawn map.
            if (dragStart != null && ObjectUtils.equals(data.area().id(), dragStart.parentId())) {
                areaMapLayout.selectArea(dragStart);
            }

            // The child-plan rows are rebuilt only when no drag is running, so rows that may be
            // under the drag are never removed.
            if (dragStart == null) {
                childrenTableMapView.removeAllViews();
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, childItemHeight);
                for(TablePlan plan : data.childrenTablePlans()) {
                    TextView tv = new TextView(getView().getContext());
                    tv.setText(plan.title());
                    // The drag listener reads this tag back and reports it only if it is a UUID.
                    tv.setTag(plan.areaId());
                    tv.setGravity(Gravity.CENTER_VERTICAL);
                    tv.setTextSize(16f);
                    tv.setPadding(UiUtils.getPixels(TypedValue.COMPLEX_UNIT_DIP, 16f), 0, 0, 0);
                    childrenTableMapView.addView(tv, lp);
                }
            }
        }

        private View getHoverChildTableMapView(int x, int y) {
            Rect bounds = new Rect();
            // Searches from the last child; the first row whose hit rectangle contains the point
            // is returned, or null if none does.
            for (int i = childrenTableMapView.getChildCount() - 1; i >= 0; --i) {
                View child = childrenTableMapView.getChildAt(i);
                child.getHitRect(bounds);
                if (bounds.contains(x, y)) {
                    return child;
                }
            }
            return null;
        }

        @Override
        public void beginDragOrder(AreaItem area) {
            dragStart = area;
            // The drag carries no ClipData and no local state, so the listeners track the source
            // through dragStart; the drag shadow is drawn from dragShadowView.
            rootView.startDrag(null, new View.DragShadowBuilder(dragShadowView), null, 0);
        }
    }

    public AreaView(Fragment fragment, MainView owner) {
        super(fragment, owner);

        enableCalcDrawer(true);
    }

    /**
     * Requires a holder already built by updateUI; the grid holder ignores the call.
     */
    public void beginDragOrder(AreaItem area) {
        innerViewHolder.beginDragOrder(area);
    }

    public void showActionDialog(String tag, AreaItem item, Bundle args) {
        DialogFragment dlg = AreaActionDialog.newInstance(item, args);
        showDialog(dlg, tag);
    }

    public @Type int getActiveViewType() {
        return mViewType;
    }

    /**
     * Titles the screen after the area, works out the page count, then picks the display form from
     * AREA_DEFAULT_VIEW, switching to the grid when the area has no table map; pageNum takes
     * effect only when a new grid holder is built.
     */
    public void updateUI(Workspace ws, AreaMapData data, boolean isNewArea, int pageNum) {

        setTitle(data.area().title());

        if (ws.session().isCustomerAccountEnabled()) {
            numberOfPages = NUMBER_OF_PAGES;
        } else {
            numberOfPages = NUMBER_OF_PAGES - 1;
        }

        int viewType = ws.settings().getInt(Settings.Meta.AREA_DEFAULT_VIEW);
        if (!data.hasTableMap()) {
            viewType = TYPE_AREA_GRID;
        }

        // A change of type rebuilds the holder, and its first data is passed through a one-shot
        // global layout listener, so that the new views are laid out before they get data.
        if (mViewType != viewType) {
            FrameLayout container = (FrameLayout) getScreenFragment().getView();
            // The fragment may have no view yet. In that case no holder is built and mViewType
            // stays, so the next call builds it.
            if (container != null) {
                mViewType = viewType;
                container.removeAllViews();
                if (viewType != TYPE_TABLE_MAP) {
                    innerViewHolder = new PagerGridViewHolder(this, container, ws.session(), ws.settings());
                    if (innerViewHolder.getActivePage() != pageNum) {
                        innerViewHolder.setActivePage(pageNum);
                    }

                    ViewTreeObserver vto = container.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed first, so the listener runs only once.
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            innerViewHolder.updateUI(ws, data, isNewArea);

                        }
                    });

                } else {
                    innerViewHolder = new TableMapViewHolder(this, container, ws.session(), ws.settings());
                    ViewTreeObserver vto = container.getViewTreeObserver();
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            innerViewHolder.updateUI(ws, data, isNewArea);
                        }
                    });
                }
            }
        } else {
            // When the type is unchanged, the existing holder is updated directly; nothing happens
            // if no holder has been built yet.
            if (innerViewHolder != null) innerViewHolder.updateUI(ws, data, isNewArea);
        }
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({TYPE_AREA_GRID, TYPE_TABLE_MAP})
    public @interface Type {

    }
}
