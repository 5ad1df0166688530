/*
 * Extends an order summary with balance and limit strings. TransactionsBuilder adds setters for
 * those two values to the base Builder and overrides build() and newBuilder(). Copying and
 * rebuilding a transactions summary therefore keeps both the subtype and the two extra values.
 */
package com.zalteto.epos.services.data;

public class TransactionsSummaryData extends OrderSummaryData {

    private final String balance;
    private final String limit;

    private TransactionsSummaryData(TransactionsBuilder builder) {
        super(builder);
        balance = builder.balance;
        limit = builder.limit;
    }

    public String balance() {
        return balance;
    }

    public String limit() {
        return limit;
    }

    @Override
    public TransactionsBuilder newBuilder() {
        return new TransactionsBuilder(this);
    }

    public static class TransactionsBuilder extends Builder {
        private String balance;
        private String limit;

        /**
         * Passes capacity to the base builder. Balance and limit start as null.
         */
        public TransactionsBuilder(int capacity) {
            super(capacity);
        }

        /**
         * Copies the base fields, and balance and limit when the source carries them.
         */
        private TransactionsBuilder(OrderSummaryData data) {
            super(data);
            if (data instanceof TransactionsSummaryData) {
                TransactionsSummaryData source = (TransactionsSummaryData) data;
                balance = source.balance;
                limit = source.limit;
            }
        }

        public TransactionsBuilder balance(String balance) {
            this.balance = balance;
            return this;
        }

        public TransactionsBuilder limit(String limit) {
            this.limit = limit;
            return this;
        }

        @Override
        public TransactionsSummaryData build() {
            return new TransactionsSummaryData(this);
        }
    }
}
