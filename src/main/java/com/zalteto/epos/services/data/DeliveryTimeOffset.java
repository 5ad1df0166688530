/*
 * Holds a current time and an ordered list of time options, filled through a Builder that appends
 * options in call order.
 */
package com.zalteto.epos.services.data;

import java.util.ArrayList;
import java.util.List;

public class DeliveryTimeOffset {
    private int currentTime;
    private List<Integer> timeOptions;

    private DeliveryTimeOffset(Builder b) {
        this.currentTime = b.currentTime;
        // The builder's list is kept as is and getTimeOptions returns it directly, so callers and
        // later addTimeOption calls on that builder change this instance.
        this.timeOptions = b.timeOptions;
    }

    public int getCurrentTime() {
        return currentTime;
    }

    public List<Integer> getTimeOptions() {
        return timeOptions;
    }

    public static class Builder {
        private int currentTime;
        private List<Integer> timeOptions;

        public Builder() {
            timeOptions = new ArrayList<>();
        }

        public Builder currentTime(int ct) {
            this.currentTime = ct;
            return this;
        }

        public Builder addTimeOption(int opt) {
            this.timeOptions.add(opt);
            return this;
        }

        public DeliveryTimeOffset build() {
            return new DeliveryTimeOffset(this);
        }
    }
}
