/*
 * Immutable record of a table plan: an id, the area it belongs to and a title. Instances come from
 * Builder or the copy constructor. newBuilder() preloads a builder with this plan's values, so a
 * changed copy can be built without altering the original.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.UUID;

public class TablePlan implements Serializable {

    private final UUID id;
    private final UUID areaId;
    private final String title;

    private TablePlan(Builder builder) {
        id = builder.id;
        areaId = builder.areaId;
        title = builder.title;
    }

    /**
     * Copies all three fields from another plan. A null argument throws NullPointerException.
     */
    public TablePlan(TablePlan t) {
        id = t.id;
        areaId = t.areaId;
        title = t.title;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    public UUID id() {
        return id;
    }

    public UUID areaId() {
        return areaId;
    }

    public String title() {
        return title;
    }

    public static class Builder {
        private UUID id;
        private UUID areaId;
        private String title;

        public Builder() {
        }

        private Builder(TablePlan data) {
            id = data.id;
            areaId = data.areaId;
            title = data.title;
        }

        public TablePlan build() {
            return new TablePlan(this);
        }

        public Builder id(UUID id) {
            this.id = id;
            return this;
        }

        public Builder areaId(UUID areaId) {
            this.areaId = areaId;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }
}
