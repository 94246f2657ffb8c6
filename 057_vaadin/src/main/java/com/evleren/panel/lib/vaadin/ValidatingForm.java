/*
 * A form layout that puts an error label directly after each field added to it, plus a listener
 * that re-validates the field and updates that label. Listeners are bound only while the form is
 * attached and unbound on detach. While attached, the form is also a commit handler of its field
 * group, so a commit first refreshes every label. Two maps keyed by field hold each label and
 * listener, and the add and remove methods keep them in step. Each field's own validation
 * indicator is hidden, so errors appear only in the labels.
 */
package com.evleren.panel.lib.vaadin;

import com.vaadin.data.Property;
import com.vaadin.data.fieldgroup.FieldGroup;
import com.vaadin.event.FieldEvents;
import com.vaadin.server.UserError;
import com.vaadin.ui.AbstractField;
import com.vaadin.ui.AbstractTextField;
import com.vaadin.ui.Component;
import com.vaadin.ui.FormLayout;
import com.vaadin.ui.Label;

import java.util.HashMap;
import java.util.Map;

public class ValidatingForm extends FormLayout implements FieldGroup.CommitHandler {

	private static final long serialVersionUID = 1L;
	/**
	 * Read when a field is added, to set immediate mode, and again on every change event; turning
	 * it on later does not make fields added earlier immediate.
	 */
	private boolean realtimeValidationEnabled = true;
	private FieldGroup fieldGroup;
	private Map<AbstractField<?>, ErrorLabel> fieldErrorLabels = new HashMap<AbstractField<?>, ValidatingForm.ErrorLabel>();
	private Map<AbstractField<?>, FieldValueChangeListener> fieldValueChangeListeners = new HashMap<AbstractField<?>, FieldValueChangeListener>();

	public boolean isRealtimeValidationEnabled() {
		return realtimeValidationEnabled;
	}

	public void setRealtimeValidationEnabled(boolean realtimeValidationEnabled) {
		this.realtimeValidationEnabled = realtimeValidationEnabled;
	}

	public FieldGroup getFieldGroup() {
		return fieldGroup;
	}

	/**
	 * The handler comes off the old group first. The new group gets it now only if the form is
	 * attached; otherwise attach() adds it.
	 */
	public void setFieldGroup(FieldGroup fieldGroup) {

		// Remove listener
		if (this.fieldGroup != null) {
			this.fieldGroup.removeCommitHandler(this);
		}

		// Set new field group
		this.fieldGroup = fieldGroup;

		// Add new listener
		if (this.fieldGroup != null && isAttached()) {
			this.fieldGroup.addCommitHandler(this);
		}
	}

	/**
	 * Every label is refreshed first. With throwInvalid, the fields are validated again and the
	 * first invalid one throws out of the loop. The HashMap does not follow layout order, so which
	 * field throws first is not fixed.
	 */
	public void validate(boolean throwInvalid) {

		// Iterate any active listeners
		for (FieldValueChangeListener listener : fieldValueChangeListeners.values()) {
			listener.updateErrorLabel();
		}

		// Pass throw invalid
		if (throwInvalid) {
			for (FieldValueChangeListener listener : fieldValueChangeListeners.values()) {
				listener.field.validate();
			}
		}
	}

	@Override
	public void addComponent(Component c) {
		super.addComponent(c);

		// Add field handler
		if (c instanceof AbstractField<?>) {
			// After super.addComponent the field is last, so getComponentCount() is the slot just
			// past it: with two components already present, the field lands at index 2 and its
			// label at 3.
			addErrorLabel((AbstractField<?>) c, getComponentCount());
		}
	}

	@Override
	public void addComponent(Component c, int index) {
		super.addComponent(c, index);

		// Add field handler
		if (c instanceof AbstractField<?>) {
			// The field now sits at index, so its label goes at index + 1, directly after it.
			addErrorLabel((AbstractField<?>) c, index + 1);
		}
	}

	@Override
	public void removeComponent(Component c) {
		super.removeComponent(c);

		if (c instanceof AbstractField<?>) {
			removeErrorLabel((AbstractField<?>) c);
		}
	}

