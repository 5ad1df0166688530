/*
 * Shows the order workspace's dialogs on top of FragmentView and keeps a small bit-flag set.
 * Fragment dialogs are built with a builder or a newInstance factory, get a tag and usually a
 * Bundle of extras, and are shown through showDialog. Rx dialogs are built on getActivity(), and
 * their show() result is returned as a Maybe for the caller to subscribe to. The calculator
 * dialogs mostly differ in limits, default value and decimals, which each method derives from the
 * order, menu or area data passed in. updateTakeAwayId builds the take-away or delivery caption
 * from the current order header and hands it to showTakeAwayText.
 */
package nl.miribex.mpos.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.CardBalanceMethod;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FiscalCode;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.PriceLevel;
import com.zalteto.epos.services.data.PrintableReport;
import com.zalteto.epos.services.data.PrinterInfo;
import com.zalteto.epos.services.data.Relation;
import com.zalteto.epos.services.data.ReturnablePackage;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.data.ServiceLevel;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.WebLink;
import com.zalteto.epos.services.winsale.data.ClientInfo;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import nl.miribex.mpos.R;
import nl.miribex.mpos.data.GenericDialogChoice;
import nl.miribex.mpos.data.SelectableOrderData;
import nl.miribex.mpos.data.Workspace;
import nl.miribex.mpos.ui.common.AmountCalculatorDialog;
import nl.miribex.mpos.ui.common.CalculatorDialog;
import nl.miribex.mpos.ui.common.CalculatorRxDialog;
import nl.miribex.mpos.ui.common.CheckBalanceDialog;
import nl.miribex.mpos.ui.common.DiscountSelectDialog;
import nl.miribex.mpos.ui.common.EditTextRxDialog;
import nl.miribex.mpos.ui.common.ExtraCalculatorDialog;
import nl.miribex.mpos.ui.common.FindRelationDialog;
import nl.miribex.mpos.ui.common.FindRelationRxDialog;
import nl.miribex.mpos.ui.common.FindScanRelationRxDialog;
import nl.miribex.mpos.ui.common.FiscalCodesRxDialog;
import nl.miribex.mpos.ui.common.GenericSelectDialog;
import nl.miribex.mpos.ui.common.GenericSelectRxDialog;
import nl.miribex.mpos.ui.common.NotificationsDialog;
import nl.miribex.mpos.ui.common.PromotionInlineActionDialog;
import nl.miribex.mpos.ui.common.ReturnDepositPackagesRxDialog;
import nl.miribex.mpos.ui.common.RxDialogChoice;
import nl.miribex.mpos.ui.common.SelectOptionsTreeDialog;
import nl.miribex.mpos.ui.common.SelectOrderRxDialog;
import nl.miribex.mpos.ui.common.SelectPriceLevelDialog;
import nl.miribex.mpos.ui.common.ServiceLevelDialog;
import nl.miribex.mpos.ui.common.SupplyTimeDialog;
import nl.miribex.mpos.ui.common.TakeNoteDialog;
import nl.miribex.mpos.ui.common.TipAmountDialog;
import nl.miribex.mpos.ui.common.TutorialsRxDialog;
import nl.miribex.mpos.ui.common.WebShopDeliveryTimeDialog;
import nl.miribex.mpos.ui.common.wizard.CashActionsDialog;
import nl.miribex.mpos.ui.common.wizard.FrenchMenuWizardDialog;
import nl.miribex.mpos.ui.common.wizard.MenuExtraOptionsDialog;
import nl.miribex.mpos.ui.eft.EFTPaymentDialog;
import nl.miribex.mpos.ui.main.MainView;
import nl.miribex.mpos.ui.selectarea.SelectAreaDialog;
import nl.miribex.mpos.ui.winsale.ClientInfoDialog;
import nl.miribex.mpos.utils.UiUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Several methods in this class have empty bodies, and getInputValue returns zero. Calling them on
 * this class itself has no visible effect.
 */
public class WorkspaceView extends FragmentView {
    /**
     * Bit set that is read and written only through getFlag and setFlag. Each flag argument is a
     * mask, so one int holds up to 32 independent booleans.
     */
    private int mFlags;

