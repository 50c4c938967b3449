/*
 * Builds listener classes at run time with Javassist so that one call on a listener interface
 * reaches the registered listeners. The generated class implements the interface and holds the
 * ListenerManager passed to its constructor. Each of the interface's own methods walks the
 * manager's listener iterator, asks each handle's filter about the arguments, and calls the
 * matching listeners. The synchronous form calls them directly; the async form hands a generated
 * Runnable to the manager's dispatch. createImplementation and createAsyncImplementation generate
 * each class once per interface, cache it, and return a new instance bound to the given manager.
 */
package nl.garririo.backplane.appbase.common;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import nl.garririo.backplanepublic.common.listeners.Listener;
import nl.garririo.backplanepublic.common.listeners.ListenerHandle;
import nl.garririo.backplanepublic.common.listeners.ListenerManager;

public class CodeGenerator {
    /**
     * Cache of generated synchronous classes, filled once per interface under this object's lock
     * by createImplementation.
     */
    private final Map<Class<?>, Class<?>> interfaceToImplementation = new ConcurrentHashMap<Class<?>, Class<?>>();
    private final Map<Class<?>, Class<?>> asyncInterfaceToImplementation = new ConcurrentHashMap<Class<?>, Class<?>>();
    /**
     * Javassist's shared default pool. The loaders of the interfaces are appended to it so that it
     * can find their classes.
     */
    private final ClassPool classPool = ClassPool.getDefault();

    /**
     * Keeps each loader from being appended to the pool more than once.
     */
    private final Set<ClassLoader> alreadyAddedClassLoaders = new HashSet<>();

    /**
     * Generates the class named after the interface plus Impl and loads it. createImplementation
     * caches its result so that each interface is built only once.
     */
    public Class<?> generateImplementation(Class<?> listenerInterface)
            throws NotFoundException, CannotCompileException, ClassNotFoundException {
        if (!alreadyAddedClassLoaders.contains(listenerInterface.getClassLoader())) {
            alreadyAddedClassLoaders.add(listenerInterface.getClassLoader());
            // Without this, classPool.get below could not find an interface that only its own
            // loader can see, and would throw NotFoundException.
            classPool.appendClassPath(new LoaderClassPath(listenerInterface.getClassLoader()));
        }

        CtClass impl = classPool.makeClass(listenerInterface.getName() + "Impl");
        CtClass ctListenerInterface = classPool.get(listenerInterface.getName());
        impl.addInterface(ctListenerInterface);

        CtClass ctListenerManager = classPool.get(ListenerManager.class.getName());
        // The generated constructor stores its only argument, the manager, in this field, and
        // every generated method reads it.
        impl.addField(new CtField(ctListenerManager, "listenerManager", impl));

        CtConstructor ctConstructor = new CtConstructor(new CtClass[]{ctListenerManager}, impl);
        StringBuilder sbConstructor = new StringBuilder();

        impl.addConstructor(ctConstructor);

        sbConstructor.append("{");
        sbConstructor.append("this.listenerManager = $1;");
        sbConstructor.append("}");

        ctConstructor.setBody(sbConstructor.toString());

        // Each interface method forwards the call to every registered listener whose filter accepts the arguments
        for (CtMethod ctMethod : ctListenerInterface.getMethods()) {
            // Skips inherited methods, so only methods declared by the interface itself get
            // bodies.
            if (ctMethod.getDeclaringClass() != ctListenerInterface)
                continue;
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");

            // For void resourceUpdate(String, long) the body reads: iterator =
            // listenerIterator(Iface.class); return if it is null; then for each handle, if
            // filter($1,Long.valueOf($2)) holds, cast its listener and call resourceUpdate($1,$2).
            sb.append("\tjava.util.Iterator iterator = this.listenerManager.listenerIterator(" + ctListenerInterface.getName() + ".class);\n");
            sb.append("\tif (iterator == null) return;\n");
            sb.append("\twhile (iterator.hasNext()) {\n");
            sb.append("\t\t" + ListenerHandle.class.getName() + " listenerHandle = (" + ListenerHandle.class.getName() + ")iterator.next();\n");
            // filter gets long, boolean and int primitives boxed, and generateDollars passes all
            // other types as they are.
            sb.append("\t\tif (listenerHandle.filter(" + this.generateDollars(ctMethod, true) + ")){\n");
            sb.append("\t\t" + ctListenerInterface.getName() + " listener = (" + ctListenerInterface.getName() + ")listenerHandle.getListener();\n");
            sb.append("\t\tlistener." + ctMethod.getName() + "(");
            sb.append(this.generateDollars(ctMethod, false));
            sb.append(");\n");
            // This brace closes the if, and the next one closes the while.
            sb.append("\t\t\n}");
            sb.append("\t}\n");
            sb.append("}");
            // Uses the same name, return type and parameter types as the interface method, so it
            // implements that method.
            CtMethod implMethod = new CtMethod(ctMethod.getReturnType(), ctMethod.getName(), ctMethod.getParameterTypes(), impl);
            implMethod.setBody(sb.toString());
            impl.addMethod(implMethod);
        }

        return classPool.toClass(impl, listenerInterface, this.getClass().getClassLoader(), this.getClass().getProtectionDomain());
    }

