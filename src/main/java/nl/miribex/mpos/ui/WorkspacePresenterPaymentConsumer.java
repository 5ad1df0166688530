/*
 * Holds the state of one pending payment confirmation. When the dialog answers, it hands every
 * captured value plus that answer to the presenter in a single call.
 */
package nl.miribex.mpos.ui;

import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.PaymentMethod;

import info.javaperformance.money.Money;

import io.reactivex.functions.Consumer;

import java.util.UUID;

import nl.miribex.mpos.ui.common.RxDialogChoice;

/**
 * Each field is fixed at construction and passed on in the same order, so the presenter call sees
 * exactly the values known when this consumer was created.
 */
public final class WorkspacePresenterPaymentConsumer implements Consumer {
    private final WorkspacePresenter presenter;
    private final AreaItem areaItem;
    private final UUID orderId;
    private final Money payable;
    private final Money paid;
    private final PaymentMethod paymentMethod;
    /**
     * The four boolean flags keep their constructor positions. Swapping two of them still
     * compiles, because they share a type.
     */
    private final boolean firstFlag;
    private final boolean secondFlag;
    private final boolean thirdFlag;
    private final String text;
    private final Money amount;
    private final boolean fourthFlag;

    public WorkspacePresenterPaymentConsumer(WorkspacePresenter workspacePresenter, AreaItem areaItem, UUID orderId, Money payable, Money paid, PaymentMethod paymentMethod, boolean firstFlag, boolean secondFlag, boolean thirdFlag, String text, Money amount, boolean fourthFlag) {
        this.presenter = workspacePresenter;
        this.areaItem = areaItem;
        this.orderId = orderId;
        this.payable = payable;
        this.paid = paid;
        this.paymentMethod = paymentMethod;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
        this.thirdFlag = thirdFlag;
        this.text = text;
        this.amount = amount;
        this.fourthFlag = fourthFlag;
    }

    @Override
    public final void accept(Object obj) throws Exception {
        // The input is cast to RxDialogChoice, so any other emitted type fails with a
        // ClassCastException inside the stream.
        this.presenter._lambda$confirmPaymentContinuation$109$WorkspacePresenter(this.areaItem, this.orderId, this.payable, this.paid, this.paymentMethod, this.firstFlag, this.secondFlag, this.thirdFlag, this.text, this.amount, this.fourthFlag, (RxDialogChoice) obj);
    }
}
