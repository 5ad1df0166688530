/*
 * Holds the details of one payment, namely timestamp, payment id, order id, amount and method, all
 * as plain strings and built through the nested Builder. Each Builder setter stores one value and
 * returns the builder for chaining; build copies the current values into a new instance whose
 * final fields are read back through same-named accessors. Nothing is parsed or validated, so any
 * value never set comes back as null.
 */
package com.zalteto.epos.services.data;

public class PaymentInfo {
    public static class Builder {
        private String timestamp;
        private String paymentId;
        private String orderId;
        private String amount;
        private String method;

        public Builder timestamp(String timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public Builder paymentId(String paymentId) {
            this.paymentId = paymentId;
            return this;
        }

        public Builder orderId(String orderId) {
            this.orderId = orderId;
            return this;
        }

        public Builder amount(String amount) {
            this.amount = amount;
            return this;
        }

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public PaymentInfo build() {
            return new PaymentInfo(this);
        }
    }

    /**
     * Private, so build is the only way in; the Builder can be changed and reused afterwards
     * without affecting instances already built.
     */
    private PaymentInfo(PaymentInfo.Builder builder) {
        this.timestamp = builder.timestamp;
        this.paymentId = builder.paymentId;
        this.orderId = builder.orderId;
        this.amount = builder.amount;
        this.method = builder.method;
    }

    private final String timestamp;
    private final String paymentId;
    private final String orderId;
    private final String amount;
    private final String method;


    public String timestamp() {
        return timestamp;
    }

    public String paymentId() {
        return paymentId;
    }

    public String orderId() {
        return orderId;
    }

    public String amount() {
        return amount;
    }

    public String method() {
        return method;
    }
}
