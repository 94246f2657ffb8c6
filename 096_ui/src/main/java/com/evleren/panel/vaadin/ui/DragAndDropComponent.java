package com.evleren.panel.vaadin.ui;

import com.vaadin.event.DataBoundTransferable;
import com.vaadin.event.Transferable;
import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.DropHandler;
import com.vaadin.event.dd.acceptcriteria.AcceptAll;
import com.vaadin.event.dd.acceptcriteria.AcceptCriterion;
import com.vaadin.event.dd.acceptcriteria.ClientSideCriterion;
import com.vaadin.event.dd.acceptcriteria.Not;
import com.vaadin.event.dd.acceptcriteria.ServerSideCriterion;
import com.vaadin.ui.DragAndDropWrapper;

/**
 * Wraps one component (given with setCompositionRoot) so that it can be dragged, carrying its drag
 * object, and takes drops of objects of the accepted classes, which reach handleDrop.
 */
public class DragAndDropComponent extends DragAndDropWrapper implements DropHandler {
	private static final long serialVersionUID = 1L;

	private final Class<?>[] acceptedClasses;
	private final Object dragObject;

	/**
	 * @param acceptedClasses the classes of the objects that may be dropped here; none makes this
	 *            no drop target
	 * @param dragObject what a drag of this component carries; null makes it not draggable
	 */
	public DragAndDropComponent(Class<?>[] acceptedClasses, Object dragObject) {
		this.acceptedClasses = acceptedClasses;
		this.dragObject = dragObject;
		setDragStartMode(dragObject != null ? DragStartMode.WRAPPER : DragStartMode.NONE);
		setDropHandler(acceptedClasses.length > 0 ? this : null);
	}

	public Object getDragObject() {
		return dragObject;
	}

	/**
	 * Called for each dropped object of an accepted class. Does nothing here.
	 */
	protected void handleDrop(DragAndDropEvent event, Object object) {
	}

	@Override
	public void drop(DragAndDropEvent event) {
		Object object = getDropObject(event.getTransferable());
		if (isAccepted(acceptedClasses, object)) {
			handleDrop(event, object);
		}
	}

	@Override
	public AcceptCriterion getAcceptCriterion() {
		return acceptedClassesCriterion(acceptedClasses);
	}

	/**
	 * The object a drag carries: the drag object of a DragAndDropComponent, the object of a user
	 * or call component, or the item id of a table row. Null for any other drag.
	 */
	static Object getDropObject(Transferable transferable) {
		if (transferable.getSourceComponent() instanceof DragAndDropComponent) {
			return ((DragAndDropComponent) transferable.getSourceComponent()).getDragObject();
		} else if (transferable instanceof DataBoundTransferable) {
			return ((DataBoundTransferable) transferable).getItemId();
		} else if (transferable instanceof UserComponent.UserComponentTransferable) {
			return ((UserComponent.UserComponentTransferable) transferable).getObject();
		} else if (transferable instanceof CallComponent.CallComponentTransferable) {
			return ((CallComponent.CallComponentTransferable) transferable).getObject();
		}
		return null;
	}

	static boolean isAccepted(Class<?>[] acceptedClasses, Object object) {
		for (Class<?> accepted : acceptedClasses) {
			if (accepted.isInstance(object)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Accepts drags whose object is an instance of one of the classes; with no classes, accepts
	 * nothing.
	 */
	static AcceptCriterion acceptedClassesCriterion(Class<?>[] acceptedClasses) {
		return acceptedClasses.length == 0 ? new Not((ClientSideCriterion) AcceptAll.get()) : new AcceptedClassesCriterion(acceptedClasses);
	}

	private static class AcceptedClassesCriterion extends ServerSideCriterion {
		private static final long serialVersionUID = 1L;

		private final Class<?>[] acceptedClasses;

		AcceptedClassesCriterion(Class<?>[] acceptedClasses) {
			this.acceptedClasses = acceptedClasses;
		}

		@Override
		public boolean accept(DragAndDropEvent dragEvent) {
			return isAccepted(acceptedClasses, getDropObject(dragEvent.getTransferable()));
		}
	}
}
