/*
 * Builds the admin profile section for editing a user's contact. It has first and last name text
 * fields plus token fields for email addresses and phone numbers, all backed by one working
 * contact object. startup loads or creates that contact and attaches listeners that change it
 * directly; clicking a token opens a small window that edits or removes that token's object in
 * place. Nothing is sent while the user edits: postCommit wraps the user and the accumulated
 * contact in an update request for the active core server. startup must run first, since it
 * assigns the contact and every field used later.
 */
package com.evleren.panel.admin.contact.user;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.ui.Button;
import com.vaadin.ui.Form;
import com.vaadin.ui.Label;
import com.vaadin.ui.Layout;
import com.vaadin.ui.Notification;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.admin.user.service.UserFormSection;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.contact.ContactUtils;
import com.evleren.panel.lib.contact.model.Contact;
import com.evleren.panel.lib.contact.model.EmailAddress;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.contact.request.UpdateUserContactRequest;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;

import org.osgi.service.component.ComponentContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.vaadin.tokenfield.TokenField;

/**
 * Acts as a commit handler, so the section's only save point is the postCommit callback.
 */
public class UserFormProfile extends UserFormSection implements FieldGroup.CommitHandler {
	private static final long	serialVersionUID							= 7724842703177792006L;

	private static final Logger	logger										= LoggerFactory
																					.getLogger(UserFormProfile.class);

	private static final String	I18N_KEY_PROFILE_PHONE_NUMBERS				= "com.evleren.panel.admin.contact.user.UserFormProfile.phone_numbers";
	private static final String	I18N_KEY_EMAIL_ADDRESS_DEFAULT_TYPE			= "com.evleren.panel.admin.contact.user.UserFormProfile.email_address.default_type";
	private static final String	I18N_KEY_EMAIL_ADDRESSES					= "com.evleren.panel.admin.contact.user.UserFormProfile.email_addresses";
	private static final String	I18N_KEY_PHONE_NUMBERS_DEFAULT_TYPE			= "com.evleren.panel.admin.contact.user.UserFormProfile.phone_numbers.default_type";
	private static final String	I18N_KEY_LAST_NAME_LABEL					= "com_evleren_panel_admin_contact_user_UserFormProfile_lastNameLabel";
	private static final String	I18N_KEY_FIRST_NAME_LABEL					= "com_evleren_panel_admin_contact_user_UserFormProfile_firstNameLabel";
	private static final String	I18N_KEY_TITLE								= "com_evleren_panel_admin_contact_user_UserFormProfile_title";
	private static final String	I18N_KEY_EMAIL_ADDRESS						= "com_evleren_panel_admin_contact_user_UserFormProfile_email_address";
	private static final String	I18N_KEY_EMAIL_TYPE							= "com_evleren_panel_admin_contact_user_UserFormProfile_email_type";
	private static final String	I18N_KEY_EMAIL_EDIT							= "com_evleren_panel_admin_contact_user_UserFormProfile_email_edit";
	private static final String	I18N_KEY_EMAIL_SAVE							= "com_evleren_panel_admin_contact_user_UserFormProfile_email_save";
	private static final String	I18N_KEY_EMAIL_DELETE						= "com_evleren_panel_admin_contact_user_UserFormProfile_email_delete";
	private static final String	I18N_KEY_PHONE_NUMBER						= "com_evleren_panel_admin_contact_user_UserFormProfile_phone_number";
	private static final String	I18N_KEY_PHONE_TYPE							= "com_evleren_panel_admin_contact_user_UserFormProfile_phone_type";
	private static final String	I18N_KEY_PHONE_EDIT							= "com_evleren_panel_admin_contact_user_UserFormProfile_phone_edit";
	private static final String	I18N_KEY_PHONE_SAVE							= "com_evleren_panel_admin_contact_user_UserFormProfile_phone_save";
	private static final String	I18N_KEY_PHONE_DELETE						= "com_evleren_panel_admin_contact_user_UserFormProfile_phone_delete";
	private static final String	I18N_KEY_PHONE_NUMBERS_TOKEN_DESCRIPTION	= "com.evleren.panel.admin.contact.user.UserFormProfile.phone_numbers.token.description";
	private static final String	I18N_KEY_EMAIL_ADDRESSES_TOKEN_DESCRIPTION	= "com.evleren.panel.admin.contact.user.UserFormProfile.email_addresses.token.description";

	private TextField			firstNameField;
	private TextField			lastNameField;
	private UpdatableTokenField	emailsTokenField;
	private UpdatableTokenField	phonesTokenField;

	/**
	 * Working contact shared by the name listeners, both token fields and the edit windows. It is
	 * changed in place and sent whole in postCommit.
	 */
	private Contact				contact;

