package kd.tmc.fpm.business.servicefactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Gives the module's business services: the implementation of a service interface IXxx is the class XxxImpl in the
 * impl package under the interface's package, made once.
 */
public class FpmServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    public static <T> T getBizService(Class<T> type) {
        return type.cast(SERVICES.computeIfAbsent(type, FpmServiceFactory::create));
    }

    private static Object create(Class<?> type) {
        String name = type.getPackage().getName() + ".impl." + type.getSimpleName().substring(1) + "Impl";
        try {
            return Class.forName(name).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no implementation " + name + " of " + type.getName(), e);
        }
    }
}
