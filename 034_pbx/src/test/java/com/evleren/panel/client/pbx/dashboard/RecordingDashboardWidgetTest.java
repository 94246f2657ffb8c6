package com.evleren.panel.client.pbx.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.client.dashboard.DashboardWidget;
import com.evleren.panel.client.pbx.ClientRootUIFixture;
import com.evleren.panel.client.pbx.model.PbxModelClientModule;
import com.evleren.panel.client.permissions.PermissionsClientModule;
import com.evleren.panel.lib.admin.model.CoreServerInstance;
import com.evleren.panel.lib.communication.event.EventSubscriber;
import com.evleren.panel.lib.communication.mtl.ModelClient;
import com.evleren.panel.lib.communication.request.Action;
import com.evleren.panel.lib.communication.request.Reply;
import com.evleren.panel.lib.communication.request.Request;
import com.evleren.panel.lib.communication.request.RequestClient;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.pbx.PbxConstants;
import com.evleren.panel.lib.pbx.model.Extension;
import com.evleren.panel.lib.pbx.model.PBXModel;
import com.evleren.panel.lib.pbx.model.Recording;
import com.evleren.panel.lib.pbx.request.recording.RecordingCountReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingCountRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingRefreshReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingRefreshRequest;
import com.evleren.panel.lib.pbx.request.recording.RecordingTokenURLReply;
import com.evleren.panel.lib.pbx.request.recording.RecordingTokenURLRequest;
import com.evleren.panel.lib.communication.mtl.api.BaseIndexedCollection;
import com.evleren.panel.lib.vaadin.module.communication.CommunicationModule;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinSession;
import com.vaadin.ui.Audio;
import com.vaadin.ui.Button;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Table;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The "My recordings" widget, built as the dashboard builds it and put on a UI, asks the core's recordings
 * requests for the user's extensions and shows the rows of the reply, newest first.
 */
public class RecordingDashboardWidgetTest {

	/**
	 * Parallel lists in call order: sent.get(i) went out on channels.get(i).
	 */
	private final List<Request> sent = new ArrayList<Request>();
	private final List<String> channels = new ArrayList<String>();

	/**
	 * Only request sending does anything; events, model listeners and actions are ignored.
	 */
	private final CommunicationModule communication = new CommunicationModule() {
		public String getFactoryName() { return null; }
		public Class<?> getClassReference() { return CommunicationModule.class; }
		public void addEventListener(String eventId, EventSubscriber.EventListener listener) {}
		public void removeEventListener(String eventId, EventSubscriber.EventListener listener) {}
		public void addModelListener(String key, ModelClient.ModelListener listener) {}
		public void removeModelListener(String key, ModelClient.ModelListener modelListener) {}
		public void send(String actionChannel, Action action) {}

		// The callback runs before send returns, so the widget handles each reply inside its own
		// send call; the Future returned is null.
		public Future<Reply> send(String requestChannel, Request request, RequestClient.Callback callback) {
			channels.add(requestChannel);
			sent.add(request);
			// A count request gets 2, a token request gets a success with a URL, and anything else
			// gets a page of two recordings: a at time 1000 and b at 3000.
			callback.onSuccess(request instanceof RecordingCountRequest ? new RecordingCountReply(2)
					: request instanceof RecordingTokenURLRequest ? new RecordingTokenURLReply(true, "http://core/token")
					: new RecordingRefreshReply(Arrays.asList(recording("a", 1000), recording("b", 3000))));
			return null;
		}
	};

	/**
	 * Read on every permission check, so flipping it mid-test changes only the answers given
	 * afterwards.
	 */
	private boolean listenAllowed = true;

