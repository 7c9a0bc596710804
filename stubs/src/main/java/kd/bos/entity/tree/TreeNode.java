// Stand-in for the platform class of the same name: written from the module's calls, not the platform's code.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.List;

/** A node of a tree control: a plain bean (Java- and JSON-serialisable). */
public class TreeNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String parentid;
    private String id;
    private String text;
    private boolean leaf;
    private List<TreeNode> children;
    private Object data;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Depth-first search of this node and its descendants for nodes whose text contains
     * {@code text}; matches are appended to {@code result} until it holds {@code maxCount} nodes.
     */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> result, String text, int maxCount) {
        if (result.size() >= maxCount) {
            return result;
        }
        if (this.text != null && text != null && this.text.contains(text)) {
            result.add(this);
        }
        if (children != null) {
            for (TreeNode child : children) {
                if (result.size() >= maxCount) {
                    break;
                }
                child.getTreeNodeListByText(result, text, maxCount);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "TreeNode{id=" + id + ", text=" + text + ", parentid=" + parentid + "}";
    }
}
