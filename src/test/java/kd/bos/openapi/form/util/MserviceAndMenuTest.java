/*
 * Covers two utilities. MserviceUtil reads a service's methods from the service catalogue, which a
 * host setting fills and the finally block clears so that later tests find it empty. The portal
 * menu service picks the menu ids to hide for a business app, based on the billing, OEM and
 * environment-type settings.
 */
package kd.bos.openapi.form.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import host.Settings;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.openapi.form.plugin.HostTestBase;
import kd.bos.openapi.form.util.menu.PortalAppMenuOpenService;

class MserviceAndMenuTest extends HostTestBase {

    private static final String APP = "W3NF+MX967M";

    @Test
    void serviceMethodsComeFromTheCatalogue() throws Exception {
        String service = "kd.bos.openapi.form.plugin.rule.LimitFlowRuleUtil";
        // Before the setting the service is not registered, and an empty class name yields no
        // methods.
        assertFalse(MserviceUtil.isHadRegistMservice(service));
        assertTrue(MserviceUtil.getMethodNamesByClassName("").isEmpty());
        host.command("setting mservice.services " + service);
        try {
            assertTrue(MserviceUtil.isHadRegistMservice(service));
            assertEquals(new HashSet<>(Arrays.asList("updateFlowRule", "updateAnonymousFlowRule", "updateAnonymousFlowRuleNew")),
                    MserviceUtil.getMethodNamesByClassName(service));
            // There are more method infos than distinct names, so some names occur more than once.
            assertEquals(5, MserviceUtil.getMethodInfosByClassName(service).size());
        } finally {
            ServiceCatalogFactory.getCatalogCenter().clear();
        }
    }

    @Test
    void menusHiddenByOemBillingAndProduction() {
        PortalAppMenuOpenService menus = new PortalAppMenuOpenService();
        Map<String, Set<String>> asked = Collections.singletonMap(APP, Collections.singleton("1"));
        Settings.set("openapi.bill.enable", "true");
        // With billing on, nothing is hidden, either for APP or for another app id.
        assertTrue(menus.getHideMenuIdsByBizAppIds(1L, asked).isEmpty());
        assertTrue(menus.getHideMenuIdsByBizAppIds(1L, Collections.singletonMap("other", Collections.singleton("1"))).isEmpty());

        Settings.set("openapi.bill.enable", "false");
        // With billing off, one menu of APP is hidden.
        assertEquals(Collections.singleton("2025312803354606592"), menus.getHideMenuIdsByBizAppIds(1L, asked).get(APP));

        // An OEM production environment hides six menus for APP, including the two checked. An app
        // asked with no menu ids gets an empty result.
        Settings.set("oem.env", "true");
        Settings.set("env.type", "prod");
        Set<String> hidden = menus.getHideMenuIdsByBizAppIds(1L, asked).get(APP);
        assertEquals(6, hidden.size());
        assertTrue(hidden.containsAll(Arrays.asList("1859518646569690112", "1409440908566331392")));
        assertTrue(menus.getHideMenuIdsByBizAppIds(1L, Collections.singletonMap(APP, Collections.emptySet())).isEmpty());
    }
}