    public WorkspaceView(Fragment owner, MainView mainView) {
        super(owner, mainView);
    }

    public Money getInputValue() {
        return Money.ZERO;
    }

    public void scrollOrderListToBottom() {
    }

    public void scrollOrderListToPosition(int position) {
    }

    /**
     * Uses the fixed tag DlgAmountCalc, so the caller cannot choose the tag here as it can with
     * most show methods.
     */
    public void showAmountCalculatorDialog(Money amount, int persons) {
        final DialogFragment dlg = AmountCalculatorDialog.newInstance(amount, persons);
        showDialog(dlg, "DlgAmountCalc");
    }

    /**
     * The caller supplies the tag. Rate, total, input value and currency name are handed to the
     * dialog together with the extras.
     */
    public void showExtraCalculatorDialog(String fragmentTag, Money rate, Money total, Money inputValue, String currencyName, Bundle extra) {
        final DialogFragment dlg = ExtraCalculatorDialog.newInstance(rate, total, inputValue, currencyName, extra);
        showDialog(dlg, fragmentTag);
    }

    /**
     * Takes no data besides the tag; the cash actions dialog is created empty.
     */
    public void showCashActionsDialog(String fragmentTag) {
        final DialogFragment dlg = CashActionsDialog.newInstance();
        showDialog(dlg, fragmentTag);
    }

    public void showChangeOrderItemAmountDialog(String fragmentTag, OrderItem orderItem, Bundle extra) {
        // The title shows the item and its count: column1 "Cola" with column2 "2" gives "Cola
        // (2x)". Items with a unit prompt use it as the message and allow three decimals. Other
        // items get the generic change-number text and whole numbers only.
        final DialogFragment dlg = new CalculatorDialog.Builder()
                .setTitle(String.format("%s (%sx)", orderItem.column1(), orderItem.column2()))
                .setMessage(orderItem.hasUnitPrompt() ? orderItem.unitPrompt() : getString(R.string.menu_dialog_action_change_number))
                .setDefaultValue(orderItem.quantity(), false)
                .setFractionDigits(orderItem.hasUnitPrompt() ? 3 : 0)
                .setExtra(extra)
                .buildDialog();
        showDialog(dlg, fragmentTag);
    }

    public void showClientInfoDialog(String tag, ClientInfo clientInfo) {
        final DialogFragment dlg = ClientInfoDialog.newInstance(clientInfo);
        showDialog(dlg, tag);
    }

    /**
     * The balance method chosen earlier and the extras are passed to the balance check dialog.
     */
    public void showCurrentBalanceDialog(String fragmentTag, CardBalanceMethod method, Bundle extra) {
        final DialogFragment dlg = CheckBalanceDialog.newInstance(method, extra);
        showDialog(dlg, fragmentTag);
    }

    /**
     * Uses the fixed tag DlgDeliveryTimeOffset and passes no extras.
     */
    public void showWebshopDeliveryTimeDialog() {
      final DialogFragment dlg = WebShopDeliveryTimeDialog.newInstance();
      showDialog(dlg, "DlgDeliveryTimeOffset");
    }

    /**
     * Rx style. The result is whatever SupplyTimeDialog.show() emits, typed as Long; supplyMethod
     * and defaultTime are passed through unchanged.
     */
    Maybe<Long> showSupplyTimeDialog(final int supplyMethod, final long defaultTime) {
        return new SupplyTimeDialog(getActivity(), supplyMethod, defaultTime).show();
    }


    /**
     * List-based discount picker. maxValue is passed so the chosen discount can be limited by the
     * same cap as the manual entry below.
     */
    public void showDiscountListDialog(String fragmentTag, ArrayList<Discount> discounts, Money maxValue, Bundle extra) {
        final DialogFragment dlg = DiscountSelectDialog.newInstance(discounts, maxValue, extra);
        showDialog(dlg, fragmentTag);
    }

