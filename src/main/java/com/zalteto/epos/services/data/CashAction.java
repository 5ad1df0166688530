/*
 * Describes a cash top-up action with an id, title, amount, int type and reason flag, created
 * through the nested Builder. The builder defaults to TOP_UP_STANDARD with reason true, and its
 * string type setter maps type names onto the int constants.
 */
package com.zalteto.epos.services.data;

import info.javaperformance.money.Money;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.UUID;

@SuppressWarnings({"MagicNumber"})
public class CashAction implements Serializable {
	public static final int TOP_UP_STANDARD = 1;
	public static final int TOP_UP_ONLINE = 2;

	public final UUID id;
	public final String title;
	public final Money amount;
	public final int type;
	public final boolean reason;

    // Only the exact text "ONLINE" gives TOP_UP_ONLINE; "STANDARD" and any other string, such as
    // "online", give TOP_UP_STANDARD. A null string makes the switch throw NullPointerException.
    private static int typeStringToInt(final String strType) {
        switch (strType) {
            case "ONLINE":
                return TOP_UP_ONLINE;

            case "STANDARD":
            default:
                return TOP_UP_STANDARD;
        }
    }

    private CashAction(final Builder builder) {
		id = builder.id;
		title = builder.title;
		amount = builder.amount;
		type = builder.type;
		reason = builder.reason;
	}

    // Returns the title, which is null when the builder never set one.
    @Override
    public String toString() {
        return title;
    }

	@SuppressWarnings("ClassCanBeStatic")
	public static class Builder {
		private UUID id;
		private String title;
		private Money amount;
		private int type;
		private boolean reason;

		public Builder() {
			this.type = TOP_UP_STANDARD;
			this.reason = true;
		}

		public CashAction build() {
			return new CashAction(this);
		}

		public Builder id(final UUID value) {
			id = value;
			return this;
		}

		public Builder title(final String value) {
			title = value;
			return this;
		}

		public Builder amount(final Money value) {
			amount = value;
			return this;
		}

		public Builder type(final String value) {
            type = CashAction.typeStringToInt(value);
			return this;
		}

		/**
		 * Stored as given, with no check against the two constants.
		 */
		public Builder type(final int value) {
			type = value;
			return this;
		}

		public Builder reason(final boolean value) {
			reason = value;
			return this;
		}
	}

	@Retention(RetentionPolicy.SOURCE)
	public @interface Types { }
}
