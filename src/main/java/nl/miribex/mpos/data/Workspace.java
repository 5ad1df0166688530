/*
 * Holds the working context the screens share: session, settings, area, current order, payment and
 * cancellation lists, notifications, flags and a queue of pending client actions. A new instance
 * comes only from Builder.build(). An existing one is changed by taking updateBuilder(), calling
 * its setters and then update(), which writes every builder field back through internalUpdate.
 * Both builders start as a field-by-field copy of a workspace in which the flag set is copied,
 * while the lists, the order and the action queue stay the same objects. State takes a Parcelable
 * snapshot of screen name, area, order id, order and flags.
 */
package nl.miribex.mpos.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.zalteto.epos.services.clientaction.ClientAction;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.CancellationReason;
import com.zalteto.epos.services.data.OrderData;
import com.zalteto.epos.services.data.OrderItemSelection;
import com.zalteto.epos.services.data.PaymentMethod;
import com.zalteto.epos.services.data.ServerNotification;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.utils.Formatter;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

public class Workspace {

    public enum WorkspaceFlag {
        SHOW_CONSOLIDATED,
        NO_CONFIRM_BACK_TO_MENU,
        ORDER_MOVED,
        ORDER_MOVED_FROM_POS,
        USE_OPEN_ORDERS_VIEW,
        SHOW_CLOSED_ORDER,
        BACK_TO_CUSTOMER_ACCOUNTS,
        SHOW_BACK_BUTTON
    }

    /**
     * Possible results of mode().
     */
    public static final int MODE_NORMAL         = 0x01;
    public static final int MODE_POS_PERMANENT  = 0x02;
    public static final int MODE_POS_MIXED      = 0x03;

    /**
     * FIFO queue of pending client actions, created on the first add and null until then; builders
     * copy this reference, and update() writes the builder's reference back.
     */
    private ArrayDeque<ClientAction> clientActions;
    private Session session;
    private AreaItem area;
    private UUID orderId;
    private SelectableOrderData order;
    private List<PaymentMethod> paymentMethods;
    private List<CancellationReason> cancellationReasons;
    /**
     * Always a private copy here, because internalUpdate and the Builder copy constructor both use
     * EnumSet.copyOf, so flag edits on a builder take effect only on build() or update().
     */
    private EnumSet<WorkspaceFlag> flags;
    private SelectableOrderData extraOrderSelection;
    private List<ServerNotification> serverNotifications;
    private UUID targetAreaId;
    private UUID targetOrderId;

    /**
     * Assigned once in the constructor and skipped by internalUpdate, so an update can never
     * change the settings.
     */
    private final Settings settings;

    /**
     * Only reached through Builder.build(); session and settings are set first, then
     * internalUpdate fills the other fields and assigns session again.
     */
    private Workspace(Builder builder) {

        this.session = builder.session;
        this.settings = builder.settings;

        internalUpdate(builder);
    }

    public Builder newBuilder() {

        return new Builder(this);
    }

    public UpdateBuilder updateBuilder() {

        return new UpdateBuilder(this);
    }

    public AreaItem area() {

        return area;
    }

    /**
     * Adds at the tail while nextClientAction takes from the head, so actions come out in the
     * order they were added; ArrayDeque rejects null, so a null action throws
     * NullPointerException.
     */
    public void addClientAction(ClientAction action) {

        if (clientActions == null) {
            clientActions = new ArrayDeque<>(3);
        }

        clientActions.addLast(action);
    }

    /**
     * Returns null when the queue is empty, and also when no action was ever added.
     */
    public ClientAction nextClientAction() {

        if (clientActions != null && clientActions.size() > 0) {
            return clientActions.removeFirst();
        }

        return null;
    }

    public SelectableOrderData extraOrderSelection() {

        return extraOrderSelection;
    }

    public Formatter formatter() {

        return session.formatter();
    }

    public boolean has(WorkspaceFlag flag) {

        return flags.contains(flag);
    }

    /**
     * Session POS mode wins over the area: a POS-mode session gives MODE_POS_PERMANENT whatever
     * the area is; otherwise an area of type POS gives MODE_POS_MIXED and anything else
     * MODE_NORMAL. The area is dereferenced only on that second branch, so it must be non-null
     * whenever the session is not in POS mode.
     */
    public int mode() {

        return session.isPosMode() ? MODE_POS_PERMANENT
             : area.hasType(AreaItem.Type.POS) ? MODE_POS_MIXED
             : MODE_NORMAL;
    }

    public UUID orderId() {

        return orderId;
    }

    public SelectableOrderData order() {

        return order;
    }

    public List<PaymentMethod> paymentMethods() {

        return paymentMethods;
    }

    public List<CancellationReason> cancellationReasons() {

        return cancellationReasons;
    }

    public List<ServerNotification> serverNotifications() {

        return serverNotifications;
    }

    public Session session() {

        return session;
    }

    public Settings settings() {

        return settings;
    }

    public UUID targetAreaId() {

        return targetAreaId;
    }

    public UUID targetOrderId() {

        return targetOrderId;
    }

