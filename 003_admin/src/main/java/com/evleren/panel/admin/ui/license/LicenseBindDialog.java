/*
 * Modal window that prepares a LicenseBindRequest for one serial, prefilled with the bind name and
 * e-mail from the activation reply. If either value is missing, it shows a validating form whose
 * fields write into that request. Otherwise it only displays the existing values. Apply commits
 * the form, and the commit handler then sends the request over the request connection. The reply
 * callbacks either close the window or open an error dialog through app.access. Cancel removes the
 * window without sending anything.
 */
package com.evleren.panel.admin.ui.license;

import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.data.util.BeanItem;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.GridLayout;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.TextField;
import com.vaadin.ui.VerticalLayout;
import com.vaadin.ui.Window;
import com.evleren.panel.admin.AdministrationRootUI;
import com.evleren.panel.lib.admin.request.license.LicenseActivationReply;
import com.evleren.panel.lib.admin.request.license.LicenseBindRequest;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.vaadin.ValidatingForm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseBindDialog extends Window {
	
	private static final String I18N_KEY_TITLE = "com_evleren_panel_admin_ui_license_LicenseBindDialog_ActivateLicenseLabel";
	
	private static final String I18N_KEY_NAME_LABEL = "com_evleren_panel_admin_ui_license_LicenseBindDialog_NameLabel";
	private static final String I18N_KEY_NAME_DESC = "com_evleren_panel_admin_ui_license_LicenseBindDialog_NameDescriptionLabel";
	private static final String I18N_KEY_NAME_REQUIRED_ERROR = "com_evleren_panel_admin_ui_license_LicenseBindDialog_NameRequiredMessage";
	
	private static final String I18N_KEY_EMAIL_LABEL = "com_evleren_panel_admin_ui_license_LicenseBindDialog_EmailLabel";
	private static final String I18N_KEY_EMAIL_DESC = "com_evleren_panel_admin_ui_license_LicenseBindDialog_EmailDescriptionLabel";
	private static final String I18N_KEY_EMAIL_REQUIRED_ERROR = "com_evleren_panel_admin_ui_license_LicenseBindDialog_EmailRequiredMessage";
	
	private static final String I18N_KEY_CANCEL_LABEL = "com_evleren_panel_admin_ui_license_LicenseBindDialog_CancelLabel";
	private static final String I18N_KEY_APPLY_LABEL = "com_evleren_panel_admin_ui_license_LicenseBindDialog_ApplyLabel";

	private static final long serialVersionUID = 1L;
	
	private static final String FIELD_WIDTH = "200px";
	
	private static Logger logger = LoggerFactory.getLogger(LicenseBindDialog.class);
	
	public LicenseBindDialog(final AdministrationRootUI app, String serial, LicenseActivationReply reply) {
		super(app.__(I18N_KEY_TITLE));
		// This one request bean is shared by the field group and the send callback, so the values
		// typed into the form are the ones sent. Null reply values become "", so name and e-mail
		// are never null before editing.
		final LicenseBindRequest request = new LicenseBindRequest(app.getActiveCoreServer(), serial);
		request.setName((reply.getBindName() != null) ? reply.getBindName() : "");
		request.setEmail((reply.getBindEmail() != null) ? reply.getBindEmail() : "");
		setModal(true);
		center();
	
		VerticalLayout rootLayout = new VerticalLayout();
		rootLayout.setMargin(true);
		rootLayout.setSizeUndefined();
		
		// The form is only shown when the license is not yet bound to a name and e-mail
		final boolean licInfoNeeded = reply.getBindName() == null || reply.getBindEmail() == null;

		ValidatingForm form = new ValidatingForm();
		final FieldGroup fieldGroup = new FieldGroup();
		// Wrapping the request in a BeanItem lets each bound field write straight into the
		// matching bean property when the group commits.
		fieldGroup.setItemDataSource(new BeanItem(request));
		form.setFieldGroup(fieldGroup);
		fieldGroup.addCommitHandler(new FieldGroup.CommitHandler() {

			private static final long serialVersionUID = -2657943428317732495L;

			@Override
			public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
				// postCommit runs only after commit has validated the fields and written them into
				// request. The send is asynchronous, and the UI work in both callbacks is routed
				// through app.access rather than done directly on the callback thread.
				app.getCommunicationService().getRequestConnection().send("com.evleren.panel.license.acivate.request", request, new RequestClient.Callback() {
					@Override
					public void onSuccess(Reply reply) {
						app.access(new Runnable() {
							@Override
							public void run() {
								LicenseBindDialog.this.close();
							}
						});
					}
					@Override
					public void onException(final Exception exception) {
						app.access(new Runnable() {
							@Override
							public void run() {
								// The exception is logged and also passed to the error dialog, so
								// the user sees the failure while the full trace stays in the log.
								logger.error("Exception sending license bind request: ", exception);
								app.openErrorDialog("There was a problem binding the license to this server", exception);
							}
						});
					}
				});
			}

			@Override
			public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
			}
		});

		if(licInfoNeeded) {
			rootLayout.addComponent(form);
			rootLayout.setExpandRatio(form, 1);
			TextField field;
			
			// The required flag makes commit fail while this field is empty, and the localized
			// required error is shown for it. The same rule applies to the name field below.
			field = new TextField();
			field.setCaption(app.__(I18N_KEY_EMAIL_LABEL));
			field.setDescription(app.__(I18N_KEY_EMAIL_DESC));
			field.setRequired(true);
			field.setRequiredError(app.__(I18N_KEY_EMAIL_REQUIRED_ERROR));
			field.setWidth(FIELD_WIDTH);
			form.addComponent(field);
			// The property id "email" must match a bean property of LicenseBindRequest, or binding
			// fails. The same holds for "name" below.
			fieldGroup.bind(field, "email");
	
			field = new TextField();
			field.setCaption(app.__(I18N_KEY_NAME_LABEL));
			field.setDescription(app.__(I18N_KEY_NAME_DESC));
			field.setRequired(true);
			field.setRequiredError(app.__(I18N_KEY_NAME_REQUIRED_ERROR));
			field.setWidth(FIELD_WIDTH);
			form.addComponent(field);
			fieldGroup.bind(field, "name");	
		} else {
			// 2x2 grid: column 0 holds the right-aligned captions and column 1 the bound values,
			// with name in row 0 and e-mail in row 1.
			GridLayout serverLayout = new GridLayout();
			serverLayout.setSpacing(true);
			serverLayout.setMargin(true);
			serverLayout.setColumns(2);
			serverLayout.setRows(2);
			rootLayout.addComponent(serverLayout);
			rootLayout.setExpandRatio(serverLayout, 1);
			Label label;
			
			label = new Label(app.__(I18N_KEY_NAME_LABEL));
			serverLayout.addComponent(label, 0, 0);
			serverLayout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);

			// Both reply values are non-null in this branch, because licInfoNeeded is false.
			label = new Label(reply.getBindName());
			serverLayout.addComponent(label, 1, 0);
			
			label = new Label(app.__(I18N_KEY_EMAIL_LABEL));
			serverLayout.addComponent(label, 0, 1);
			serverLayout.setComponentAlignment(label, Alignment.MIDDLE_RIGHT);

			label = new Label(reply.getBindEmail());
			serverLayout.addComponent(label, 1, 1);
		}
		
		HorizontalLayout buttonLayout = new HorizontalLayout();
		rootLayout.addComponent(buttonLayout);
		rootLayout.setComponentAlignment(buttonLayout, Alignment.BOTTOM_RIGHT);
		
		Button button;
		button = new Button(app.__(I18N_KEY_CANCEL_LABEL), new Button.ClickListener() {
			private static final long serialVersionUID = 1L;
			@Override
			public void buttonClick(Button.ClickEvent event) {
				app.removeWindow(LicenseBindDialog.this);
			}
		});
		buttonLayout.addComponent(button);

		button = new Button(app.__(I18N_KEY_APPLY_LABEL), new Button.ClickListener() {
			private static final long serialVersionUID = 1L;
			@Override
			public void buttonClick(Button.ClickEvent event) {
				// When commit fails, for example because the e-mail is blank, the exception is
				// logged and the early return keeps the dialog open for correction. When commit
				// succeeds, postCommit has already issued the send, and the window is removed
				// without waiting for the reply.
				if(licInfoNeeded) {
					try {
						fieldGroup.commit();
					}catch(Exception e) {
						LicenseBindDialog.logger.error("Failed to commit license activation form", e);
						return;
					}
				}
				// Without the form, Apply sends no request and only removes the window.
				app.removeWindow(LicenseBindDialog.this);
			}
		});
		buttonLayout.addComponent(button);
	
		setContent(rootLayout);
	}
}
