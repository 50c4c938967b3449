/*
 * Invocation handler behind each resource proxy: every call is passed on to the wrapped object,
 * and after a successful call to a method named close the manager untracks it.
 */
package nl.garririo.backplane;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Resource<T extends AutoCloseable> implements InvocationHandler {
	private T object;
	private ResourceManager resourceManager;
	private Class<?> interfaceClass;

	public Resource(ResourceManager resourceManager, Class<?> interfaceClass,
			T object) {
		this.resourceManager = resourceManager;
		this.interfaceClass = interfaceClass;
		this.object = object;
	}

	public T getObject() {
		return object;
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Object ret;
		try {
			ret = method.invoke(object, args);
		} catch (InvocationTargetException e) {
			// Rethrows the target's own exception unwrapped, so a close that throws is never
			// untracked.
			throw e.getCause();
		}
		if (method.getName().equals("close")) {
			resourceManager.closeResource(this);
		}
		return ret;
	}

	public Class<?> getInterfaceClass() {
		return interfaceClass;
	}
}
