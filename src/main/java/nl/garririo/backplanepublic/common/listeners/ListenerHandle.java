/*
 * Wraps one registered listener together with its optional filter and the ListenerManager that
 * owns it. Each filter overload casts the stored filter to the interface of matching arity, so
 * callers must pick the overload that fits the filter's type, or the cast throws. A null filter
 * accepts every argument.
 */
package nl.garririo.backplanepublic.common.listeners;

public class ListenerHandle {

	private Listener listener;
	private Filter filter;
	private ListenerManager listenerManager;
	private ListenerHandleRemovedListener listenerHandleRemovedListener;
	
	public ListenerHandle(ListenerManager listenerManager, Filter filter, Listener listener) {
		this.listenerManager = listenerManager;
		this.filter = filter;
		this.listener = listener;
	}
	
	@SuppressWarnings("unchecked")
    public boolean filter (Object arg) {
	    return filter == null ? true : ((FilterOneArgument<Object>) filter).filter(arg);
	}
	
	@SuppressWarnings("unchecked")
    public boolean filter (Object arg1, Object arg2) {
	    
	    return filter == null ? true : ((FilterTwoArguments<Object,Object>)filter).filter(arg1, arg2);
	}
	
	@SuppressWarnings("unchecked")
    public boolean filter(Object arg1, Object arg2, Object arg3) {
	    return filter == null ? true : ((FilterThreeArguments<Object,Object,Object>)filter).filter(arg1, arg2, arg3);
	}

	public Listener getListener() {
		return listener;
	}

	/**
	 * Removal comes first, so the manager may fire its last-registration-removed listeners before
	 * the removal callback runs, and that callback sees a manager that no longer holds this
	 * handle.
	 */
	public void close() {
		listenerManager.remove(this);
		if (listenerHandleRemovedListener != null) {
			listenerHandleRemovedListener.removed(this);
		}
	}
	
    @Override
    public String toString() {
        // ListenerManager.dump logs handles through this, so each line shows the listener's class
        // name.
        return listener.getClass().getName();
    }

	public void setListenerHandleRemovedListener(ListenerHandleRemovedListener listenerHandleRemovedListener) {
		this.listenerHandleRemovedListener = listenerHandleRemovedListener;		
	}
}
