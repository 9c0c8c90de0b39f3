/*
 * Builds the tree models behind the API and script list pages. The script-sort tree and the
 * custom-group tree are filled from flat rows with parent numbers by the recursive fillTree;
 * scripts grouped by sort number are then hung under the nodes of the sort tree that have a null
 * children list. The app trees are built from app records and version 2 API records and pushed
 * straight into a TreeView. getTreeNodeById and getAllChildId walk a finished tree depth-first.
 */
package kd.bos.openapi.form.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class TreeNodeUtil {
    private static final String FORM_SCRIPT_SORT = "openapi_script_sort";

    private static final String OPENAPI_SCRIPT = "openapi_script";
    /**
     * Prefix of script leaf node ids, which are made of this prefix followed by the script Id.
     */
    public final static String TAG_LEAF ="leaf_";
    private static final String TREE_VIEW = "treeview";

    private static final String NODE_CLOUD = "cloud_";
    private static final String NODE_APP = "app_";
    private static final String NODE_BIZ = "biz_";
    private static final String NODE_CUS = "cus_";
    private static final String NODE_AI = "ai_";

    private static final String APPID = "appid";
    private static final String BIZID = "bizid";
    private static final String CUSID = "cusid";
    private static final String KEY_API_SERVICE_TYPE = "apiservicetype";

    private static final String ID = "Id";
    private static final String FORM_APISERVICE = "openapi_apilist";

    /**
     * Depth-first, pre-order search that returns the first node whose id equals targetId, or null.
     * targetId must not be null, since equals is called on it.
     */
    public static TreeNode getTreeNodeById(TreeNode node,String targetId){
        if(node==null){
            return null;
        }
        if(targetId.equals(node.getId())){
            return node;
        }
        if(node.getChildren()!=null&&node.getChildren().size()>0){
            for(TreeNode childNode:node.getChildren()){
                TreeNode target = getTreeNodeById(childNode,targetId);
                if(target!=null){
                    return target;
                }
            }
        }
        return null;
    }

    /**
     * Appends the id of parentNode and then of each of its descendants, in pre-order, so the
     * parent id always comes first. A null list returns silently; parentNode itself must not be
     * null.
     */
    public static void getAllChildId(List<String> allId,TreeNode parentNode){
        if(allId==null){
            return;
        }
        allId.add(parentNode.getId());
        if(parentNode.getChildren()!=null){
            for(TreeNode node:parentNode.getChildren()){
                getAllChildId(allId,node);
            }
        }
    }
    /**
     * Top-level rows attach only if root.getId() equals their parent number, and fillTree reads a
     * missing parent number as the empty string.
     */
    public static TreeNode buildScriptSortTree(){
        TreeNode root =new TreeNode();
        root.setText(ResManager.loadKDString("全部","TreeNodeUtil_0","bos-open-formplugin"));
        root.setParentid("");
        root.setIsOpened(true);
        DynamicObjectCollection scriptSort = QueryServiceHelper.query(FORM_SCRIPT_SORT, "name,number,level,isleaf,parent.number",null);
        if(scriptSort != null && scriptSort.size() > 0) {
            fillTree(root, scriptSort, 1);
        }
        return root;
    }
    /**
     * Only a node whose children list is null gets scripts, taken from scriptMap under that node's
     * id, which fillTree set to the sort number. A node that fillTree gave an empty list is
     * recursed into but gets nothing. If no scripts match, children stay null.
     */
    public static void addScriptIntoTree(TreeNode root,Map<String,List<DynamicObject>> scriptMap){
        if(scriptMap==null||scriptMap.size()==0){
            return;
        }
        if(root.getChildren()==null){
            List<TreeNode> childNodeList = new ArrayList<>();
            List<DynamicObject> scripts = scriptMap.get(root.getId());
            if(scripts !=null){
                scripts.stream().forEach(it->{
                    TreeNode leafNode = new TreeNode();
                    leafNode.setText("✎ "+it.getString("name"));
                    leafNode.setId(TAG_LEAF+it.getString("Id"));
                    childNodeList.add(leafNode);
                });
                root.setChildren(childNodeList);
            }
        }else {
            for(TreeNode node:root.getChildren()){
                addScriptIntoTree(node,scriptMap);
            }
        }
    }
    /**
     * Groups script rows by their sort number in input order. A null sort number is a valid
     * HashMap key, and empty or null input gives an empty map.
     */
    public static Map<String,List<DynamicObject>> getAllScript(DynamicObjectCollection scripts){
        Map<String,List<DynamicObject>> map = new HashMap<>();
        if(scripts != null && scripts.size() > 0) {
            scripts.stream().forEach(it->{
                String key = it.getString("script_sort.number");
                if(map.containsKey(key)){
                    map.get(key).add(it);
                }else {
                    List<DynamicObject> list=new ArrayList<>();
                    list.add(it);
                    map.put(key,list);
                }
            });
        }
        return map;
    }
    /**
     * Loads the three fields that getAllScript(collection) and addScriptIntoTree read: the sort
     * number to group on, plus the name and Id for leaf nodes.
     */
    public static DynamicObjectCollection getAllScript(){
        return QueryServiceHelper.query(
                    OPENAPI_SCRIPT,
                    "name,script_sort.number,Id",
                    null);
    }
    /**
     * Adds under root each row at this level whose parent number equals root's id, in collection
     * order, using number as the node id. Each non-leaf child recurses one level deeper,
     * rescanning the whole collection. Example: A (level 1, no parent) and A1 (level 2, parent A)
     * give root → A → A1.
     */
    private static void fillTree(TreeNode root, DynamicObjectCollection collection, int level) {
        List<TreeNode> childNodeList = new ArrayList<TreeNode>();
        for (DynamicObject dynamicObject : collection) {
            int dyLevel = dynamicObject.getInt("level");
            String parentNumber = dynamicObject.getString("parent.number") == null ? "" : dynamicObject.getString("parent.number");
            if (dyLevel == level && root.getId().equals(parentNumber)) {
                String childId = dynamicObject.getString("number");
                String childName = dynamicObject.getString("name");
                TreeNode childNode = new TreeNode(root.getId(), childId, childName);
                childNodeList.add(childNode);
                if (dynamicObject.getBoolean("isleaf")) {
                    continue;
                } else {
                    TreeNodeUtil.fillTree(childNode, collection, level + 1);
                }
            }
        }
        // This always replaces root's children, so a non-leaf row with no matching children ends
        // up with an empty, non-null list.
        root.setChildren(childNodeList);
    }

    /**
     * 根据云中心获取子树
     */
    public static TreeNode buildTreeByCloud(TreeView treeView, String cloudID){
        // Loads the apps of the cloud. The APIs below are filtered to the same cloud and to
        // version "2".
        DynamicObject[] apps = BusinessDataServiceHelper.load(
                "bos_devportal_bizapp",
                "Id,name,type",
                new QFilter("bizcloud", "=", cloudID).toArray());

        DynamicObject[] apis = BusinessDataServiceHelper.load(
                FORM_APISERVICE,
                "Id,name,apiservicetype,bizobject.Id,bizobject.name,appid.Id,customsort.Id,customsort.name",
                new QFilter("appid.bizcloud.Id", "=", cloudID).and(new QFilter("version", "=", "2")).toArray());

        TreeNode tnApp = null;
        TreeNode tnCus = null;
        TreeNode tnAi = null;
        TreeNode tnBiz = null;
        Set<String> bizids = new HashSet<String>();
        Set<String> cusids = new HashSet<String>();
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部","TreeNodeUtil_0","bos-open-formplugin"));
        root.setParentid("");
        root.setIsOpened(true);
        // hasChild is set from whether any API was loaded for the whole cloud, so every app node
        // gets the same value.
        for (DynamicObject app : apps) {
            boolean hasChild=false;
            if(apis.length>0){
                hasChild=true;
            }
            String appName = app.getString("name");
            StringBuilder builder = new StringBuilder(StringUtil.isNotEmpty(appName)?appName:ResManager.loadKDString("未命名","TreeNodeUtil_2","bos-open-formplugin"));
            if("2".equals(app.getString("type"))){
                // 扩展类型应用增加【扩展】标签
                builder.append(ResManager.loadKDString("【扩展】","TreeNodeUtil_1","bos-open-formplugin"));
            }
            tnApp = new TreeNode(null, NODE_APP + app.getString(ID), builder.toString(),hasChild);
            for (DynamicObject api : apis) {
                if (api.getString(APPID + "." + ID).equals(app.getString(ID))) {
                    if ("0".equals(api.getString(KEY_API_SERVICE_TYPE))) { //业务对象类型节点
                        // The node id is app_<appId>_biz_<bizobject Id>. bizids is keyed by the
                        // business object id alone and shared by all apps, so each business object
                        // is added under at most one app node.
                        tnBiz = new TreeNode(NODE_APP + app.getString(ID), NODE_APP + app.getString(ID) + "_" + NODE_BIZ + api.getString("bizobject." + ID), api.getString("bizobject.name"), false);
                        if (!bizids.contains(api.getString("bizobject." + ID))) {
                            tnApp.addChild(tnBiz);
                            bizids.add(api.getString("bizobject." + ID));
                        }
                    } else if ("2".equals(api.getString(KEY_API_SERVICE_TYPE)) || "3".equals(api.getString(KEY_API_SERVICE_TYPE))) { //自定义对象类型节点
                        // An empty custom sort becomes "0". Example: app 10 with no sort gets node
                        // id "app_10_cus_0" and dedup key "app_100". The key includes the app, so
                        // the same sort can appear once under each app.
                        String customsortId = StringUtil.isEmpty(api.getString("customsort." + ID)) ? "0" : api.getString("customsort." + ID);
                        tnCus = new TreeNode(NODE_APP + app.getString(ID), NODE_APP + app.getString(ID) + "_" + NODE_CUS + customsortId, api.getString("customsort.name"), false);
                        if (!cusids.contains(NODE_APP + app.getString(ID) + customsortId)) {
                            tnApp.addChild(tnCus);
                            cusids.add(NODE_APP + app.getString(ID) + customsortId);
                        }
                    } else if ("1".equals(api.getString(KEY_API_SERVICE_TYPE))) { //人工智能
                        if (tnAi != null && !cusids.contains(NODE_APP + app.getString(ID) + api.getString("customsort." + ID))) {
                            tnApp.addChild(tnAi);
                            cusids.add(NODE_APP + app.getString(ID) + api.getString("customsort." + ID));
                        }
                    }
                }
            }
            root.addChild(tnApp);
        }
        treeView.addNode(root);

        return root;
    }

    /**
     * 创建树-默认所有应用
     */
    public static TreeNode buildAppTree(IFormView formView){
        // The fixed id "allApp" is what the treeNodeClick call below selects.
        TreeNode rootNode = new TreeNode(null, "allApp", ResManager.loadKDString("全部应用","OpenApiListPlugin_9","bos-open-formplugin"), true);
        rootNode.setIsOpened(true);
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "name,type", null);
        TreeView treeView = formView.getControl(TREE_VIEW);
        // The view is cleared first so that repeated calls do not stack duplicate trees.
        treeView.deleteAllNodes(); 
        for (DynamicObject app : apps) {
            String appName = app.getString("name");
            StringBuilder builder = new StringBuilder(StringUtil.isNotEmpty(appName)?appName:ResManager.loadKDString("未命名","TreeNodeUtil_2","bos-open-formplugin"));
            if("2".equals(app.getString("type"))){
                builder.append(ResManager.loadKDString("【扩展】","TreeNodeUtil_1","bos-open-formplugin"));
            }
            // The id app_<Id> uses the same scheme as the app nodes in buildTreeByCloud.
            TreeNode tnApp = new TreeNode(rootNode.getId(), (NODE_APP + app.getString(ID)), builder.toString(),false);
            rootNode.addChild(tnApp);
        }
        treeView.addNode(rootNode);
        //设置默认选中树的全部应用节点
        treeView.treeNodeClick(null, "allApp");
        // After the click on "allApp", the root is also checked.
        treeView.checkNode(rootNode);
        return  rootNode;
    }

    /**
     *  初始化API自定义分组树
     * */
    public static TreeNode initCustomGroupTree(){
        TreeNode root =new TreeNode();
        root.setText(ResManager.loadKDString("全部","TreeNodeUtil_0","bos-open-formplugin"));
        root.setParentid("");
        root.setIsOpened(true);
        // Because fillTree keeps collection order, the "id desc" ordering makes sibling groups
        // appear newest id first.
        DynamicObjectCollection customgroup = QueryServiceHelper.query("open_customgroup", "name,number,level,isleaf,parent.number",null, "id desc");
        if(customgroup != null && customgroup.size() > 0) {
            fillTree(root, customgroup, 1);
        }
        return root;
    }
}
