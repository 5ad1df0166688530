/*
 * Identifies a printer by device id, an ldn string and a title, held in public final fields that
 * are set once through the nested Builder.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.UUID;

public class PrinterInfo implements Serializable {

    public static class Builder {

        private UUID id;
        private String ldn;
        private String title;

        public PrinterInfo build() {
            return new PrinterInfo(this);
        }

        /**
         * The argument is named deviceId but is stored as id.
         */
        public Builder id(UUID deviceId) {
            this.id = deviceId;
            return this;
        }

        public Builder ldn(String ldn) {
            this.ldn = ldn;

            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }

    private PrinterInfo(PrinterInfo.Builder builder) {
        this.id = builder.id;
        this.ldn = builder.ldn;
        this.title = builder.title;
    }

    public final UUID id;

    public final String ldn;

    public final String title;

    /**
     * Gives the title alone, null if it was never set.
     */
    @Override
    public String toString() {
        return title;
    }
}
