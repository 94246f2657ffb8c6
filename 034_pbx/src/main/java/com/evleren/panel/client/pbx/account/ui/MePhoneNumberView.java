/*
 * Shows one phone-number account as a row styled by the calls on that number. It tracks the
 * PhoneNumberCallSegmentContainer for its number in the PBX model: attach looks it up,
 * collectionChange loads or unloads it as containers come and go, and a
 * CallSegmentContainerStateWatcher on the loaded container triggers restyling. Changes to the
 * number's "number" or "type" property refresh the display name through a subclass hook. Drops
 * start a call from an extension to this number's digits or transfer a call to them, and any click
 * activates the account.
 */
package com.evleren.panel.client.pbx.account.ui;

import com.vaadin.event.LayoutEvents;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.ui.HorizontalLayout;
import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.account.ActiveUserAccountListener;
import com.evleren.panel.client.account.UserAccount;
import com.evleren.panel.client.account.UserAccountListener;
import com.evleren.panel.client.pbx.CallSegmentContainerStateWatcher;
import com.evleren.panel.client.pbx.ClientPbxUtilities;
import com.evleren.panel.client.pbx.account.PhoneNumberAccount;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.request.CoreServerRequestClientModule;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent;
import com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.contact.model.PhoneNumber;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.model.CallSegment;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PhoneNumberCallSegmentContainer;
import com.evleren.panel.lib.pbx.request.originate.OriginateToNumberRequest;
import com.evleren.panel.lib.pbx.request.transfer.TransferToNumberRequest;
import com.evleren.panel.lib.vaadin.request.UIRequest;
import com.evleren.panel.vaadin.ui.DragAndDropComponent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * The Class MePhoneNumberView.
 */
