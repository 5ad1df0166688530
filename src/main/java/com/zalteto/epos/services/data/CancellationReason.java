/*
 * Pairs a reason type with its display label, filled through the nested Builder, whose build()
 * passes itself to the constructor; fields never set stay null.
 */
package com.zalteto.epos.services.data;

public class CancellationReason {
    private final String type;
    private final String label;

    /**
     * Public, so a Builder can also be passed here directly instead of calling build().
     */
    public CancellationReason(final Builder builder) {
        type = builder.type;
        label = builder.label;
    }

    public String type() {
        return type;
    }

    public String label() {
        return label;
    }

    public static class Builder {
        private String type;
        private String label;

        public Builder type(final String type) {
            this.type = type;
            return this;
        }

        public Builder label(final String label) {
            this.label = label;
            return this;
        }

        public CancellationReason build() {
            return new CancellationReason(this);
        }
    }
}
