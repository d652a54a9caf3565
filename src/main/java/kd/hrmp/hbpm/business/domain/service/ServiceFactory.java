/*
 * Resolves a service implementation by name. getService(Class) uses the class's simple name as the
 * key into a static map of names to class names, and TypesContainer.getOrRegisterSingletonInstance
 * turns the class name into a shared instance. Only names registered in the static block resolve,
 * and others throw RuntimeException.
 */
package kd.hrmp.hbpm.business.domain.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务工厂，根据服务接口名找到对应的实现类，并返回其单例实例。
 */
public class ServiceFactory<T> {
  private static Map<String, String> serviceMap = new HashMap<>(16);

  static {
    // 岗位服务
    serviceMap.put("IBosPositionService", "kd.hrmp.hbpm.business.domain.service.impl.position.BosPositionServiceImpl");
  }

  public static <T> T getService(Class<T> clazz) {
    return (T) getService(clazz.getSimpleName());
  }

  public static Object getService(String serviceName) {
    String className = serviceMap.get(serviceName);
    if (className == null) {
      throw new RuntimeException(
          String.format(ResManager.loadKDString("未找到%s对应的服务实现。", "ServiceFactory_0", "hrmp-hbpm-business", new Object[0]), serviceName));
    }

    return TypesContainer.getOrRegisterSingletonInstance(className);
  }
}
