/*
 * Declares payment and cash calls: listing payment methods and EFT devices; starting, registering,
 * committing, cancelling and removing payments; card swipes and client actions; deposits and
 * withdrawals; customer accounts and balances; relations; cash actions; and opening the cash
 * drawer. Amounts use the Money type, and every method declares ServiceLayerException.
 */
package com.zalteto.epos.services;

import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.data.CardBalanceMethod;
import com.zalteto.epos.services.data.CashAction;
import com.zalteto.epos.services.data.CustomerAccount;
import com.zalteto.epos.services.data.CustomerAccountsData;
import com.zalteto.epos.services.data.EFTClientMessage;
import com.zalteto.epos.services.data.EFTDevice;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.Relation;
import com.zalteto.epos.services.winsale.data.ClientInfo;

import info.javaperformance.money.Money;

import java.io.File;
import java.util.List;
import java.util.UUID;

public interface PaymentService extends RestService {

    List<PaymentMethod> getPaymentMethods(UUID orderId) throws ServiceLayerException;

    String getOrderStatus() throws ServiceLayerException;

    /**
     * Starts a payment from an order and a method UUID, while cancelPayment and commitPayment
     * below take only the payment UUID.
     */
    OrderData initiatePayment(UUID orderId, UUID paymentMethod) throws ServiceLayerException;

    List<EFTDevice> getEFTDevices() throws ServiceLayerException;

    EFTClientMessage getClientMessage(UUID messageId) throws ServiceLayerException;

    OrderData cancelPayment(UUID paymentId) throws ServiceLayerException;

    OrderData commitPayment(UUID paymentId) throws ServiceLayerException;

    File downloadQRCode() throws ServiceLayerException;

    /**
     * Carries amount, tip and exchangeAmount as three separate Money values beside the payment
     * method and relation. silent, print and truncateCents are independent booleans, and the
     * order, payment and relation are given as UUIDs.
     */
    OrderData registerPayment(UUID orderId,
                              UUID paymentId,
                              PaymentMethod paymentMethod,
                              UUID relation,
                              Money amount,
                              Money tip,
                              boolean silent,
                              boolean print,
                              String comment,
                              Money exchangeAmount,
                              boolean truncateCents)
            throws ServiceLayerException;

    /**
     * Takes a device id and track2 as strings and returns a list of ClientAction. sendClientAction
     * and sendClientActionCardID each take an action UUID, but the latter lists actionId,
     * paymentId and orderId in reverse order.
     */
    List<ClientAction> sendCardSwipe(String eftDeviceUuId, String track2, int readerType)
            throws ServiceLayerException;

    OrderData sendClientAction(UUID orderId, UUID paymentId, UUID actionId)
            throws ServiceLayerException;

    OrderData sendClientActionCardID(UUID actionId,
                                     UUID paymentId,
                                     UUID orderId,
                                     String cardId) throws ServiceLayerException;

    /**
     * Identifies the payment by buddy UUID alone, while removePayment below needs both the order
     * UUID and the payment UUID.
     */
    OrderData removeLastPayment(UUID buddyId, boolean replyonlyvisible) throws ServiceLayerException;

    OrderData removePayment(UUID orderId, UUID paymentId, boolean replyonlyvisible) throws ServiceLayerException;

    OrderData addDeposit(String currency, Money amount, String message) throws ServiceLayerException;

    OrderData addWithdrawal(String currency, Money amount, String message)
            throws ServiceLayerException;

    /**
     * Pages results by pageNum and pageSize, filtered by currency.
     */
    CustomerAccountsData getCustomerAccounts(int pageNum,
                                             int pageSize,
                                             String currency)
            throws ServiceLayerException;

    /**
     * The three-argument form omits the boolean comment flag that the overload below takes; the
     * signature does not tie one to the other.
     */
    List<Relation> findRelations(UUID orderId,
                                 UUID userCode,
                                 String currency) throws ServiceLayerException;

    List<Relation> findRelations(UUID orderId,
                                 UUID userCode,
                                 String currency,
                                 boolean comment) throws ServiceLayerException;

    OrderData setCashAction(CashAction action, String acceptorType)
            throws ServiceLayerException;

    List<CashAction> getCashActions() throws ServiceLayerException;

    CustomerAccount getCustomerAccountById(String currency) throws ServiceLayerException;

    void printCurrentBalance(UUID accountId, String userCode) throws ServiceLayerException;

    CustomerAccount addCustomerAccount(String cardId, String userCode) throws ServiceLayerException;

    void cancelCashAction(UUID actionId) throws ServiceLayerException;

    List<CardBalanceMethod> getBalanceMethods() throws ServiceLayerException;

    /**
     * Returns ClientInfo from the winsale data package, looked up from a track2 string like the
     * one sendCardSwipe takes.
     */
    ClientInfo getClientInfo(String track2) throws ServiceLayerException;

    boolean customerAccountExists(String name) throws ServiceLayerException;

    String getCurrentBalance(UUID accountId, String userCode) throws ServiceLayerException;

    void openCashDrawer(String doorJar) throws ServiceLayerException;

}
