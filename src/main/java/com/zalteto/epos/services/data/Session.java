/*
 * Holds the state of one POS session: login status, user name, area and order ids, locale and
 * currency, server kind, permissions and feature flags. The constructor is private, so instances
 * come only from Builder.build(), which copies the collected values into final fields and creates
 * a Formatter from the chosen locale and currency. newBuilder() preloads a fresh Builder from an
 * existing session so that a changed session can be built. updateBuilder() instead returns an
 * UpdateBuilder whose update() writes into the same object, and disablePrintTicket is the only
 * value that changes that way. A permission with no entry reads as NO, and unset web links read as
 * an empty list.
 */
package com.zalteto.epos.services.data;

import com.zalteto.epos.services.ServicesConfig;
import com.zalteto.epos.services.utils.Formatter;
import com.zalteto.epos.services.utils.ServicesUtils;

import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;

public class Session {
    private final Status status;
    private final String fullName;
    private final UUID rootAreaId;
    private final UUID activeAreaId;
    private final UUID activeOrderId;
    private final Locale locale;
    private final Currency currency;
    private final ServerId serverId;
    private final UUID sessionId;
    private final boolean posMode;
    private final UIOptions uiOptions;
    private final Formatter formatter;
    private final List<WebLink> webLinks;
    private final Map<Permission, PermissionValue> permissions;
    /**
     * This is the only non-final field. internalUpdate replaces it in place, so it can change
     * after construction while every other field keeps its built value.
     */
    private boolean disablePrintTicket;
    private final long shiftStartTime;
    private final boolean tippingEnabled;
    private final boolean customerAccountEnabled;
    private final boolean simplifiedTicketEnabled;
    private final boolean scanServicesEnabled;
    private final boolean hasSalesChannels;
    private final boolean orderCancellationReasonEnabled;
    private final boolean orderItemCancellationReasonEnabled;

    /**
     * Each field is copied from the builder except formatter, which is created here from locale
     * and currency, so it always matches them. A session built without any locale call therefore
     * formats with Builder's US defaults.
     */
    private Session(Builder builder) {
        status = builder.status;
        fullName = builder.fullName;
        rootAreaId = builder.rootAreaId;
        activeAreaId = builder.activeAreaId;
        activeOrderId = builder.activeOrderId;
        locale = builder.locale;
        currency = builder.currency;
        serverId = builder.serverId;
        sessionId = builder.sessionId;
        posMode = builder.posMode;
        uiOptions = builder.uiOptions;
        formatter = new Formatter(locale, currency);
        webLinks = builder.webLinks;
        permissions = builder.permissions;
        disablePrintTicket = builder.disablePrintTicket;
        shiftStartTime = builder.shiftStartTime;
        tippingEnabled = builder.tippingEnabled;
        customerAccountEnabled = builder.customerAccountEnabled;
        simplifiedTicketEnabled = builder.simplifiedTicketEnabled;
        scanServicesEnabled = builder.scanServicesEnabled;
        hasSalesChannels = builder.hasSalesChannels;
        orderCancellationReasonEnabled = builder.orderCancellationReasonEnabled;
        orderItemCancellationReasonEnabled = builder.orderItemCancellationReasonEnabled;
    }

    /**
     * Building from the returned builder gives a separate Session and leaves this one unchanged.
     * Both sessions still hold the same permissions map instance.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * The returned builder's update() applies only its disablePrintTicket value back onto this
     * object. Its build() throws IllegalStateException.
     */
    public UpdateBuilder updateBuilder() {
        return new UpdateBuilder(this);
    }

    public UUID activeAreaId() {
        return activeAreaId;
    }

    public UUID activeOrderId() {
        return activeOrderId;
    }

    public Currency currency() {
        return currency;
    }

    public Formatter formatter() {
        return formatter;
    }

    public String fullName() {
        return fullName;
    }

    /**
     * Returns true only for LOGIN_SUCCESS, SESSION_ACTIVE and PAYMENT_ACTIVE. Every other status,
     * including ALREADY_LOGGED_IN, and a null status give false.
     */
    public boolean hasLoggedIn() {
        return status == Session.Status.LOGIN_SUCCESS ||
                status == Session.Status.SESSION_ACTIVE ||
                status == Session.Status.PAYMENT_ACTIVE;
    }

