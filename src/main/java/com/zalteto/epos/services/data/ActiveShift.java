/*
 * Holds a snapshot of an active shift, assembled through the nested Builder: callers chain
 * setters, then build() hands the builder to the private constructor, which copies every field
 * across. The shift exposes only getters, so changing a value means building a new instance.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;

@SuppressWarnings({"MagicNumber", "unused"})
public class ActiveShift implements Serializable {

    private int z_nr;
    private String icon;
    private String facility;
    // Boxed, so a shift built without setInUse reports null from isInUse rather than false.
    private Boolean inUse;
    private String started;
    private String staff;
    // Stored as a long, though Builder.setId accepts only an int.
    private long id;
    private String type;

    private ActiveShift(final Builder builder) {
        z_nr = builder.z_nr;
        icon = builder.icon;
        facility = builder.facility;
        inUse = builder.inUse;
        started = builder.started;
        staff = builder.staff;
        id = builder.id;
        type = builder.type;
    }

    public int getZnr() { return z_nr; }

    public String getIcon() { return icon; }

    public String getFacility() { return facility; }

    public Boolean isInUse() { return inUse; }

    public String getStarted() { return started; }

    public String getStaff() { return  staff; }

    public long getId() { return id; }

    public String getType() { return type; }

    // Each setter returns the builder for chaining; fields never set keep Java defaults (0 or
    // null), build() does no checks, and the same builder can be built again to get another
    // instance with the same values.
    @SuppressWarnings("ClassCanBeStatic")
    public static class Builder {

        private int z_nr;
        private String icon;
        private String facility;
        private Boolean inUse;
        private String started;
        private String staff;
        private long id;
        private String type;

        public ActiveShift build() {
            return new ActiveShift(this);
        }

        public Builder setZnr(final int znr) {
            z_nr = znr;
            return this;
        }

        public Builder setFacility(final String fac) {
            facility = fac;
            return this;
        }

        public Builder setIcon(final String icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Autoboxes the primitive, so once this is called the shift's inUse is never null.
         */
        public Builder setInUse(final boolean inUse) {
            this.inUse = inUse;
            return this;
        }

        public Builder setStartDate(final String startDate) {
            started = startDate;
            return this;
        }

        public Builder setStaff(final String staff) {
            this.staff = staff;
            return this;
        }

        public Builder setId(final int id) {
            this.id = id;
            return this;
        }

        public Builder setType(final String type) {
            this.type = type;
            return this;
        }

    }
}
