/*
 * Wizard that records a cash action in three pages: choose an action, enter remarks, enter an
 * amount. On resume it asks PaymentAction for the available actions, and the list comes back as a
 * DataReceivedEvent on the Otto bus, which builds the page model. Picking an action advances
 * automatically and skips the pages that action does not need. Confirming validates the pages,
 * builds a CashAction payload and hands it to the injected DialogResult under the fragment tag.
 */
package nl.miribex.mpos.ui.common.wizard;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.zalteto.epos.services.data.CashAction;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import nl.miribex.mpos.HasObjectGraph;
import nl.miribex.mpos.R;
import nl.miribex.mpos.action.ActionFactory;
import nl.miribex.mpos.action.PaymentAction;
import nl.miribex.mpos.data.DialogResult;
import nl.miribex.mpos.eventbus.DataReceivedEvent;
import nl.miribex.mpos.ui.main.MainActivity;
import nl.miribex.mpos.ui.wizard.model.AbstractWizardModel;
import nl.miribex.mpos.ui.wizard.model.CalculatorPage;
import nl.miribex.mpos.ui.wizard.model.ChoicePageItem;
import nl.miribex.mpos.ui.wizard.model.ModelCallbacks;
import nl.miribex.mpos.ui.wizard.model.Page;
import nl.miribex.mpos.ui.wizard.model.PageList;
import nl.miribex.mpos.ui.wizard.model.SingleChoicePage;
import nl.miribex.mpos.ui.wizard.model.TextPage;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.StringUtils;

public class CashActionsDialog extends BaseWizardDialog {

	public static final String TAG_CASH_ACTION = "DlgCashAction";
	/**
	 * Stays null until a non-empty action list arrives; once built it is kept, so onResume does
	 * not reload it.
	 */
	private AbstractWizardModel<ModelCallbacks> mModel;
	/**
	 * Cleared once the dialog has been confirmed, so the page-skipping in gotoNextPageOrConfirm
	 * stops after the dialog closes.
	 */
	private boolean active = true;

	@Inject
	Bus mEventBus;
	@Inject
	ActionFactory mActionFactory;
	@Inject
	DialogResult mCallback;

	public static CashActionsDialog newInstance() {
		return new CashActionsDialog();
	}