    public void showDiscountDialog(String fragmentTag, Discount discount, Money maxValue, boolean percentOnly, Bundle extra) {
        // percentOnly forces a percentage and hides the percent toggle; otherwise the dialog opens
        // in the discount's own mode. Zero is accepted, two decimals are allowed, and maxValue
        // caps the entry.
        final DialogFragment dlg = new CalculatorDialog.Builder()
                .setTitle(getString(R.string.order_menu_discount))
                .setFractionDigits(2)
                .setDefaultValue(discount.value(), discount.isPercent())
                .setPercentOnly(percentOnly)
                .setShowPercent(!percentOnly)
                .setZeroAllowed(true)
                .setMaxValue(maxValue)
                .setExtra(extra)
                .buildDialog();
        showDialog(dlg, fragmentTag);
    }

    public void showEFTPaymentDialog(String tag, UUID orderId, Bundle extra) {
        final DialogFragment dlg = EFTPaymentDialog.newInstance(extra);
        showDialog(dlg, tag);
    }

    public void showExtraOptionsDialog(String fragmentTag, OrderItem item, Bundle extra) {
        List<ExtraOptionsItem> selectedOptions = item.extraOptions();
        // Seeds the options tree with the item's current extra options, titles it with column1,
        // and passes null as the second argument.
        final DialogFragment dlg = SelectOptionsTreeDialog.newInstance(item.column1(), null, selectedOptions, extra);
        showDialog(dlg, fragmentTag);
    }

    /**
     * Menu-item overload. It passes the menu item's title and id instead of an existing selection,
     * with null as the third argument.
     */
    public void showExtraOptionsDialog(String fragmentTag, MenuItem menuItem, Bundle extra) {
        final String description = menuItem.title();
        final UUID itemId = menuItem.id();
        final DialogFragment dlg = MenuExtraOptionsDialog.newInstance(description, itemId, null, extra);
        showDialog(dlg, fragmentTag);
    }

    /**
     * Fragment variant of relation search. Its result reaches the caller through the tag and
     * extras, not through a Maybe.
     */
    public void showFindRelationDialog(String fragmentTag, UUID salesType, boolean allowDelete, Bundle extra) {
        final DialogFragment dlg = FindRelationDialog.newInstance(salesType, allowDelete, extra);
        showDialog(dlg, fragmentTag);
    }

    public Maybe<Relation> showFindRelationRxDialog(UUID salesType, boolean allowDelete, PaymentMethod paymentMethod, boolean allowCreditAll) {
        // The builder options are applied before show(), and allowCreditAll is passed as the
        // customerAccount setting.
        return new FindRelationRxDialog(getActivity(), salesType)
                .deleteRelationAllowed(allowDelete)
                .paymentMethod(paymentMethod)
                .customerAccount(allowCreditAll)
                .show();
    }

    public Maybe<Boolean> showScanFindRelationRxDialog(UUID salesType, boolean allowDelete, PaymentMethod paymentMethod, UUID orderId) {
        // Same builder chain as the relation search above, but bound to orderId. The Maybe carries
        // a Boolean instead of the chosen Relation.
        return new FindScanRelationRxDialog(getActivity(), salesType)
                .deleteRelationAllowed(allowDelete)
                .paymentMethod(paymentMethod)
                .orderId(orderId)
                .show();
    }

    /**
     * The menu id and the current French order item are handed to the wizard along with the
     * extras.
     */
    void showFrenchMenuWizardDialog(String fragmentTag, UUID menuId, FrenchOrderItem orderItem, Bundle extra) {
        final DialogFragment dlg = FrenchMenuWizardDialog.newInstance(menuId, orderItem, extra);
        showDialog(dlg, fragmentTag);
    }

    public void showMenuItemOptionsDialog(String fragmentTag, MenuItem menuItem, Bundle extra) {
        // Only menu items with the ITEM attribute get a dialog; for any other menu item the call
        // does nothing.
        if (menuItem.hasAttribute(MenuItem.Attribute.ITEM)) {
            // Quantity entry with the sign shown and zero refused, so a negative quantity can be
            // typed but zero cannot. The minimum, fromUnits(-99999999, 2), is -999999.99. A
            // non-empty unit prompt allows three decimals; otherwise only whole numbers.
            final DialogFragment dlg = new CalculatorDialog.Builder()
                    .setTitle(menuItem.title())
                    .setMessage(menuItem.unitPrompt())
                    .setShowSign(true)
                    .setFractionDigits(StringUtils.isNotEmpty(menuItem.unitPrompt()) ? 3 : 0)
                    .setZeroAllowed(false)
                    .setMinValue(MoneyFactory.fromUnits(-99999999, 2))
                    .setExtra(extra)
                    .buildDialog();

            showDialog(dlg, fragmentTag);
        }
    }

