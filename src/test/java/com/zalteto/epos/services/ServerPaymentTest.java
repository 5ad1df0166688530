/*
 * Runs payment flows end to end through the client's services against a PosServer replacement that
 * reads stubs/server/data.json. Before each test, logIn starts a server on a free loopback port,
 * wires a ServicesFactoryDelegate to it and logs in with PIN 1111; after each test, every server
 * started is stopped. The helpers build on one another: deposit creates an order to pay, pay looks
 * up a payment method by its text and registers a tender, tenders counts the tender lines, and
 * terminalResult polls until the card terminal reports an outcome.
 */
package com.zalteto.epos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.data.CustomerAccount;
import com.zalteto.epos.services.data.EFTClientMessage;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.OrderSummaryData;
import com.zalteto.epos.services.data.OrderType;
import com.zalteto.epos.services.data.PaymentInfo;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.SearchCriteria;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.ServicesUtils;
import com.zalteto.epos.services.winsale.data.ClientInfo;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.PosServer;

/** Payments, the card terminal and the side screens through the client's services against the server replacement. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ServerPaymentTest {
    /**
     * Holds every server started, including the extra Winsale server of the loyalty-card test, so
     * that stop() can shut them all down.
     */
    private final List<PosServer> servers = new ArrayList<>();
    /**
     * The delegate logged in against the default FuturePos server; it is replaced before each
     * test.
     */
    private ServicesFactoryDelegate f;

    @Before
    public void logIn() throws Exception {
        // Runs before each test, so each test begins with a fresh server and a fresh session.
        f = logIn(PosServer.FUTUREPOS);
    }

    private ServicesFactoryDelegate logIn(String type) throws Exception {
        // Port 0 lets the server pick a free port; server.port() later supplies the real one for
        // the URL.
        PosServer server = new PosServer(0, type, new File("stubs/server/data.json")).start();
        servers.add(server);
        // The same cache directory backs both getCacheDir and isFileExists, so file checks look
        // where the services write.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        ServicesFactoryDelegate f = new ServicesFactoryDelegate(new OkHttpClient(), new ServicesModel() {
            public int getConnectTimeout() { return 5; }
            public int getDataReadTimeout() { return 15; }
            public File getCacheDir() { return cache; }
            public String getString(int id) { return RuntimeEnvironment.getApplication().getString(id); }
            public String getDeviceId() { return "tablet-1"; }
            public HttpUrl.Builder getServerUrl() {
                return new HttpUrl.Builder().scheme("http").host("127.0.0.1").port(server.port()).addPathSegments("booq");
            }
            public boolean isFileExists(String fileName) { return new File(cache, fileName).exists(); }
        });
        // The session from the login is passed to updateSessionInfo before the delegate is
        // returned, so later service calls run as the logged-in user.
        Session s = f.get(LoginService.class).login("v1 3.3.45.0", "1111", null, false, false);
        f.updateSessionInfo(s);
        return f;
    }

    @After
    public void stop() {
        // Stops each server in the list, including any a test started with logIn(type).
        for (PosServer s : servers) {
            s.stop();
        }
    }

    /**
     * Asks the server for its payment methods on every call and matches rawText exactly; if
     * nothing matches, the AssertionError fails the test with the missing title.
     */
    private PaymentMethod method(String title) throws Exception {
        for (PaymentMethod m : f.get(PaymentService.class).getPaymentMethods(null)) {
            if (m.rawText().equals(title)) {
                return m;
            }
        }
        throw new AssertionError("no payment method " + title);
    }

    private OrderData pay(OrderData od, String method, String tendered) throws Exception {
        // The tendered amount is passed in both amount positions of registerPayment, and the other
        // arguments are fixed, so each call is one full tender of that sum.
        Money amount = MoneyFactory.fromString(tendered);
        return f.get(PaymentService.class).registerPayment(od.areaId(), od.id(), method(method), null, amount,
                amount, true, false, null, Money.ZERO, false);
    }

    /**
     * Counts the order lines of type TENDER, one per registered payment; for example, it is 2
     * after a debit card and a cash payment.
     */
    private static int tenders(OrderData od) {
        int n = 0;
        for (OrderItem item : od.items()) {
            n += item.hasType(OrderType.TENDER) ? 1 : 0;
        }
        return n;
    }

    /** A deposit on an account is an order paid at the payment screen (manager code 9999). */
    private OrderData deposit(String account, String amount) throws Exception {
        return f.get(PaymentService.class).addDeposit(account, MoneyFactory.fromString(amount), "9999");
    }

    /**
     * Polls at most 100 times with 50 ms pauses, about 5 seconds, and returns the first message
     * whose status is no longer DEFAULT.
     */
    private EFTClientMessage terminalResult() throws Exception {
        for (int i = 0; i < 100; i++) {
            EFTClientMessage m = f.get(PaymentService.class).getClientMessage(null);
            if (m.status() != EFTClientMessage.Status.DEFAULT) {
                return m;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the terminal never answered");
    }

    @Test
    public void anOrderPaidInTwoPartsByTwoMethodsClosesWithTheChange() throws Exception {
        PaymentService payments = f.get(PaymentService.class);
        OrderData od = deposit("7001", "32.52");
        assertEquals(32.52, od.amountPayable().toDouble(), 0.001);

        // 32.52 minus the 10 paid by debit card leaves 22.52, so the order cannot close yet.
        od = pay(od, "Debit card", "10");
        assertEquals(22.52, od.amountPayable().toDouble(), 0.001);
        assertFalse(od.isPaymentCanBeClosed());
        // Cash rounds the rest to 0.05: 22.50 settles it, 25 gives 2.50 back.
        assertEquals(22.50, od.rounding().get(0).amountValue.toDouble(), 0.001);
        // 25 tendered against the rounded 22.50 leaves nothing to pay and 2.50 change.
        od = pay(od, "Cash", "25");
        assertEquals(0, od.amountPayable().toDouble(), 0.001);
        assertTrue(od.isPaymentCanBeClosed());
        assertEquals(2, tenders(od));

        // The payment is committed before closeOrder; the close answer is a map holding the change
        // text and the closed order.
        payments.commitPayment(od.id());
        Map<String, Object> closed = f.get(OrderService.class).closeOrder(od.id());
        assertEquals("Change: 2,50", closed.get("TextMessage"));
        assertTrue(((OrderData) closed.get("OrderData")).isClosed());
        CustomerAccount account = payments.getCustomerAccountById("7001");
        // The account ends 32.52 above its starting balance of 50 (see the withdrawal test): 50 +
        // 32.52 = 82.52.
        assertEquals(82.52, account.balanceVal().toDouble(), 0.001);
    }

    @Test
    public void paymentsNotCommittedCanBeRemovedUntilNoneIsLeft() throws Exception {
        PaymentService payments = f.get(PaymentService.class);
        // 40 minus 15 minus 5 leaves 20 to pay, so closing must fail with that amount in the
        // message.
        OrderData od = pay(deposit("7002", "40"), "Debit card", "15");
        od = pay(od, "Debit card", "5");
        assertEquals(20, od.amountPayable().toDouble(), 0.001);
        try {
            f.get(OrderService.class).closeOrder(od.id());
            fail("closed an order with 20 to pay");
        } catch (ServiceLayerException e) {
            assertEquals("There is still 20,00 to pay", e.errorInfo().message());
        }

        // Payments are removed newest first: dropping the 5 gives 25, then dropping the 15 gives
        // back the full 40.
        od = payments.removeLastPayment(od.areaId(), false);
        assertEquals(25, od.amountPayable().toDouble(), 0.001);
        od = payments.removeLastPayment(od.areaId(), false);
        assertEquals(40, od.amountPayable().toDouble(), 0.001);
        assertEquals(0, tenders(od));
        // With no tender left, a further removal is refused as a WARNING, not as an error.
        try {
            payments.removeLastPayment(od.areaId(), false);
            fail("removed a payment that isn't there");
        } catch (ServiceLayerException e) {
            assertEquals(ErrorStatus.WARNING, e.errorInfo().errorStatus());
            assertTrue(e.errorInfo().message().contains("There is no payment to remove"));
        }

        // A committed part payment stays; the order stays open with the rest to pay.
        od = payments.commitPayment(pay(od, "Debit card", "30").id());
        // initiatePayment reloads the order after the commit; 40 minus the committed 30 leaves 10.
        od = payments.initiatePayment(od.areaId(), od.id());
        assertEquals(10, od.amountPayable().toDouble(), 0.001);
        assertFalse(od.isClosed());
        try {
            payments.removeLastPayment(od.areaId(), false);
            fail("removed a committed payment");
        } catch (ServiceLayerException e) {
            assertTrue(e.errorInfo().message().contains("confirmed"));
        }
    }

    @Test
    public void theCardTerminalDeclinesAboveItsLimitAndTheOrderStaysOpen() throws Exception {
        PaymentService payments = f.get(PaymentService.class);
        // 150 is above the terminal's limit of 100, so this payment is expected to be declined.
        OrderData od = deposit("7002", "150");
        od = pay(od, "Card terminal", "150");
        // The card payment is the newest order line and stays EFT_ONLINE while the terminal works.
        assertEquals(OrderStatus.EFT_ONLINE, od.items().get(od.items().size() - 1).status());

        EFTClientMessage m = terminalResult();
        assertEquals(EFTClientMessage.Status.FAILED, m.status());
        assertEquals("Declined: above the card limit of 100,00", m.messageBody());
        // After the decline, the reloaded order has no tender and still owes the full 150.
        od = payments.initiatePayment(od.areaId(), od.id());
        assertEquals(150, od.amountPayable().toDouble(), 0.001);
        assertEquals(0, tenders(od));
        assertFalse(od.isClosed());

        // 80 is within the limit and succeeds: 150 - 80 leaves 70, and a card payment can't then
        // be removed.
        od = pay(od, "Card terminal", "80");
        assertEquals(EFTClientMessage.Status.SUCCESS, terminalResult().status());
        od = payments.initiatePayment(od.areaId(), od.id());
        assertEquals(70, od.amountPayable().toDouble(), 0.001);
        try {
            payments.removeLastPayment(od.areaId(), false);
            fail("removed a card payment");
        } catch (ServiceLayerException e) {
            assertEquals(ErrorStatus.WARNING, e.errorInfo().errorStatus());
        }

        // A payment given up in the app while the terminal works arrives as an unexpected payment.
        pay(od, "Card terminal", "70");
        // Cancelling in the app does not stop the terminal, which still reports SUCCESS for the
        // 70.
        payments.cancelPayment(od.areaId());
        assertEquals(EFTClientMessage.Status.SUCCESS, terminalResult().status());
        SearchCriteria today = new SearchCriteria.Builder().startingDateTime(1).build();
        AreaService areas = f.get(AreaService.class);
        // Listing unexpected payments is denied without a manager code; with 9999, the single
        // 70,00 payment shows up.
        try {
            areas.getUnexpectedPayments(today, null);
            fail("unexpected payments without the right");
        } catch (ServiceLayerException e) {
            assertEquals(ErrorStatus.DENY, e.errorInfo().errorStatus());
        }
        List<PaymentInfo> unexpected = areas.getUnexpectedPayments(today, "9999");
        assertEquals(1, unexpected.size());
        assertEquals("70,00", unexpected.get(0).amount());
    }

    @Test
    public void aWithdrawalAboveTheBalanceIsRefusedWithTheServersMessage() throws Exception {
        PaymentService payments = f.get(PaymentService.class);
        // 60 is above the account's balance of 50, so even with the manager code the withdrawal is
        // refused.
        Money sixty = MoneyFactory.fromString("60");
        try {
            // The first attempt has no manager code and is denied before the balance is checked.
            payments.addWithdrawal("7001", sixty, null);
            fail("withdrew without the right");
        } catch (ServiceLayerException e) {
            assertEquals(ErrorStatus.DENY, e.errorInfo().errorStatus());
        }
        try {
            payments.addWithdrawal("7001", sixty, "9999");
            fail("withdrew more than the balance");
        } catch (ServiceLayerException e) {
            assertEquals(ErrorStatus.WARNING, e.errorInfo().errorStatus());
            // The server's message doubles as the assertion text, so a mismatch shows what was
            // actually sent.
            assertTrue(e.errorInfo().message(), e.errorInfo().message().equals("The balance of Jansen Bouw BV is only 50,00"));
        }
        // 20 is within the balance; the withdrawal order's amount payable is -20.
        OrderData od = payments.addWithdrawal("7001", MoneyFactory.fromString("20"), "9999");
        assertEquals(-20, od.amountPayable().toDouble(), 0.001);
    }

    @Test
    public void theOrderSearchFindsByItsCriteriaAndNothingElse() throws Exception {
        // The new order is later found by table name "2" and by nothing else.
        OrderData od = f.get(OrderService.class).createNewOrder(ServicesUtils.toUuid(112), 2);
        AreaService areas = f.get(AreaService.class);
        // The open-orders search matches on table name; adding waiter "Bram" finds nothing, and a
        // closed-orders-only search misses the open order.
        SearchCriteria.Builder open = new SearchCriteria.Builder().startingDateTime(1).showOpenOrders(true);
        OrderSummaryData found = areas.findOrders(open.tableName("2").build(), 0);
        assertEquals(1, found.items().size());
        assertEquals(od.id(), found.items().get(0).id());
        assertTrue(areas.findOrders(open.tableName("2").waiterName("Bram").build(), 0).items().isEmpty());
        assertTrue(areas.findOrders(new SearchCriteria.Builder().startingDateTime(1).showClosedOrders(true)
                .build(), 0).items().isEmpty());
    }

    @Test
    public void aWinsaleLoyaltyCardSwipeBringsItsClientOnlyForAKnownCard() throws Exception {
        // Logs in against a second, Winsale-type server; its server joins the list, so it is
        // stopped after the test too.
        PaymentService payments = logIn(PosServer.WINSALE).get(PaymentService.class);
        try {
            // Card 0000 is not in the data, so the swipe fails with the card number in the
            // message.
            payments.sendCardSwipe(null, "0000", 1);
            fail("an unknown card was taken");
        } catch (ServiceLayerException e) {
            assertEquals("Unknown card 0000", e.errorInfo().message());
        }
        // A known card answers with a LOYALTY_CLIENT_INFO action first, after which getClientInfo
        // returns that client's title and info lines.
        List<ClientAction> actions = payments.sendCardSwipe(null, "7002", 1);
        assertEquals(ClientAction.ID.LOYALTY_CLIENT_INFO, actions.get(0).getId());
        ClientInfo client = payments.getClientInfo(null);
        assertEquals("Tennisclub De Lob", client.getTitle());
        assertEquals("0,00", client.getInfoLines().get(1).getValue());
    }
}