    public UUID id() {
        return sessionId;
    }

    public boolean isDisablePrintTicket() {
        return disablePrintTicket;
    }

    public boolean isPosMode() {
        return posMode;
    }

    public Locale locale() {
        return locale;
    }

    /**
     * A permission with no map entry reads as NO, so an empty map denies everything. For example,
     * with only CASH_ACTIONS set to YES, asking for OPEN_CASH_DRAWER returns NO.
     */
    public PermissionValue permission(Permission permission) {
        PermissionValue value = permissions.get(permission);
        return value != null ? value : PermissionValue.NO;
    }

    public UUID rootAreaId() {
        return rootAreaId;
    }

    public ServerId serverId() {
        return serverId;
    }

    public long shiftStartTime() {
        return shiftStartTime;
    }

    public Status status() {
        return status;
    }

    public UIOptions uiOptions() {
        return uiOptions;
    }

    public List<WebLink> webLinks() {
        // When no links were set, this returns an immutable empty list, so callers can iterate
        // without a null check.
        return webLinks == null ? Collections.<WebLink>emptyList() : webLinks;
    }

    /**
     * Reads only disablePrintTicket from the builder. Any other value set on the UpdateBuilder is
     * not applied to this session.
     */
    private void internalUpdate(Builder builder) {
        disablePrintTicket = builder.disablePrintTicket;
    }

    public boolean tippingEnabled() {
        return tippingEnabled;
    }

    public boolean isCustomerAccountEnabled() { return customerAccountEnabled; }
    public boolean isSimplifiedTicketEnabled() { return simplifiedTicketEnabled; }
    public boolean scanServicesEnabled() { return scanServicesEnabled; }

    public boolean hasSalesChannels() { return hasSalesChannels;}

    public boolean orderCancellationReasonEnabled() { return orderCancellationReasonEnabled; }

    public boolean orderItemCancellationReasonEnabled() { return orderItemCancellationReasonEnabled; }

    /**
     * A builder bound to an existing session. Its setters work as in Builder, update() writes back
     * into that session, and build() is blocked.
     */
    public static class UpdateBuilder extends Builder {

        private Session mSession;

        UpdateBuilder(Session session) {
            super(session);
            mSession = session;
        }

        @Override
        public Session build() {
            throw new IllegalStateException("UpdateBuilder should be used to update the existing Workspace object");
        }

        @Override
        public void update() {
            mSession.internalUpdate(this);
        }
    }

    /**
     * Collects values for a new Session, with each setter returning this for chaining. build() can
     * be called more than once, giving a new Session each time, and all sessions built from one
     * builder hold its permissions map instance.
     */
    public static class Builder {
        private Status status;
        private String fullName;
        private UUID rootAreaId;
        private UUID activeAreaId;
        private UUID activeOrderId;
        private Locale locale;
        private Currency currency;
        private ServerId serverId;
        private UUID sessionId;
        private boolean posMode;
        private UIOptions uiOptions;
        private List<WebLink> webLinks;
        /**
         * This map is final and is filled in place by permission(). A builder copied from a
         * session reuses that session's map instance instead of a copy.
         */
        private final Map<Permission, PermissionValue> permissions;
        private boolean disablePrintTicket;
        private long shiftStartTime;
        private boolean tippingEnabled;
        /**
         * These six flags are public, so they can be assigned directly as well as through their
         * setters.
         */
        public boolean customerAccountEnabled;
        public boolean simplifiedTicketEnabled;
        public boolean scanServicesEnabled;
        public boolean hasSalesChannels;
        public boolean orderCancellationReasonEnabled;
        public boolean orderItemCancellationReasonEnabled;

        /**
         * Starts with Locale.US, its currency (the US dollar) and an empty permissions map. All
         * other fields stay null, false or 0 until set.
         */
        public Builder() {
            locale = Locale.US;
            currency = Currency.getInstance(locale);
            permissions = new HashMap<>(16);
        }

