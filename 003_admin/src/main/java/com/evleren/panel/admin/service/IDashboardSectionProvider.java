/*
 * Lets a provider supply dashboard sections for a given root UI; sections order themselves with
 * every LEFT section before any RIGHT one, then by ascending sort order.
 */
package com.evleren.panel.admin.service;

import com.vaadin.ui.CustomComponent;
import com.evleren.panel.admin.AdministrationRootUI;

import java.util.Set;

public interface IDashboardSectionProvider {

	Set<DashboardSection> getDashboardSections(AdministrationRootUI rootUI);

	public static abstract class DashboardSection extends CustomComponent implements Comparable<DashboardSection> {
		private static final long serialVersionUID = -8492679196248773008L;

		public enum Side {
			LEFT, RIGHT
		}

		abstract public Side getSide();

		/**
		 * Equal sides, or a null side on either section, leave only the sort order to decide; LEFT
		 * with order 5 still precedes RIGHT with order 1.
		 */
		@Override
		public int compareTo(DashboardSection other) {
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
