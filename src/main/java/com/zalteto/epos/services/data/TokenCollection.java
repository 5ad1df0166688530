package com.zalteto.epos.services.data;

/**
 * One reading of a raw scanned token, as the server interprets it: its type, a name to show and
 * the token to process.
 */
public class TokenCollection {
    private final String type;
    private final String name;
    private final String token;

    private TokenCollection(Builder builder) {
        this.type = builder.type;
        this.name = builder.name;
        this.token = builder.token;
    }

    public static class Builder {
        private String type;
        private String name;
        private String token;

        public TokenCollection build() {
            return new TokenCollection(this);
        }

        public Builder type(String type) {
            this.type = type;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }
    }
}