        /**
         * Used by newBuilder and UpdateBuilder. It copies every field, including sessionId, so a
         * rebuilt session keeps the same id unless sessionId() is called.
         */
        private Builder(Session session) {
            status = session.status;
            fullName = session.fullName;
            rootAreaId = session.rootAreaId;
            activeAreaId = session.activeAreaId;
            activeOrderId = session.activeOrderId;
            locale = session.locale;
            currency = session.currency;
            serverId = session.serverId;
            posMode = session.posMode;
            webLinks = session.webLinks;
            disablePrintTicket = session.disablePrintTicket;
            uiOptions = session.uiOptions;
            sessionId = session.sessionId;
            permissions = session.permissions;
            shiftStartTime = session.shiftStartTime;
            tippingEnabled = session.tippingEnabled;
            customerAccountEnabled = session.customerAccountEnabled;
            simplifiedTicketEnabled = session.simplifiedTicketEnabled;
            scanServicesEnabled = session.scanServicesEnabled;
            hasSalesChannels = session.hasSalesChannels;
            orderCancellationReasonEnabled = session.orderCancellationReasonEnabled;
            orderItemCancellationReasonEnabled = session.orderItemCancellationReasonEnabled;
        }

        public Session build() {
            return new Session(this);
        }

        public Builder activeAreaId(UUID activeFacilityId) {
            this.activeAreaId = activeFacilityId;
            return this;
        }

        public Builder activeOrderId(UUID activeOrderId) {
            this.activeOrderId = activeOrderId;
            return this;
        }

        public Builder disablePrintTicket(boolean isDisablePrintTicket) {
            this.disablePrintTicket = isDisablePrintTicket;
            return this;
        }

        public Builder fullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        /**
         * Stores both values exactly as given, with no check that they belong together or are
         * non-null.
         */
        public Builder locale(Locale locale, Currency currency) {
            this.locale = locale;
            this.currency = currency;
            return this;
        }

        /**
         * Derives locale and currency from one string in three cases. Blank or null uses the
         * default locale and its currency. Any text containing "nl", such as "nl_BE", gives Dutch
         * with the euro whatever the country. Otherwise the string is parsed and the locale's
         * currency is used, falling back to ServicesConfig.DEFAULT_CURRENCY when
         * Currency.getInstance rejects the locale, as it does for a locale with no country.
         */
        public Builder locale(String value) {
            if (StringUtils.isBlank(value)) {
                locale = Locale.getDefault();
                currency = Currency.getInstance(locale);
            } else if (StringUtils.contains(value, "nl")) {
                locale = new Locale("nl");
                currency = Currency.getInstance("EUR");
            } else {
                locale = ServicesUtils.parseLocale(value);
                try {
                    currency = Currency.getInstance(locale);
                } catch (Exception e) {
                    currency = ServicesConfig.DEFAULT_CURRENCY;
                }
            }

            return this;
        }

        /**
         * Takes locale and currency separately. An unknown or null currency code, such as "XYZ",
         * makes Currency.getInstance throw, and the default currency is used instead. The locale
         * string is parsed with no such fallback.
         */
        public Builder locale(String locale, String currency) {
            this.locale = ServicesUtils.parseLocale(locale);
            try {
                this.currency = Currency.getInstance(currency);
            } catch (Exception e) {
                this.currency = ServicesConfig.DEFAULT_CURRENCY;
            }
            return this;
        }

        /**
         * Stores the enum value whose name matches exactly. EnumUtils.getEnum returns null for
         * null or unmatched text, so "YES" gives YES, but "yes" or "maybe" are stored as NO.
         * Setting the same permission again overwrites the earlier entry.
         */
        public Builder permission(Permission permission, String value) {
            PermissionValue pv = EnumUtils.getEnum(PermissionValue.class, value);
            permissions.put(permission, pv != null ? pv : PermissionValue.NO);
            return this;
        }

        public Builder posMode(boolean posMode) {
            this.posMode = posMode;
            return this;
        }

        public Builder rootAreaId(UUID rootFacilityId) {
            this.rootAreaId = rootFacilityId;
            return this;
        }

        public Builder serverId(ServerId id) {
            serverId = id;
            return this;
        }

