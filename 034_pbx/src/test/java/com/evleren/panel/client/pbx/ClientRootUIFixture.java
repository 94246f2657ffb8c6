package com.evleren.panel.client.pbx;

import com.evleren.panel.client.ClientRootUI;
import com.evleren.panel.lib.core.model.User;
import com.evleren.panel.lib.vaadin.module.UIModule;

import java.util.concurrent.Future;
import java.util.function.Function;

/**
 * The client root UI of the tests: the given user, the module the given function returns for a class, message
 * keys as their own texts, and access run at once on the calling thread.
 */
public class ClientRootUIFixture extends ClientRootUI {
	private static final long serialVersionUID = 1L;

	private final User user;
	private final Function<Class<?>, Object> modules;

	public ClientRootUIFixture(User user, Function<Class<?>, Object> modules) {
		this.user = user;
		this.modules = modules;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends UIModule> T getModule(Class<T> clazz) {
		return (T) modules.apply(clazz);
	}

	public String __(String key) { return key; }
	public User getCurrentUser() { return user; }

	@Override
	public Future<Void> access(Runnable runnable) {
		runnable.run();
		return null;
	}
}
