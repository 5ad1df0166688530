/*
 * Immutable value built through Builder. Its toString gives the name, so a list adapter that
 * renders items by toString shows the name. Being Serializable, it can be passed in a Bundle or an
 * Intent.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.UUID;

/**
 * Card type whose balance can be looked up. Listed by name in a select dialog.
 */
public class CardBalanceMethod implements Serializable {
    private final UUID id;
    private final String name;

    private CardBalanceMethod(Builder builder) {
        this.id = builder.id;
        this.name = builder.name;
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Builder {
        private UUID id;
        private String name;

        /**
         * build checks nothing, so an id or name that was never set stays null.
         */
        public CardBalanceMethod build() {
            return new CardBalanceMethod(this);
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }
    }
}