    public void showNumberOfGuestsDialog(String fragmentTag, AreaItem areaItem, Bundle extra) {
        final String title = getString(R.string.facility_dialog_input_guests_title);
        // The default head count is the occupied sub-locations, falling back to the total when
        // none are occupied: occupied 0 and subLocations 4 gives a default of 4. The minimum is 1,
        // with whole numbers only.
        int persons = areaItem.occupiedSubLocations();
        if (persons <= 0) {
            persons = areaItem.subLocations();
        }
        final CalculatorDialog.Builder builder = new CalculatorDialog.Builder()
                .setMinValue(Money.ONE)
                .setDefaultValue(MoneyFactory.fromUnits(persons, 0), false)
                .setTitle(title)
                .setMessage(getString(R.string.facility_dialog_input_guests_message))
                .setFractionDigits(0)
                .setShowSign(false)
                .setExtra(extra);

        showDialog(builder.buildDialog(), fragmentTag);
    }

    /**
     * Rx twin of the method above, with the same default and limits. A change to either should be
     * mirrored so both paths suggest the same count.
     */
    Maybe<CalculatorRxDialog.RetValue> showNumberOfGuestsDialog(AreaItem areaItem) {
        int persons = areaItem.occupiedSubLocations();
        if (persons <= 0) {
            persons = areaItem.subLocations();
        }
        return new CalculatorRxDialog(getActivity(), true)
                .title(getString(R.string.facility_dialog_input_guests_title))
                .message(getString(R.string.facility_dialog_input_guests_message))
                .minValue(Money.ONE)
                .defaultValue(MoneyFactory.fromUnits(persons, 0), false)
                .fractionDigits(0)
                .showSign(false)
                .show();
    }

    public void showNumberOfGuestsToMoveDialog(String fragmentTag, int persons, Bundle extra) {
        // The range is 0 to persons, with all guests preselected: persons 5 allows 0 to 5 and
        // opens on 5.
        final DialogFragment dlg = new CalculatorDialog.Builder()
                .setMinValue(Money.ZERO)
                .setMaxValue(MoneyFactory.fromUnits(persons, 0))
                .setDefaultValue(MoneyFactory.fromUnits(persons, 0), false)
                .setTitle(getString(R.string.dialog_input_number_how_many_guest_title))
                .setMessage(getString(R.string.dialog_input_number_how_many_guest_message))
                .setFractionDigits(0)
                .setShowSign(false)
                .setExtra(extra)
                .buildDialog();
        showDialog(dlg, fragmentTag);
    }

    public void showOpenPriceDialog(String fragmentTag, MenuItem menuItem, Bundle extra) {
        // The open price starts at zero, may not exceed the menu item's listed price, and takes
        // two decimals.
        final DialogFragment dlg = new CalculatorDialog.Builder()
                .setTitle(menuItem.title())
                .setDefaultValue(Money.ZERO, false)
                .setMaxValue(menuItem.price())
                .setMessage(getString(R.string.menu_dialog_number_enter_price_subtitle))
                .setShowPercent(false)
                .setFractionDigits(2)
                .setExtra(extra)
                .buildDialog();
        showDialog(dlg, fragmentTag);
    }

    Maybe<EditTextRxDialog.RetValue> showOrderDescriptionDialog(final String title, final String note) {
        // The existing note is prefilled. required is false, so the field need not be filled in.
        return new EditTextRxDialog(getActivity())
                .title(title)
                .text(note)
                .hint(getString(R.string.dialog_take_note_message))
                .required(false)
                .show();
    }

    Maybe<GenericDialogChoice<String>> showCancellationReasonDialog(final List<GenericDialogChoice<String>> reasons) {
        return new GenericSelectRxDialog<>(getActivity(), reasons)
                .title(R.string.cancellation_dialog_title)
                .negativeButton(R.string.common_confirm_cancel)
                .show();
    }

