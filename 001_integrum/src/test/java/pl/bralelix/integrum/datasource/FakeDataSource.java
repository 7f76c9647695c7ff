/*
 * Builds IIntegrumDataSource test doubles from a map of method names to answers, so a test
 * supplies only the calls it expects and any other call throws.
 */
package pl.bralelix.integrum.datasource;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

/** A data source that answers only the methods named in the map; any other call fails the test. */
public final class FakeDataSource {

    private FakeDataSource() {
    }

    public static IIntegrumDataSource answering(Map<String, Function<Object[], Object>> answers) {
        // A JDK dynamic proxy sends every interface call to this handler. Answers are looked up by
        // method name alone, so overloads of one name share an answer, and each answer gets the
        // raw argument array, which is null for methods without parameters.
        return (IIntegrumDataSource) Proxy.newProxyInstance(IIntegrumDataSource.class.getClassLoader(),
                new Class<?>[]{IIntegrumDataSource.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        // Object methods are answered here rather than from the map, so printing,
                        // hashing or comparing the fake never counts as an unexpected call.
                        case "toString":
                            return "FakeDataSource" + answers.keySet();
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            Function<Object[], Object> answer = answers.get(method.getName());
                            if (answer == null) {
                                throw new UnsupportedOperationException("unexpected call: " + method.getName());
                            }
                            return answer.apply(args);
                    }
                });
    }
}