	@Override
	public void startup(ComponentContext componentContext) {
		super.startup(componentContext);

		// user and rootUI come from UserFormSection.
		contact = ContactUtils.loadUserContact(user);
		// A null result means the user has no stored contact. An empty Contact is created so the
		// listeners and prefill loops below always have an object to work on.
		if (contact == null) {
			logger.debug("No contact found for user: {}", user);

			contact = new Contact();
		}
		else {
			// Work on a copy of the loaded contact.
			contact = contact.copy();

			logger.debug("Found user: {}", user);
		}

		Label titleLabel = new Label(rootUI.__(I18N_KEY_TITLE));
		titleLabel.addStyleName("h2");
		components.add(titleLabel);

		firstNameField = new TextField();
		firstNameField.setCaption(rootUI.__(I18N_KEY_FIRST_NAME_LABEL));
		// A null name is shown as an empty string, so the field never holds null and the
		// listener's getValue().toString() always has a value to convert.
		firstNameField.setValue(contact.getFirstName() == null ? "" : contact.getFirstName());
		logger.debug("Setting first name to {}", contact.getFirstName());
		firstNameField.addValueChangeListener(new Property.ValueChangeListener() {
			private static final long	serialVersionUID	= 2638752155913367327L;

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				// Each value change is copied into the contact straight away, with no buffering,
				// so the contact already matches the field when postCommit sends it.
				contact.setFirstName(firstNameField.getValue().toString());
			}
		});
		components.add(firstNameField);

		lastNameField = new TextField();
		lastNameField.setCaption(rootUI.__(I18N_KEY_LAST_NAME_LABEL));
		lastNameField.setValue(contact.getLastName() == null ? "" : contact.getLastName());
		lastNameField.addValueChangeListener(new Property.ValueChangeListener() {
			private static final long	serialVersionUID	= 6706214622420738187L;

			@Override
			public void valueChange(Property.ValueChangeEvent event) {
				contact.setLastName(lastNameField.getValue().toString());
			}
		});
		components.add(lastNameField);

		// Emails
		emailsTokenField = new UpdatableTokenField(new VerticalLayout()) {
			private static final long	serialVersionUID	= -4439955448382129154L;

			// tokenId is the raw typed text. It is wrapped in an EmailAddress with the localized
			// default type and added to the contact. The object, not the string, is passed to
			// super, so it becomes the token id; onTokenClick and configureTokenButton depend on
			// this for their casts.
			protected void onTokenInput(Object tokenId) {
				EmailAddress tokenAddress = new EmailAddress(tokenId.toString(),
						rootUI.__(I18N_KEY_EMAIL_ADDRESS_DEFAULT_TYPE));

				contact.addEmailAddress(tokenAddress);

				super.onTokenInput(tokenAddress);
			};

			protected void onTokenClick(Object tokenId) {
				// The cast holds because every token here is an EmailAddress, added either by
				// onTokenInput or by the prefill loop. The window edits that same instance.
				rootUI.addWindow(new EmailEditWindow((EmailAddress) tokenId));
			};

			@Override
			protected void configureTokenButton(Object tokenId, Button button) {
				super.configureTokenButton(tokenId, button);
				final EmailAddress tokenAddress = (EmailAddress) tokenId;
				button.setCaption(new StringBuilder().append(tokenAddress.getAddress()).append(" (")
						.append(tokenAddress.getType()).append(")").toString());
				button.setDescription(rootUI.__(I18N_KEY_EMAIL_ADDRESSES_TOKEN_DESCRIPTION));
			}
		};
		emailsTokenField.addStyleName("tokentextfield");
		emailsTokenField.setWidth("100%");
		emailsTokenField.setInputWidth("150px");
		// Allowing new tokens lets free text entered in the box become a token, which is the path
		// into onTokenInput.
		emailsTokenField.setNewTokensAllowed(true);
		emailsTokenField.setTokenInsertPosition(TokenField.InsertPosition.AFTER);
		emailsTokenField.setCaption(rootUI.__(I18N_KEY_EMAIL_ADDRESSES));

		// Prefill emails
		for (EmailAddress emailAddress : contact.getEmailAddresses()) {
			emailsTokenField.addToken(emailAddress);
		}
		components.add(emailsTokenField);

