package com.zalteto.epos.services.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Capacity per menu item, covering stock and smart taps, with separate timestamps for the last
 * stock update and the last tap update.
 */
public class CapacityData implements Serializable {
	private final long lastStockUpdateTimestamp;
	private final long lastSmartTapUpdateTimestamp;

	private final Map<UUID, ProductCapacity> data;

	private CapacityData(final Builder builder) {
		this.lastStockUpdateTimestamp = builder.lastStockUpdateTimestamp;
		this.lastSmartTapUpdateTimestamp = builder.lastSmartTapUpdateTimestamp;
		// Shares the builder's map, so later put() or remove() calls on the same builder also
		// change this instance.
		this.data = builder.cache;
	}

	/**
	 * Empty instance with no map: count() is 0 and get() returns null for any id.
	 */
	public CapacityData() {
		this.lastStockUpdateTimestamp = 0L;
		this.lastSmartTapUpdateTimestamp = 0L;
		this.data = null;
	}

	public Builder newBuilder() {
		return new Builder(this);
	}

	public int count() {
		return data != null ? data.size() : 0;
	}

	public boolean hasAnyItems() {
		return count() > 0;
	}

	public long getLastStockUpdateTimestamp() {
		return lastStockUpdateTimestamp;
	}

	public long getLastSmartTapUpdateTimestamp() {
		return lastSmartTapUpdateTimestamp;
	}

	public ProductCapacity get(final UUID menuItemID) {
		return data != null ? data.get(menuItemID) : null;
	}

	public static class Builder {
		private long lastStockUpdateTimestamp;
		private long lastSmartTapUpdateTimestamp;

		private Map<UUID, ProductCapacity> cache;

		public Builder() {
			cache = new HashMap<>();
		}

		/**
		 * Works on a copy of the template's map, so changes here leave the template untouched.
		 * ConcurrentHashMap rejects null keys and values, so put() with a null menuItemId throws
		 * here, unlike on a fresh Builder's HashMap.
		 */
		private Builder(final CapacityData template) {
			lastStockUpdateTimestamp = template.lastStockUpdateTimestamp;
			lastSmartTapUpdateTimestamp = template.lastSmartTapUpdateTimestamp;

			if (template.data != null) {
				cache = new ConcurrentHashMap<>(template.data);
			} else {
				cache = new ConcurrentHashMap<>();
			}
		}

		public CapacityData build() {
			return new CapacityData(this);
		}

		public Builder put(final ProductCapacity item) {
			cache.put(item.menuItemId, item);
			return this;
		}

		public Builder remove(final ProductCapacity item) {
			cache.remove(item.menuItemId);
			return this;
		}

		public Builder updateSmartTapTimestamp(final long value) {
			lastSmartTapUpdateTimestamp = value;
			return this;
		}

		public Builder updateStockTimestamp(final long value) {
			lastStockUpdateTimestamp = value;
			return this;
		}

		/**
		 * Updates this Builder with data present in newData param,
		 * additionally stock timestamp is also updated
		 *
		 * Note. Method modifies internal state of <code>this</code> instance of Builder
		 */
		public Builder updateStock(final CapacityData newData) {
			// An update with no items changes nothing, not even the timestamp. Only items present
			// in newData are touched, and cached items missing from it stay as they are.
			if (newData.hasAnyItems()) {
				updateStockTimestamp(newData.lastStockUpdateTimestamp);

				for (final Map.Entry<UUID, ProductCapacity> entry : newData.data.entrySet()) {
					ProductCapacity newValue = entry.getValue();

					// Special case: to prevent losing information about taps
					// check cache and modify value if needed
					// i.e. update stock only
					if (cache.containsKey(newValue.menuItemId)) {
						final ProductCapacity oldValue = cache.get(newValue.menuItemId);
						newValue = newValue.newBuilder()
								.smartTap(oldValue.smartTap)
								.build();
					}

					// If the stock amount is negative and no active taps, just remove it
					if (newValue.stockAmount < 0 && newValue.smartTap == 0) {
						remove(newValue);
					} else {
						put(newValue);
					}
				}
			}

			return this;
		}

		/**
		 * Updates this Builder with data present in newData param,
		 * additionally taps timestamp is also updated
		 *
		 * Note. Method modifies internal state of <code>this</code> instance of Builder
		 */
		public Builder updateTaps(final CapacityData newData) {
			// Taps come from newData, while stock amount, daily reset and attention level are kept
			// from the cached entry. An empty update leaves the tap timestamp unchanged.
			if (newData.hasAnyItems()) {
				updateSmartTapTimestamp(newData.lastSmartTapUpdateTimestamp);

				for (final Map.Entry<UUID, ProductCapacity> entry : newData.data.entrySet()) {
					ProductCapacity newValue = entry.getValue();

					// Special case: to prevent losing information about stock
					// check cache and modify value if needed
					if (cache.containsKey(newValue.menuItemId)) {
						final ProductCapacity oldValue = cache.get(newValue.menuItemId);
						newValue = newValue.newBuilder()
								.amount(oldValue.stockAmount)
								.dailyReset(oldValue.dailyReset)
								.attentionLevel(oldValue.attentionLevel)
								.build();
					}

					// If the stock amount is negative and no active taps, just remove it
					if (newValue.stockAmount < 0 && newValue.smartTap == 0) {
						remove(newValue);
					} else {
						put(newValue);
					}
				}
			}

			return this;
		}
	}
}