    /**
     * Cached once per interface by createAsyncImplementation. It shares the pool and the set of
     * added loaders with generateImplementation.
     */
    public Class<?> generateAsyncImplementation(Class<?> listenerInterface)
            throws NotFoundException, CannotCompileException, ClassNotFoundException {
        if (!alreadyAddedClassLoaders.contains(listenerInterface.getClassLoader())) {
            alreadyAddedClassLoaders.add(listenerInterface.getClassLoader());
            classPool.appendClassPath(new LoaderClassPath(listenerInterface.getClassLoader()));
        }

        CtClass impl = classPool.makeClass(listenerInterface.getName() + "AsyncImpl");
        CtClass ctListenerInterface = classPool.get(listenerInterface.getName());
        impl.addInterface(ctListenerInterface);

        CtClass ctListenerManager = classPool.get(ListenerManager.class.getName());
        impl.addField(new CtField(ctListenerManager, "listenerManager", impl));

        CtConstructor ctConstructor = new CtConstructor(new CtClass[]{ctListenerManager}, impl);
        StringBuilder sbConstructor = new StringBuilder();

        impl.addConstructor(ctConstructor);

        sbConstructor.append("{");
        sbConstructor.append("this.listenerManager = $1;");
        sbConstructor.append("}");

        ctConstructor.setBody(sbConstructor.toString());

        // Like generateImplementation, but each listener call is handed to the listener manager's dispatcher
        for (CtMethod ctMethod : ctListenerInterface.getMethods()) {
            if (ctMethod.getDeclaringClass() != ctListenerInterface)
                continue;
            StringBuilder sb = new StringBuilder();
            sb.append("{\n");

            sb.append("\tjava.util.Iterator iterator = this.listenerManager.listenerIterator(" + ctListenerInterface.getName() + ".class);\n");
            sb.append("\tif (iterator == null) return;\n");
            sb.append("\twhile (iterator.hasNext()) {\n");
            sb.append("\t\t" + ListenerHandle.class.getName() + " listenerHandle = (" + ListenerHandle.class.getName() + ")iterator.next();\n");
            sb.append("\t\tif (listenerHandle.filter(" + this.generateDollars(ctMethod, true) + ")){\n");
            sb.append("\t\t\t" + ctListenerInterface.getName() + " listener = (" + ctListenerInterface.getName() + ")listenerHandle.getListener();\n");
            // generateCall runs before this method is added to impl, so its Runnable is named by
            // the count of methods added so far: Call0 for the first method, Call1 for the second.
            sb.append("\t\t\tthis.listenerManager.dispatch(new " + this.generateCall(impl, ctMethod, listenerInterface).getName() + "(listener");
            // The listener is the Runnable's first constructor argument, so a comma follows it
            // only when the method has parameters. With no parameters this gives new
            // ...Call0(listener).
            sb.append((ctMethod.getParameterTypes().length == 0 ? "" : ",") + this.generateDollars(ctMethod, false) + "));\n");
            sb.append("\t\t\n}");
            sb.append("\t}\n");
            sb.append("}");
            System.out.println(sb.toString());

            CtMethod implMethod = new CtMethod(ctMethod.getReturnType(), ctMethod.getName(), ctMethod.getParameterTypes(), impl);
            implMethod.setBody(sb.toString());
            impl.addMethod(implMethod);
        }

        return classPool.toClass(impl, listenerInterface, this.getClass().getClassLoader(), this.getClass().getProtectionDomain());
    }

