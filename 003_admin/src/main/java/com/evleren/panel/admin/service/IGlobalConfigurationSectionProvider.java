/*
 * Lets a provider supply global configuration sections for a given root UI; every LEFT section
 * sorts before any RIGHT one, and within a side the lower sort order comes first.
 */
package com.evleren.panel.admin.service;

import com.vaadin.ui.CustomComponent;
import com.evleren.panel.admin.AdministrationRootUI;

import java.util.Set;

public interface IGlobalConfigurationSectionProvider {

	Set<GlobalConfigurationSection> getGlobalConfigurationSections(AdministrationRootUI rootUI);

	public static abstract class GlobalConfigurationSection extends CustomComponent implements Comparable<GlobalConfigurationSection> {
		private static final long serialVersionUID = -8492679196248773007L;

		public enum Side {
			LEFT, RIGHT
		}

		abstract public Side getSide();

		/**
		 * Equal sides, or a null side, fall through to the sort order, so orders 3 and 1 sort as
		 * 1, 3; equal orders compare as 0, and a sorted set then keeps only one of the two
		 * sections.
		 */
		@Override
		public int compareTo(GlobalConfigurationSection other) {
			if (getSide() == Side.LEFT && other.getSide() == Side.RIGHT) {
				return -1;
			} else if (getSide() == Side.RIGHT && other.getSide() == Side.LEFT) {
				return 1;
			}
			if (getSortOrder() < other.getSortOrder()) {
				return -1;
			} else {
				if (getSortOrder() > other.getSortOrder()) {
					return 1;
				}
				return 0;
			}
		}

		abstract public int getSortOrder();
	}
}
