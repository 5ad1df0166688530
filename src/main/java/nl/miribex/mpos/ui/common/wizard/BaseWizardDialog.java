/*
 * Hosts a multi-page wizard inside a dialog, where a ViewPager holds one view per Page, a step
 * strip mirrors the pager, and Next/Back buttons move between pages or finish. Subclasses supply
 * the pages through setPageSequence and override onValidatePage, onDialogConfirmed or
 * onDialogCancelled to add behaviour. Navigation always flows through the pager, whose page-change
 * listener keeps the strip and button labels in step. A random dialog UUID survives recreation
 * through the saved instance state, and handleRxError reports failures in a snackbar that closes
 * the dialog once it disappears.
 */
package nl.miribex.mpos.ui.common.wizard;

import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.data.ErrorInfo;

import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.ui.common.CustomViewPager;
import nl.miribex.mpos.ui.wizard.model.Page;
import nl.miribex.mpos.ui.wizard.ui.StepPagerStrip;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class BaseWizardDialog extends DialogFragment {

	/**
	 * Bundle key for the dialog UUID; onSaveInstanceState writes it and onCreateView reads it
	 * back.
	 */
	private static final String STATE_DIALOG_ID = "WizardDlg_DialogId";

	private CustomViewPager mPager;
	private StepPagerStrip mPagerStrip;
	private Button mNextButton;
	private Button mPrevButton;
	private UUID mDialogId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme comes from getCustomTheme so a subclass can swap it; setStyle has to run here,
		// before the dialog is built.
		setStyle(STYLE_NO_TITLE, getCustomTheme());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dialog_options_wizard, null);
		mPager = (CustomViewPager) rootView.findViewById(R.id.pager);
		mPagerStrip = (StepPagerStrip) rootView.findViewById(R.id.strip);
		mPagerStrip.setOnPageSelectedListener((position) -> {
			// Strip taps are clamped to the last page, e.g. with 3 pages a tap reported as 4
			// becomes 2; the pager is only moved when the position actually differs.
			position = Math.min(getPagesCount() - 1, position);
			if (mPager.getCurrentItem() != position) {
				mPager.setCurrentItem(position);
			}
		});
		// The pager is the single source of truth: every page change, from buttons, strip or code,
		// updates the strip and the button labels.
		mPager.addOnPageChangeListener(
			new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					mPagerStrip.setCurrentPage(position);
					updateBottomBar();
				}
			}
		);
		mNextButton = (Button) rootView.findViewById(R.id.next_button);
		mNextButton.setOnClickListener((view) -> onBottomButtonClick(view));
		mPrevButton = (Button) rootView.findViewById(R.id.prev_button);
		mPrevButton.setOnClickListener((view) -> onBottomButtonClick(view));

		// A fresh dialog gets a new UUID, while a recreated one reuses the UUID stored by
		// onSaveInstanceState.
		if (savedInstanceState == null) {
			mDialogId = UUID.randomUUID();
		} else {
			ParcelUuid idParcel = savedInstanceState.getParcelable(STATE_DIALOG_ID);
			mDialogId = idParcel.getUuid();
		}
		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(STATE_DIALOG_ID, new ParcelUuid(mDialogId));
	}

	/**
	 * Page views are tagged with their page key in WizardPagerAdapter.instantiateItem, so this
	 * finds only pages the pager currently has a view for and otherwise returns null.
	 */
	protected View findViewByKey(String key) {
		return mPager.findViewWithTag(key);
	}

	protected int getCustomTheme() {
		return getTheme();
	}

	protected UUID getDialogId() {
		return mDialogId;
	}

	protected int getPagesCount() {
		PagerAdapter adapter = mPager.getAdapter();
		return (adapter != null) ? adapter.getCount() : 0;
	}

	protected void gotoPage(int pageNo) {
		mPager.setCurrentItem(pageNo);
	}

	/**
	 * Moves on only when onValidatePage accepts the current page; on the last page it confirms
	 * instead, e.g. with 3 pages at index 2 the test 2 < 2 fails and onDialogConfirmed runs. It
	 * expects the adapter installed by setPageSequence.
	 */
	protected void gotoNextPageOrConfirm() {
		final int currentPage = mPager.getCurrentItem();
		if (currentPage < 0) {
			return;
		}
		final WizardPagerAdapter adapter = (WizardPagerAdapter) mPager.getAdapter();
		final Page currentItem = adapter.getPage(currentPage);
		if (onValidatePage(currentItem)) {
			if (currentPage < getPagesCount() - 1 ) {
				mPager.setCurrentItem(currentPage + 1);
			} else {
				onDialogConfirmed();
			}
		}
    }

	protected void onDialogCancelled() {
		dismiss();
	}

	protected void onDialogConfirmed() {
		dismiss();
	}

	/**
	 * Default rule, open to override: an invalid page shows its own validation message as a toast
	 * and blocks navigation.
	 */
	protected boolean onValidatePage(Page pageToValidate) {
		if (!pageToValidate.isValid()) {
			UiUtils.showToast(getContext(), pageToValidate.getValidationMessage(getContext()));
			return false;
		}
		return true;
	}

	/**
	 * Each call builds a new adapter and refreshes the strip count and button labels; null removes
	 * the adapter but leaves the strip and buttons as they were.
	 */
	protected void setPageSequence(List<Page> pageSequence) {
		if (pageSequence != null) {
			WizardPagerAdapter wizardPagerAdapter = new WizardPagerAdapter(pageSequence);
			mPager.setAdapter(wizardPagerAdapter);
			mPagerStrip.setPageCount(pageSequence.size());
			updateBottomBar();
		} else {
			mPager.setAdapter(null);
		}
	}

	/**
	 * Back on the first page cancels instead of moving, matching the cancel label updateBottomBar
	 * puts there.
	 */
	private void onBottomButtonClick(View buttonView) {
		switch (buttonView.getId()) {
			case R.id.next_button:
				gotoNextPageOrConfirm();
				break;

			case R.id.prev_button:
				if (mPager.getCurrentItem() == 0) {
					onDialogCancelled();
				} else {
					mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				}
				break;
		}
	}

	/**
	 * Labels track the button behaviour: Next confirms on the last page and Back cancels on the
	 * first; with a single page both apply at once.
	 */
	private void updateBottomBar() {
		int position = mPager.getCurrentItem();
		if (position == getPagesCount() - 1) {
			mNextButton.setText(R.string.common_confirm_ok);
		} else {
			mNextButton.setText(R.string.common_confirm_next);
		}
		if (position == 0) {
			mPrevButton.setText(R.string.common_confirm_cancel);
		} else {
			mPrevButton.setText(R.string.common_confirm_back);
		}
	}

	protected String getCurrentPageKey() {
		final int currentPage = mPager.getCurrentItem();
		if (currentPage < 0) {
			return "";
		}
		final WizardPagerAdapter adapter = (WizardPagerAdapter) mPager.getAdapter();
		final Page currentItem = adapter.getPage(currentPage);
		return currentItem.getKey();
	}

	/**
	 * For a ServiceLayerException a non-zero message resource id wins over the raw message text;
	 * in both branches the snackbar's dismissal closes the dialog.
	 */
	protected void handleRxError(String key, Throwable th) {
		if (th instanceof ServiceLayerException) {
			final ErrorInfo errorInfo = (((ServiceLayerException) th).errorInfo());
			String errorMessage;
			if (errorInfo.messageResId() != 0)
				errorMessage = getString(errorInfo.messageResId());
			else
				errorMessage = errorInfo.message();
			final Snackbar.Callback cb = new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					dismiss();
				}
			};
			showSnackbar(errorMessage, cb);
		} else {
			String errorMessage;
			// isNotBlank treats null, empty and whitespace-only messages alike, so the exception's
			// simple class name is shown instead.
			if (StringUtils.isNotBlank(th.getMessage())) {
				errorMessage = th.getMessage();
			} else {
				errorMessage = th.getClass().getSimpleName();
			}
			final Snackbar.Callback cb = new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					dismiss();
				}
			};
			showSnackbar(errorMessage, cb);
		}
	}

	/**
	 * Keeps the list it was given and creates each page view on demand, when the pager asks for
	 * it.
	 */
	private class WizardPagerAdapter extends PagerAdapter {

		private List<Page> mPageSequence;

		WizardPagerAdapter(List<Page> pageSequence) {
			mPageSequence = pageSequence;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Page page = mPageSequence.get(position);
			// A new view is created on each call, and the page key is set as its tag so
			// findViewByKey can locate it later.
			View v = page.createView(getActivity());
			v.setTag(page.getKey());
			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return mPageSequence.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the item key, so an identity check is
			// enough here.
			return view == object;
		}

		Page getPage(int pageNumber) {
			return mPageSequence.get(pageNumber);
		}
	}

	/**
	 * When the fragment has no view nothing is shown, the callback never runs and the dialog stays
	 * open.
	 */
	private void showSnackbar(String message, Snackbar.Callback cb) {
		View rootView = getView();
		if (rootView != null) {
			final Snackbar snackbar = Snackbar.make(rootView, message, Snackbar.LENGTH_LONG);
			if (cb != null)
				snackbar.addCallback(cb);
			// Raise the snackbar by a 24dp bottom margin
			View snackbarView = snackbar.getView();
			ViewGroup.LayoutParams layoutParams = snackbarView.getLayoutParams();
			// The margin is set only when the layout params support margins; otherwise the
			// snackbar keeps its default position.
			if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = UiUtils.convertDip2Pixels(getContext(), 24);
				snackbarView.setLayoutParams(layoutParams);
			}
			snackbar.show();
		}
	}
}
