// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

/**
 * A tree control. Keeps the nodes shown (roots added with addNode/addNodes, their children inside each node), its
 * options and its client state ({@link TreeState}: checked ids, focused node, selected nodes, expanded ids), and
 * the listeners the host fires when the user clicks, checks or expands a node.
 */
public class TreeView extends Control {

    /** What the client reports about a tree. */
    public static class TreeState implements Serializable {

        private static final long serialVersionUID = 1L;

        private final Set<String> checkedNodeIds = new LinkedHashSet<String>();
        private final Set<String> expandedNodeIds = new LinkedHashSet<String>();
        private String focusNodeId;
        private List<Map<String, Object>> selectedNodes = new ArrayList<Map<String, Object>>();

        public List<String> getCheckedNodeIds() {
            return new ArrayList<String>(checkedNodeIds);
        }

        public List<String> getExpandedNodeIds() {
            return new ArrayList<String>(expandedNodeIds);
        }

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }

        /** The selected nodes as maps with "id", "parentid", "text". */
        public List<Map<String, Object>> getSelectedNodes() {
            return selectedNodes;
        }

        public void setSelectedNodes(List<Map<String, Object>> selectedNodes) {
            this.selectedNodes = selectedNodes == null ? new ArrayList<Map<String, Object>>() : selectedNodes;
        }

        Set<String> checked() {
            return checkedNodeIds;
        }

        Set<String> expanded() {
            return expandedNodeIds;
        }
    }

    private final List<TreeNode> nodes = new ArrayList<TreeNode>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<TreeNodeClickListener>();
    private final List<TreeNodeCheckListener> treeNodeCheckListeners = new ArrayList<TreeNodeCheckListener>();
    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<TreeNodeQueryListener>();
    private boolean multi;
    private boolean rootVisible = true;
    private boolean draggable;
    private boolean droppable;

    public TreeState getTreeState() {
        return treeState;
    }

    /** The top-level nodes shown. */
    public List<TreeNode> getNodes() {
        return nodes;
    }

    /** Adds a top-level node; a node of the same id already there is replaced (ids are unique in a tree). */
    public void addNode(TreeNode node) {
        if (node != null) {
            for (int i = 0; i < nodes.size(); i++) {
                if (node.getId() != null && node.getId().equals(nodes.get(i).getId())) {
                    nodes.set(i, node);
                    return;
                }
            }
            nodes.add(node);
        }
    }

    public void addNodes(List<TreeNode> treeNodes) {
        if (treeNodes != null) {
            for (TreeNode node : treeNodes) {
                addNode(node);
            }
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.checked().clear();
        treeState.expanded().clear();
        treeState.setFocusNodeId(null);
        treeState.getSelectedNodes().clear();
    }

    /** Ticks the node; in a multi-select tree a ticked node is also selected. */
    public void checkNode(TreeNode node) {
        if (node != null) {
            treeState.checked().add(node.getId());
            if (multi && treeState.getSelectedNodes().stream().noneMatch(m -> node.getId().equals(m.get("id")))) {
                treeState.getSelectedNodes().add(toMap(node));
            }
        }
    }

    public void checkNodes(List<TreeNode> treeNodes) {
        if (treeNodes != null) {
            for (TreeNode node : treeNodes) {
                checkNode(node);
            }
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        if (nodeIds != null) {
            List<String> ids = new ArrayList<String>(nodeIds);
            treeState.checked().removeAll(ids);
            if (multi) {
                treeState.getSelectedNodes().removeIf(m -> ids.contains(m.get("id")));
            }
        }
    }

    /** Focuses and selects the node. */
    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node == null ? null : node.getId());
        List<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
        if (node != null) {
            selected.add(toMap(node));
        }
        treeState.setSelectedNodes(selected);
    }

    /** Makes the node visible: expands it. */
    public void showNode(String nodeId) {
        expand(nodeId);
    }

    public void expand(String nodeId) {
        if (nodeId != null) {
            treeState.expanded().add(nodeId);
        }
    }

    /** Clicks the node as the user would: focuses it and fires the click listeners. */
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.setFocusNodeId(nodeId);
        TreeNode node = findNode(nodes, nodeId);
        List<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
        if (node != null) {
            selected.add(toMap(node));
        } else if (nodeId != null) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            map.put("id", nodeId);
            map.put("parentid", parentId);
            selected.add(map);
        }
        treeState.setSelectedNodes(selected);
        TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
        event.setParentNodeId(parentId);
        for (TreeNodeClickListener listener : new ArrayList<TreeNodeClickListener>(treeNodeClickListeners)) {
            listener.treeNodeClick(event);
        }
    }

    /** The node with this id among the shown nodes and their children, or null. */
    public TreeNode getNode(String nodeId) {
        return findNode(nodes, nodeId);
    }

    private static TreeNode findNode(List<TreeNode> list, String nodeId) {
        if (list == null || nodeId == null) {
            return null;
        }
        for (TreeNode node : list) {
            if (nodeId.equals(node.getId())) {
                return node;
            }
            TreeNode found = findNode(node.getChildren(), nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Map<String, Object> toMap(TreeNode node) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("id", node.getId());
        map.put("parentid", node.getParentid());
        map.put("text", node.getText());
        return map;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        treeNodeCheckListeners.add(listener);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return treeNodeCheckListeners;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setDroppable(boolean droppable) {
        this.droppable = droppable;
    }
}
