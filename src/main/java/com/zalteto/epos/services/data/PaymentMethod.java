/*
 * Describes a configured payment method: id, display text and currency symbol, a root area id, a
 * scale, a set of Type flags, service and interface ids, a picture string, a coin rate and a few
 * behaviour switches. Instances come only from the nested Builder; newBuilder seeds a Builder from
 * an existing method with its own copy of the flag set, so a variant can be built without changing
 * the original. The flag set is null when no flag was ever added, and hasType and isOnlineEFT
 * treat that as having no flags.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.UUID;

public class PaymentMethod implements Serializable {

    /**
     * Method kinds, each with a single-bit code except DUMMY at 0; several kinds can be held
     * together in one method's attributes set.
     */
    public enum Type {
        CASH(0x00000001),
        EFT(0x00000002),
        VOUCHER(0x00000004),
        CHECK(0x00000008),
        INVOICE(0x00000010),
        ROOM(0x00000020),
        LOYALTY(0x00000040),
        CUSTOMER_ACCOUNT(0x00000080),
        ONLINE(0x00000200),
        DUMMY(0x00000000);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public int getAssociatedCode() {
            return code;
        }
    }

    public static class Builder {
        private UUID id;
        private String rawText;
        private String currencySymbol;
        private UUID rootAreaId;
        private BigDecimal scale;
        private EnumSet<Type> attributes;
        private UUID paymentServiceConfigId;
        private String picture;
        private boolean showCalculatorDialog;
        private Money rateForCoins;
        private UUID eftInterfaceType;
        private boolean supportsDeviceOverride;
        private boolean blockPartialPayment;

        /**
         * scale defaults to BigDecimal.ZERO so an unset scale is zero rather than null, though
         * scale(null) still stores null.
         */
        public Builder() {
            this.scale = BigDecimal.ZERO;
        }

        /**
         * Copies each field from prev; attributes gets a fresh EnumSet or stays null, so adding
         * flags here never alters prev, and the null check is needed because EnumSet.copyOf throws
         * on null.
         */
        private Builder(PaymentMethod prev) {
            this.id = prev.id;
            this.rawText = prev.rawText;
            this.currencySymbol = prev.currencySymbol;
            this.rootAreaId = prev.rootAreaId;
            this.scale = prev.scale;
            this.attributes = (prev.attributes == null) ? null : EnumSet.copyOf(prev.attributes);
            this.paymentServiceConfigId = prev.paymentServiceConfigId;
            this.picture = prev.picture;
            this.showCalculatorDialog = prev.showCalculatorDialog;
            this.rateForCoins = prev.rateForCoins;
            this.eftInterfaceType = prev.eftInterfaceType;
            this.supportsDeviceOverride = prev.supportsDeviceOverride;
            this.blockPartialPayment = prev.blockPartialPayment;
        }

        public PaymentMethod build() {
            return new PaymentMethod(this);
        }

        /**
         * Creates the flag set on first use, so a Builder that never calls this builds a method
         * whose set is null; adding the same Type twice keeps a single entry.
         */
        public Builder attribute(Type attribute) {
            if (this.attributes == null) {
                this.attributes = EnumSet.noneOf(Type.class);
            }

            this.attributes.add(attribute);

            return this;
        }

        public Builder currencySymbol(String currencySymbol) {
            this.currencySymbol = currencySymbol;
            return this;
        }

        public Builder eftInterfaceType(UUID eftInterfaceType) {
            this.eftInterfaceType = eftInterfaceType;
            return this;
        }

        /**
         * Stored as rootAreaId and read back through rootAreaId().
         */
        public Builder facilityIdRoot(UUID rootAreaId) {
            this.rootAreaId = rootAreaId;
            return this;
        }

        public Builder id(UUID methodId) {
            this.id = methodId;
            return this;
        }

        public Builder paymentServiceConfigId(UUID configId) {
            this.paymentServiceConfigId = configId;
            return this;
        }

        public Builder picture(String value) {
            this.picture = value;
            return this;
        }

        public Builder rateForCoins(Money rate) {
            this.rateForCoins = rate;

            return this;
        }

        public Builder rawText(String rawText) {
            this.rawText = rawText;
            return this;
        }

        public Builder scale(BigDecimal scale) {
            this.scale = scale;

            return this;
        }

        public Builder showCalculatorDialog(boolean showCalculatorDialog) {
            this.showCalculatorDialog = showCalculatorDialog;

            return this;
        }

        public Builder supportsDeviceOverride(boolean supportsDeviceOverride) {
            this.supportsDeviceOverride = supportsDeviceOverride;
            return this;
        }

        public Builder blockPartialPayment(boolean blockPartialPayment) {
            this.blockPartialPayment = blockPartialPayment;
            return this;
        }
    }

    private final UUID id;
    private final String rawText;
    private final String currencySymbol;
    private final UUID rootAreaId;
    private final BigDecimal scale;
    private final EnumSet<Type> attributes;
    private final UUID paymentServiceConfigId;
    private final String picture;
    private final boolean showCalculatorDialog;
    private final Money rateForCoins;
    private final UUID eftInterfaceType;
    private final boolean supportsDeviceOverride;
    private final boolean blockPartialPayment;

    private PaymentMethod(Builder builder) {
        this.id = builder.id;
        this.rawText = builder.rawText;
        this.currencySymbol = builder.currencySymbol;
        this.rootAreaId = builder.rootAreaId;
        this.scale = builder.scale;
        // The Builder's set, or null, is kept as is rather than copied, so later attribute calls
        // on the same Builder also change this method's flags.
        this.attributes = builder.attributes;
        this.paymentServiceConfigId = builder.paymentServiceConfigId;
        this.picture = builder.picture;
        this.showCalculatorDialog = builder.showCalculatorDialog;
        this.rateForCoins = builder.rateForCoins;
        this.eftInterfaceType = builder.eftInterfaceType;
        this.supportsDeviceOverride = builder.supportsDeviceOverride;
        this.blockPartialPayment = builder.blockPartialPayment;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public UUID eftInterfaceType() {
        return eftInterfaceType;
    }

    /**
     * With no flag set at all, every type reports false instead of throwing.
     */
    public boolean hasType(Type type) {
        return (this.attributes != null) && this.attributes.contains(type);
    }

    /**
     * Needs ONLINE together with EFT or CUSTOMER_ACCOUNT. E.g. {EFT, ONLINE} and
     * {CUSTOMER_ACCOUNT, ONLINE} give true, while {EFT} alone or {ONLINE, CASH} give false.
     */
    public boolean isOnlineEFT() {
        return (hasType(Type.EFT) || hasType(Type.CUSTOMER_ACCOUNT)) && hasType(Type.ONLINE);
    }

    public UUID id() {
        return this.id;
    }

    public UUID paymentServiceConfigId() {
        return this.paymentServiceConfigId;
    }

    public String picture() {
        return this.picture;
    }

    public String rawText() {
        return this.rawText;
    }

    public UUID rootAreaId() {
        return this.rootAreaId;
    }

    public Money rateForCoins() {
        return this.rateForCoins;
    }

    public BigDecimal scale() {
        return this.scale;
    }

    public boolean showCalculatorDialog() {
        return this.showCalculatorDialog;
    }

    /**
     * Joins rawText and currencySymbol with one space; string concatenation turns an unset part
     * into the text null, e.g. rawText Cash with no symbol gives "Cash null".
     */
    public String title() {
        return rawText + " " + currencySymbol;
    }

    /**
     * Returns rawText alone, which is null when it was never set.
     */
    @Override
    public String toString() {
        return this.rawText;
    }

    public boolean supportsDeviceOverride() {
        return supportsDeviceOverride;
    }

    public boolean blockPartialPayment() {
        return blockPartialPayment;
    }
}
