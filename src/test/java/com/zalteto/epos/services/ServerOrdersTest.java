/*
 * Exercises orders, tables, menus and manager-code retries through the client's services against a
 * local PosServer of one server type, started fresh before each test and stopped after it, so no
 * order from one test is seen by another. login builds a device whose model points at that server
 * and stores its session in the factory; tests then take OrderService, MenuService and AreaService
 * from that factory. Menu products are picked by category and position through product, amounts
 * are compared with assertMoney, and refused runs a call that must fail and hands back its
 * ServiceLayerException so the test can read the server's status, message or request.
 */
package com.zalteto.epos.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.Discount;
import com.zalteto.epos.services.data.ErrorStatus;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.FiscalCode;
import com.zalteto.epos.services.data.FrenchMenuItem;
import com.zalteto.epos.services.data.FrenchOrderItem;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItem;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.OrderStatus;
import com.zalteto.epos.services.data.SearchInputMode;
import com.zalteto.epos.services.data.SearchResultItem;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.tree.TreeNode;
import com.zalteto.epos.services.utils.ServicesUtils;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.PosServer;

/** Orders, tables and the menu through the client's services against the server replacement (stubs/server). */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ServerOrdersTest {
    /**
     * Area ids from the data file turned into UUIDs: the room and two of its tables.
     */
    private static final UUID ROOM = ServicesUtils.toUuid(110);
    private static final UUID TABLE_1 = ServicesUtils.toUuid(111);
    private static final UUID TABLE_2 = ServicesUtils.toUuid(112);
    private final OkHttpClient client = new OkHttpClient();
    private PosServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed; the model reads the real port through server.port().
        server = new PosServer(0, PosServer.FUTUREPOS, new File("stubs/server/data.json")).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A device logged in with a PIN: the services factory with a model pointing at the replacement. */
    private ServicesFactory login(String uid, String pin) throws Exception {
        // Read once and captured, so getCacheDir and isFileExists use the same directory.
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        ServicesFactoryDelegate f = new ServicesFactoryDelegate(client, new ServicesModel() {
            public int getConnectTimeout() { return 5; }
            public int getDataReadTimeout() { return 15; }
            public File getCacheDir() { return cache; }
            public String getString(int id) { return RuntimeEnvironment.getApplication().getString(id); }
            public String getDeviceId() { return uid; }
            public HttpUrl.Builder getServerUrl() {
                return new HttpUrl.Builder().scheme("http").host("127.0.0.1").port(server.port()).addPathSegments("booq");
            }
            public boolean isFileExists(String fileName) { return new File(cache, fileName).exists(); }
        });
        // Logs in without a drawer and without take-over; the session is then stored in the
        // factory, so every service fetched from it afterwards works in that session.
        Session s = f.get(LoginService.class).login("v1 3.3.45.0", pin, null, false, false);
        f.updateSessionInfo(s);
        return f;
    }

    /** A product of the menu: its category and place in it. */
    private static MenuItem product(MenuData menu, int category, int index) {
        // Category and index are positions in the menu tree as the server orders it: (0, 0) is the
        // first category's first product.
        return menu.menu.children().get(category).children().get(index).getData();
    }

    private static Money money(String v) {
        return MoneyFactory.fromString(v);
    }

    private static void assertMoney(String expected, Money actual) {
        // Compares with compareTo, so only the amount has to match and not the form in which each
        // Money was built.
        assertEquals(0, money(expected).compareTo(actual));
    }

    private static List<OrderItemSelection> all(OrderItem item) {
        // Selects the whole line: one selection holding the item at its full quantity.
        return Collections.singletonList(new OrderItemSelection(item, item.quantity()));
    }

    /**
     * Returns the exception for the test to inspect; if the call succeeds, fail throws, and the
     * trailing return is only there to satisfy the compiler.
     */
    private static ServiceLayerException refused(ThrowingCall call) throws Exception {
        try {
            call.run();
        } catch (ServiceLayerException e) {
            return e;
        }
        fail("not refused");
        return null;
    }

    /**
     * Lets the lambdas passed to refused call service methods that declare checked exceptions.
     */
    private interface ThrowingCall {
        void run() throws Exception;
    }

    @Test
    public void orderedItemsMakeTheTotalThatAmountsAndDiscountsChange() throws Exception {
        // PIN 1111 logs in without needing a drawer.
        ServicesFactory f = login("tablet-1", "1111");
        OrderService orders = f.get(OrderService.class);
        MenuService menus = f.get(MenuService.class);
        MenuData menu = menus.getMenuTree(ServicesUtils.toUuid(1000), false, true, false);
        // A new order on table 1 for two persons; o.id() is then used for each following change.
        OrderData o = orders.createNewOrder(TABLE_1, 2);

        orders.orderItem(o.id(), product(menu, 0, 0), money("2"), null, null, null);
        // Coffee with whipped cream (2.60 + 0.50)
        MenuItem coffee = product(menu, 0, 3);
        // The coffee's option tree; its third option is set to quantity 1 and passed as the chosen
        // extra.
        TreeNode<ExtraOptionsItem> extras = menus.getOptionsTree(coffee.id());
        assertEquals("Extras", extras.getData().title());
        ExtraOptionsItem cream = extras.children().get(2).getData().newBuilder()
                .quantity(1).build();
        orders.orderItem(o.id(), coffee, money("1"), Collections.singletonList(cream), null, null);
        // A steak needs its cooking chosen.
        assertEquals("Steak: choose 1 to 1 of Cooking", refused(() -> orders.orderItem(null, product(menu, 1, 1),
                money("1"), null, null, null)).errorInfo().message());
        // Fish at an open price
        o = orders.orderItem(o.id(), product(menu, 1, 2), money("1"), null, money("17.25"), null);
        // Two colas at 2.80 make 5.60, the coffee with cream 3.10, and the fish at its open price
        // 17.25, giving 25.95.
        assertMoney("25.95", o.total());
        assertEquals(3, o.items().size());
        // HAS_MODIFIED is set while lines exist that have not yet been sent.
        assertTrue(o.attribute(OrderData.HAS_MODIFIED));

        // Three colas instead of two; the coffee goes.
        OrderItem cola = o.items().get(0);
        // Setting an amount replaces the line's amount rather than adding to it; setting 0 on the
        // coffee's line removes it.
        o = orders.changeItemsAmount(o.id(), all(cola), money("3"), true, null, null);
        o = orders.changeItemsAmount(o.id(), all(o.items().get(1)), money("0"), true, null, null);
        assertEquals(2, o.items().size());
        // Three colas make 8.40, plus the fish's 17.25 gives 25.65.
        assertMoney("25.65", o.total());

        // 10% off the order, then a discount larger than the order is refused with the server's text.
        Discount staff = orders.getDiscounts().get(0);
        // The first discount from the server's list is the 10% one; 10% off 25.65 leaves 23.085,
        // which the assertion expects as 23.08.
        o = orders.setDiscount(o.id(), new ArrayList<>(), staff, null);
        assertMoney("23.08", o.total());
        // A free discount of 30, above the order's 23.08, which the server refuses.
        Discount tooMuch = new Discount.Builder().type(Discount.Type.FREE).value(money("30"), false).build();
        ServiceLayerException e = refused(() -> orders.setDiscount(null, new ArrayList<>(), tooMuch, null));
        assertEquals(ErrorStatus.WARNING, e.errorInfo().errorStatus());
        assertEquals("The discount is more than the order's amount", e.errorInfo().message());

        // Sent: the lines are confirmed; a sent order can't be closed while it has an amount.
        o = orders.commitOrder(o.id(), true, false, false);
        // Committing confirms the lines, clears HAS_MODIFIED and counts the first round.
        assertEquals(OrderStatus.CONFIRMED, o.items().get(0).status());
        assertFalse(o.attribute(OrderData.HAS_MODIFIED));
        assertEquals(1, o.orderRoundsCount());
        assertEquals("The order isn't paid", refused(() -> orders.closeOrder(null)).errorInfo().message());

        // The receipt's fiscal codes (REST).
        assertEquals("", orders.getFiscalCode().getPrivateCode());
        // With no private code stored yet, the order reports no fiscal code as registered.
        assertFalse(o.isFiscalCodeRegistered());
        // Storing a private code registers it on the order; the lottery code given as null is read
        // back as an empty string.
        o = orders.updateFiscalCode(new FiscalCode.Builder().privateCode("RSSMRA80A01H501U").lotteryCode(null).build());
        assertTrue(o.isFiscalCodeRegistered());
        assertEquals("", orders.getFiscalCode().getLotteryCode());

        // Everything taken back, the order closes; it is then in the closed list and can be reopened.
        List<OrderItemSelection> everything = new ArrayList<>();
        // Both remaining lines, the colas and the fish, taken back at once.
        for (OrderItem item : o.items().subList(0, 2)) {
            everything.add(new OrderItemSelection(item, item.quantity()));
        }
        o = orders.changeItemsAmount(o.id(), everything, money("0"), true, null, null);
        // With every line back at 0 the order can be closed, which was refused earlier while it
        // still had an amount.
        assertTrue(o.isOrderCanBeClosed());
        orders.closeOrder(o.id());
        AreaService areas = f.get(AreaService.class);
        // The closed order is the first entry in the closed-orders list.
        assertEquals(o.id(), areas.getClosedOrdersList(true, 0).item(0).id());
        assertFalse(orders.reopenOrder(o.id(), null, null).isClosed());
        // Once reopened, the order counts again on table number 1.
        assertEquals(1, areas.getAreasByFacilityNumber("1").get(0).ordersCount());
    }

    @Test
    public void searchesFrenchMenusAndStock() throws Exception {
        ServicesFactory f = login("tablet-1", "1111");
        OrderService orders = f.get(OrderService.class);
        MenuService menus = f.get(MenuService.class);
        // A new order on table 2; the scanned product and the three-course menu below both go on
        // it.
        OrderData o = orders.createNewOrder(TABLE_2, 2);

        // "2652" are the T9 keys of Cola: one exact match, which the client orders at once.
        List<SearchResultItem> found = menus.findMenuItems("2652", SearchInputMode.T9, null);
        // T9 input maps the typed digits to letters, and the result reports the digits it matched
        // in searchSymbols.
        assertEquals(1, found.size());
        assertEquals("Cola", found.get(0).title());
        assertEquals("2652", found.get(0).searchSymbols());
        // EAN input finds the product by its barcode, while a product search for a name missing
        // from the menu returns an empty list.
        assertEquals("Beer", menus.findMenuItems("8710000000028", SearchInputMode.EAN, null).get(0).title());
        assertTrue(menus.findMenuItems("pizza", SearchInputMode.PRODUCT, null).isEmpty());
        // A scanned EAN orders its product.
        assertMoney("3.50", orders.evaluateCode("8710000000028").total());

        // The three-course menu: one choice per course.
        MenuItem threeCourses = product(menus.getMenuTree(ServicesUtils.toUuid(1000), false, true, false), 1, 3);
        // The three-course menu's own tree: one child per course, each holding its choices.
        MenuData courses = menus.getFrenchMenuTree(threeCourses.id(), null);
        assertEquals(3, courses.menu.children().size());
        // One choice per course: the first dish of each course, tagged with that course's id as
        // its group.
        List<FrenchMenuItem> choices = new ArrayList<>();
        for (TreeNode<MenuItem> course : courses.menu.children()) {
            choices.add(new FrenchMenuItem.Builder(course.children().get(0).getData())
                    .groupId(course.getData().id()).build());
        }
        // Ordered with only two of the three choices, so the menu line is not yet fully ordered;
        // it is the second line, after the scanned one.
        o = orders.orderFrenchMenuItem(o.id(), threeCourses, money("1"), choices.subList(0, 2), null);
        FrenchOrderItem menuLine = (FrenchOrderItem) o.items().get(1);
        assertFalse(menuLine.isFullyOrdered());
        // Adding the third course's choice to the existing line completes it.
        o = orders.modifyFrenchMenu(o.id(), menuLine, choices.get(2));
        assertTrue(((FrenchOrderItem) o.items().get(1)).isFullyOrdered());
        // 38.00 includes the 3.50 of the scanned line.
        assertMoney("38.00", o.total());

        // 10 ice creams in stock: 11 are refused.
        MenuItem iceCream = product(menus.getMenuTree(ServicesUtils.toUuid(1000), false, false, false), 2, 0);
        // The stock check refuses an amount above the 10 left, with a message naming the stock and
        // the product.
        ServiceLayerException e = refused(() -> orders.orderItem(null, iceCream, money("11"), null, null, null));
        assertEquals("Only 10 left of Ice cream", e.errorInfo().message());
    }

    @Test
    public void anOrderMovedToAnotherTableShowsOnBoth() throws Exception {
        ServicesFactory f = login("tablet-1", "1111");
        OrderService orders = f.get(OrderService.class);
        AreaService areas = f.get(AreaService.class);
        MenuData menu = f.get(MenuService.class).getMenuTree(ServicesUtils.toUuid(1000), false, true, false);
        // Three persons at table 1: two colas, then one beer as a separate line.
        OrderData o = orders.createNewOrder(TABLE_1, 3);
        orders.orderItem(o.id(), product(menu, 0, 0), money("2"), null, null, null);
        o = orders.orderItem(o.id(), product(menu, 0, 1), money("1"), null, null, null);

        // One beer goes to table 2 as an order of its own; the colas stay.
        List<OrderItemSelection> beer = all(o.items().get(1));
        // Moves only the beer to table 2 as a new order for one person; the colas stay in the
        // original order.
        OrderData moved = orders.moveOrder(TABLE_1, o.id(), TABLE_2, 1, beer, true, null);
        assertEquals(TABLE_2, moved.areaId());
        assertMoney("3.50", moved.total());
        List<AreaItem> tables = areas.getArea(ROOM, AreaService.AREA_MODE_NORMAL).items();
        // Each table now has one order, and table 1 keeps its three persons as occupied
        // sub-locations.
        assertEquals(1, tables.get(0).ordersCount());
        assertEquals(1, tables.get(1).ordersCount());
        assertEquals(3, tables.get(0).occupiedSubLocations());

        // The rest follows; both orders are now one on table 2.
        orders.moveOrder(TABLE_1, o.id(), TABLE_2, 0, null, false, null);
        assertEquals(0, areas.getArea(ROOM, AreaService.AREA_MODE_NORMAL).items().get(0).ordersCount());
        // Merging all of table 2's orders: two colas at 5.60 plus the beer at 3.50 give 9.10, and
        // 3 + 1 = 4 persons.
        OrderData merged = orders.mergeFacilityOrders(TABLE_2, new UUID[0]);
        assertMoney("9.10", merged.total());
        assertEquals(4, merged.numberOfPersons());
        assertEquals(1, areas.getAreasByFacilityNumber("2").get(0).ordersCount());

        // A table number that doesn't exist finds nothing, which the client reports; a move there is refused.
        assertTrue(areas.getAreasByFacilityNumber("99").isEmpty());
        // A move to an area id the data file lacks is refused at WARNING level.
        assertEquals(ErrorStatus.WARNING, refused(() -> orders.moveOrder(TABLE_2, merged.id(),
                ServicesUtils.toUuid(99), 0, null, false, null)).errorInfo().errorStatus());
    }

    @Test
    public void aRefusedActionIsAcceptedWithAManagerCodeAndNotWithAnother() throws Exception {
        // Bram asks for a code to give a free discount, to move an order and to take back sent items.
        ServicesFactory f = login("tablet-2", "2222");
        OrderService orders = f.get(OrderService.class);
        // The same service object also implements the retry interface, which resends a refused
        // request with a code.
        OrderServiceRetriable retry = (OrderServiceRetriable) orders;
        MenuData menu = f.get(MenuService.class).getMenuTree(ServicesUtils.toUuid(1000), false, true, false);
        OrderData o = orders.createNewOrder(TABLE_1, 2);
        o = orders.orderItem(o.id(), product(menu, 1, 0), money("2"), null, null, null);
        // Two of the first category-1 product, sent, so taking items back later counts as taking
        // back sent items.
        o = orders.commitOrder(o.id(), true, false, false);

        Discount free = new Discount.Builder().type(Discount.Type.FREE).value(money("5"), false).build();
        // The refused call's error carries the request that was refused; that request is what gets
        // retried with a code.
        Request discount = refused(() -> orders.setDiscount(null, new ArrayList<>(), free, null)).errorInfo().request();
        // Retrying with the user's own PIN is denied; 9999 is accepted, and the free 5 takes the
        // two items' total down to 8.00, so the pair costs 13.00.
        ServiceLayerException e = refused(() -> retry.retryOrderDataRequest(discount, "2222"));
        assertEquals(ErrorStatus.DENY, e.errorInfo().errorStatus());
        assertMoney("8.00", retry.retryOrderDataRequest(discount, "9999").total());

        List<OrderItemSelection> soups = all(o.items().get(0));
        // Taking the sent items down to one is refused and carries its request as well.
        Request less = refused(() -> orders.changeItemsAmount(null, soups, money("1"), true, "", null))
                .errorInfo().request();
        // Retried with 9999: one item at 6.50 less the free 5 still applied leaves 1.50.
        assertMoney("1.50", retry.retryOrderDataRequest(less, "9999").total());

        // Held in a local, as o is reassigned and the lambda needs a value that does not change.
        UUID id = o.id();
        ServiceLayerException move = refused(() -> orders.moveOrder(TABLE_1, id, TABLE_2, 0, null, false, ""));
        assertEquals(ErrorStatus.DENY, move.errorInfo().errorStatus());
        // A refused move is retried through moveOrder with the code and the refused request, and
        // the order ends up on table 2.
        assertEquals(TABLE_2, retry.moveOrder(move.errorInfo().request(), "9999").areaId());
    }
}
