/*
 * Resolves a service by name to one shared implementation instance: a static table maps each short
 * interface name to an implementation class name, and the platform's type container creates or
 * reuses the singleton for that class; the Class overload simply derives the short name first.
 */
package kd.macc.pct.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("PctMatAllocService", "kd.macc.pct.mservice.PctMatAllocServiceImpl");
        serviceMap.put("CostCenterAllocService", "kd.macc.pct.mservice.CostCenterAllocServiceImpl");
    }

    /**
     * 根据服务名取服务类的单例对象
     * 
     * @param serviceName 服务名，如：PctMatAllocService
     * @return 服务类对象
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // Unregistered names fail fast with a localized error instead of returning null.
        if (className == null) {
            throw new RuntimeException(String
                .format(ResManager.loadKDString("“%s”对应的服务实现未找到。", "ServiceFactory_0", "macc-cad-servicehelper"),
                    serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

    /**
     * 根据服务名取服务类的单例对象
     * 
     * @param clazz 服务接口类，如：PctMatAllocService.class
     * @param <T> 服务类型
     * @return 服务类对象
     */
    public static <T> T getService(Class<T> clazz) {
        // getSimpleName drops the package, so PctMatAllocService.class looks up
        // "PctMatAllocService"; a mismatched cast surfaces only where the caller uses the result.
        String serviceName = clazz.getSimpleName();
        return (T)getService(serviceName);

    }

}