    /**
     * The Rx tutorials dialog emits an RxDialogChoice; only the title is set here.
     */
    Maybe<RxDialogChoice> showTutorialsRxDialog(final String title) {
        return new TutorialsRxDialog(getActivity())
                .title(title)
                .show();
    }

    /**
     * Fragment counterpart of the Rx description dialog above, reusing TakeNoteDialog with the
     * same hint text.
     */
    void showOrderDescriptionDialog(final String tag, final String title, final String note, final Bundle extras) {
        final String hint = getString(R.string.dialog_take_note_message);
        final DialogFragment dlg = TakeNoteDialog.newInstance(title, hint, note, extras);
        showDialog(dlg, tag);
    }

    public void showPagerNumberDialog(String fragmentTag, int initialValue, Bundle extra) {
        // The pager number starts at initialValue. Only a lower bound of 0 is set, and only whole
        // numbers are allowed.
        final CalculatorDialog.Builder builder = new CalculatorDialog.Builder()
                .setMinValue(Money.ZERO)
                .setDefaultValue(MoneyFactory.fromUnits(initialValue, 0), false)
                .setTitle(getString(R.string.dialog_pager_number_title))
                .setFractionDigits(0)
                .setShowSign(false)
                .setExtra(extra);

        showDialog(builder.buildDialog(), fragmentTag);
    }

    /**
     * The package list goes in and a list of ReturnablePackage comes back through the Maybe.
     */
    public Maybe<List<ReturnablePackage>> showRecyclingContainerCollectionDialog(final List<ReturnablePackage> packages) {
        return new ReturnDepositPackagesRxDialog(getActivity(), packages).show();
    }

    /**
     * mode, filterGroupId, areaId and showEngaged are passed straight to SelectAreaDialog's
     * factory.
     */
    public void showSelectAreaDialog(String fragmentTag, int mode, UUID filterGroupId, UUID areaId, boolean showEngaged, Bundle extra) {
        final DialogFragment dlg = SelectAreaDialog.newInstance(mode, filterGroupId, areaId, showEngaged, extra);
        showDialog(dlg, fragmentTag);
    }

    public void showSelectAreaFromListDialog(String fragmentTag, List<AreaItem> areas, Bundle extra) {
        // Area list picker. Its empty-list text reuses the order picker's resource string.
        DialogFragment dlg = new GenericSelectDialog.Builder<>(areas)
                .title(R.string.dialog_select_table_title)
                .emptyText(R.string.dialog_select_order_empty)
                .extra(extra)
                .build();

        showDialog(dlg, fragmentTag);
    }

    /**
     * Same list picker pattern, typed to card balance methods, with its own title and empty text.
     */
    public void showSelectBalanceMethodDialog(String fragmentTag, List<CardBalanceMethod> methods, Bundle extra) {
        DialogFragment dlg = new GenericSelectDialog.Builder<>(methods)
                .title(R.string.dialog_select_balance_method_title)
                .emptyText(R.string.dialog_select_balance_method_empty)
                .extra(extra)
                .build();

        showDialog(dlg, fragmentTag);
    }

    /**
     * All choices travel inside the options object, and the results come back as DialogResults.
     */
    public Maybe<SelectOrderRxDialog.DialogResults> showSelectOrderDialog(final SelectOrderRxDialog.DialogOptions options) {
        return new SelectOrderRxDialog(getActivity(), options).show();
    }

    /**
     * The price levels and extras are passed to the factory; the tag is the caller's.
     */
    public void showSelectPriceLevelDialog(String fragmentTag, List<PriceLevel> priceLevels, Bundle extra) {
        DialogFragment dlg = SelectPriceLevelDialog.newInstance(priceLevels, extra);
        showDialog(dlg, fragmentTag);
    }

    Maybe<PrinterInfo> showSelectPrinterDialog(final List<PrinterInfo> printers) {
        // Typed picker that emits the chosen PrinterInfo and has a cancel button.
        return new GenericSelectRxDialog<PrinterInfo>(getActivity(), printers)
                .title(R.string.dialog_select_printer_title)
                .emptyText(R.string.dialog_select_printer_empty)
                .negativeButton(R.string.common_confirm_cancel)
                .show();
    }

