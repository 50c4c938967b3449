package nl.garririo.backplanepublic.common.listeners;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import nl.garririo.backplane.appbase.common.CodeGenerator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ListenerManager is a registry that keeps track of listeners on a per-interface 
 * basis.
 *
 */
public class ListenerManager {

	/**
	 * Used only by dispatch. It is null when the manager is built with the no-argument
	 * constructor, and then dispatch throws.
	 */
	private ExecutorService executorService;
	
	private static final Logger LOGGER = LoggerFactory.getLogger(ListenerManager.class); 

	/**
	 * Keyed by getRealInterface. remove drops emptied sets, so an empty map means no listener is
	 * registered.
	 */
	private final Map<Class<? extends Listener>, Set<ListenerHandle>> handles = 
		new HashMap<Class<? extends Listener>, Set<ListenerHandle>>();

	private final Set<FirstRegistrationAddedListener> firstRegistrationAddedListeners = new HashSet<FirstRegistrationAddedListener>();
	private final Set<LastRegistrationRemovedListener> lastRegistrationRemovedListeners = new HashSet<LastRegistrationRemovedListener>();
	
	private static final CodeGenerator codeGenerator = new CodeGenerator();
	
	public ListenerManager(ExecutorService executorService) {
		this.executorService = executorService;
	}
	
	public ListenerManager() {
		this.executorService = null;
	}
	
	/**
	 * Registers a new listener. Each listener is registered under the first 
	 * interface of its class that extends the {@link Listener} marker interface; 
	 * the implementation class itself is irrelevant when firing events.
	 * 
	 * @param filter may be null to indicate a non-filter listener
	 * @param listener must not be null
	 */
	public synchronized ListenerHandle register(Filter filter, Listener listener) {
	    // Taken before adding, so first-registration callbacks fire only on the change from no
	    // listeners to one, while this lock is held.
	    boolean wasEmpty = handles.size() == 0;
		// A Listener interface inherited from a superclass counts too; a class with none at all
		// yields a null key, which HashMap accepts.
		Class<? extends Listener> realInterface = getRealInterface(listener.getClass());
		
		Set<ListenerHandle> set = handles.get(realInterface);
		if (set == null) {
			set = new HashSet<ListenerHandle>();
			handles.put(realInterface, set);
		}
		ListenerHandle handle = new ListenerHandle(this, filter, listener);
		// The set's own lock is also taken because listeners() and listenerIterator() read the set
		// under that lock.
		synchronized (set) {
			set.add(handle);
		}
		
		if (wasEmpty) {
			triggerFirstRegistrationAddedListeners();
		}
		
		return handle;
	}
	
	/**
	 * Equivalent to a call to {@link #register(Filter, Listener)} with a 
	 * null value for {@code filter}.
	 * 
	 * @param listener must not be null
	 */
	public ListenerHandle register(Listener listener) {
		return register(null, listener);
	}

	private void triggerFirstRegistrationAddedListeners() {
		for (FirstRegistrationAddedListener listener : this.firstRegistrationAddedListeners) {
			listener.firstRegistrationAdded();
		}
	}

	private void triggerLastRegistrationRemovedListeners() {
		for (LastRegistrationRemovedListener listener : lastRegistrationRemovedListeners) {
			listener.lastRegistrationRemoved();;
		}
	}

	public synchronized void addFirstRegistrationAddedListener(FirstRegistrationAddedListener listener) {
		firstRegistrationAddedListeners.add(listener);
	}

	public synchronized void addLastRegistrationRemovedListener(LastRegistrationRemovedListener listener) {
		lastRegistrationRemovedListeners.add(listener);
	}
	
