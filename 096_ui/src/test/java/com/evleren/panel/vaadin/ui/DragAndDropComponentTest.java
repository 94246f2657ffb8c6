/*
 * Drops objects from several sources on a target that accepts only Number, and records what its
 * handleDrop receives.
 */
package com.evleren.panel.vaadin.ui;

import static org.junit.Assert.assertEquals;

import com.vaadin.event.dd.DragAndDropEvent;
import com.vaadin.event.dd.TargetDetailsImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class DragAndDropComponentTest {

	private final List<Object> dropped = new ArrayList<Object>();

	/**
	 * Accepts only Number. As the sources below show, the second argument is the object a drag
	 * from this component carries, and the target here needs none.
	 */
	private final DragAndDropComponent target = new DragAndDropComponent(new Class<?>[] { Number.class }, null) {
		private static final long serialVersionUID = 1L;

		@Override
		protected void handleDrop(DragAndDropEvent event, Object object) {
			dropped.add(object);
		}
	};

	@Test
	public void onlyObjectsOfAcceptedClassesAreHandled() {
		dropFrom(new DragAndDropComponent(new Class<?>[0], 7));
		dropFrom(new DragAndDropComponent(new Class<?>[0], "text"));
		CallComponent call = new CallComponent();
		call.setCallDragObject(8L);
		// The call component's drag object is a Long, which passes the Number check, while the
		// string from the second source is rejected; so the record holds 7 and then 8L.
		target.drop(new DragAndDropEvent(call.getTransferable(new HashMap<String, Object>()), null));
		assertEquals(Arrays.<Object> asList(7, 8L), dropped);
	}

	private void dropFrom(DragAndDropComponent source) {
		target.drop(new DragAndDropEvent(source.getTransferable(new HashMap<String, Object>()),
				new TargetDetailsImpl(new HashMap<String, Object>(), target)));
	}
}
