/*
 * Shows one page of area items as a grid with an empty-state view. The first updateUI call builds
 * the layout manager, spacing decoration and adapter from an AreaOptions instance, and later calls
 * only swap the item list. The nested Adapter inflates a cell per item, binds it through
 * GridItemViewHolder, and routes clicks and long clicks to the owner's action handler.
 */
package nl.miribex.mpos.ui.area.grid;

import android.annotation.SuppressLint;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zalteto.epos.services.data.AreaItem;

import java.util.List;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.Settings;
import nl.miribex.mpos.ui.FragmentView;
import nl.miribex.mpos.ui.common.GridSpacingItemDecoration;
import nl.miribex.mpos.utils.UiUtils;

@SuppressLint("ViewConstructor")
public class AreaPageView extends FrameLayout {

	final private RecyclerView mRecyclerView;
	final private View mEmptyView;
	final private FragmentView mOwnerView;
	private Adapter mAdapter;

	public AreaPageView(FragmentView owner) {
		super(owner.getActivity());
		mOwnerView = owner;
		View view = LayoutInflater.from(mOwnerView.getActivity()).inflate(R.layout.view_area_page, this, true);
		mRecyclerView = (RecyclerView)view.findViewById(R.id.area_grid);
		mRecyclerView.setHasFixedSize(true);
		mEmptyView = view.findViewById(R.id.empty_view);
	}

	/**
	 * Callers must pass a non-null list, since items.size() is read unconditionally.
	 */
	public void updateUI(final Settings settings, List<AreaItem> items, boolean scrollToTop) {
		// Settings are read only on this first call, so columns and fonts stay fixed for this
		// view's lifetime even if settings change later.
		if (mAdapter == null) {
			AreaOptions areaOptions = new AreaOptions(getContext(), settings);

			RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), areaOptions.columnsCount);

			mRecyclerView.setLayoutManager(mLayoutManager);
			int spacing = UiUtils.getPixels(1, 4);
			// Adding the decoration only inside this one-time block keeps spacing from piling up
			// across repeated updates.
			mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(areaOptions.columnsCount, spacing, false));

			mAdapter = new Adapter(mOwnerView, areaOptions);
			mRecyclerView.setAdapter(mAdapter);
		}
		mAdapter.setData(items);
		if (scrollToTop) {
			RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
			layoutManager.scrollToPosition(0);
		}
		// The empty view is shown exactly when the list has no items, for example after filtering
		// leaves nothing.
		mEmptyView.setVisibility(items.size() > 0 ? View.GONE : View.VISIBLE);
	}

	public static class Adapter extends RecyclerView.Adapter<GridItemViewHolder> {

		private final FragmentView mOwnerView;
		private final AreaOptions mAreaOptions;
		private List<AreaItem> mItems;

		public Adapter(final FragmentView ownerView, final AreaOptions areaOptions) {
			mOwnerView = ownerView;
			mAreaOptions = areaOptions;
		}

		@Override
		public GridItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext())
					.inflate(R.layout.item_area_view_grid, viewGroup, false);
			// Every cell shares this id, so the owner's handler can recognise an area item click.
			// The bound AreaItem is stored as the view's tag in GridItemViewHolder.setData.
			view.setId(R.id.action_area_item_selected);
			view.setOnClickListener( mOwnerView.getActionClickHandler() );
			view.setOnLongClickListener( mOwnerView.getActionClickHandler() );
			return new GridItemViewHolder(view, mAreaOptions);
		}

		@Override
		public void onBindViewHolder(GridItemViewHolder holder, int position) {
			holder.setData( mItems.get(position) );
		}

		@Override
		public int getItemCount() {
			// Reports zero until setData is first called.
			return mItems != null ? mItems.size() : 0;
		}

		public void setData(List<AreaItem> items) {
			mItems = items;
			// The list reference is replaced rather than copied, and the whole grid is redrawn.
			notifyDataSetChanged();
		}
	}

}
