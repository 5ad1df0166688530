/*
 * Immutable value made through Builder, holding an id and a title. The title can be read only
 * through toString, which list adapters use to render their items.
 */
package com.zalteto.epos.services.data;

import java.util.UUID;

/**
 * Cash drawer a user can log on to. Listed by title in the drawer dialog.
 */
public class Drawer {
    private final UUID id;
    private final String title;

    private Drawer(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
    }

    public UUID id() {
        return id;
    }

    @Override
    public String toString() {
        return title;
    }

    public static class Builder {
        private UUID id;
        private String title;

        /**
         * Fields that were never set stay null, so toString returns null when no title was given.
         */
        public Drawer build() {
            return new Drawer(this);
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }
}
