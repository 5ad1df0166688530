/*
 * Describes a printable report: an id, a title and whether printing it needs a manager code. It is
 * built through the nested Builder, whose setters chain and whose build copies the three values
 * into a new instance; the constructor is private, so the Builder is the only way to create one.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.UUID;

public class PrintableReport implements Serializable {

    private UUID ID;
    private String title;
    private boolean managerCode;

    public static class Builder {

        private UUID ID;
        private String title;
        private boolean managerCode;

        public Builder() {
        }

        public Builder ID(UUID ID) {
            this.ID = ID;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder managerCode(boolean set) {
            this.managerCode = set;
            return this;
        }

        public PrintableReport build() {
            return new PrintableReport(this);
        }

    }

    private PrintableReport(PrintableReport.Builder builder) {
        this.ID = builder.ID;
        this.title = builder.title;
        this.managerCode = builder.managerCode;
    }

    public UUID getID() {
        return ID;
    }

    public String getTitle() {
        return title;
    }

    public boolean needManagerCode() {
        return managerCode;
    }

    /**
     * Returns just the title, which is null if Builder.title was never called.
     */
    @Override
    public String toString() {
        return title;
    }
}
