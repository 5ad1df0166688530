/*
 * Message record holding a status, caption, body, optional Base64 image, a list of selectable
 * actions, a request kind and flags for showing an input value and for updated data. Builder
 * starts from DEFAULT status, LEGACY request kind and an empty action list; newBuilder() copies an
 * existing message, with a fresh copy of its actions, so fields can be changed without touching
 * the original.
 */
package com.zalteto.epos.services.data;

import android.util.Base64;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class EFTClientMessage implements Serializable {
	/**
	 * Source-retention marker annotation: it is dropped at compile time and nothing here applies
	 * it.
	 */
	@Retention(RetentionPolicy.SOURCE)
	public @interface RequestKind {}

	public static final String NFC_CARD = "card";
	public static final String LEGACY = "legacy";

	public enum Status {
		DEFAULT(0x0),
		CANCELLED(0x40),
		FAILED(0x80),
		SUCCESS(0x20);

		private final int code;

		Status(int code) {
			this.code = code;
		}

		/**
		 * Returns the integer passed to the constant's constructor.
		 */
		public int getAssociatedCode() {
			return this.code;
		}

		/**
		 * Converts a constant name to a Status; valueOf matches exact case, and null or unknown
		 * names are caught and mapped to DEFAULT, e.g. "SUCCESS" gives SUCCESS but "success" gives
		 * DEFAULT.
		 */
		public static Status fromString(String value){
			try {
				return Status.valueOf(value);
			} catch (Exception e) {
				return DEFAULT;
			}
		}
	}

	public static class ClientMessageAction implements Serializable {
		final private UUID id;
		final private String text;

		public ClientMessageAction(UUID id, String text) {
			this.id = id;
			this.text = text;
		}

		public UUID getId() {
			return this.id;
		}

		public String getText() {
			return this.text;
		}

		@Override
		public String toString() {
			return getText();
		}
	}

	private final Status status;
	private final String caption;
	private final String messageBody;
	private final UUID messageId;
	private final boolean showInputValue;
	private final List<ClientMessageAction> actions;
	private final boolean hasDataUpdated;
	private String image;
	private String requestKind;

	private EFTClientMessage(Builder b) {
		this.status = b.status;
		this.caption = b.caption;
		this.messageBody = b.messageBody;
		this.messageId = b.messageId;
		this.showInputValue = b.showInputValue;
		// The action list is taken from the builder and actions() returns it directly, so it stays
		// mutable and shared with that builder.
		this.actions = b.actions;
		this.hasDataUpdated = b.hasDataUpdated;
		this.image = b.image;
		this.requestKind = b.requestKind;


	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public List<ClientMessageAction> actions() {
		return actions;
	}

	public String caption() {
		return caption;
	}

	public boolean hasDataUpdated() {
		return this.hasDataUpdated;
	}

	/**
	 * The image is kept as Base64 text and decoded on every call into a new array; no image, or
	 * text Android's decoder rejects, gives null.
	 */
	public byte[] image() {
		if(this.image != null) try {
			return Base64.decode(this.image, Base64.DEFAULT);
		} catch(IllegalArgumentException e) {
			return null;
		}
		return null;
	}

	public UUID messageId() {
		return messageId;
	}

	public String messageBody() {
		return messageBody;
	}

	public boolean showInputValue() {
		return showInputValue;
	}

	public String requestKind() { return this.requestKind; }

	public Status status() {
		return this.status;
	}

	public static class Builder {
		private Status status;
		private String caption, messageBody, requestKind;
		private UUID messageId;
		private boolean showInputValue;
		private List<ClientMessageAction> actions;
		private boolean hasDataUpdated = false;
		private String image;

		public Builder() {
			this.hasDataUpdated = false;
			this.actions = new ArrayList<>(3);
			this.requestKind = LEGACY;
			this.status = Status.DEFAULT;
		}

		private Builder(EFTClientMessage toCopyFrom) {
			this.status = toCopyFrom.status;
			this.caption = toCopyFrom.caption;
			this.messageBody = toCopyFrom.messageBody;
			this.messageId = toCopyFrom.messageId;
			this.showInputValue = toCopyFrom.showInputValue;
			this.actions = new ArrayList<>(toCopyFrom.actions);
			this.hasDataUpdated = toCopyFrom.hasDataUpdated;
			this.image = toCopyFrom.image;
			this.requestKind = toCopyFrom.requestKind;
		}

		public EFTClientMessage build() {
			return new EFTClientMessage(this);
		}

		public Builder action(ClientMessageAction ma) {
			actions.add(ma);
			return this;
		}

		public Builder caption(String s) {
			this.caption = s;
			return this;
		}

		public Builder image(String base64data) {
			this.image = base64data;
			return this;
		}

		public Builder messageId(UUID id) {
			this.messageId = id;
			return this;
		}

		public Builder messageBody(String s) {
			this.messageBody = s;
			return this;
		}

		public Builder showInputValue(boolean value) {
			this.showInputValue = value;
			return this;
		}

		/**
		 * Only an exact, case-sensitive match of NFC_CARD selects it; any other value, including
		 * null, falls back to LEGACY, so the field holds one of the two constants.
		 */
		public Builder requestKind(String requestKind) {
			if (StringUtils.equals(requestKind, NFC_CARD)) {
				this.requestKind = NFC_CARD;
			} else {
				this.requestKind = LEGACY;
			}
			return this;
		}

		/**
		 * The flag can only be turned on here; a builder made by newBuilder() keeps the value of
		 * its source message.
		 */
		public Builder setDataUpdated() {
			this.hasDataUpdated = true;
			return this;
		}

		public Builder status(Status status) {
			this.status = status;

			return this;
		}
	}
}
