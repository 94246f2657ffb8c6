/*
 * Tests AdministrationEditComposite, which puts a list on the left of a split panel and an edit
 * form with its buttons on the right. The first test filters out the selected row and expects the
 * edited object to stay. The second test makes the form's commit fail and expects one window to
 * open after the save click. In both tests the UI returns each translation key unchanged, so no
 * message bundle is needed.
 */
package com.evleren.panel.admin.ui;

import static org.junit.Assert.assertEquals;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItemContainer;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.HorizontalSplitPanel;
import com.vaadin.ui.Panel;
import com.vaadin.ui.VerticalLayout;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.model.UserGroupConfiguration;
import com.evleren.panel.lib.vaadin.ValidatingForm;

import org.junit.Test;

/**
 * The edit screen keeps the object being edited when a filter hides its row in the list, and shows
 * a save that failed.
 */
public class AdministrationEditCompositeTest {

	@Test
	public void filteringOutTheSelectedRowKeepsTheEditedObject() {
		@SuppressWarnings("serial")
		final AdministrationRootUI ui = new AdministrationRootUI() {
			// Returning the key lets captions be built without loaded translations.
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
		// The object is selected as a row of the container before any filter exists.
		composite.setObject(sales);

		// Arguments: the property, the text, ignoreCase true, and onlyMatchPrefix false. "Sales"
		// does not contain "support", so the selected row is hidden.
		composite.addListFilter(new SimpleStringFilter("displayName", "support", true, false));

		assertEquals(sales, composite.getObject());
	}

	@SuppressWarnings("serial")
	@Test
	public void aSaveThatASectionFailsIsShown() {
		final AdministrationRootUI ui = new AdministrationRootUI() {
			@Override
			public String __(String key) {
				return key;
			}
		};
		AdministrationEditComposite<UserGroupConfiguration> composite = new AdministrationEditComposite<UserGroupConfiguration>(ui);
		// Walks the layout: the split panel's second component is a VerticalLayout holding a Panel
		// with the ValidatingForm at index 0 and a button row at index 1. Any change to that
		// layout breaks these casts.
		VerticalLayout right = (VerticalLayout) ((HorizontalSplitPanel) composite.iterator().next()).getSecondComponent();
		((ValidatingForm) ((Panel) right.getComponent(0)).getContent()).getFieldGroup().addCommitHandler(new FieldGroup.CommitHandler() {
			public void preCommit(FieldGroup.CommitEvent commitEvent) {
			}

			public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
				// Throwing from postCommit makes the field group's commit fail, just as a failing
				// form section would.
				throw new FieldGroup.CommitException("Couldn't save user group");
			}
		});

		((Button) ((HorizontalLayout) right.getComponent(1)).getComponent(0)).click();

		// Exactly one window is expected: the one that reports the failed save.
		assertEquals(1, ui.getWindows().size());
	}
}