        public Builder sessionId(UUID sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder status(Status status) {
            this.status = status;
            return this;
        }

        public Builder shiftStartTime(long value) {
            this.shiftStartTime = value;
            return this;
        }

        public Builder uiOptions(UIOptions options) {
            this.uiOptions = options;
            return this;
        }

        public Builder webLinks(List<WebLink> links) {
            this.webLinks = links;
            return this;
        }

        public Builder tippingEnabled(boolean tippingEnabled) {
            this.tippingEnabled = tippingEnabled;
            return this;
        }

        public Builder customerAccountEnabled(boolean customerAccountEnabled) {
            this.customerAccountEnabled = customerAccountEnabled;
            return this;
        }

        public Builder simplifiedTicketEnabled(boolean simplifiedTicketEnabled) {
            this.simplifiedTicketEnabled = simplifiedTicketEnabled;
            return this;
        }

        public Builder scanServicesEnabled(boolean scanServicesEnabled) {
            this.scanServicesEnabled = scanServicesEnabled;
            return this;
        }

        public Builder hasSalesChannels(boolean hasSalesChannels) {
            this.hasSalesChannels = hasSalesChannels;
            return this;
        }

        public Builder orderCancellationReasonEnabled(boolean orderCancellationReasonEnabled) {
            this.orderCancellationReasonEnabled = orderCancellationReasonEnabled;
            return this;
        }

        public Builder orderItemCancellationReasonEnabled(boolean orderItemCancellationReasonEnabled) {
            this.orderItemCancellationReasonEnabled = orderItemCancellationReasonEnabled;
            return this;
        }

        /**
         * Plain builders cannot update. Only UpdateBuilder overrides this to write into its
         * session.
         */
        public void update() {
            throw new IllegalStateException("You should use UpdateBuilder to update the existing Session object");
        }
    }

    /**
     * The answer stored for each permission. NO is also what missing or unparseable entries
     * become.
     */
    public enum PermissionValue {
        YES,
        NO,
        ASK_CODE
    }

    public enum Permission {
        APP_SETTINGS,
        CASH_ACTIONS,
        DELETE_ORDER,
        DELETE_ORDER_POSITION,
        END_CURRENT_SHIFT,
        GIVE_DAMAGE,
        GIVE_FIXED_DISCOUNT,
        GIVE_FREE_DISCOUNT,
        MOVE_ORDER,
        OPEN_CASH_DRAWER,
        PRICE_LEVEL_SELECTION,
        REOPEN_ORDER,
        REPRINT_ORDER,
        STOCK_EDIT,
        STOCK_PRINT,
        SHIFT_MANAGEMENT,
        UNEXPECTED_PAYMENTS,
        CUSTOMER_ACCOUNTS_ADD,
        CUSTOMER_ACCOUNTS_PAY,
        CUSTOMER_ACCOUNTS_DEPOSIT,
        KEEP_ORDER_OPEN_AFTER_EXCESS_PAYMENT,
        SELF_SERVICE_STATUS
    }

    /**
     * Result of a login or session request. hasLoggedIn treats the first three values as logged
     * in.
     */
    public enum Status {
        SESSION_ACTIVE,
        PAYMENT_ACTIVE,
        LOGIN_SUCCESS,
        LOGIN_FAILED,
        ALREADY_LOGGED_IN,
        TOO_MANY_SESSIONS,
        DEVICE_NOT_REGISTERED,
        DRAWER_IN_USE,
        DRAWER_NEEDED,
        AUTO_LOGIN_NOT_ALLOWED,
    }

    /**
     * The kind of back-end server. from() finds it by its detection id, and displayName gives the
     * text shown for it.
     */
    public enum ServerId {
        FuturePOS("com.zalteto.futurepos", "Booq"),
        Winsale("com.zalteto.winsale", "Winsale");

        private final String serverDetectionId; // magic string to detect server is FuturePOS or Winsale
        private final String displayName;

        ServerId(String id, String name) {
            serverDetectionId = id;
            displayName = name;
        }

        /**
         * Exact, case-sensitive match on the detection id: "com.zalteto.winsale" gives Winsale.
         * Null or any other text throws IllegalArgumentException.
         */
        public static ServerId from(String s) throws IllegalArgumentException {
            if (s != null) {
                for (ServerId id : ServerId.values()) {
                    if (id.serverDetectionId.equals(s)) {
                        return id;
                    }
                }
            }

            throw new IllegalArgumentException("Illegal ServerId: " + s);
        }

        public String displayName() {
            return displayName;
        }
    }
}