		// Phones
		phonesTokenField = new UpdatableTokenField(new VerticalLayout()) {
			private static final long	serialVersionUID	= 5932709689688953319L;

			// Same pattern as the email field: wrap the typed text in a PhoneNumber with the
			// default type, record it in the contact, and use the object as the token id.
			protected void onTokenInput(Object tokenId) {
				PhoneNumber tokenNumber = new PhoneNumber(tokenId.toString(),
						rootUI.__(I18N_KEY_PHONE_NUMBERS_DEFAULT_TYPE));
				contact.addPhoneNumber(tokenNumber);

				super.onTokenInput(tokenNumber);
			};

			protected void onTokenClick(Object tokenId) {
				// Every phone token is a PhoneNumber instance, so the cast holds.
				rootUI.addWindow(new PhoneEditWindow((PhoneNumber) tokenId));
			};

			@Override
			protected void configureTokenButton(Object tokenId, Button button) {
				super.configureTokenButton(tokenId, button);
				final PhoneNumber tokenNumber = (PhoneNumber) tokenId;
				// Caption is "number (type)", for example "123 (T)".
				button.setCaption(new StringBuilder().append(tokenNumber.getNumber()).append(" (")
						.append(tokenNumber.getType()).append(")").toString());
				button.setDescription(rootUI.__(I18N_KEY_PHONE_NUMBERS_TOKEN_DESCRIPTION));
			}
		};
		phonesTokenField.addStyleName("tokentextfield");
		phonesTokenField.setWidth("100%");
		phonesTokenField.setInputWidth("150px");
		phonesTokenField.setNewTokensAllowed(true);
		phonesTokenField.setTokenInsertPosition(TokenField.InsertPosition.AFTER);
		phonesTokenField.setCaption(rootUI.__(I18N_KEY_PROFILE_PHONE_NUMBERS));

