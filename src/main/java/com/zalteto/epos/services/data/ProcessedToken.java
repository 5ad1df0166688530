/*
 * Result of processing a token, a Boolean outcome and a message, filled in through the nested
 * Builder.
 */
package com.zalteto.epos.services.data;

public class ProcessedToken {

    public static class Builder {

        /**
         * Boxed Boolean, so besides true and false it is null when processed was never set, and
         * unboxing that null throws NullPointerException.
         */
        private Boolean processed;
        private String message;

        public Builder processed(Boolean processed) {
            this.processed = processed;
            return this;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public ProcessedToken build() {
            return new ProcessedToken(this);
        }

    }

    private final Boolean processed;
    private final String message;

    /**
     * Public, so an instance can also be made by passing a Builder directly instead of calling
     * build.
     */
    public ProcessedToken(ProcessedToken.Builder builder) {
        this.processed = builder.processed;
        this.message = builder.message;
    }

    public Boolean processed() {
        return processed;
    }

    public String message() {
        return message;
    }
}