public abstract class MePhoneNumberView extends DragAndDropComponent implements
		PropertyChangeListener, CollectionChangeListener, ActiveUserAccountListener {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 8906600064410367115L;

	/** The rootUI. */
	protected final ClientRootUI rootUI;

	/** The pbx model. */
	protected final PbxModelClientModule pbxModel;

	/** The phone number. */
	protected final PhoneNumber phoneNumber;

	/** The call segment container. */
	protected PhoneNumberCallSegmentContainer callSegmentContainer;

	/** The root layout. */
	protected final HorizontalLayout rootLayout = new HorizontalLayout();

	/** The watcher. */
	private CallSegmentContainerStateWatcher watcher;

	/**
	 * The account this row stands for; a click passes it to the listener for activation.
	 */
	protected final PhoneNumberAccount account;
	
	/**
	 * Source of active-account callbacks and target of activateAccount on click.
	 */
	private final UserAccountListener listener;
	
	/**
	 * Subclass hook run when the number's "number" or "type" property changes.
	 */
	protected abstract void updateDisplayName();

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vaadin.ui.AbstractComponent#attach()
	 */
	@Override
	public void attach() {
		super.attach();
		// The container whose "phoneNumber" equals this number; null when the model has none, in
		// which case updateState clears the style.
		callSegmentContainer = pbxModel.getPbxModel()
				.getPhoneNumberCallSegmentContainers()
				.get("phoneNumber", phoneNumber);
		if (callSegmentContainer != null) {
			loadCallSegmentContainer(callSegmentContainer);
		}
		// Subscribing to container additions and removals lets a container that appears after
		// attach still be picked up.
		pbxModel.getPbxModel()
		.addCollectionChangeListener(
				"phoneNumberCallSegmentContainer",
				this);
		phoneNumber.addPropertyChangeListener("number", this);
		phoneNumber.addPropertyChangeListener("type", this);
		listener.addActiveAccountListener(this);
		// Applies the style right away, which clears it when no container was found.
		updateState();
	}
	
	/**
	 * Stores the container and starts a new watcher on it, whose callbacks restyle the row through
	 * rootUI.access.
	 */
	private void loadCallSegmentContainer(
			PhoneNumberCallSegmentContainer callSegmentContainer) {
		this.callSegmentContainer = callSegmentContainer;
		watcher = new CallSegmentContainerStateWatcher(callSegmentContainer) {
			@Override
			protected void containerStateChanged() {
				rootUI.access(new Runnable() {
					@Override
					public void run() {
						updateState();
					}
				});

			}
		};
		watcher.init();
	}

	/**
	 * The null check covers a view that never loaded a container; clearing the field makes
	 * updateState fall back to clearing the style.
	 */
	private void unloadCallSegmentContainer() {
		if( watcher != null ) {
			watcher.destroy();
			watcher = null;
		}
		callSegmentContainer = null;
	}
	
	/**
	 * Update state.
	 */
	protected void updateState() {
		// updateState goes through rootUI.access itself, so it is also called from callbacks
		// already inside access; with no container the style is cleared.
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				if( callSegmentContainer == null ) {
					ClientPbxUtilities.clearStyle(MePhoneNumberView.this);
					return;
				}
				ClientPbxUtilities.updateStyleNames(MePhoneNumberView.this,
						ClientPbxUtilities.getMostActiveState(callSegmentContainer));
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.vaadin.ui.AbstractComponent#detach()
	 */
	@Override
	public void detach() {
		super.detach();
		listener.removeActiveAccountListener(this);
		// Listener removal, then the watcher is stopped and the container dropped before the
		// property and collection listeners are removed.
		unloadCallSegmentContainer();
		phoneNumber.removePropertyChangeListener("number",
				this);
		phoneNumber.removePropertyChangeListener("type", this);
		pbxModel.getPbxModel()
		.removeCollectionChangeListener(
				"phoneNumberCallSegmentContainer",
				this);
	}

	/**
	 * Instantiates a new me phone number view.
	 * 
	 * @param rootUI
	 *            the rootUI
	 * @param listener
	 *            the user account listener
	 * @param account
	 *            the phone number account
	 */
	public MePhoneNumberView(final ClientRootUI rootUI, UserAccountListener listener,
			PhoneNumberAccount account) {
		// Same accepted drop types as the extension row, with the phone number as this component's
		// value; a dropped PhoneNumber is not acted on in handleDrop.
		super(new Class[] { User.class, CallSegment.class, Extension.class,
				PhoneNumber.class }, account.getNumber());
		this.rootUI = rootUI;
		this.pbxModel = rootUI.getModule(PbxModelClientModule.class);
		this.phoneNumber = account.getNumber();
		this.listener = listener;
		this.account = account;
		setWidth("100%");
		setHeight("20px");


		this.rootLayout.setWidth("100%");
		this.rootLayout.setHeight("20px");

		rootLayout.addLayoutClickListener(new LayoutEvents.LayoutClickListener() {

			private static final long serialVersionUID = -5407685934532230414L;

			@Override
			public void layoutClick(LayoutEvents.LayoutClickEvent event) {
				// Any mouse button activates the account here, unlike the left-click-only
				// extension row.
				listener.activateAccount(account);
			}
		});

		setCompositionRoot(rootLayout);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evleren.panel.lib.communication.mtl.api.CollectionChangeListener#collectionChange(
	 * com.evleren.panel.lib.communication.mtl.api.CollectionChangeEvent)
	 */
	@Override
	public void collectionChange(final CollectionChangeEvent event) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				// Skips values that are not containers and containers for other numbers; ADD loads
				// the container, any other type unloads it, and the row is restyled either way.
				if (event.getValue() instanceof PhoneNumberCallSegmentContainer) {
					PhoneNumberCallSegmentContainer container = (PhoneNumberCallSegmentContainer) event
							.getValue();
					if (container.getPhoneNumber().equals(phoneNumber)) {
						if( event.getType() == CollectionChangeEvent.Type.ADD ) {
							loadCallSegmentContainer(container);
						} else {
							unloadCallSegmentContainer();
						}
						updateState();
					}
				}
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent
	 * )
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		rootUI.access(new Runnable() {
			@Override
			public void run() {
				// Only changes whose source equals this phone number refresh the label.
				if (event.getSource().equals(phoneNumber)) {
					updateDisplayName();
				}
			}
		});
	}

	/**
	 * Empty by default; subclasses can override it to react to the active account.
	 */
	@Override
	public void activeAccountChanged(UserAccount activeAccount) {
	}
	
	@Override
	protected void handleDrop(DragAndDropEvent event, Object object) {
		if (object instanceof Extension) {
			// Originate to phoneNumber
			Extension src = (Extension) object;
			// Keeps only digits, "*" and "#"; for example "(555) 123-4567" becomes "5551234567",
			// and a number with none of these becomes an empty string.
			String filterValue = phoneNumber.getNumber();
			filterValue = filterValue.replaceAll("[^0-9\\*#]", "");
			// The dropped extension is the source that places the call to the filtered number.
			final Request request = new OriginateToNumberRequest(
					rootUI.getCurrentUser(), src, filterValue);
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {
						@Override
						public boolean notifyOnSuccess() {
							return false;
						}

						@Override
						public String getSuccessMessage() {
							return null;
						}

						@Override
						public String getRequestId() {
							return "com.evleren.panel.server.core.pbx.action-"
									+ rootUI.getCurrentCoreServer().getId();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem initiating the call.";
						}

					});
		} else if (object instanceof User) {
			// Originate to phone number
			Extension src = ClientPbxUtilities
					.findDefaultExtension((User) object);
			// Same digit filtering, with the dropped user's default extension from
			// findDefaultExtension as the source.
			String filterValue = phoneNumber.getNumber();
			filterValue = filterValue.replaceAll("[^0-9\\*#]", "");
			final Request request = new OriginateToNumberRequest(
					rootUI.getCurrentUser(), src, filterValue);
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {
						@Override
						public boolean notifyOnSuccess() {
							return false;
						}

						@Override
						public String getSuccessMessage() {
							return null;
						}

						@Override
						public String getRequestId() {
							return "com.evleren.panel.server.core.pbx.action-"
									+ rootUI.getCurrentCoreServer().getId();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem initiating the call.";
						}

					});
		} else if (object instanceof CallSegment) {
			// Transfer to phoneNumber
			final CallSegment callSegment = (CallSegment) object;
			// The filtered number is also the transfer target for a dropped call segment.
			String filterValue = phoneNumber.getNumber();
			filterValue = filterValue.replaceAll("[^0-9\\*#]", "");
			// Transfers the call segment to the filtered number, with false as the last argument.
			final Request request = new TransferToNumberRequest(
					rootUI.getCurrentUser(), callSegment, filterValue, false);
			rootUI.getModule(CoreServerRequestClientModule.class).asyncRequest(
					new UIRequest() {
						@Override
						public boolean notifyOnSuccess() {
							return false;
						}

						@Override
						public String getSuccessMessage() {
							return null;
						}

						@Override
						public String getRequestId() {
							return "com.evleren.panel.server.core.pbx.action-"
									+ rootUI.getCurrentCoreServer().getId();
						}

						@Override
						public Request getRequest() {
							return request;
						}

						@Override
						public String getErrorMessage() {
							return "There was a problem transferring the call.";
						}

					});
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Identifies the view by the unfiltered number.
		return "MePhoneNumberView[phoneNumber=" + phoneNumber.getNumber() + "]";
	}

}
