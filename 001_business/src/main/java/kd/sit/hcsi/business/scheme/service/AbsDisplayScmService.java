/*
 * Static helpers for a display-column scheme form. They cover a keyword search over the tree
 * control that steps through its matches across repeated calls, a substring search that selects
 * matching grid rows, and an indexed forEach. They also map grid rows to tree node ids, delete
 * selected grid rows and uncheck their tree nodes, and load a field-value-to-name map from a
 * stored scheme. The tree search keeps its state in the page cache under keys that start with the
 * page id: the last search text, the full match list, the current match list and the next index to
 * visit. The root nodes come from a Base64-serialized entry under CACHE_ROOT_NODE, which must be
 * stored before any search. Grid rows and tree nodes are linked through the row's "fieldvalue",
 * which the code treats as the node id.
 */
package kd.sit.hcsi.business.scheme.service;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sit.hcsi.business.caladjust.errinfo.HCSIErrInfoEnum;
import kd.sit.hcsi.business.scheme.constants.RptDisplayConstants;
import kd.sit.hcsi.business.scheme.helper.DclScmHelper;
import kd.sit.sitbp.common.cache.SITPageCache;

/**
 * 用于申报展示列方案树节点操作相关抽象类
 */
public abstract  class AbsDisplayScmService implements RptDisplayConstants {