    public Maybe<Bundle> showSelectPromotionsItemDialog(final List<OrderItem> orderItems, final Session session) {
        return new PromotionInlineActionDialog(getActivity(), orderItems, session).show();
    }

    /**
     * Report picker with the same list-picker pattern and its own title and empty text.
     */
    public void showSelectReportDialog(String fragmentTag, List<PrintableReport> reports, Bundle extra) {
        DialogFragment dlg = new GenericSelectDialog.Builder<>(reports)
                .title(R.string.dialog_select_report_title)
                .emptyText(R.string.dialog_select_report_empty)
                .extra(extra)
                .build();

        showDialog(dlg, fragmentTag);
    }

    public void showServiceLevelDialog(String fragmentTag, OrderItem orderItem, List<ServiceLevel> serviceLevels, Bundle extra) {
        // The title falls back to the generic service text when the item's column1 is null. The
        // item's current service level id, or null when it has none, is passed to the dialog.
        final String title = ObjectUtils.defaultIfNull(orderItem.column1(), getString(R.string.order_menu_service));
        final UUID serviceLevelId = orderItem.serviceLevel() != null ? orderItem.serviceLevel().id() : null;
        DialogFragment dlg = ServiceLevelDialog.newInstance(title, serviceLevelId, serviceLevels, extra);
        showDialog(dlg, fragmentTag);
    }

    /**
     * selectedDefault is handed to selectedItem to preselect an entry.
     */
    Maybe<ServiceLevel> showSelectServiceLevelDialog(final List<ServiceLevel> serviceLevels, final int selectedDefault) {
        return new GenericSelectRxDialog<ServiceLevel>(getActivity(), serviceLevels)
                .title(R.string.dialog_select_service_level_title)
                .emptyText(R.string.dialog_select_service_level_empty)
                .selectedItem(selectedDefault)
                .negativeButton(R.string.common_confirm_cancel)
                .show();
    }

    public void showSubSelectQuantityDialog(String fragmentTag, OrderItem orderItem, Bundle extra) {
        CalculatorDialog.Builder builder = new CalculatorDialog.Builder()
                .setDefaultValue(orderItem.quantity(), false)
                .setTitle(getString(R.string.order_select_caption))
                .setMessage(String.format(getString(R.string.order_view_select_msg), orderItem.toString()))
                .setShowSign(true)
                .setExtra(extra);
        // The limits follow the sign of the quantity. A positive quantity allows 1 up to itself: 3
        // gives 1 to 3. Otherwise the range runs from the quantity up to fromUnits(-1, 2), which
        // is -0.01: -2 gives -2 to -0.01.
        if (ObjectUtils.compare(orderItem.quantity(), Money.ZERO) > 0) {
            builder.setMinValue(Money.ONE);
            builder.setMaxValue(orderItem.quantity());
        } else {
            builder.setMinValue(orderItem.quantity());
            builder.setMaxValue(MoneyFactory.fromUnits(-1, 2));
        }

        showDialog(builder.buildDialog(), fragmentTag);
    }

    public void showTakeAwayText(String value) {
    }

    /**
     * Prefills the item's existing extra notes and titles the dialog with column1.
     */
    public void showTakeNoteDialog(String fragmentTag, OrderItem orderItem, Bundle extra) {
        final String hint = getString(R.string.dialog_take_note_message);
        final String note = orderItem.extraNotesText();
        final DialogFragment dlg = TakeNoteDialog.newInstance(orderItem.column1(), hint, note, extra);
        showDialog(dlg, fragmentTag);
    }

    Maybe<GenericDialogChoice<String>> showTipChoiceDialog(List<GenericDialogChoice<String>> choices) {
        return new GenericSelectRxDialog<>(getActivity(), choices)
                .title(R.string.tipping_choosedialog_title)
                .negativeButton(R.string.common_confirm_cancel)
                .show();
    }

