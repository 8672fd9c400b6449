/*
 * Models a tree of nodes for the tree rows, where each node holds its text, level, expanded and
 * checked flags, a parent link and an ordered child list. addChildItem links a child to its parent
 * and shifts the child's whole subtree down by the parent's depth. The list queries flatten the
 * tree in pre-order, either every node or only the nodes under expanded parents, and getTreeCount
 * counts the same rows. select keeps checks consistent across levels: checking can also check the
 * parent, and unchecking asks the parent to test whether it may stay checked.
 */
package at.brirono.android.r2mail2.ui;

import java.util.ArrayList;

public class TreeViewItemHolder {

    private boolean mCanSelect = false;
    /**
     * Read on the child: when true, checking this node also checks its parent.
     */
    private boolean mCheckParent = false;
    /**
     * When false, this node is unchecked as soon as none of its descendants is checked.
     */
    private boolean mCheckParentWithOutChild = true;
    private boolean mExpanded = false;
    private boolean mChecked = false;
    private int mLevel = 0;
    /**
     * Pixels per level, passed to TreeViewItem.setIndent.
     */
    private int mLevelIndent = 50;
    private String mText = null;
    private String mSubText = null;
    private TreeViewItemHolder mParent = null;
    private TreeViewItemHolderInfo mInfo = null;
    private ArrayList<TreeViewItemHolder> mChildItems = new ArrayList<TreeViewItemHolder>();

    /**
     * Has no members, so any payload stored through setInfo has to be a subclass of it.
     */
    public static class TreeViewItemHolderInfo {
    }

    public TreeViewItemHolder() {
    }

    public TreeViewItemHolder(String text) {
        this(text, null);
    }

    public TreeViewItemHolder(String text, String subtext) {
        mText = text;
        mSubText = subtext;
    }

    public TreeViewItemHolder getChildItem(String text) {
        return getChildItem(text, null);
    }
    /**
     * Builds a detached node that takes only mCanSelect from this node; it has no parent, level 0
     * and default flags, and it is not added.
     */
    public TreeViewItemHolder getChildItem(String text, String subtext) {
        TreeViewItemHolder item = new TreeViewItemHolder();
        item.setCanSelect(this.mCanSelect);
        item.setText(text);
        item.setSubText(subtext);
        return item;
    }

    public TreeViewItemHolder addChildItem(String text) {
        return addChildItem(text, null, null);
    }
    public TreeViewItemHolder addChildItem(String text, String subText) {
        return addChildItem(text, subText, null);
    }

    /**
     * Like every adding overload, this returns the parent, not the new child, so calls can be
     * chained.
     */
    public TreeViewItemHolder addChildItem(String text, String subText, TreeViewItemHolderInfo info) {
        TreeViewItemHolder item = getChildItem(text, subText);
        item.setInfo(info);
        return addChildItem(item);
    }

    /**
     * Each string in subs becomes a grandchild. The grandchildren first get level 1 under the new
     * item, and adding the item then shifts them again: under a level-0 parent the item ends at 1
     * and its subs at 2.
     */
    public TreeViewItemHolder addChildItemWithSub(String text, String subText, String... subs) {
        TreeViewItemHolder item = getChildItem(text, subText);
        if (subs != null) {
            for (String sub : subs) {
                item.addChildItem(sub);
            }
        }
        return addChildItem(item);
    }

    public TreeViewItemHolder addChildItem(TreeViewItemHolder child) {
        // ArrayList.add always returns true, so duplicates are accepted. The level is added to,
        // not set: a fresh node at 0 under a parent at level 2 becomes 3, and every node below it
        // also gains 3.
        if (mChildItems.add(child)) {
            child.setParent(this);
            child.addLevel(mLevel + 1);
        }
        return this;
    }

    public TreeViewItemHolder removeChildItem(TreeViewItemHolder item) {
        // Only drops the node from the list; its parent link and level stay as they were.
        mChildItems.remove(item);
        return this;
    }

    public TreeViewItemHolder removeAllChildItems() {
        mChildItems.clear();
        return this;
    }

    public boolean hasChildItems() {
        return (!mChildItems.isEmpty());
    }

    /**
     * Order is pre-order, with each child followed by its own descendants: A holding B (with child
     * C) and D gives [B, C, D].
     */
    public ArrayList<TreeViewItemHolder> getChildItems(boolean recursive) {
        ArrayList<TreeViewItemHolder> childItems = new ArrayList<TreeViewItemHolder>();
        for (TreeViewItemHolder child : mChildItems) {
            childItems.add(child);
            if (recursive) {
                childItems.addAll(child.getChildItems(true));
            }
        }
        return childItems;
    }

    public ArrayList<TreeViewItemHolder> getVisibleChildItems(boolean recursive) {
        ArrayList<TreeViewItemHolder> childItems = new ArrayList<TreeViewItemHolder>();
        // A collapsed node yields nothing. A collapsed descendant is listed itself, but its
        // children are not, which matches the rows a list shows.
        if (mExpanded) {
            for (TreeViewItemHolder child : mChildItems) {
                childItems.add(child);
                if (recursive) {
                    childItems.addAll(child.getVisibleChildItems(true));
                }
            }
        }
        return childItems;
    }