    /**
     * 树节点查询
     * @param searchText
     * @param iFormView
     */
    public static void searchTreeNode(String searchText,IFormView iFormView,boolean isSelected){
        // The root node list is read from a separate SITPageCache entry, and without that entry
        // the search does nothing.
        SITPageCache sitPageCache = new SITPageCache(iFormView);
        String rootNode = sitPageCache.get("CACHE_ROOT_NODE",String.class);
        if(rootNode==null){
            return;
        }
        List<TreeNode> rootNodes =(List<TreeNode>) SerializationUtils.deSerializeFromBase64(rootNode);
        IPageCache pageCache = iFormView.getService(IPageCache.class);
        String searchNodesCacheKey = iFormView.getPageId() + "_searchNodes";
        String matchNodesCacheKey = iFormView.getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = iFormView.getPageId() + "_oldSearchText";
        String searchIndexCacheKey= iFormView.getPageId() + "_searchIndex";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        // The new text is stored before the comparison result is used, so the next call treats
        // this text as the previous one.
        pageCache.put(oldSearchTextCacheKey, searchText);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        List<TreeNode> treeNodes;
        // Continued search applies when the text is unchanged, or no earlier text exists, and a
        // match list is already cached. For example, searching "age" twice reuses the cached list
        // and moves on to the next index, while changing to "ages" reruns getNodes and resets the
        // index to 0.
        boolean flag = (oldSearchText == null || oldSearchText.equals(searchText)) && !HRStringUtils.isEmpty(matchNodesCache);
        // 是连查
        if (flag) {
            // The current list in searchNodes is preferred, with the full match list as the
            // fallback.
            String treeViewNode = pageCache.get(searchNodesCacheKey);
            if (HRStringUtils.isEmpty(treeViewNode)) {
                treeNodes = SerializationUtils.fromJsonStringToList(matchNodesCache, TreeNode.class);
            } else {
                treeNodes = SerializationUtils.fromJsonStringToList(treeViewNode, TreeNode.class);
            }

        } else {
            // 第一次搜索
            treeNodes = getNodes(rootNodes, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
        }
        TreeView treeView = (TreeView) iFormView.getControl("treeviewap");
        // 判断结果集的长度
        if (treeNodes.isEmpty()) {
            // 从根节点开始搜索
            treeNodes = getNodes(rootNodes, searchText);
            pageCache.put(matchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
            pageCache.put(searchIndexCacheKey, String.valueOf(0));
            iFormView.showTipNotification(HCSIErrInfoEnum.COMMON_SEARCH_COMPLETE_WITHOUT_RESULT.getErrInfo());
        } else {
            if (HRStringUtils.isNotEmpty(pageCache.get(searchIndexCacheKey))) {
                // Past the end of the list, e.g. an index of 3 with 3 matches, the completion tip
                // is shown and the index goes back to 0, so the next call wraps to the first
                // match. Within range, the node is visited and the index advanced only when
                // isSelected is true; otherwise the index stays where it is.
                int indexCache = Integer.parseInt(pageCache.get(searchIndexCacheKey));
                if (indexCache < treeNodes.size()) {
                    TreeNode treeNode = treeNodes.get(indexCache);
                    if(isSelected){
                        keyWordSearchSelected(treeView, iFormView, pageCache, searchIndexCacheKey, indexCache, treeNode);
                    }
                } else {
                    iFormView.showTipNotification(HCSIErrInfoEnum.COMMON_SEARCH_COMPLETE.getErrInfo());
                    pageCache.put(searchIndexCacheKey, String.valueOf(0));
                }

            } else {
                // With no index stored, the first match is only revealed and focused, without
                // being checked.
                treeView.showNode(treeNodes.get(0).getParentid());
                treeView.focusNode(treeNodes.get(0));
                pageCache.put(searchIndexCacheKey, String.valueOf(0));
            }
            pageCache.put(searchNodesCacheKey, SerializationUtils.toJsonString(treeNodes));
        }
    }

    /**
     * Matches are collected root by root in list order, using getTreeNodeListByText with 16 as its
     * last argument.
     */
    private static List<TreeNode> getNodes(List<TreeNode> rootNodes ,String searchText) {
        List<TreeNode> nodes = new ArrayList<>(10);
        for (TreeNode rootNode : rootNodes) {
            nodes.addAll(rootNode.getTreeNodeListByText(new LinkedList<>(), searchText, 16));
        }
        return nodes;
    }

    /**
     * Reveals the node's parent, focuses the node, replaces every checked node with this one and
     * fires a click on it. It then advances the stored index, e.g. visiting index 1 stores "2", so
     * the next call moves to the following match.
     */
    private static void keyWordSearchSelected(TreeView treeView, IFormView iFormView, IPageCache pageCache, String searchIndexCacheKey, int indexCache, TreeNode treeNode) {
        treeView.showNode(treeNode.getParentid());
        treeView.focusNode(treeNode);
        TreeView tree = (TreeView) iFormView.getControl("treeviewap");
        List<String> checkedNodeIds = tree.getTreeState().getCheckedNodeIds();
        treeView.uncheckNodes(checkedNodeIds);
        treeView.checkNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        pageCache.put(searchIndexCacheKey, String.valueOf(++indexCache));
    }


    /**
     * 字段查询
     * @param searchText
     * @param iFormView
     */
    public static void searchFieldName(String searchText, IFormView iFormView,String entryEntityName,String fieldNameKey){
        // Nothing happens for empty search text or a missing entry or field name; a null
        // searchText would throw here.
        if(searchText.isEmpty()||HRStringUtils.isEmpty(entryEntityName)||HRStringUtils.isEmpty(fieldNameKey)){
            return;
        }
        // Matching is a case-sensitive substring test, and rows with a null field are skipped. The
        // 1-based seq is turned into a 0-based row index, e.g. seq 4 becomes row 3.
        int[] selectRows = iFormView.getModel()
                .getEntryEntity(entryEntityName)
                .stream()
                .filter(entry -> entry.getString(fieldNameKey) != null)
                .filter(entry -> entry.getString(fieldNameKey).contains(searchText))
                .mapToInt(dyObj -> dyObj.getInt("seq") - 1)
                .toArray();
        if (selectRows.length == 0) {
            iFormView.showTipNotification(HCSIErrInfoEnum.COMMON_SEARCH_COMPLETE_WITHOUT_RESULT.getErrInfo());
            ((EntryGrid) iFormView.getControl(entryEntityName)).selectRows(-1, false);
            return;
        }
        ((EntryGrid) iFormView.getControl(entryEntityName)).selectRows(selectRows, selectRows[0]);
    }


    /**
     * java 8 Iterable forEach 实现便于返回循环结果集游标
     * @param elements
     * @param action
     * @param <T>
     */
    public static <T> void forEach(Iterable<? extends T> elements, BiConsumer<Integer, ? super T> action) {
        Objects.requireNonNull(elements);
        Objects.requireNonNull(action);

        // The index starts at 0 and is passed with each element in iteration order, e.g. ["a","b"]
        // gives (0,"a") then (1,"b").
        int index = 0;

        for (T element : elements) {
            action.accept(index, element);
            index++;
        }
    }

    /**
     * 获取树节点绑定的表格行数据
     * @param formView
     * @return Map<nodeid,Integer rowNumber>
     */
    public static Map<String,Integer> geTreeNodeBindTableRowMap(IFormView formView){
        Map<String,Integer> treeNodeTableRowMap = Maps.newHashMapWithExpectedSize(16);
        treeNodeTableRowMap.clear();
        DynamicObjectCollection entity = formView.getModel().getEntryEntity("entryentity");
        // The map is keyed by fieldvalue and holds the 0-based row index; if two rows share a
        // fieldvalue, the later row wins because put overwrites.
        for(int i= 0;i<entity.size();i++){
            DynamicObject obj = entity.get(i);
            String nodeid = obj.getString("fieldvalue");
            treeNodeTableRowMap.put(nodeid, i);
        }
        return treeNodeTableRowMap;
    }


    /**
     * 删除行规则
     */
    public static void removeColumn(IFormView formView,Set<String> defaultSelectedNodes) {
        EntryGrid entryGrid = (EntryGrid) formView.getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        // With no selected rows, a tip is shown and nothing is deleted.
        if(rows==null||rows.length==0){
            formView.showTipNotification(HCSIErrInfoEnum.COMMON_MUST_SELECT_ONE_ROW.getErrInfo());
            return;
        }
        List<String> unRemoveNameList = new ArrayList<>();
        // The LinkedHashSet keeps selection order and drops repeated row indexes.
        Set<Integer> rowSet = new LinkedHashSet<>(rows.length);
        List<String> unNeedCheckNodes = new ArrayList<>(10);
        for (int i=0;i<rows.length;i++) {
            DynamicObject rowEntity = formView.getModel().getEntryRowEntity("entryentity", rows[i]);
            if (rowEntity != null) {
                String fieldValue = rowEntity.getString("fieldvalue");
                // Rows bound to a default node are kept and their names collected for the tip.
                // Rows with an empty fieldvalue, or with no row entity, are neither deleted nor
                // reported.
                if(defaultSelectedNodes.contains(fieldValue)) {
                    unRemoveNameList.add(rowEntity.getString("fieldname"));
                }else if(HRStringUtils.isNotEmpty(fieldValue)){
                    // 记录被删除行对应的节点, 删除后在树上取消勾选
                    unNeedCheckNodes.add(fieldValue);
                    // The deletion index comes from seq-1, not from the selected index itself.
                    rowSet.add(rowEntity.getInt("seq")-1);
                }
            }
        }
        if (unRemoveNameList.size() > 0) {
            // Names of the rows that were kept are joined with the separator text from the error
            // enum.
            formView.showTipNotification(HCSIErrInfoEnum.DECLARE_DISPLAY_SCM_ROW_CAN_NOT_REMOVE.getErrInfo(
                    unRemoveNameList
                            .stream()
                            .collect(Collectors.joining(HCSIErrInfoEnum.COMMON_CHINA_COMMA.getErrInfo())
                            )
                    )
            );
        }
        // Deletion happens only if at least one row qualified. For example, if rows 0, 1 and 2 are
        // selected and row 1 holds a default node, row 1's name is reported, rows 0 and 2 are
        // deleted, and their nodes are unchecked in the tree.
        if(rowSet.size()>0){
            rows = rowSet.stream().mapToInt(Integer::intValue).toArray();
            formView.getModel().deleteEntryRows("entryentity", rows);
            refreshColumnSort(formView);
            TreeView treeView =(TreeView) formView.getControl("treeviewap");
            treeView.uncheckNodes(unNeedCheckNodes);
        }
    }

    private static void refreshColumnSort(IFormView formView) {
        AtomicInteger i = new AtomicInteger();
        IDataModel dataModel = formView.getModel();
        // 刷新seq字段
        DynamicObjectCollection entity = dataModel.getEntryEntity("entryentity");
        // An empty beginInit/endInit pair is run on the model, followed by a redraw of the entry
        // grid.
        dataModel.beginInit();
        dataModel.endInit();
        formView.updateView("entryentity");
    }

    /**
     * 根据方案类型和方案编码定位方案树信息Map获取索引
     * @param entityName
     * @param number
     * @return
     */
    public  static Map<String ,String> getFieldValAndNameMap(String entityName,String number){
        DynamicObject schemeColumnInfo = DclScmHelper.querySchemeColumnInfo(entityName, number);
        // When no scheme is found, an empty map is returned rather than null.
        if(!HRObjectUtils.isEmpty(schemeColumnInfo)){
            DynamicObjectCollection entryEntity = schemeColumnInfo.getDynamicObjectCollection("entryentity");
            Map<String ,String> fieldValAndNameMap = new HashMap<>(entryEntity.size());
            for(DynamicObject entry : entryEntity){
                // Each fieldvalue is mapped to its nodename, and duplicate fieldvalues keep the
                // last entry.
                fieldValAndNameMap.put(entry.getString("fieldvalue"),
                        entry.getString("nodename")
                );
            }
            return fieldValAndNameMap;
        }
        return new HashMap<>(0);
    }

}