		// Prefill phones
		for (PhoneNumber phoneNumber : contact.getPhoneNumbers()) {
			phonesTokenField.addToken(phoneNumber);
		}
		components.add(phonesTokenField);
	}

	@Override
	public void shutdown(ComponentContext componentContext) {
		// No extra cleanup; the fields and contact are released along with this section.
		super.shutdown(componentContext);
	}

	/**
	 * No checks run before the commit. All saving happens in postCommit.
	 */
	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
		// The request carries the whole working contact, so additions, edits and removals made
		// since startup are all sent together.
		UpdateUserContactRequest updateRequest = new UpdateUserContactRequest(
				user, contact);

		// The destination name ends with the active core server's id, which is read at commit
		// time. The callback reports the outcome asynchronously, so postCommit returns before the
		// save completes.
		rootUI.getModule(CommunicationModule.class).send("com.evleren.panel.server.core.contact.request-"
				+ rootUI.getActiveCoreServer().getId(), updateRequest, new RequestClient.Callback() {

			@Override
			public void onSuccess(final Reply reply) {
				// A non-null reply message is shown as a warning. A reply without a message gives
				// no feedback.
				if (reply.getMessage() != null) {
					// UI changes from the callback go through rootUI.access so that they run under
					// the UI's session lock.
					rootUI.access(new Runnable() {
						@Override
						public void run() {
							Notification.show(reply.getMessage(),
									Notification.Type.WARNING_MESSAGE);
						}
					});
				}
			}

			@Override
			public void onException(final Exception exception) {
				// The error is both logged and shown in an error dialog; the working contact keeps
				// its edits.
				rootUI.access(new Runnable() {
					@Override
					public void run() {
						logger.error("Exception saving contact settings: ",
								exception);

						rootUI.openErrorDialog(
								"There was a problem saving the user's profile: "
										+ exception.getMessage(), exception);
					}
				});
			}
		});
	}

	@Override
	public int getSortOrder() {
		// Fixed position of this section among the user form sections.
		return 10;
	}

	/**
	 * Token field whose token buttons can be refreshed after a token changed,
	 * and whose style names also reach the input box.
	 */
	private class UpdatableTokenField extends TokenField {
		private static final long	serialVersionUID	= 1337788317091990997L;

		public UpdatableTokenField(Layout layout) {
			super(layout);
		}

		public void reconfigureTokenButton(Object tokenId) {
			// buttons maps each token id to its button. Re-running configureTokenButton rebuilds
			// the caption from the current state of the token object after it was edited in place.
			configureTokenButton(tokenId, buttons.get(tokenId));
		}

		@Override
		public void addStyleName(String style) {
			super.addStyleName(style);
			// cb is the token field's input box. Applying the style there as well lets the
			// "tokentextfield" style set in startup reach the input, not only the outer component.
			cb.addStyleName(style);
		}
	}

	private class EmailEditWindow extends Window {
		private static final long	serialVersionUID	= 2016359377935401281L;
		private final VerticalLayout	rootLayout;
		private final TextField		addressField;
		private final TextField		typeField;

		/**
		 * Edits one email token. Delete removes the address from both the contact and the token
		 * field; Save writes the two field values back into the same object. Both buttons close
		 * the window. Closing it any other way leaves the address unchanged, since only Save
		 * writes the values.
		 */
		public EmailEditWindow(final EmailAddress email) {
			setCaption(rootUI.__(I18N_KEY_EMAIL_EDIT));

			rootLayout = new VerticalLayout();
			rootLayout.setSizeUndefined();

			setContent(rootLayout);

			Form form = new Form();
			rootLayout.addComponent(form);

			addressField = new TextField(rootUI.__(I18N_KEY_EMAIL_ADDRESS));
			addressField.setValue(email.getAddress());
			// Each field serves as its own property id in the form.
			form.addField(addressField, addressField);

			typeField = new TextField(rootUI.__(I18N_KEY_EMAIL_TYPE));
			typeField.setValue(email.getType());
			form.addField(typeField, typeField);

			Button removeButton = new Button(rootUI.__(I18N_KEY_EMAIL_DELETE));
			removeButton.addClickListener(new Button.ClickListener() {
				private static final long	serialVersionUID	= 7486093553124135233L;

				@Override
				public void buttonClick(Button.ClickEvent clickevent) {
					// The address is removed from the contact first, so postCommit no longer sends
					// it, and then from the token field.
					contact.removeEmailAddress(email);
					emailsTokenField.removeToken(email);
					rootUI.removeWindow(EmailEditWindow.this);
				}
			});
			form.getFooter().addComponent(removeButton);

			Button saveButton = new Button(rootUI.__(I18N_KEY_EMAIL_SAVE));
			saveButton.addClickListener(new Button.ClickListener() {
				private static final long	serialVersionUID	= 7486093553124135233L;

				@Override
				public void buttonClick(Button.ClickEvent clickevent) {
					// The EmailAddress is updated in place and is the same instance held by the
					// contact, so nothing has to be added again; only the button caption needs
					// refreshing.
					email.setAddress(addressField.getValue().toString());

					email.setType(typeField.getValue().toString());

					emailsTokenField.reconfigureTokenButton(email);
					rootUI.removeWindow(EmailEditWindow.this);
				}
			});
			form.getFooter().addComponent(saveButton);

			this.setWidth("300px");

			// Width is fixed at 300px and the window opens centred over the UI.
			this.center();
		}
	}

	private class PhoneEditWindow extends Window {
		private static final long	serialVersionUID	= 2016359377935401281L;
		private final VerticalLayout	rootLayout;
		private final TextField		numberField;
		private final TextField		typeField;

		/**
		 * Phone counterpart of EmailEditWindow, with the same delete, save and close behaviour
		 * applied to one PhoneNumber.
		 */
		public PhoneEditWindow(final PhoneNumber phone) {
			setCaption(rootUI.__(I18N_KEY_PHONE_EDIT));

			rootLayout = new VerticalLayout();
			rootLayout.setSizeUndefined();

			setContent(rootLayout);

			Form form = new Form();
			rootLayout.addComponent(form);

			numberField = new TextField(rootUI.__(I18N_KEY_PHONE_NUMBER));
			numberField.setValue(phone.getNumber());
			form.addField(numberField, numberField);

			typeField = new TextField(rootUI.__(I18N_KEY_PHONE_TYPE));
			typeField.setValue(phone.getType());
			form.addField(typeField, typeField);
			
			Button removeButton = new Button(rootUI.__(I18N_KEY_PHONE_DELETE));
			removeButton.addClickListener(new Button.ClickListener() {
				private static final long	serialVersionUID	= 7486093553124135233L;

				@Override
				public void buttonClick(Button.ClickEvent clickevent) {
					// The number is removed from the contact first so postCommit no longer sends
					// it, then from the token field.
					contact.removePhoneNumber(phone);
					phonesTokenField.removeToken(phone);
					rootUI.removeWindow(PhoneEditWindow.this);
				}
			});
			form.getFooter().addComponent(removeButton);

			Button saveButton = new Button(rootUI.__(I18N_KEY_PHONE_SAVE));
			saveButton.addClickListener(new Button.ClickListener() {
				private static final long	serialVersionUID	= 7486093553124135233L;

				@Override
				public void buttonClick(Button.ClickEvent clickevent) {
					// Updates the PhoneNumber held by the contact in place; the token button
					// caption is then rebuilt to show the new number and type.
					phone.setNumber(numberField.getValue().toString());

					phone.setType(typeField.getValue().toString());

					phonesTokenField.reconfigureTokenButton(phone);
					rootUI.removeWindow(PhoneEditWindow.this);
				}
			});
			form.getFooter().addComponent(saveButton);

			this.setWidth("300px");

			this.center();
		}
	}
}