    /**
     * Overwrites every field except settings from the builder, so a null in the builder clears the
     * field; the flag set is copied, and the other collections, the order and the queue are taken
     * by reference.
     */
    private void internalUpdate(Builder builder) {

        this.area               = builder.area;
        this.orderId            = builder.orderID;
        this.targetAreaId       = builder.targetAreaID;
        this.targetOrderId      = builder.targetOrderID;
        this.flags              = EnumSet.copyOf(builder.flags);
        this.order              = builder.order;
        this.paymentMethods     = builder.paymentMethods;
        this.cancellationReasons= builder.cancellationReasons;
        this.extraOrderSelection= builder.extraOrderSelection;
        this.serverNotifications= builder.serverNotifications;

        this.session            = builder.session;
        this.clientActions      = builder.clientActions;
    }

    /**
     * Collects field values that build() turns into a new Workspace or that UpdateBuilder.update()
     * writes back into an existing one; every setter returns this for chaining.
     */
    public static class Builder {

        Session session;
        Settings settings;
        EnumSet<WorkspaceFlag> flags;
        AreaItem area;
        UUID orderID;
        UUID targetAreaID;
        UUID targetOrderID;
        SelectableOrderData order;
        List<PaymentMethod> paymentMethods;
        List<CancellationReason> cancellationReasons;
        List<ServerNotification> serverNotifications;
        SelectableOrderData extraOrderSelection;
        ArrayDeque<ClientAction> clientActions;

        /**
         * Starts with an empty flag set and every other field null, apart from session and
         * settings.
         */
        public Builder(Session session, Settings settings) {

            this.session = session;
            this.settings = settings;
            this.flags = EnumSet.noneOf(WorkspaceFlag.class);
        }

        /**
         * Copy used by newBuilder and UpdateBuilder; the flag set is copied so builder edits stay
         * local, but the lists, the order and the action queue are the workspace's own objects.
         */
        Builder(Workspace workspace) {

            this.session            = workspace.session;
            this.settings           = workspace.settings;
            this.area               = workspace.area;
            this.orderID            = workspace.orderId;
            this.targetAreaID       = workspace.targetAreaId;
            this.targetOrderID      = workspace.targetOrderId;
            this.order              = workspace.order;
            this.paymentMethods     = workspace.paymentMethods;
            this.cancellationReasons= workspace.cancellationReasons;
            this.flags              = EnumSet.copyOf(workspace.flags);
            this.extraOrderSelection= workspace.extraOrderSelection;
            this.serverNotifications= workspace.serverNotifications;
            this.clientActions      = workspace.clientActions;
        }

        public Workspace build() {

            return new Workspace(this);
        }

        public Builder area(AreaItem area) {

            this.area = area;
            return this;
        }

        /**
         * Drops the order and what is tied to it: both order ids, the extra selection and the
         * three order-related flags; the area, the lists and all other flags stay.
         */
        public Builder clearOrder() {

            this.orderID = null;
            this.targetOrderID = null;
            this.order = null;
            this.flags.remove(WorkspaceFlag.NO_CONFIRM_BACK_TO_MENU);
            this.flags.remove(WorkspaceFlag.ORDER_MOVED);
            this.flags.remove(WorkspaceFlag.ORDER_MOVED_FROM_POS);
            this.extraOrderSelection = null;
            return this;
        }

        public Builder extraOrderSelection(SelectableOrderData sel) {

            this.extraOrderSelection = sel;
            return this;
        }

        public Builder flags(EnumSet<WorkspaceFlag> flags) {

            this.flags = EnumSet.copyOf(flags);
            return this;
        }

        public Builder orderId(UUID orderId) {

            this.orderID = orderId;
            return this;
        }

        /**
         * An orderId set earlier is kept, and the order's own id is used only when none is set;
         * for example orderId(A).order(o with id B) leaves A. A null order clears the order but
         * leaves orderID unchanged.
         */
        public Builder order(SelectableOrderData order) {

            if (order != null) {
                this.order = order;
                if (this.orderID == null) {
                    this.orderID = this.order.data().id();
                }

            } else {
                this.order = null;
            }
            return this;
        }

        /**
         * Unlike order(...), this always replaces orderID with the new order's id and wraps the
         * data in a fresh SelectableOrderData, so no earlier item selection carries over; null
         * clears the order but not orderID.
         */
        public Builder orderData(OrderData order) {

            if (order != null) {
                this.order = new SelectableOrderData(order);
                this.orderID = this.order.data().id();

            } else {
                this.order = null;
            }
            return this;
        }

        /**
         * Restores a selection by item id: each entry is looked up with itemPosition and selected
         * with its quantity; entries whose id is not in this order (position -1) are skipped, and
         * a null selection list selects nothing.
         */
        public Builder orderData(OrderData order, List<OrderItemSelection> selection) {

            if (order != null) {
                this.order = new SelectableOrderData(order);
                this.orderID = this.order.data().id();
                if (selection != null) {
                    for (OrderItemSelection item : selection) {
                        int pos = this.order.itemPosition(item.id);
                        if (pos != -1) {
                            this.order.selectItem(pos, item.quantity);
                        }
                    }
                }

            } else {
                this.order = null;
            }
            return this;
        }

