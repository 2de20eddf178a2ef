/*
 * Builds and drives a collapsible table-of-contents tree from a flat list of AlContent entries.
 * Each entry's iType serves as its nesting level and its list index as the node id. initAllNode
 * returns the root nodes, whose expand flags are then changed by pressNode, expandAll, collapseAll
 * or expantToNodeId. setVisibleArray turns the roots and flags into the ordered ids of rows to
 * show.
 */
package com.obrovex.alr;

import com.obrovex.formats.AlContent;

import java.util.ArrayList;

public class AlOneContentNode {

	/**
	 * Index of the entry in the AlContent list the tree was built from.
	 */
	int id;
	int level;
	AlOneContentNode parent = null;
	ArrayList<AlOneContentNode> child = null;
	boolean visible = true;
	boolean expand = false;

	final public static int IMAGE_NEITRAL = 1;
	final public static int IMAGE_EXPAND = 2;
	final public static int IMAGE_COLLAPS = 3;

	public static AlOneContentNode addNode(int id, int level, AlOneContentNode parent) {
		AlOneContentNode all = new AlOneContentNode();
		all.id = id;
		all.parent = parent;
		all.child = null;
		// Child nodes start hidden; only roots get visible set to true.
		all.visible = false;
		all.expand = false;
		all.level = level;

		if (parent != null) {
			if (parent.child == null) {
				parent.child = new ArrayList<>();
			}
			parent.child.add(all);
		} else {
			all.visible = true;
		}

		return all;
	}

	private static AlOneContentNode getParentNode(AlOneContentNode cnt, int iType) {
		AlOneContentNode cntr = cnt;
		while (cntr != null) {
			// Walks up from the last added node to the nearest ancestor with a strictly lower
			// level, so equal levels become siblings.
			if (cntr.level < iType) {
				return  cntr;
			} else {
				cntr = cntr.parent;
			}
		}
		return null;
	}

	public static ArrayList<AlOneContentNode> initAllNode(ArrayList<AlContent> cnt) {
		ArrayList<AlOneContentNode> res = new ArrayList<>();

		// cnt must hold at least one entry. Example with levels 1,2,3,2,1: node 1 goes under 0 and
		// node 2 under 1. Node 3 climbs past 2 and 1 to sit under 0. Node 4 finds no lower level
		// and becomes a second root.
		AlOneContentNode last_parent = AlOneContentNode.addNode(0, cnt.get(0).iType, null);
		res.add(last_parent);

		for (int i = 1; i < cnt.size(); i++) {
			AlContent cntr = cnt.get(i);
			AlOneContentNode cl = getParentNode(last_parent, cntr.iType);

			if (cl == null) {
				last_parent = AlOneContentNode.addNode(i, cntr.iType, null);
				res.add(last_parent);
			} else {
				last_parent = AlOneContentNode.addNode(i, cntr.iType, cl);
			}
		}

		return res;
	}

	/**
	 * Searches depth-first in preorder and returns the first node with the id, or null.
	 */
	private static AlOneContentNode getRecursiveNodeById(AlOneContentNode node, int id) {
		AlOneContentNode result = null;

		if (node.child == null) return null;

		for (int i = 0; i < node.child.size(); i++) {
			AlOneContentNode a = node.child.get(i);
			if (a.id == id) return a;
			result = getRecursiveNodeById(a, id);
			if (result != null) return result;
		}

		return result;
	}

	public static AlOneContentNode getNodeById(ArrayList<AlOneContentNode> node, int id) {
		for (int i = 0; i < node.size(); i++) {
			AlOneContentNode a = node.get(i);
			if (a.id == id) return a;
			a = getRecursiveNodeById(a, id);
			if (a != null) return a;
		}

		return null;
	}

	private static void setRecursiveCollapse(AlOneContentNode node) {
		if (node == null) return;
		if (node.child == null) return;
		for (int i = 0; i < node.child.size(); i++) {
			AlOneContentNode a = node.child.get(i);
			a.expand = false;
			setRecursiveCollapse(a);
		}
	}

	public static void collapseAll(ArrayList<AlOneContentNode> node) {
		if (node == null) return;

		for (int i = 0; i < node.size(); i++) {
			AlOneContentNode a = node.get(i);
			a.expand = false;
			setRecursiveCollapse(a);
		}
	}

	private static void setRecursiveExpand(AlOneContentNode node) {
		if (node == null) return;
		if (node.child == null) return;
		for (int i = 0; i < node.child.size(); i++) {
			AlOneContentNode a = node.child.get(i);
			a.expand = true;
			setRecursiveExpand(a);
		}
	}

	public static void expandAll(ArrayList<AlOneContentNode> node) {
		if (node == null) return;
		for (int i = 0; i < node.size(); i++) {
			AlOneContentNode a = node.get(i);
			a.expand = true;
			setRecursiveExpand(a);
		}
	}

	private static void setVisibleRecursive(AlOneContentNode node, ArrayList<Integer> i) {
		AlOneContentNode p = node.parent;
		// Roots are always listed, and a child is listed only when its parent is expanded.
		// Recursion stops below a collapsed node, so ids come out in tree order.
		if (p == null || p.expand) {
			i.add(node.id);
		}
		if (node.child == null) return;

		if (node.expand) {
			for (int j = 0; j < node.child.size(); j++) {
				AlOneContentNode a = node.child.get(j);
				setVisibleRecursive(a, i);
			}
		}
	}

	public static void setVisibleArray(ArrayList<AlOneContentNode> node, ArrayList<Integer> i) {

		i.clear();

		if (node == null) return;

		for (int j = 0; j < node.size(); j++) {
			AlOneContentNode a = node.get(j);
			setVisibleRecursive(a, i);
		}
	}

	/**
	 * Expands every ancestor of the node so it shows up in setVisibleArray; the node's own expand
	 * flag is left unchanged. Does nothing if the id is unknown.
	 */
	public static void expantToNodeId(ArrayList<AlOneContentNode> ar, int id) {
		AlOneContentNode a = AlOneContentNode.getNodeById(ar, id);

		while (a != null) {
			AlOneContentNode b = a.parent;
			if (b != null) b.expand = true;
			a = b;
		}
	}

	public int getImageType() {
		if (this.child == null) {
			return IMAGE_NEITRAL;
		} else {
			// An expanded node shows the collapse image and a collapsed one the expand image;
			// leaves get the neutral one.
			return (this.expand) ? IMAGE_COLLAPS : IMAGE_EXPAND;
		}
	}

	public boolean pressNode() {
		// Leaves cannot toggle, so the result is true only when the flag changed.
		if (this.child == null) {
			return false;
		} else {
			expand = !expand;
			return true;
		}
	}

}
