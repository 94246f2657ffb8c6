package com.evleren.panel.lib.vaadin;

import com.vaadin.server.VaadinRequest;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.ui.UIDetachedException;
import com.evleren.panel.lib.util.WaitableBoolean;
import com.evleren.panel.lib.vaadin.module.UIModule;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.lunifera.runtime.web.vaadin.osgi.common.OSGiUI;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentFactory;
import org.osgi.service.component.ComponentInstance;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Supports pushing to client 
 * set property com.evleren.panel.client.push.max_delay 
 * or value of PUSH_MAX_DELAY to the max delay in milliseconds allowed
 * between the first time this vaadin pushes data to the client and the actual
 * time it takes to really push it. By default it is set to 300 milliseconds.  
 */
public abstract class CxPanelRootUI extends OSGiUI implements IVaadinApplication {
	private static final long serialVersionUID = 8721068840798511475L;
	
	private static final Logger logger = LoggerFactory.getLogger(CxPanelRootUI.class);
	
	/**
	 * Both delays are read once from system properties when the class loads.
	 */
	private static long PUSH_DELAY = Long.getLong("com.evleren.panel.client.push.delay", 100); // 100 milliseconds
	private static int PUSH_MAX_DELAY = Integer.getInteger("com.evleren.panel.client.push.max_delay", 300); // max 300 milliseconds wait
	/**
	 * A single thread, so scheduled delayed pushes never run concurrently.
	 */
	private final ScheduledExecutorService pushExecutor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
		private final AtomicInteger count = new AtomicInteger(1);
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, new StringBuilder("[cxpanelrootui-pushExecutor] thread-").append(count.getAndIncrement()).toString());
		}
		
	});
	/**
	 * Set while a delayed push is scheduled; only the branch that actually pushes clears it.
	 */
	private volatile boolean pushInQueue = false;
	private long firstPushTime = -1;
	private long lastPushTime = -1;
	private volatile boolean pushInProgress = false;
	
	protected void startup(BundleContext bundleContext){
		this.bundleContext = bundleContext;
	}
	
	/**
	 * Waits up to 60 s for shutdown, then forces it and waits up to another 60 s; the UI is
	 * detached either way.
	 */
	public void cleanupExecutor(){
		pushExecutor.shutdown();
		try {
			if(!pushExecutor.awaitTermination(60L, TimeUnit.SECONDS)){
				pushExecutor.shutdownNow();
				if(!pushExecutor.awaitTermination(60L, TimeUnit.SECONDS)){
					logger.debug("pushExecutor did not terminate");
				}
			} else {
				logger.debug("pushExecutor terminated");
			}
		}  catch  (InterruptedException ie) {
			// (Re-)Cancel if current thread also interrupted
			pushExecutor.shutdownNow();
			// Preserve interrupt status
			Thread.currentThread().interrupt();
		}
		super.detach();
	}
	
	protected void init(VaadinRequest request) {

		// Concurrent maps because ModuleCustomizer fills them from service tracker callbacks,
		// which can run on framework threads.
		modules = new ConcurrentHashMap<Class<?>, UIModule>();
		modulesByClassName = new ConcurrentHashMap<String, UIModule>();
		moduleServiceTrackers = new ConcurrentHashMap<String, ServiceTracker<ComponentFactory, ComponentFactory>>();
		moduleInstances = new ConcurrentHashMap<ServiceReference<ComponentFactory>, ComponentInstance>();
		moduleCustomizer = new ModuleCustomizer();
	}
	
	@Override
	public void push(){
		// If there was a push while another one is in progress ignore it. Otherwise
		// commit the push that was done by the current thread.
		if(pushInProgress){
			pushInProgress = false;
			return;
		}
		
		// Records the latest request, which doPush compares against PUSH_DELAY.
		lastPushTime = System.currentTimeMillis();
		
		// If there is already a push in the queue then nothing needs to be done. The
		// current one will run soon.
		if(!pushInQueue){
			pushInQueue = true;
			firstPushTime = lastPushTime;
			pushExecutor.schedule(delayedPush, PUSH_DELAY, TimeUnit.MILLISECONDS);
		}
	}
	
	/*
	 * Calls the original push from {@link UI}.
	 * 
	 * ONLY use this if it is certain that the push
	 * must be performed immediately. Any push will
	 * cause an unnecessary state dump of this UI which
	 * is an expensive operation, unless explicitly changed
	 * to disabled.
	 * 
	 * Use sparingly!
	 */
	public void forcePush(){
		// Skips the delay and coalescing done in push().
		super.push();
	}
	
	public IVaadinOSGIAppCloseListener getCloseListener() {
		return closeListener;
	}

	public void setCloseListener(IVaadinOSGIAppCloseListener closeListener) {
		this.closeListener = closeListener;
	}

	@Override
	public void close(){
		super.close();
		// The listener is called only after the UI itself has closed.
		if(closeListener!=null){
			closeListener.close();
		}
	}

	/*
	 * If a push caused this access to be run then the pushInProgress 
	 * flag must be reset.
	 * 
	 * @see com.vaadin.ui.UI#accessSynchronously(java.lang.Runnable)
	 */
	@Override
	public void accessSynchronously(Runnable runnable) throws UIDetachedException {
		// reset pushInProgress
		pushInProgress = false;
		super.accessSynchronously(runnable);
	}
	
	/**
	 * Similar to {@link #access(Runnable)} but the runnable is only
	 * executed if the condition yielded true when evaluated.
	 *
	 */
	public void accessIf(final Runnable runnable, final boolean check){
		// check is evaluated by the caller before this call, not when the runnable runs.
		if(check){
			this.access(runnable);
		}
	}

	/**
	 * Unchecked cast: null if no module is registered for the key, and a mismatched T fails at the
	 * caller's assignment.
	 */
	public <T extends UIModule> T getModule(Class<T> clazz){
		return (T) modules.get(clazz);
	}
	
	public <T extends UIModule> T getModule(String className){
		return (T) modulesByClassName.get(className);
	}
	
	private BundleContext bundleContext;
	private Map<Class<?>,UIModule> modules;
	private Map<String,UIModule> modulesByClassName;
	private Map<String, ServiceTracker<ComponentFactory, ComponentFactory> > moduleServiceTrackers;
	private Map<ServiceReference<ComponentFactory>,ComponentInstance> moduleInstances;
	private ModuleCustomizer moduleCustomizer;
	private IVaadinOSGIAppCloseListener closeListener;

	
	/**
	 * Needs bundleContext from startup and the maps from init. Example: "a.b" tracks factories
	 * matching "(component.factory=a.b)". Errors are logged, not thrown.
	 */
	protected final void initializeModule(String module){
		try {

			logger.debug("Initializing direct children of {}",module);

			
			String filterStr = new StringBuilder("(component.factory=").append(module).append(")").toString();
			Filter filterObj = bundleContext.createFilter(filterStr);
			
			ServiceTracker<ComponentFactory, ComponentFactory> serviceTracker = 
					new ServiceTracker(bundleContext, filterObj, moduleCustomizer);
			
			// open() already calls addingService for matching factories that are registered now,
			// so children are created before the tracker is stored.
			serviceTracker.open();
			
			moduleServiceTrackers.put(module, serviceTracker);
			
		} catch (Exception e) {
			logger.error("Exception starting UI module: ",e);
		}
	}
	
	protected final void uninitializeModule(String module){
		
		logger.debug("Uninitializing module: {}",module);
		
		ServiceTracker<ComponentFactory, ComponentFactory> serviceTracker =
				moduleServiceTrackers.remove(module);
		
		if(serviceTracker!=null){
			// Closing the tracker calls removedService for each tracked factory, which disposes
			// those modules and their children.
			serviceTracker.close();
		}
			
	}
	
	/**
	 * Passed to every module factory so each instance gets this UI under "rootUI".
	 */
	private final Dictionary<String, Object> props = new Hashtable<String, Object>(){
		private static final long serialVersionUID = -4063695986587750719L;
		{
			put("rootUI", CxPanelRootUI.this);
		}
	};
	
	private final class ModuleCustomizer implements ServiceTrackerCustomizer<ComponentFactory, ComponentFactory> {
		public ComponentFactory addingService(ServiceReference<ComponentFactory> ref) {
			
			ComponentFactory factory = bundleContext.getService(ref);
			
			try{
				
				logger.debug("Creating new instance of UI module: {}", ref.getProperty("component.name"));
				
				ComponentInstance instance = factory.newInstance(props);
				
				moduleInstances.put(ref, instance);
				
				UIModule module = (UIModule) instance.getInstance();
				modules.put(module.getClassReference(), module);
				modulesByClassName.put(module.getClassReference().getName(), module);

				// Tracks this module's own children, so modules build a tree one level at a time.
				initializeModule(module.getFactoryName());

				
			} catch (Exception e){
				logger.error("Exception initializing UI module: ",e);
			}
	
			// The factory is returned even if instance creation failed, so removedService still
			// runs and releases it.
			return factory;
		}

		public void modifiedService(ServiceReference<ComponentFactory> ref, ComponentFactory factory) {
			// Do nothing when the references get updated
		}

		public void removedService(ServiceReference<ComponentFactory> ref, ComponentFactory factory) {

			logger.debug("Removing service reference for UI module: {}", ref);
			
			ComponentInstance instance = moduleInstances.remove(ref);
			// No instance means creation failed in addingService; only the service is released
			// then.
			if(instance!=null){
				UIModule module = (UIModule) instance.getInstance();
				// Children are uninitialized before this module is disposed.
				uninitializeModule(module.getFactoryName());
				try {
					instance.dispose();
				} catch (Exception e) {
					logger.error("Exception shutting down UI module: {}", module, e);
				}
			}

			// Balances the getService call in addingService.
			bundleContext.ungetService(ref);
		}
	}
	
	private final Runnable delayedPush = new Runnable () {

		@Override
		public void run() {
			// Runs on the executor thread; access queues doPush under the session lock.
			CxPanelRootUI.super.access(doPush);
		}
		
		private final Runnable doPush = () -> {
			long current = System.currentTimeMillis();
			
			if(current - lastPushTime < PUSH_DELAY && current-firstPushTime < PUSH_MAX_DELAY){
				// A push has arrived late than PUSH_DELAY from the last push but before PUSH_MAX_DELAY 
				// from the first push so try again a bit later.
				long delay = PUSH_DELAY-(current - lastPushTime);
					pushExecutor.schedule(delayedPush, delay, TimeUnit.MILLISECONDS);
			} else {
				// Push only if pushing is enabled
				if (getPushConfiguration().getPushMode() != PushMode.DISABLED){
					CxPanelRootUI.super.push();
				}

				// Each push when run resets pushInQueue
				pushInQueue=false;
			}
	
			// Signify current push is in progress
			pushInProgress=true;
		};
	};
	
	/**
	 * Future whose target is supplied later; every call first waits on the flag set by
	 * setInnerFuture before touching innerFuture.
	 */
	private class DelegateFuture<T> implements Future<T> {

		private Future<T> innerFuture;
		private final WaitableBoolean waitable = new WaitableBoolean();

		public void setInnerFuture(Future<T> innerFuture) {
			this.innerFuture = innerFuture;
			waitable.setValue(true);
		}

		private void checkInner() {
			try {
				waitable.waitUntilTrue(0);
			} catch (InterruptedException e) {
				logger.error("Interrupted while waiting for inner future", e);
				// Interruption becomes IllegalStateException, even in methods that declare
				// InterruptedException.
				throw new IllegalStateException("Interrupted while waiting for inner future");
			}
		}
		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			checkInner();
			return innerFuture.cancel(mayInterruptIfRunning);
		}

		@Override
		public T get() throws InterruptedException, ExecutionException {
			checkInner();
			return innerFuture.get();
		}

		@Override
		public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
			checkInner();
			return innerFuture.get(timeout, unit);
		}

		@Override
		public boolean isCancelled() {
			checkInner();
			return innerFuture.isCancelled();
		}

		@Override
		public boolean isDone() {
			checkInner();
			return innerFuture.isDone();
		}

	}

}
