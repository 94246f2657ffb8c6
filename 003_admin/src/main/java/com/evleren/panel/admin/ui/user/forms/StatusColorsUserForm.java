/*
 * Builds a section where a user's colour for each configured status can be picked. startup needs
 * the core administration session and throws IllegalStateException if it is missing. It sorts the
 * status descriptors, lays them out two per row in a four-column grid of name label and colour
 * picker, and makes sure the user has a colour entry for every status, creating missing ones from
 * the descriptor's default. Picker changes and the "apply defaults" button write straight into the
 * user's colour entries. Colours are stored as six hex digits without a leading '#'.
 */
package com.evleren.panel.admin.ui.user.forms;

import com.vaadin.shared.ui.colorpicker.Color;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.ColorPicker;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.components.colorpicker.ColorChangeEvent;
import com.vaadin.ui.components.colorpicker.ColorChangeListener;
import com.evleren.panel.admin.session.CoreAdministrationSession;
import com.evleren.panel.admin.session.SessionNotAvailableException;
import com.evleren.panel.admin.user.service.UserFormSection;
import com.evleren.panel.lib.admin.model.UserStatusColorConfig;
import com.evleren.panel.lib.admin.model.UserStatusConfigDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatusColorsUserForm extends UserFormSection
{
	private static final Logger logger = LoggerFactory.getLogger(StatusColorsUserForm.class);
	private static final String APPLY_DEFAULTS_DESCRIPTION_LABEL = "com_evleren_panel_admin_ui_user_UserStatusColorFormSection_ApplyDefaultsDescriptionLabel";
	private static final String APPLY_DEFAULTS_BUTTON = "com_evleren_panel_admin_ui_user_UserStatusColorFormSection_ApplyDefaultsButton";
	private static final String COLOR_PICKER_LABEL = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_ColorPickerLabel";
	private static final String STATUS_COLORS_LABEL = "com_evleren_panel_admin_ui_user_UserPropertiesComposite_UserStatusColorsLabel";

	private CoreAdministrationSession session;

	@Override
	public void startup(ComponentContext context)
	{
		super.startup(context);

		try
		{
			// Without this session no descriptors can be read, so startup stops with an exception
			// instead of building a partial section.
			session = (CoreAdministrationSession) rootUI.getSessionManager().getSession(CoreAdministrationSession.class.getName());
		}
		catch (SessionNotAvailableException e)
		{
			logger.error("Couldn't load the core administration session: ", e);
			throw new IllegalStateException("Couldn't load the core adminstration session", e);
		}

		Label title = new Label(rootUI.__(STATUS_COLORS_LABEL));
		title.addStyleName("h2");
		components.add(title);

		List<UserStatusConfigDescriptor> descriptors = new ArrayList<UserStatusConfigDescriptor>(session.getConfigModel()
				.getUserStatusDescriptors().values());

		Collections.sort(descriptors);

		// Rounds up, because two statuses share a row: 5 descriptors give (5 + 1) / 2 = 3 rows,
		// and 4 give 2.
		int rows = (descriptors.size() + 1) / 2;
		GridLayout gridLayout = new GridLayout(4, rows);
		gridLayout.setSpacing(true);
		gridLayout.setMargin(false);
		components.add(gridLayout);
		UserStatusColorConfig color;
		int col;
		int row;
		// Maps each status identifier to its picker. The apply-defaults listener uses it to reach
		// every picker and entry, and it is final so the anonymous listener can capture it.
		final Map<String, ColorPicker> colorPickers = new HashMap<String, ColorPicker>();

		int count = 0;

		for (UserStatusConfigDescriptor descriptor : descriptors)
		{
			String name = descriptor.getI18nKey() != null ? rootUI.__(descriptor.getI18nKey()) : descriptor.getName();
			String description = descriptor.getDescriptionI18nKey() != null ? rootUI.__(descriptor.getDescriptionI18nKey())
					: descriptor.getDescription();

			color = user.getUserStatusColors().get("identifier", descriptor.getIdentifier());

			if (color == null)
			{
				color = new UserStatusColorConfig(descriptor.getIdentifier(), descriptor.getDefaultColor());
				// Creating the missing entry here means the change listener and the apply-defaults
				// button can always find an entry by identifier later.
				user.addUserStatusColor(color);
			}

			// Even counts use columns 0 and 1, odd counts use columns 2 and 3. For example, count
			// 3 gives column 2, row 1.
			col = (count % 2) == 0 ? 0 : 2;
			row = count / 2;
			Label nameLabel = new Label(name);
			nameLabel.setDescription(description);
			gridLayout.addComponent(nameLabel, col, row);
			gridLayout.setComponentAlignment(nameLabel, Alignment.MIDDLE_LEFT);
			String originalColorString = color.getColor();
			ColorPicker cp = new ColorPicker(rootUI.__(COLOR_PICKER_LABEL) + " '" + name + "'",
					fromHex("#" + originalColorString));
			cp.setDescription(description);
			gridLayout.addComponent(cp, col + 1, row);
			colorPickers.put(descriptor.getIdentifier(), cp);

			cp.addColorChangeListener(new ColorChangeListener()
			{
				private static final long serialVersionUID = -1684327284381077768L;

				@Override
				public void colorChanged(ColorChangeEvent event)
				{
					// The loop's color variable is reassigned on every pass and cannot be
					// captured, so the entry is found again through the captured descriptor's
					// identifier.
					UserStatusColorConfig color = user.getUserStatusColors().get("identifier", descriptor.getIdentifier());
					// The mask drops alpha, toHexString drops leading zeros, "%6s" pads with
					// spaces to six characters, and replace turns those spaces into zeros. For
					// example, pure blue 0x0000FF gives "ff", then "    ff", then "0000ff".
					color.setColor(String.format("%6s", Integer.toHexString(event.getColor().getRGB() & 0x00FFFFFF)).replace(" ", "0"));
				}
			});

			++count;
		}

		Button applyDefaultsButton = new Button(rootUI.__(APPLY_DEFAULTS_BUTTON));
		applyDefaultsButton.setDescription(rootUI.__(APPLY_DEFAULTS_DESCRIPTION_LABEL));
		applyDefaultsButton.addStyleName("link");
		components.add(applyDefaultsButton);
		applyDefaultsButton.addClickListener(new Button.ClickListener()
		{
			private static final long serialVersionUID = 1L;

			@Override
			public void buttonClick(Button.ClickEvent event)
			{
				for (Map.Entry<String, ColorPicker> colorPicker : colorPickers.entrySet())
				{
					// Defaults are read from the session's model at click time, not from the
					// descriptors captured during startup. Both the picker and the user's entry
					// are reset.
					UserStatusConfigDescriptor descriptor = session.getConfigModel().getUserStatusDescriptors()
							.get("identifier", colorPicker.getKey());
					colorPicker.getValue().setColor(fromHex("#" + descriptor.getDefaultColor()));

					UserStatusColorConfig color = user.getUserStatusColors().get("identifier", colorPicker.getKey());
					color.setColor(descriptor.getDefaultColor());
				}
			}
		});
	}

	/**
	 * Integer.decode reads the '#' prefix as hexadecimal and throws NumberFormatException on a
	 * malformed string.
	 */
	private Color fromHex(String hex)
	{
		return new Color(Integer.decode(hex));
	}

	@Override
	public void shutdown(ComponentContext context)
	{
		super.shutdown(context);
	}

	@Override
	public int getSortOrder()
	{
		return 200;
	}
}