	/**
	 * The injected fields are only set when the target fragment provides an object graph, and
	 * onResume relies on them.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Fragment fragmentParent = getTargetFragment();
		if (fragmentParent instanceof HasObjectGraph) {
			((HasObjectGraph) fragmentParent).getObjectGraph().inject(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The bus registration lasts only from resume to pause, so the data event is received only
		// while the dialog is resumed. The host activity must be a MainActivity for the NFC check
		// below.
		mEventBus.register(this);
		// Skip loading the cash actions while an NFC intent is pending
		if(((MainActivity) getActivity()).hasNFCIntent()) {
			return;
		}
		// A built model is kept so the choices made so far remain.
		if (mModel != null) {
			return;
		}
		PaymentAction action = mActionFactory.get(PaymentAction.class);
		action.getCashActions().execAsync();
	}

	@Override
	public void onPause() {
		super.onPause();
		mEventBus.unregister(this);
	}

	@Subscribe
	public void onDataReceived(DataReceivedEvent<List<CashAction>> ev) {
		List<CashAction> cashActions = ev.getData();
		if (cashActions.size() > 0) {
			final List<ChoicePageItem<CashAction>> choices = new ArrayList<>();
			for (CashAction action : cashActions) {
				choices.add(new ChoicePageItem<>(action.title, action));
			}
			mModel = new AbstractWizardModel<ModelCallbacks>() {
				@Override
				protected PageList onNewRootPageList() {
					return new PageList(
						new SingleChoicePage<CashAction>(this, "ACTION", getString(R.string.dialog_cash_action_actions))
							.setChoices(choices)
							.setValueHint(false)
							.setRequired(true),
						new TextPage(this, "REMARKS", getString(R.string.dialog_cash_action_remarks)),
						new CalculatorPage(this, "AMOUNT", getString(R.string.dialog_cash_action_amount))
							.setPositiveOnly()
							.setRequired(true)
					);
				}
			};

			// Selecting an action appends its title to the later page titles, e.g. "Remarks (X)",
			// and then advances without a Next press.
			mModel.registerListener(new ModelCallbacks() {
				@Override
				public void onPageDataChanged(Page changedPage) {
					if (StringUtils.equals(changedPage.getKey(), "ACTION")) {
						CashAction currentAction = ((SingleChoicePage<CashAction>) changedPage).getValue();
						if (currentAction != null) {
							updatePageTitle("REMARKS", String.format(
								"%s (%s)",
								getString(R.string.dialog_cash_action_remarks),
								currentAction.title
							));
							updatePageTitle("AMOUNT", String.format(
								"%s (%s)",
								getString(R.string.dialog_cash_action_amount),
								currentAction.title
							));
							gotoNextPageOrConfirm();
						}
					}
				}

				@Override
				public void onPageTreeChanged() {
				}
			});
			setPageSequence(mModel.getCurrentPageSequence());
		}
	}

	@Override
	protected void onDialogConfirmed() {
		CashAction.Builder payloadBuilder = new CashAction.Builder();
		List<Page> pages = mModel.getCurrentPageSequence();
		for(int index=0; index < pages.size(); index++) {
			Page page = pages.get(index);
			if (page.isRequired() && (!page.hasValue())) {
				gotoPage(index);
				UiUtils.showToast(
					getContext(),
					getString(R.string.dialog_cash_action_missed_field, page.getTitleText())
				);
				return;
			}
			switch (page.getKey()) {
				case "ACTION": {
					CashAction action = ((SingleChoicePage<CashAction>)page).getValue();
					if (action == null) {
						gotoPage(index);
						UiUtils.showToast(
							getContext(),
							getString(R.string.dialog_cash_action_missed_field, page.getTitleText())
						);
						return;
					}
					payloadBuilder.id(action.id);
					payloadBuilder.type(action.type);
					break;
				}

				case "REMARKS": {
					payloadBuilder.title(((TextPage)page).getValue());
					break;
				}

				case "AMOUNT": {
					String value = ((CalculatorPage)page).getValue();
					Money amount = MoneyFactory.fromString(value);
					// A result below 1 rejects both zero and negative amounts, e.g. "0" compares
					// as 0 and is refused, while "12.50" is accepted.
					if (amount.compareTo(Money.ZERO) < 1) {
						gotoPage(index);
						UiUtils.showToast(
							getContext(),
							getString(R.string.dialog_cash_action_missed_field, page.getTitleText())
						);
						return;
					}
					payloadBuilder.amount(amount);
					break;
				}
			}
		}
		// The payload is sent only after the dialog has been dismissed, and active is cleared
		// before the callback runs.
		super.onDialogConfirmed();
		active = false;
		Bundle data = new Bundle();
		data.putSerializable(TAG_CASH_ACTION, payloadBuilder.build());
		mCallback.onDialogResult(getTag(), Activity.RESULT_OK, data);
	}

	/**
	 * Updates the model, so the title survives if the page view is rebuilt, and also updates the
	 * live view's title when that page currently has a view.
	 */
	private void updatePageTitle(String key, String text) {
		Page page = mModel.findByKey(key);
		if (page != null) {
			page.setTitleText(text);
		}
		View v = findViewByKey(key);
		if (v != null) {
			View inlineTitle = v.findViewById(android.R.id.title);
			if (inlineTitle instanceof TextView) {
				((TextView) inlineTitle).setText(text);
			}
		}
	}

	@Override
	protected void gotoNextPageOrConfirm() {
		super.gotoNextPageOrConfirm();
		if (!mModel.findByKey("ACTION").hasValue() || !active) {
			return;
		}
		final CashAction action = ((SingleChoicePage<CashAction>)mModel.findByKey("ACTION"))
				.getValue();
		// Skip pages the selected action does not need
		switch(getCurrentPageKey()) {
			case "REMARKS":
				if (! action.reason) {
					gotoNextPageOrConfirm();
				}
				break;
			case "AMOUNT":
				if (action.amount != null
						&& action.amount.compareTo(Money.ZERO) > 0) {
					CalculatorPage amountPage = (CalculatorPage)mModel.findByKey("AMOUNT");
					amountPage.setValue(action.amount.toString());
					gotoNextPageOrConfirm();
				}
				break;
		}
	}
}
