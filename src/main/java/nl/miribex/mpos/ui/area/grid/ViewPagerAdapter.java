/*
 * Supplies the area view pager with its pages and tab titles. Every position gets a new
 * AreaPageView, which is cached by position until the pager destroys it, so callers can reach a
 * live page through getView and update it.
 */
package nl.miribex.mpos.ui.area.grid;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.FragmentView;
import nl.miribex.mpos.ui.area.AreaView;

public class ViewPagerAdapter extends PagerAdapter {
	
	final private FragmentView mOwnerView;
	private final SparseArray<View> mPages = new SparseArray<>(3);

	public ViewPagerAdapter(FragmentView ownerView) {
		mOwnerView = ownerView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		// Dropping the cached page here means getView returns null for any position that is not
		// currently instantiated.
		mPages.delete(position);
	}

	@Override
	public int getCount() {
		// The owner decides the page count when it is an AreaView. Otherwise the count is three,
		// which matches the titles below.
		if (mOwnerView instanceof AreaView)
			return ((AreaView) mOwnerView).getNumberOfPages();

		return 3;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		switch (position) {
			case 0:	return mOwnerView.getString(R.string.facilities_page_all);
			case 1:	return mOwnerView.getString(R.string.facilities_page_open);
			case 2:	return mOwnerView.getString(R.string.start_menu_customer_accounts);
		}
		return "";
	}
	
	public View getView(int position) {
		return mPages.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v;
		switch (position) {
		// Default falls through to the shared case, so any position, including 2, gets an
		// AreaPageView.
		default:
		case 0:
		case 1:
			AreaPageView areaPageView = new AreaPageView(mOwnerView);
			container.addView(areaPageView);
			v = areaPageView;
			break;
		}
		mPages.put(position, v);
		return v;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == (View) object;
	}

}
