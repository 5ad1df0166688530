/*
 * Device description with public final fields set once through a chained Builder, plus static
 * helpers that convert between UUID and String without throwing.
 */
package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class EFTDevice implements Serializable {
    public final UUID id;
    public final String title;
    public final String ipAddress;
    public final UUID interfaceType;
    public final String interfaceName;

    private EFTDevice(Builder b) {
        this.id = b.id;
        this.title = b.title;
        this.ipAddress = b.ipAddress;
        this.interfaceType = b.interfaceType;
        this.interfaceName = b.interfaceName;
    }

    public String toString() {
        return title;
    }

    /**
     * With no explicit constructor every field starts null and stays null unless its setter is
     * called.
     */
    public static class Builder {
        private UUID id,interfaceType;
        private String interfaceName,ipAddress,title;

        public EFTDevice build() {
            return new EFTDevice(this);
        }

        public Builder id(UUID eftPaymentId) {
            this.id = eftPaymentId;
            return this;
        }

        public Builder interfaceName(String interfaceName) {
            this.interfaceName = interfaceName;
            return this;
        }

        public Builder interfaceType(UUID interfaceType) {
            this.interfaceType = interfaceType;
            return this;
        }

        public Builder ipAddress(String ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Null, empty or whitespace-only input and text that UUID.fromString rejects all give null, so
     * callers get null instead of an exception.
     */
    public static UUID stringToUUID(String input) {
        if (StringUtils.isNotBlank(input)) {
            try {
                return UUID.fromString(input);
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
        return null;
    }

    /**
     * Null maps to an empty string, which stringToUUID turns back into null, so the two helpers
     * round-trip a missing id.
     */
    public static String UUIDToString(UUID id) {
        if (id != null) {
            return id.toString();
        } else {
            return "";
        }
    }
}