	/**
	 * Returns a base interface from the possible multiple interfaces of the 
	 * specified class. If the class implements more than one interface, then 
	 * the first interface extending {@link Listener} is returned.
	 * @param clazz
	 * @return the listener interface, or null if there is none
	 */
	@SuppressWarnings("unchecked")
	private Class<? extends Listener> getRealInterface(Class<? extends Listener> clazz) {
		// Declaration order decides: a class declared as implementing A, B, with both extending
		// Listener, is keyed under A. The class's own interfaces come before its superclass's.
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			for (Class<?> iface : c.getInterfaces()) {
				if (Listener.class.isAssignableFrom(iface)) {
					return (Class<? extends Listener>) iface;
				}
			}
		}
		return null;
	}
	
	public synchronized void remove(ListenerHandle handle) {
		Class<? extends Listener> realInterface = getRealInterface(handle.getListener().getClass());
		Set<ListenerHandle> set = handles.get(realInterface);
		if (set != null) {
			synchronized (set) {
				set.remove(handle);
				if (set.isEmpty()) {
					handles.remove(realInterface);
				}
			}
		}
		
		// This is checked even when the handle was not registered, so removing an unknown handle
		// from an empty manager fires the callbacks again.
		if (handles.isEmpty()) {
			triggerLastRegistrationRemovedListeners();
		}
	}
	
	/**
	 * Returns all listener implementations, directly, i.e. NOT wrapped inside a 
	 * ListenerHandle, that are registered on the specified subclass.
	 * @param <T> subclass "keys"
	 * @param iface
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T extends Listener> Collection<T> listeners(Class<T> iface) {
		// The result is a new set; a listener instance registered twice appears in it once.
		Set<ListenerHandle> set = handles.get(iface);
		Set<T> result = new HashSet<T>();
		if (set != null) {
			synchronized (set) {
				for (ListenerHandle handle : set) {
					result.add((T)handle.getListener());
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns an iterator for the listeners of the specified listener class.
	 * 
	 * @param clazz
	 * @return a new set's iterator containing all listeners, or null
	 * if none registered
	 */
    public Iterator<ListenerHandle> listenerIterator(Class<?> clazz) {
        Set<ListenerHandle> set;
        synchronized (this) {
            set = handles.get(clazz);
        }
        if (set != null) {
            // Copying also lets listeners close their handles while the caller iterates, because
            // remove then changes only the original set.
            synchronized (set) {
                /*
                 * Note the copying of the listeners! This way, listeners CAN be 
                 * added while we are walking the collection, which is very 
                 * convenient.
                 */
                return new HashSet<ListenerHandle>(set).iterator();
            }
        }
        return null;
    }

    public synchronized void close() {
        int count = 0;
		// Keys and handles are copied because each handle.close() re-enters remove, which shrinks
		// the sets and drops emptied keys.
		Set<Class<? extends Listener>> interfaces = new HashSet<Class<? extends Listener>>(handles.keySet());
		for (Class<? extends Listener> clazz : interfaces) {
			Set<ListenerHandle> set = handles.get(clazz);
			for (ListenerHandle handle : new HashSet<ListenerHandle>(set)) {
				handle.close();
				++count;
			}
		}
		LOGGER.info("Closed ListenerManager (" + count + ")");
	}
	
	public synchronized void dump() {
		for (Class<? extends Listener> clazz : handles.keySet()) {
			LOGGER.info(clazz.getName());
			for (ListenerHandle handle : handles.get(clazz)) {
			    LOGGER.info("\t" + handle);
			}
		}
	}
	
	/**
	 * Returns a generated implementation of the specified interface class that 
	 * sends out events to the registered listeners. 
	 * See {@link CodeGenerator#createImplementation(ListenerManager, Class)}.
	 * 
	 * @param iface
	 * @return the implementation, or null if it could not be created
	 */
	public <T extends Listener> T trigger(Class<T> iface) {
	    // Any generation failure is logged and becomes null, so callers must check the result.
	    try {
	        return codeGenerator.createImplementation(this, iface);
	    } catch (Exception e) {
	        LOGGER.error("", e);
	        return null;
	    }
	}

	public <T extends Listener> T triggerAsync(Class<T> iface) {
        try {
            return codeGenerator.createAsyncImplementation(this, iface);
        } catch (Exception e) {
            LOGGER.error("", e);
            return null;
        }
    }
	 
	public void dispatch(Runnable runnable) {
		if (executorService == null) {
			throw new RuntimeException("Async dispatch not supported");
		}
		executorService.submit(runnable);
	}
}
