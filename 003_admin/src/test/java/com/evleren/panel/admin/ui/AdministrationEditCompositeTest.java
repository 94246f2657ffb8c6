package com.evleren.panel.admin.ui;

import static org.junit.Assert.assertEquals;

import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;

import org.junit.Test;

/**
 * The edit screen keeps the object being edited when a filter hides its row in the list.
 */
public class AdministrationEditCompositeTest {

	@Test
	public void filteringOutTheSelectedRowKeepsTheEditedObject() {
		@SuppressWarnings("serial")
		final AdministrationRootUI ui = new AdministrationRootUI() {
			@Override
			public String __(String key) {
				return key;
			}
		};
		AdministrationEditComposite<UserGroupConfiguration> composite = new AdministrationEditComposite<UserGroupConfiguration>(ui);
		BeanItemContainer<UserGroupConfiguration> container = new BeanItemContainer<UserGroupConfiguration>(UserGroupConfiguration.class);
		UserGroupConfiguration sales = new UserGroupConfiguration("g1", "Sales");
		container.addBean(sales);
		composite.setListContainer(container);
		composite.setListHeaderColumnName("displayName");
		composite.setObject(sales);

		composite.addListFilter(new SimpleStringFilter("displayName", "support", true, false));

		assertEquals(sales, composite.getObject());
	}
}