        public Builder session(Session session) {

            this.session = session;
            return this;
        }

        public Builder paymentMethods(List<PaymentMethod> paymentMethods) {

            this.paymentMethods = paymentMethods;
            return this;
        }

        public Builder cancellationReasons(List<CancellationReason> cancellationReasons) {

            this.cancellationReasons = cancellationReasons;
            return this;
        }

        /**
         * The first call adopts the given list object itself, and later calls add into that same
         * list instead of replacing it. Because a builder copied from a workspace shares that
         * workspace's list, appending changes the workspace's list before update() is called.
         */
        public Builder serverNotifications(List<ServerNotification> serverNotifications) {

            if (this.serverNotifications == null) {
                this.serverNotifications = serverNotifications;

            } else {
                this.serverNotifications.addAll(serverNotifications);
            }

            return this;
        }

        /**
         * Like removeNotification, this works on the held list in place and does nothing while no
         * list is held.
         */
        public Builder clearNotifications() {

            if (this.serverNotifications != null) {
                this.serverNotifications.clear();
            }

            return this;
        }

        public Builder removeNotification(ServerNotification notification) {

            if (this.serverNotifications != null) {
                this.serverNotifications.remove(notification);
            }

            return this;
        }

        public Builder set(WorkspaceFlag flag) {

            this.flags.add(flag);
            return this;
        }

        /**
         * Adds the flag when value is true and removes it otherwise; for example
         * set(SHOW_BACK_BUTTON, false) removes that flag.
         */
        public Builder set(WorkspaceFlag flag, boolean value) {

            if (value) {
                this.flags.add(flag);

            } else {
                this.flags.remove(flag);
            }

            return this;
        }

        public Builder targetAreaId(UUID targetAreaId) {

            this.targetAreaID = targetAreaId;
            return this;
        }

        public Builder targetOrder(UUID targetOrderId) {

            this.targetOrderID = targetOrderId;
            return this;
        }

        /**
         * A plain Builder has no workspace to write into, so this always throws; UpdateBuilder
         * overrides it.
         */
        public void update() {

            throw new IllegalStateException("You should use UpdateBuilder to update the existing Workspace object");
        }
    }

    /**
     * Edits one existing workspace: it starts as a copy of it, update() writes all fields back,
     * and build() throws so it cannot create a second instance. Until update() is called the
     * workspace keeps its old field values, except for shared lists and queues changed in place.
     */
    public static class UpdateBuilder extends Builder {

        final Workspace workspace;

        UpdateBuilder(Workspace workspace) {

            super(workspace);
            this.workspace = workspace;
        }

        @Override
        public Workspace build() {

            throw new IllegalStateException("UpdateBuilder should be used to update the existing Workspace object");
        }

        @Override
        public void update() {

            workspace.internalUpdate(this);
        }
    }

    /**
     * Parcelable snapshot of screen name, area, order id, order and flags; the session, settings,
     * lists and client actions are not part of it.
     */
    public static class State implements Parcelable {

        private final String screenName;
        private final AreaItem area;
        private final UUID orderId;
        private final SelectableOrderData order;
        private final EnumSet<WorkspaceFlag> workspaceFlags;
        private Bundle extra;

        public State(String screenName, Workspace workspace) {

            this.screenName = screenName;
            this.area = workspace.area();
            this.orderId = workspace.orderId();
            this.order = workspace.order();
            // Keeps the workspace's flag set object itself; a later update() on the workspace
            // swaps in a new copy instead of changing this one.
            this.workspaceFlags = workspace.flags;
        }

        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {

            public State createFromParcel(Parcel in) {

                return new State(in);
            }

            public State[] newArray(int size) {

                return new State[size];
            }
        };

        /**
         * Reads the fields in exactly the order writeToParcel writes them, so a change on one side
         * needs the same change on the other. Area, order and flags travel through Java
         * serialization, so their types must be Serializable.
         */
        State(Parcel in) {

            screenName = in.readString();
            area = (AreaItem) in.readSerializable();
            orderId = (UUID) in.readSerializable();
            order = (SelectableOrderData) in.readSerializable();
            workspaceFlags = (EnumSet<WorkspaceFlag>) in.readSerializable();
        }

        public AreaItem area() {

            return area;
        }

        public EnumSet<WorkspaceFlag> flags() {

            return workspaceFlags;
        }

        public UUID orderId() {

            return orderId;
        }

        public SelectableOrderData order() {

            return order;
        }

        public String screenName() {

            return screenName;
        }


        @Override
        public int describeContents() {

            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {

            dest.writeString(screenName);
            dest.writeSerializable(area);
            dest.writeSerializable(orderId);
            dest.writeSerializable(order);
            dest.writeSerializable(workspaceFlags);
        }

        /**
         * Creates the bundle on first use, stores the string and returns this for chaining.
         */
        public State extra(String key, String value) {

            if (extra == null) {
                extra = new Bundle();
            }

            extra.putString(key, value);

            return this;
        }
    }

}
