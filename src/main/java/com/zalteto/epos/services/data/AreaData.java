/*
 * Holds one area's contents: its own AreaItem, child items, drawables for a table map, a
 * background image and child table plans. Instances come from Builder.build(), which fills absent
 * lists with empty ones, or from the copy constructor; newBuilder() seeds a builder from an
 * existing instance so a caller can change some fields and build a new one. Lists are passed along
 * by reference at each of these steps rather than copied.
 */
package com.zalteto.epos.services.data;

import com.zalteto.epos.services.data.tablemap.BaseDrawable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class AreaData implements Serializable {
    private final AreaItem area;
    private final List<AreaItem> items;
    private String message;
    private final boolean hasTableMap;
    private final String backgroundImage;
    private final List<BaseDrawable> footages;
    private List<TablePlan> childrenTablePlans;

	private AreaData(final Builder builder) {
        area = builder.area;
        items = builder.items;
        message = builder.message;
        hasTableMap = builder.hasTableMap;
        backgroundImage = builder.backgroundImage;
        footages = builder.footages;
        childrenTablePlans = builder.childrenTablePlans;
	}

    /**
     * Shallow copy: both instances share the same item, drawable and table-plan lists.
     */
    public AreaData(final AreaData another) {
        area = another.area;
        items = another.items;
        message = another.message;
        hasTableMap = another.hasTableMap;
        backgroundImage = another.backgroundImage;
        footages = another.footages;
        childrenTablePlans = another.childrenTablePlans;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

	public String backgroundImage() {
		return backgroundImage;
	}

	public AreaItem area() {
		return area;
	}

	public List<BaseDrawable> drawables() {
		return footages;
	}

	public boolean hasTableMap() {
		return hasTableMap;
	}

	/**
	 * Linear scan using a null-safe comparison; returns the first item whose id matches, or null
	 * when none matches or the list is empty.
	 */
	public AreaItem item(final UUID id) {
		for (final AreaItem item : items()) {
			if (ObjectUtils.equals(id, item.id())) {
				return item;
			}
		}

		return null;
	}

	public List<AreaItem> items() {
		return items;
	}

	public List<TablePlan> childrenTablePlans() {
		return childrenTablePlans;
	}

	public String message() {
		return message;
	}

	public static class Builder {

		private AreaItem area;
		private List<AreaItem> items;
		private String message;
        private boolean hasTableMap;
        private String backgroundImage;
        private List<BaseDrawable> footages;
        private List<TablePlan> childrenTablePlans;

		public Builder() {
		}

		/**
		 * Starts from the template's own list objects, so item() or footage() on this builder add
		 * into lists that the template still reads.
		 */
		private Builder(final AreaData template) {
			area = template.area;
			items = template.items;
			message = template.message;
			hasTableMap = template.hasTableMap;
			backgroundImage = template.backgroundImage;
			footages = template.footages;
			childrenTablePlans = template.childrenTablePlans;
		}

        /**
         * Items and drawables default to mutable lists, but absent child table plans become an
         * immutable empty list.
         */
        public AreaData build() {
            if (items == null) {
                items = new ArrayList<>();
            }

            if (footages == null) {
                footages = new ArrayList<>();
            }

            if (childrenTablePlans == null) {
                childrenTablePlans = Collections.emptyList();
            }

			return new AreaData(this);
        }

        public Builder hasTableMap(final boolean value) {
            hasTableMap = value;
            return this;
        }

        public Builder backgroundImage(final String value) {
            backgroundImage = value;
            return this;
        }

        public Builder area(final AreaItem area) {
            this.area = area;
            return this;
        }

		/**
		 * The list is created lazily on the first add.
		 */
		public Builder footage(final BaseDrawable item) {
            ensureFootageList();

            footages.add(item);
            return this;
		}

		public Builder item(final AreaItem item) {
            ensureItemsList();
			items.add(item);
			return this;
		}

        /**
         * Taken as given; only a null value is replaced, at build time, with an immutable empty
         * list.
         */
        public Builder childrenTablePlans(List<TablePlan> childrenTablePlans) {
            this.childrenTablePlans = childrenTablePlans;
            return this;
        }

        /**
         * Replaces any list built up by item(); later item() calls then add into the list passed
         * here.
         */
        public Builder items(List<AreaItem> items) {
            this.items = items;
            return this;
        }

        public Builder message(final String msg) {
            message = msg;
            return this;
        }

        private void ensureFootageList() {
            if (footages == null) {
                footages = new ArrayList<>();
            }
        }

        private void ensureItemsList() {
            if (items == null) {
                items = new ArrayList<>(12);
            }
        }
	}
}
