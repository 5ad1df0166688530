/*
 * Immutable, Serializable web link built through Builder. toString gives the title, so list
 * adapters render it by title, and getUrl returns whatever was passed to setUrl.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.UUID;

/**
 * Web page the server offers to open in the app. Listed by title in a select dialog.
 */
public class WebLink implements Serializable {
    private final UUID id;
    private final String title;
    private final String url;

    private WebLink(Builder builder) {
        this.id = builder.id;
        this.title = builder.title;
        this.url = builder.url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return title;
    }

    public static class Builder {
        private UUID id;
        private String title;
        private String url;

        /**
         * The setters use set-prefixed names and return the builder for chaining. build copies
         * whatever was set and leaves unset fields null.
         */
        public WebLink build() {
            return new WebLink(this);
        }

        public Builder setId(UUID id) {
            this.id = id;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }
    }
}
