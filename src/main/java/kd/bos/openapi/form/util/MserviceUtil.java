/*
 * Looks up a class name in the service catalog center's map of registered services and returns
 * that entry's method definitions, their method names as a set, or whether any methods exist. A
 * blank class name and a class missing from the map both give an empty list.
 */
package kd.bos.openapi.form.util;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.mservice.catalog.ServiceCatalogCenter;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * mservice api信息获取工具类
 */
public class MserviceUtil
{
	/**
	 * 根据类名获取该类下的全部方法名
	 */
	public static Set<String> getMethodNamesByClassName(String className)
	{
		// Overloads that share a method name collapse into one entry of the set.
		List<MServiceDefineMeta.MethodDefine> methodDefines = getMethodInfosByClassName(className);
		return methodDefines.stream()
				.map(MServiceDefineMeta.MethodDefine::getServiceMethodName)
				.collect(Collectors.toSet());
	}

	/**
	 * 根据类名获取该类下的全部方法信息
	 */
	public static List<MServiceDefineMeta.MethodDefine> getMethodInfosByClassName(String className)

	{
		// A blank name returns at once, without asking the catalog center.
		if (StringUtil.isEmpty(className))
		{
			return Collections.emptyList();
		}
		ServiceCatalogCenter catalogCenter = ServiceCatalogFactory.getCatalogCenter();
		Map<String, MServiceDefineMeta> serviceFromCatalogCenter = catalogCenter
				.getServiceFromCatalogCenter();
		// The catalog map is keyed by class name, so a class that is not in it counts as having no
		// methods.
		MServiceDefineMeta mServiceDefineMeta = serviceFromCatalogCenter.get(className);
		if (mServiceDefineMeta == null)
		{
			return Collections.emptyList();
		}

		return mServiceDefineMeta.getMethods();
	}

	/**
	 * 判断服务类是否已注册为mservice服务
	 */
	public static Boolean isHadRegistMservice(String className)
	{
		if (StringUtil.isEmpty(className))
		{
			return false;
		}
		// A class that is registered but has no method definitions still answers false, because
		// only a non-empty method list counts.
		return CollectionUtil.isNotEmpty(getMethodInfosByClassName(className));
	}

}
