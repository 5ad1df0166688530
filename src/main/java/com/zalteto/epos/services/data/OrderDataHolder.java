/*
 * Extends an order with payment methods and client actions, built through a Builder subclass whose
 * build() returns the holder type.
 */
package com.zalteto.epos.services.data;

import com.zalteto.epos.services.clientaction.ClientAction;

import java.util.ArrayList;
import java.util.List;

public class OrderDataHolder extends OrderData {
    /**
     * Public and possibly null: each list stays null unless the builder received at least one
     * entry or list.
     */
    public final List<PaymentMethod> paymentMethods;
    public final List<ClientAction> clientActions;

    private OrderDataHolder(Builder b) {
        super(b);
        paymentMethods = b.paymentMethods;
        clientActions = b.clientActions;
    }

    /**
     * Inherited setters return OrderData.Builder, so call paymentMethod and the clientAction
     * methods before them in a chain, or keep a Builder reference; build() still runs this
     * override at runtime.
     */
    public static class Builder extends OrderData.Builder {
        private List<PaymentMethod> paymentMethods;
        private List<ClientAction> clientActions;

        @Override
        public OrderDataHolder build() {
            return new OrderDataHolder(this);
        }

        public Builder clientAction(ClientAction clientAction) {
            if (clientActions == null) {
                clientActions = new ArrayList<>(2);
            }
            clientActions.add(clientAction);
            return this;
        }

        /**
         * With no list yet, adopts the caller's list object, so later clientAction() calls add
         * into it; otherwise it copies the entries over with addAll.
         */
        public Builder clientActions(List<ClientAction> clientActionList) {
            if (clientActions == null) {
                clientActions = clientActionList;
            } else {
                clientActions.addAll(clientActionList);
            }
            return this;
        }

        public Builder paymentMethod(PaymentMethod paymentMethod) {
            if (paymentMethods == null) {
                paymentMethods = new ArrayList<>(6);
            }
            paymentMethods.add(paymentMethod);
            return this;
        }
    }
}