    Maybe<GenericDialogChoice<String>> showNotSansDetailChoiceDialog(List<GenericDialogChoice<String>> choices) {
        return new GenericSelectRxDialog<>(getActivity(), choices)
                .title(R.string.dialog_select_reprint_mode_title)
                .negativeButton(R.string.common_confirm_cancel)
                .show();
    }

    /**
     * Gets the payable amount and the overpayment; the Maybe emits the tip as Money.
     */
    Maybe<Money> showTipAmountDialog(Money amountPayable, Money overPay) {
        return new TipAmountDialog(getActivity(), amountPayable, overPay).show();
    }

    /**
     * No Bundle of extras is attached here, unlike the other list pickers.
     */
    public void showWeblinkDialog(String fragmentTag, List<WebLink> webLinks) {
        DialogFragment dlg = new GenericSelectDialog.Builder<>(webLinks)
                .title(R.string.dialog_select_weblink_title)
                .emptyText(R.string.dialog_select_weblink_empty)
                .build();

        showDialog(dlg, fragmentTag);
    }

    /**
     * The default fiscal code is passed in, and the dialog's RetValue comes back through the
     * Maybe.
     */
    public Maybe<FiscalCodesRxDialog.RetValue> showFiscalCodesDialog(FiscalCode fiscalCodeDefault) {
        return new FiscalCodesRxDialog(getActivity(), fiscalCodeDefault).show();
    }

    public void showNotificationsDialog(String fragmentTag, List<ServerNotification> notifications) {
        // null is passed as the second factory argument.
        NotificationsDialog dlg = NotificationsDialog.newInstance(notifications, null);
        showDialog(dlg, fragmentTag);
    }

    public void refreshOrderList() {
    }

    public void updateOrderItemSelection(Workspace workspace, int position, OrderItem orderItem, Money selection) {
    }

    public void updateUI(Workspace workspace) {
    }

    protected void updateTakeAwayId(Workspace workspace) {
        // Nothing is shown or cleared when the workspace has no order. With no take-away id (0 or
        // less) and a delivery time of 0, the caption is cleared with null. Otherwise up to two
        // lines are built.
        final SelectableOrderData orderData = workspace.order();
        if (orderData != null) {
            final OrderData header = orderData.data();
            int takeAwayId = header.takeAwayId();
            long deliveryTime = header.deliveryTime();
            if (takeAwayId <= 0 && deliveryTime == 0) {
                showTakeAwayText(null);
            } else {
                StringBuilder text = new StringBuilder();
                if (takeAwayId > 0) {
                    // Locale.US keeps this number from being formatted with the device locale's
                    // digits; the time lines below use the default locale.
                    text.append(String.format(Locale.US, getString(R.string.take_away_id_title), takeAwayId));
                }

                if (deliveryTime > 0) {
                    // The newline only separates the time from an id line already written, so a
                    // time on its own starts the caption without a leading break.
                    if (text.length() > 0) {
                        text.append('\n');
                    }

                    // A sales type other than 3 or 4 appends no time text.
                    int salesType = header.salesType();
                    // sales type 3 is delivery, 4 is take away
                    switch (salesType) {
                        case 3:
                            text.append(String.format(getString(R.string.delivery_time_title), UiUtils.formatTime(deliveryTime)));
                            break;
                        case 4:
                            text.append(String.format(getString(R.string.take_away_time_title), UiUtils.formatTime(deliveryTime)));
                            break;
                    }
                }
                // With takeAwayId 12 and a positive delivery time on a sales type 4 order, the
                // caption is the id line, then a newline, then the take-away time. The text is
                // passed on only when something was written.
                if (!text.toString().isEmpty()) {
                    showTakeAwayText(text.toString());
                }
            }
        }
    }

    /**
     * True when any bit of the mask is set in mFlags, so a combined mask does not need all of its
     * bits set.
     */
    protected boolean getFlag(int flag) {
        return (mFlags & flag) != 0;
    }

    /**
     * Sets or clears every bit of the mask at once and leaves the other bits alone. For example,
     * mFlags 0b0101 with setFlag(0b0100, false) becomes 0b0001.
     */
    protected void setFlag(int flag, boolean value) {
        if (value) {
            mFlags |= flag;
        } else {
            mFlags &= ~flag;
        }
    }
}
