package com.evleren.panel.lib.vaadin;

import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.MouseEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.shared.MouseEventDetails;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.Table;
import com.vaadin.ui.UI;
import com.vaadin.ui.Window;
import com.evleren.panel.vaadin.ui.CallComponent;
import com.evleren.panel.vaadin.ui.DragAndDropComponent;
import com.evleren.panel.vaadin.ui.UserComponent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Utilities {

	public static Object getDataFromDragAndDropEvent(DragAndDropEvent event) {

		Object data = null;

		// The source component is tested first, so a DragAndDropComponent source wins even when
		// its transferable is also one of the types checked below.
		if (event.getTransferable().getSourceComponent() instanceof DragAndDropComponent) {

			// Get item from drag and drop component
			data = ((DragAndDropComponent) event.getTransferable().getSourceComponent()).getDragObject();

		} else if (event.getTransferable() instanceof DataBoundTransferable) {

			// Get item from table drop
			data = ((DataBoundTransferable) event.getTransferable()).getItemId();

		} else if (event.getTransferable() instanceof UserComponent.UserComponentTransferable) {

			// Get item from users transferable
			data = ((UserComponent.UserComponentTransferable) event.getTransferable()).getObject();

		} else if (event.getTransferable() instanceof CallComponent.CallComponentTransferable) {

			// Get item from calls transferable
			data = ((CallComponent.CallComponentTransferable) event.getTransferable()).getObject();

		} else {
			// An unknown transferable type fails here instead of returning null, so callers get
			// null only when one of the getters above returns it.
			throw new IllegalArgumentException("Drop type not known");
		}

		return data;
	}

	/**
	 * Each visible column adds "id|collapsed|width:" in visible order. For example, column a (not
	 * collapsed, width 100) and column b (collapsed, width 50) give "a|false|100:b|true|50:", and
	 * a table with no visible columns gives "".
	 */
	public static String generateTableConfiguration(Table table) {

		String configString = "";

		// The trailing ":" after the last column adds no empty entry on parsing, because
		// String.split drops trailing empty strings.
		for (Object propId : table.getVisibleColumns()) {
			
			configString += propId.toString() + "|";
			configString += Boolean.toString(table.isColumnCollapsed(propId)) + "|";
			configString += Integer.toString(table.getColumnWidth(propId));
			configString += ":";
		}

		return configString;
	}

	public static void parseTableConfiguration(String config, Table table) {

		// Parse the table configuration data
		String[] cols = config.split(":");
		List<String> columnKeys = new ArrayList<String>();
		List<Boolean> columnVisibleFlags = new ArrayList<Boolean>();
		List<Integer> columnWidths = new ArrayList<Integer>();

		for (String col : cols) {
			String[] data = col.split("\\|");
			// A saved column is kept only if the table still shows it; the saved id is a String,
			// so it matches only a property id equal to that string.
			if (Arrays.asList(table.getVisibleColumns()).contains(data[0])) {
				columnKeys.add(data[0]);
				columnVisibleFlags.add(Boolean.parseBoolean(data[1]));
				columnWidths.add(Integer.parseInt(data[2]));
			}
		}

		// Add new table columns
		for (Object tableCol : table.getVisibleColumns()) {
			// Visible columns missing from the config are appended after the saved ones in their
			// current order, with no saved width or flag.
			if (!columnKeys.contains(tableCol)) {
				columnKeys.add((String)tableCol);
			}
		}

		// Set table columns
		table.setVisibleColumns(columnKeys.toArray());

		// Set table column properties
		for (int i = 0; i < columnKeys.size(); i++) {

			// Matched saved columns come first in columnKeys, so indexes below columnWidths.size()
			// line up with their saved values, and appended columns keep their current settings.
			// For example, config "b|true|80:a|false|120:" with visible [a, b, c] gives order [b,
			// a, c], b collapsed at 80, a at 120, and c untouched.
			if (i < columnWidths.size()) {
				table.setColumnWidth(columnKeys.get(i), columnWidths.get(i));
				// The stored flag was written from isColumnCollapsed, so it is applied back as the
				// collapsed state.
				table.setColumnCollapsed(columnKeys.get(i), columnVisibleFlags.get(i));
			}
		}
	}

	public static HorizontalLayout getInfoFooter(final UI ui, String provider, String websiteUrl, String name, String version, String copyright, final Window eulaWindow, String providerPrefix) {

		HorizontalLayout layout = new HorizontalLayout();
		layout.setSizeUndefined();
		layout.setSpacing(false);
		layout.setMargin(false);
		
		// Every "[%provider%]" in the prefix is replaced by the provider; without it the provider
		// is appended after a space, so "Made by" and "X" give "Made by X".
		if (providerPrefix.contains("[%provider%]")) {
			providerPrefix = providerPrefix.replace("[%provider%]", provider);
			
		} else {
			providerPrefix += " " + provider;
		}

		String label1Contents = "";

		// With a website URL, the name becomes a link that opens in a new tab. Either way the text
		// reads like "Made by X App (v1.2)" followed by a non-breaking space.
		if (websiteUrl != null && !websiteUrl.isEmpty()) {
			label1Contents = providerPrefix + " <a href=\"" + websiteUrl + "\" target=\"_blank\">" + name + "</a> (v" + version + ")&nbsp;";

		} else {
			label1Contents = providerPrefix + " " + name + " (v" + version + ")&nbsp;";
		}

		Label label1 = new Label(label1Contents, ContentMode.HTML);
		label1.setSizeUndefined();
		layout.addComponent(label1);
		layout.setComponentAlignment(label1, Alignment.MIDDLE_LEFT);

		Button eulaLink = new Button("EULA");
		eulaLink.setStyleName("link");
		eulaLink.setSizeUndefined();
		layout.addComponent(eulaLink);
		layout.setComponentAlignment(eulaLink, Alignment.MIDDLE_LEFT);

		// Each click adds the same eulaWindow instance passed in to the UI.
		eulaLink.addClickListener(new Button.ClickListener() {
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event) {
				ui.addWindow(eulaWindow);
			}
		});

		Label label2 = new Label("&nbsp;" + copyright, ContentMode.HTML);
		label2.setSizeUndefined();
		layout.addComponent(label2);
		layout.setComponentAlignment(label2, Alignment.MIDDLE_LEFT);

		return layout;
	}
	
	/**
	 * Client and relative coordinates are copied into new details, the button is always reported
	 * as LEFT, and the clicked component becomes the event source.
	 */
	public static MouseEvents.ClickEvent convertButtonClickEventToMouseClickEvent(Button.ClickEvent event) {
		MouseEventDetails details = new MouseEventDetails();
		details.setClientX(event.getClientX());
		details.setClientY(event.getClientY());
		details.setRelativeX(event.getRelativeX());
		details.setRelativeY(event.getRelativeY());
		details.setButton(MouseEventDetails.MouseButton.LEFT);
		
		return new MouseEvents.ClickEvent(event.getComponent(), details);
	}
}