	private void addErrorLabel(AbstractField<?> field, int index) {

		// Hide the field's own validation indicator
		field.setValidationVisible(false);

		// Set immediate to allow immediate updates
		if (realtimeValidationEnabled) {
			// Immediate mode sends each change to the server at once, so the listener can validate
			// while the user edits.
			field.setImmediate(true);
		}

		// Create error label
		ErrorLabel errorLabel = new ErrorLabel();
		fieldErrorLabels.put(field, errorLabel);

		// Create listener
		FieldValueChangeListener listener = new FieldValueChangeListener(field);
		fieldValueChangeListeners.put(field, listener);

		// Bind listener if attached
		if (isAttached()) {
			// A detached form binds the listener later in attach(), so listeners never outlive the
			// form's attachment.
			listener.bindListener();
		}

		// Add to layout
		super.addComponent(errorLabel, index);

	}

	private void removeErrorLabel(AbstractField<?> field) {

		// Remove listener
		FieldValueChangeListener listener = fieldValueChangeListeners.remove(field);
		listener.unbindListener();

		// Remove from maps
		ErrorLabel errorLabel = fieldErrorLabels.remove(field);

		// Remove from layout
		super.removeComponent(errorLabel);
	}

	@Override
	public void attach() {
		super.attach();

		// Bind all listeners
		for (FieldValueChangeListener listener : fieldValueChangeListeners.values()) {
			listener.bindListener();
		}

		// Add as commit handler
		if (fieldGroup != null) {
			fieldGroup.addCommitHandler(this);
		}
	}

	@Override
	public void detach() {
		super.detach();

		// Unbind all listeners
		for (FieldValueChangeListener listener : fieldValueChangeListeners.values()) {
			listener.unbindListener();
		}

		// Remove as commit handler
		if (fieldGroup != null) {
			fieldGroup.removeCommitHandler(this);
		}
	}

	@Override
	public void preCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {

		// Labels are refreshed here without throwing, so the commit is not stopped by this
		// handler.
		validate(false);
	}

	@Override
	public void postCommit(FieldGroup.CommitEvent commitEvent) throws FieldGroup.CommitException {
	}

	public static class ErrorLabel extends Label {

		private static final long serialVersionUID = 1L;

		public ErrorLabel() {

			// A new label starts hidden; setError shows the message as both its text and its
			// component error, and clearError hides it again.
			setVisible(false);
		}

		public void setError(String error) {

			setValue(error);
			setComponentError(new UserError(error));
			setVisible(true);
		}

		public void clearError() {

			setValue(null);
			setComponentError(null);
			setVisible(false);
		}
	}

	private class FieldValueChangeListener implements Property.ValueChangeListener, FieldEvents.TextChangeListener {

		private static final long serialVersionUID = 1L;
		private AbstractField<?> field;

		public FieldValueChangeListener(AbstractField<?> field) {
			this.field = field;
		}

		private void bindListener() {

			// Add value change listener
			field.addValueChangeListener(this);

			// Check for text change listener
			if (field instanceof AbstractTextField) {
				((AbstractTextField) field).addTextChangeListener(this);
			}
		}

		private void unbindListener() {

			// Remove value change listener
			field.removeValueChangeListener(this);

			// Check for text change listener
			if (field instanceof AbstractTextField) {
				((AbstractTextField) field).removeTextChangeListener(this);
			}
		}

		public void updateErrorLabel() {

			// The label's visibility before validation is compared with the result, so the field
			// gets focus only when its error appears or disappears. Any exception from validate
			// counts as invalid, and its message becomes the label text.
			boolean errorVisible = fieldErrorLabels.get(field).isVisible();
			boolean errorNowVisible = false;

			// Update error labels
			try {
				field.validate();
				fieldErrorLabels.get(field).clearError();

			} catch (Exception e) {
				errorNowVisible = true;
				fieldErrorLabels.get(field).setError(e.getMessage());
			}

			// Focus the field when its error state changes
			if (errorVisible != errorNowVisible) {
				field.focus();
			}
		}

		@Override
		public void valueChange(Property.ValueChangeEvent event) {

			// Update error labels
			if (realtimeValidationEnabled) {
				updateErrorLabel();
			}
		}

		@Override
		public void textChange(FieldEvents.TextChangeEvent event) {

			// Push the typed text into the field value immediately
			if (realtimeValidationEnabled) {
				((AbstractTextField) field).setValue(event.getText());
			}
		}
	}
}
