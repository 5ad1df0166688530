/*
 * Immutable customer account record assembled through its nested Builder: each setter stores one
 * value and returns the builder for chaining, and build() copies the collected values into a new
 * account. The balance is carried twice, as display text and as a Money value, and the two are set
 * independently, so nothing here keeps them in agreement.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;

public class CustomerAccount {
    private final String id;
    private final String name;
    private final String balance;
    private final Money balanceVal;
    private final String creditLimit;

    private CustomerAccount(Builder b) {
        this.id = b.id;
        this.name = b.name;
        this.balance = b.balance;
        this.balanceVal = b.balanceVal;
        this.creditLimit = b.creditLimit;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }

    public String balance() {
        return balance;
    }

    public Money balanceVal() {
        return balanceVal;
    }

    public String creditLimit() {
        return creditLimit;
    }

    /**
     * Fields start as null; any not set before build() stay null in the account.
     */
    public static class Builder {
        private String id,name,balance,creditLimit;
        private Money balanceVal;

        public Builder() {
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder balance(String balance) {
            this.balance = balance;
            return this;
        }

        public Builder balanceVal(Money balance) {
            this.balanceVal = balance;
            return this;
        }

        public Builder creditLimit(String creditLimit) {
            this.creditLimit = creditLimit;
            return this;
        }

        public CustomerAccount build() {
            return new CustomerAccount(this);
        }
    }
}
