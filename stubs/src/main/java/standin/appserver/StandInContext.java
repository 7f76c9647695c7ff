// Stand-in: in-memory app server's JNDI context: a fixed map of names to objects. Only lookup,
// getEnvironment and close work; the rest throws OperationNotSupportedException.
package standin.appserver;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

final class StandInContext implements Context {

    private final Hashtable<Object, Object> environment;
    private final Map<String, Object> bindings;

    StandInContext(Hashtable<?, ?> environment, Map<String, Object> bindings) {
        this.environment = new Hashtable<>(environment);
        this.bindings = bindings;
    }

    @Override
    public Object lookup(String name) throws NamingException {
        Object o = bindings.get(name);
        if (o == null) {
            throw new NameNotFoundException(name + " is not bound in the app server stand-in");
        }
        return o;
    }

    @Override
    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    @Override
    public Hashtable<?, ?> getEnvironment() {
        return new Hashtable<>(environment);
    }

    @Override
    public void close() {
    }

    private static NamingException unsupported() {
        return new OperationNotSupportedException("Not supported by the app server stand-in");
    }

    @Override
    public void bind(Name name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void bind(String name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rebind(Name name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rebind(String name, Object obj) throws NamingException {
        throw unsupported();
    }

    @Override
    public void unbind(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void unbind(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rename(Name oldName, Name newName) throws NamingException {
        throw unsupported();
    }

    @Override
    public void rename(String oldName, String newName) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<NameClassPair> list(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void destroySubcontext(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public void destroySubcontext(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public Context createSubcontext(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public Context createSubcontext(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public Object lookupLink(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public Object lookupLink(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NameParser getNameParser(Name name) throws NamingException {
        throw unsupported();
    }

    @Override
    public NameParser getNameParser(String name) throws NamingException {
        throw unsupported();
    }

    @Override
    public Name composeName(Name name, Name prefix) throws NamingException {
        throw unsupported();
    }

    @Override
    public String composeName(String name, String prefix) throws NamingException {
        throw unsupported();
    }

    @Override
    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        throw unsupported();
    }

    @Override
    public Object removeFromEnvironment(String propName) throws NamingException {
        throw unsupported();
    }

    @Override
    public String getNameInNamespace() throws NamingException {
        throw unsupported();
    }
}
