/*
 * One page of customer accounts together with the offsets of the previous and next pages. A
 * Builder collects accounts one at a time or in bulk along with the two offsets, and newBuilder()
 * starts a builder from an existing page so it can be extended into a new page.
 */
package com.zalteto.epos.services.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerAccountsData {
    private final int previousPageOffset;
    private final int nextPageOffset;
    private final List<CustomerAccount> accounts;

    /**
     * The list is taken from the builder, not copied, so accounts appended through the same
     * builder after build() also show up in this instance.
     */
    private CustomerAccountsData(Builder b) {
        this.previousPageOffset = b.previousPageOffset;
        this.nextPageOffset = b.nextPageOffset;
        this.accounts = b.accounts;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public int nextPage() {
        return nextPageOffset;
    }

    /**
     * Positions at or past the end give null rather than throwing; a negative position still
     * reaches ArrayList.get and throws.
     */
    public CustomerAccount item(int pos) {
        return pos < this.accounts.size() ? this.accounts.get(pos) : null;
    }

    /**
     * Read-only view over the live list, not a snapshot.
     */
    public List<CustomerAccount> items() {
        return Collections.unmodifiableList(accounts);
    }

    public int previousPage() {
        return previousPageOffset;
    }

    public int size() {
        return accounts.size();
    }

    public static class Builder {
        private final List<CustomerAccount> accounts;
        private int previousPageOffset,nextPageOffset;

        public Builder(int capacity) {
            this.accounts = new ArrayList<>(capacity);
        }

        private Builder(CustomerAccountsData b) {
            this.previousPageOffset = b.previousPageOffset;
            this.nextPageOffset = b.nextPageOffset;
            this.accounts = new ArrayList<>(b.accounts);
        }

        public CustomerAccountsData build() {
            return new CustomerAccountsData(this);
        }

        public Builder append(List<CustomerAccount> many) {
            accounts.addAll(many);
            return this;
        }

        public Builder nextPage(int offset) {
            this.nextPageOffset = offset;
            return this;
        }

        public Builder account(CustomerAccount customerAccount) {
            accounts.add(customerAccount);
            return this;
        }

        public Builder previousPage(int offset) {
            this.previousPageOffset = offset;
            return this;
        }
    }
}