    /**
     * Javassist compiles no anonymous classes, so each async method gets a Runnable class of its
     * own: field f0 holds the listener, f1.. the arguments, and run() makes the call.
     */
    private CtClass generateCall(CtClass impl, CtMethod ctMethod, Class<?> listenerInterface)
            throws NotFoundException, CannotCompileException {
        // Example: FooAsyncImpl with one method already added gives FooAsyncImplCall1.
        CtClass call = classPool.makeClass(impl.getName() + "Call" + impl.getDeclaredMethods().length);
        call.addInterface(classPool.get(Runnable.class.getName()));
        CtClass[] fieldTypes = new CtClass[ctMethod.getParameterTypes().length + 1];
        // Field f0 has the interface's type, so run() can call the method on it directly.
        fieldTypes[0] = ctMethod.getDeclaringClass();
        System.arraycopy(ctMethod.getParameterTypes(), 0, fieldTypes, 1, fieldTypes.length - 1);
        StringBuilder constructorBody = new StringBuilder("{");
        StringBuilder arguments = new StringBuilder();
        for (int i = 0; i < fieldTypes.length; i++) {
            call.addField(new CtField(fieldTypes[i], "f" + i, call));
            constructorBody.append("this.f" + i + " = $" + (i + 1) + ";");
            // The listener in f0 is not an argument, and a comma comes before every argument after
            // the first. For update(String, long) this gives fields f0 to f2 and the constructor
            // {this.f0 = $1;this.f1 = $2;this.f2 = $3;}; run() then calls
            // this.f0.update(this.f1,this.f2).
            if (i > 0) arguments.append(i > 1 ? "," : "").append("this.f" + i);
        }
        CtConstructor ctConstructor = new CtConstructor(fieldTypes, call);
        call.addConstructor(ctConstructor);
        ctConstructor.setBody(constructorBody.append("}").toString());
        call.addMethod(CtNewMethod.make("public void run() { this.f0." + ctMethod.getName() + "(" + arguments + "); }", call));
        // Loaded beside the interface before the async class that refers to it.
        classPool.toClass(call, listenerInterface, this.getClass().getClassLoader(), this.getClass().getProtectionDomain());
        return call;
    }

    /**
     * Builds Javassist's parameter list $1,$2,... With boxing true, long, boolean and int become
     * wrapper objects, so (String, long) gives $1,Long.valueOf($2). A method with no parameters
     * gives an empty string.
     */
    private String generateDollars(CtMethod ctMethod, boolean boxing) throws NotFoundException {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= ctMethod.getParameterTypes().length; i++) {
            CtClass ctClass = ctMethod.getParameterTypes()[i - 1];
            if (ctClass.isPrimitive() && boxing) {
                if (ctClass.getName().equals("long")) sb.append("Long.valueOf($" + i + ")");
                else if (ctClass.getName().equals("boolean")) sb.append("Boolean.valueOf($" + i + ")");
                else if (ctClass.getName().equals("int")) sb.append("Integer.valueOf($" + i + ")");
                else {
                    sb.append("$" + i);
                }
            } else sb.append("$" + i);
            if (i != ctMethod.getParameterTypes().length) sb.append(",");
        }
        return sb.toString();
    }

    public <T extends Listener> T createImplementation(ListenerManager listenerManager, Class<T> listenerInterface)
            throws ClassNotFoundException, NotFoundException, CannotCompileException, InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        // Double-checked lookup: the lock-free read serves the common case, and the second read
        // under the lock keeps two threads from generating the same interface twice.
        Class<?> implementation = interfaceToImplementation.get(listenerInterface);
        if (implementation == null) {
            synchronized (this) {
                implementation = interfaceToImplementation.get(listenerInterface);
                if (implementation == null) {
                    implementation = generateImplementation(listenerInterface);
                    interfaceToImplementation.put(listenerInterface, implementation);
                }
            }
        }
        // The class is shared per interface, but each call returns a new instance bound to the
        // manager passed in, through the generated one-argument constructor.
        return (T) implementation.getConstructor(ListenerManager.class).newInstance(listenerManager);
    }

    public <T extends Listener> T createAsyncImplementation(ListenerManager listenerManager, Class<T> listenerInterface)
            throws ClassNotFoundException, NotFoundException, CannotCompileException, InstantiationException, IllegalAccessException, IllegalArgumentException,
            InvocationTargetException, NoSuchMethodException, SecurityException {
        // Uses the same cache scheme as createImplementation over a separate map, so a synchronous
        // and an async class can both exist for one interface.
        Class<?> implementation = asyncInterfaceToImplementation.get(listenerInterface);
        if (implementation == null) {
            synchronized (this) {
                implementation = asyncInterfaceToImplementation.get(listenerInterface);
                if (implementation == null) {
                    implementation = generateAsyncImplementation(listenerInterface);
                    asyncInterfaceToImplementation.put(listenerInterface, implementation);
                }
            }
        }
        return (T) implementation.getConstructor(ListenerManager.class).newInstance(listenerManager);
    }
}