	private final PermissionsClientModule permissions = (PermissionsClientModule) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { PermissionsClientModule.class },
			(proxy, method, args) -> method.getReturnType() == boolean.class ? listenAllowed || !"recordingListen".equals(args[0]) : null);

	/**
	 * JUnit makes a new instance per test method, so each test gets its own model.
	 */
	private final PBXModel pbxModel = new PBXModel();

	/**
	 * Every method, whatever its name, returns the same model.
	 */
	private final PbxModelClientModule pbx = (PbxModelClientModule) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { PbxModelClientModule.class }, (proxy, method, args) -> pbxModel);

	@Test
	public void asksTheCoreForTheUsersRecordingsAndShowsTheRows() throws Exception {
		final RecordingDashboardWidget widget = show();

		// Both requests go to the recording request channel suffixed with the slug "core1" that
		// getCurrentCoreServer gives.
		assertEquals(Arrays.asList("com.evleren.panel.server.core.recording.entity.request-core1",
				"com.evleren.panel.server.core.recording.entity.request-core1"), channels);
		// The first request is the count, for the user's extension 201.
		assertEquals("201", ((RecordingCountRequest) sent.get(0)).getExtensions().iterator().next().getExtensionNumber());
		final RecordingRefreshRequest page = (RecordingRefreshRequest) sent.get(1);
		// The page request starts at row 0 and asks for 2 rows, the same number the count reply
		// gave.
		assertEquals(0, page.getStart());
		assertEquals(2, page.getCount());
		// b (3000) comes before a (1000), so newest first. The expected rows carry time 0, so this
		// relies on Recording equality not counting the timestamp.
		assertEquals(Arrays.asList(recording("b", 0), recording("a", 0)), new ArrayList<Object>(find(widget).getItemIds()));

		// The dashboard builds the widget from the factory its type names; the descriptor declares it.
		final String descriptor = new Scanner(getClass().getResourceAsStream("/OSGI-INF/RecordingDashboardWidget.xml"), "UTF-8")
				.useDelimiter("\\A").next();
		// The widget's name must equal the factory the component descriptor declares.
		assertTrue(descriptor.contains("factory=\"" + widget.getName() + "\""));
	}

	@Test
	public void selectingARecordingWithoutListenRightDropsTheEarlierSelectionsControls() throws Exception {
		((BaseIndexedCollection<Extension>) pbxModel.getExtensions()).add(new Extension("e3", "300"));
		final RecordingDashboardWidget widget = show();
		final Table table = find(widget);
		// Selects the first row, b, while listening is allowed, so exactly one player is shown.
		table.setValue(Collections.singleton(table.getItemIds().iterator().next()));
		assertTrue(count(widget, Audio.class) == 1);

		// The listen right is withdrawn before the second selection only.
		listenAllowed = false;
		// The last row is a.
		table.setValue(Collections.singleton(table.lastItemId()));
		// no player or delete button of the earlier selection is left
		assertEquals(0, count(widget, Audio.class) + count(widget, Button.class));
	}

	/**
	 * Startup runs with the properties first, then the locking session is set, and only then is
	 * the widget attached as content.
	 */
	private RecordingDashboardWidget show() throws Exception {
		final User user = new User("u1");
		final User.UserCollection<Extension> extensions = new User.UserCollection<Extension>(user,
				PbxConstants.USER_PARAM_EXT_COLLECTION, Extension.class);
		user.addCollection(extensions);
		extensions.addElement(new Extension("e1", "201"));
		final ClientRootUI rootUI = new ClientRootUIFixture(user,
				clazz -> clazz == CommunicationModule.class ? communication : clazz == PbxModelClientModule.class ? pbx : permissions) {
			private static final long serialVersionUID = 1L;

			// Every method of the request proxy returns Locale.ROOT, so getLocale works but any
			// method with another result type would fail its cast.
			public VaadinRequest getRequest() {
				return (VaadinRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { VaadinRequest.class },
						(proxy, method, args) -> Locale.ROOT);
			}
			// The slug "core1" is what appears in the request channel names.
			public CoreServerInstance getCurrentCoreServer() { return new CoreServerInstance("core1", "c", "c", null, null); }
		};

		final Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(DashboardWidget.PROPERTY_APP, rootUI);
		// An empty configuration string means no saved layout is applied.
		properties.put(DashboardWidget.PROPERTY_CONFIG_STRING, "");
		final RecordingDashboardWidget widget = new RecordingDashboardWidget();
		widget.startup(properties);
		rootUI.setSession(new VaadinSession(null) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean hasLock() { return true; }
		});
		rootUI.setContent(widget);
		return widget;
	}

	/**
	 * Counts the component itself and all its descendants that are of the given type.
	 */
	private static int count(Component component, Class<?> type) {
		int result = type.isInstance(component) ? 1 : 0;
		if (component instanceof HasComponents) {
			for (Component child : (HasComponents) component) {
				result += count(child, type);
			}
		}
		return result;
	}

	/**
	 * Returns the first Table found depth-first, or null if there is none.
	 */
	private static Table find(Component component) {
		if (component instanceof Table) {
			return (Table) component;
		}
		if (component instanceof HasComponents) {
			for (Component child : (HasComponents) component) {
				final Table table = find(child);
				if (table != null) {
					return table;
				}
			}
		}
		return null;
	}

	/**
	 * The source 201 matches the user's extension and the destination 300 matches the extension
	 * the second test adds to the PBX model.
	 */
	private static Recording recording(String key, long time) {
		final Recording recording = new Recording();
		recording.setpKey(key);
		recording.setSrcExtension("201");
		recording.setDstExtension("300");
		recording.setTimeStamp(time);
		return recording;
	}
}
