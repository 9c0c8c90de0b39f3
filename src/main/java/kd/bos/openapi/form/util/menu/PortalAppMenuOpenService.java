/*
 * Builds, for the single fixed application id checked below, the set of portal menu ids to hide
 * according to the current environment. An OEM environment hides four menus, disabled billing
 * hides one, and a production environment hides one more. Each hit goes into the same shared set.
 * The result maps that app id to the set, and the map is empty when no condition applies or the
 * caller supplied no menus for the app.
 */
package kd.bos.openapi.form.util.menu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.OpenApiBillService;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.portal.service.IPortalAppMenuFacade;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

/**
 * 按环境隐藏在线API应用的部分菜单项
 */
public class PortalAppMenuOpenService implements IPortalAppMenuFacade {

    private static final Log log = LogFactory.getLog(PortalAppMenuOpenService.class);


    @Override
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId,
                                                              Map<String, Set<String>> appIdAndMenuIdMap) {
        // The map gains an entry only inside a branch that hides something, so if no branch
        // applies the caller gets an empty map.
        Map<String, Set<String>> map = new HashMap<>();
        //在线API应用
        String appId = "W3NF+MX967M";
        // Only this one app id is looked up. Any other keys in the caller's map are ignored and
        // never appear in the result.
        Set<String> menuIds = appIdAndMenuIdMap.get(appId);
        if (menuIds == null || menuIds.isEmpty()) {
            return map;
        }
        // One set is shared by all three branches. Putting it again under the same key leaves the
        // same reference in place, so later branches just add to the entry of earlier ones.
        Set<String> hideMenu = new HashSet<>();

        //OEM环境-隐藏项
        if (DevVerifyServiceHelper.isOEMEnv()) {
            hideMenu.add("1859518646569690112");//API调试工具
            hideMenu.add("1409283982046011392");//API应用配置
            hideMenu.add("1515978294233692160");//其他
            hideMenu.add("1409423620173725696");//按版本区分API

            map.put(appId, hideMenu);
        }

        //未启用计费时隐藏
        OpenApiBillService billService = OpenApiDataServiceFactory.getOpenApiBillService();
        // The billing flag is queried on every call, whether or not the OEM branch applied.
        boolean billEnabled = billService.getBillEnabled();
        if (!billEnabled) {
            hideMenu.add("2025312803354606592");
            map.put(appId, hideMenu);
        }

        // This check runs independently of the two above, so all of the menus can end up hidden
        // together.
        if (SysUtil.isProdEnv()) {
            hideMenu.add("1409440908566331392");//API安全配置
            map.put(appId, hideMenu);
        }
        return map;
    }

}