    public ArrayList<TreeViewItemHolder> getSelectedChildItems(boolean recursive) {
        ArrayList<TreeViewItemHolder> childItems = new ArrayList<TreeViewItemHolder>();
        for (TreeViewItemHolder child : mChildItems) {
            if (child.isSelected()) {
                childItems.add(child);
            }
            // Recursion does not depend on the child being checked, so checked grandchildren under
            // an unchecked child are still found.
            if (recursive) {
                childItems.addAll(child.getSelectedChildItems(true));
            }
        }
        return childItems;
    }

    public boolean hasSelectedChildItem(boolean recursive) {
        for (TreeViewItemHolder child : mChildItems) {
            if (child.isSelected()) {
                return true;
            } else if (recursive && child.hasSelectedChildItem(true)) {
                return true;
            }
        }
        return false;
    }

    public boolean canExpand() {
        return (!mChildItems.isEmpty());
    }

    public void expand() {
        // Leaves never become expanded here, although setExpanded can set the flag directly.
        if (!mChildItems.isEmpty()) {
            mExpanded = true;
        }
    }

    /**
     * Children are expanded before this node, and leaves are left untouched.
     */
    public void expandAll() {
        if (!mChildItems.isEmpty()) {
            for (TreeViewItemHolder child : mChildItems) {
                child.expandAll();
            }
            expand();
        }
    }

    public void collapse() {
        mExpanded = false;
    }

    /**
     * Unlike expandAll, this also clears the flag on leaves.
     */
    public void collapsAll() {
        for (TreeViewItemHolder child : mChildItems) {
            child.collapsAll();
        }
        collapse();
    }

    public void toggle() {
        if (mExpanded) {
            collapse();
        } else {
            expand();
        }
    }

    public boolean isCanSelect() {
        return mCanSelect;
    }

    public void setCanSelect(boolean canSelect) {
        this.mCanSelect = canSelect;
    }

    public boolean isCheckParent() {
        return mCheckParent;
    }

    public void setCheckParent(boolean check) {
        this.mCheckParent = check;
    }

    public boolean isCheckParentWithOutChild() {
        return mCheckParentWithOutChild;
    }

    public void setCheckParentWithOutChild(boolean check) {
        this.mCheckParentWithOutChild = check;
    }

    public void select(boolean select, boolean selectChildren) {
        // An unselectable node ignores the call entirely, including the step down to its children.
        if (mCanSelect) {
            mChecked = select;
            if (select && isCheckParent() && getParent() != null) {
                // The parent is checked without its children, and the climb goes on only while
                // each ancestor has its own mCheckParent set and can be selected.
                getParent().select(true, false);
            }
            if (!select && getParent() != null) {
                // Runs after mChecked is already false, so the parent no longer counts this node
                // as checked.
                getParent().testParentSelection();
            }
            if (selectChildren) {
                for (TreeViewItemHolder child : mChildItems) {
                    // Every checked or unchecked child repeats the upward steps for itself.
                    child.select(select, true);
                }
            }
        }
    }

    // Unchecks this item (and up the tree) when it may not stay checked without a checked child.
    private void testParentSelection() {
        if (!mCheckParentWithOutChild) {
            // Because the check is recursive, a checked grandchild is enough to keep this node
            // checked. Unchecking here sets the flag directly, skipping mCanSelect and leaving the
            // children alone.
            ArrayList<TreeViewItemHolder> selected = getSelectedChildItems(true);
            if (selected.isEmpty()) {
                mChecked = false;
                if (getParent() != null) {
                    getParent().testParentSelection();
                }
            }
        }
    }

    public boolean isSelected() {
        return mChecked;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        this.mText = text;
    }

    public String getSubText() {
        return mSubText;
    }

    public void setSubText(String text) {
        this.mSubText = text;
    }

    public void setLevelIndent(int levelIndent) {
        mLevelIndent = levelIndent;
    }

    public int getLevelIndent() {
        return mLevelIndent;
    }

    public TreeViewItemHolderInfo getInfo() {
        return mInfo;
    }

    public void setInfo(TreeViewItemHolderInfo info) {
        this.mInfo = info;
    }

    public int getLevel() {
        return mLevel;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        this.mExpanded = expanded;
    }

    public TreeViewItemHolder getParent() {
        return mParent;
    }

    public void setParent(TreeViewItemHolder parent) {
        this.mParent = parent;
    }

    public void addLevel(int level) {
        mLevel += level;
        for (TreeViewItemHolder child : mChildItems) {
            child.addLevel(level);
        }
    }

    /**
     * Counts this node plus every visible descendant, which equals 1 plus the size of
     * getVisibleChildItems(true). An expanded node with two leaf children gives 3, and a collapsed
     * one gives 1.
     */
    public int getTreeCount() {
        int count = 1;
        if (mExpanded) {
            for (TreeViewItemHolder child : mChildItems) {
                count += child.getTreeCount();
            }
        }
        return count;
    }
}
