/*
 * Tests TreeNodeUtil against a hand-built TreeNode tree and against trees it builds from records
 * saved in the host store. The data helper makes each record from JSON and returns its key, so
 * later records can point at earlier ones. The ids helper turns nodes into their id list, so the
 * assertions check order as well as content.
 */
package kd.bos.openapi.form.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.form.FormView;
import kd.bos.openapi.form.plugin.HostTestBase;

class TreeNodeUtilTest extends HostTestBase {

    /**
     * Saves the record through the host store and unboxes its key; the cast expects the store to
     * give Long keys.
     */
    static long data(String entity, String json) {
        return (Long) Store.save(Store.fromJson(entity, JSON.parseObject(json))).getPkValue();
    }

    static List<String> ids(List<TreeNode> nodes) {
        return nodes.stream().map(TreeNode::getId).collect(Collectors.toList());
    }

    @Test
    void searchAndSubtreeIdsArePreOrder() {
        TreeNode root = new TreeNode(null, "r", "root");
        TreeNode a = new TreeNode("r", "a", "A");
        TreeNode a1 = new TreeNode("a", "a1", "A1");
        a.addChild(a1);
        root.addChild(a);
        root.addChild(new TreeNode("r", "b", "B"));
        // The lookup reaches the grandchild a1, and an id that is not in the tree gives null.
        assertSame(a1, TreeNodeUtil.getTreeNodeById(root, "a1"));
        assertNull(TreeNodeUtil.getTreeNodeById(root, "x"));
        List<String> all = new ArrayList<>();
        // Ids are appended root first, then each child before its next sibling, so a1 comes
        // between a and b.
        TreeNodeUtil.getAllChildId(all, root);
        assertEquals(Arrays.asList("r", "a", "a1", "b"), all);
    }

    @Test
    void cloudTreeGroupsApisOfEachAppByBizObjectAndCustomSort() {
        long cloud = data("bos_devportal_bizcloud", "{\"name\":\"c\"}");
        long other = data("bos_devportal_bizcloud", "{\"name\":\"o\"}");
        long app = data("bos_devportal_bizapp", "{\"name\":\"Sales\",\"type\":\"2\",\"bizcloud\":" + cloud + "}");
        long empty = data("bos_devportal_bizapp", "{\"name\":\"\",\"bizcloud\":" + cloud + "}");
        // This app belongs to another cloud, so it must not appear in this cloud's tree.
        data("bos_devportal_bizapp", "{\"name\":\"Far\",\"bizcloud\":" + other + "}");
        long biz = data("bos_entityobject", "{\"name\":\"Order\"}");
        long sort = data("openapi_custom_sort", "{\"name\":\"Mine\"}");
        String api = "{\"version\":\"2\",\"appid\":" + app + ",";
        // Two APIs on the same business object are expected to yield one node. The version 1 API
        // further down, on business object 7, yields none.
        data("openapi_apilist", api + "\"apiservicetype\":\"0\",\"bizobject\":" + biz + "}");
        data("openapi_apilist", api + "\"apiservicetype\":\"0\",\"bizobject\":" + biz + "}");
        data("openapi_apilist", api + "\"apiservicetype\":\"2\",\"customsort\":" + sort + "}");
        data("openapi_apilist", api + "\"apiservicetype\":\"3\"}");
        data("openapi_apilist", api + "\"apiservicetype\":\"1\"}");
        data("openapi_apilist", api + "\"apiservicetype\":\"0\",\"version\":\"1\",\"bizobject\":7}");

        FormView view = host.open("test_tree", params());
        TreeView tree = view.getControl("tree");
        TreeNode root = TreeNodeUtil.buildTreeByCloud(tree, String.valueOf(cloud));
        assertEquals(1, tree.getNodes().size());
        // Only the two apps of this cloud are expected, in save order. The type 2 app gets the
        // suffix checked below, and the unnamed app gets the placeholder text.
        assertEquals(Arrays.asList("app_" + app, "app_" + empty), ids(root.getChildren()));
        assertEquals("Sales【扩展】", root.getChildren().get(0).getText());
        assertEquals("未命名", root.getChildren().get(1).getText());
        TreeNode sales = root.getChildren().get(0);
        // Child ids join the app key with biz and the object key, or with cus and the sort key. A
        // last node keyed cus_0 is expected, though no sort has key 0.
        assertEquals(Arrays.asList("app_" + app + "_biz_" + biz, "app_" + app + "_cus_" + sort, "app_" + app + "_cus_0"), ids(sales.getChildren()));
        assertEquals("Order", sales.getChildren().get(0).getText());
        assertEquals("Mine", sales.getChildren().get(1).getText());
    }

    @Test
    void groupAndScriptTreesFollowLevelsAndParents() {
        long g1 = data("open_customgroup", "{\"number\":\"g1\",\"name\":\"G1\"}");
        long g2 = data("open_customgroup", "{\"number\":\"g2\",\"name\":\"G2\",\"parent\":" + g1 + "}");
        data("open_customgroup", "{\"number\":\"g3\",\"name\":\"G3\",\"parent\":" + g1 + "}");
        data("open_customgroup", "{\"number\":\"g4\",\"name\":\"G4\",\"parent\":" + g2 + "}");
        TreeNode root = TreeNodeUtil.initCustomGroupTree();
        assertEquals("", root.getId());
        assertEquals("全部", root.getText());
        TreeNode n1 = root.getChildren().get(0);
        // g3 is expected before g2 although g2 was saved first, and g4 hangs under g2.
        assertEquals(Arrays.asList("g3", "g2"), ids(n1.getChildren()));
        assertEquals(Arrays.asList("g4"), ids(n1.getChildren().get(1).getChildren()));

        long s1 = data("openapi_script_sort", "{\"number\":\"s1\",\"name\":\"S1\"}");
        data("openapi_script_sort", "{\"number\":\"s2\",\"name\":\"S2\",\"parent\":" + s1 + "}");
        data("openapi_script", "{\"name\":\"run\",\"script_sort\":" + s1 + "}");
        // The key of s2 is read back by its number, because the result of its save call was not
        // kept.
        long sc2 = data("openapi_script", "{\"name\":\"leaf\",\"script_sort\":" + Store.find("openapi_script_sort",
                new kd.bos.orm.query.QFilter("number", "=", "s2")).get(0).getPkValue() + "}");
        TreeNode scripts = TreeNodeUtil.buildScriptSortTree();
        // The overload regroups the result of the no-argument getAllScript; the two keys match the
        // two categories that hold a script.
        Map<String, List<DynamicObject>> byNumber = TreeNodeUtil.getAllScript(TreeNodeUtil.getAllScript());
        assertEquals(2, byNumber.size());
        TreeNodeUtil.addScriptIntoTree(scripts, byNumber);
        TreeNode s2 = scripts.getChildren().get(0).getChildren().get(0);
        assertEquals("s2", s2.getId());
        // s1 has a child category, so its scripts get no leaves; the leaf category s2 does
        assertEquals(Arrays.asList("s2"), ids(scripts.getChildren().get(0).getChildren()));
        assertEquals(Arrays.asList("leaf_" + sc2), ids(s2.getChildren()));
        // A script leaf's id is its name, an underscore and its key, and its text puts the pencil
        // mark before the name.
        assertEquals("✎ leaf", s2.getChildren().get(0).getText());
    }
}
