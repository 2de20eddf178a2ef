/*
 * Turns the content list of the open book into a tree of AlOneContentNode and shows its open part
 * as an indented text list. Node ids double as indexes into content. visible holds, in display
 * order, the ids that AlOneContentNode.setVisibleArray marks as shown, and fillList, the tap and
 * the long tap all map a row to content through it. Every change to the tree's open state is
 * followed by fillList, which rebuilds visible and the adapter together so rows and ids stay in
 * step.
 */
package com.obrovex.alr;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obrovex.alreader.R;
import com.obrovex.formats.AlContent;
import com.obrovex.util.APIWrap;

import java.util.ArrayList;

/**
 * Table of contents of the open book as a tree of AlOneContentNode. A tap returns RESULT_OK with
 * the entry's POSITION; a long tap opens or closes an entry that has children. The tree starts
 * opened down to the chapter holding the reading position.
 */
public class AlReader3TreeContent extends ListActivity {
	private static final int MENU_EXPAND = 1;
	private static final int MENU_COLLAPSE = 2;

	/**
	 * Never null after onCreate; an empty list leaves nodes null and current at -1.
	 */
	private ArrayList<AlContent> content = null;
	private ArrayList<AlOneContentNode> nodes = null;
	private final ArrayList<Integer> visible = new ArrayList<Integer>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		APIWrap.setWhiteTheme(this);
		super.onCreate(savedInstanceState);
		APIWrap.setWrapOnCreate0(this, getWindow(), R.layout.openfile, true);

		content = AlApp.ourInstance.getContent();
		if (content == null) content = new ArrayList<AlContent>();

		int current = -1;
		if (content.size() > 0) {
			nodes = AlOneContentNode.initAllNode(content);
			int pos = AlApp.ourInstance.getBookPosition();
			// Takes the last entry in list order whose start is at or before the reading position:
			// starts 0, 100, 500 with position 300 give current 1.
			for (int i = 0; i < content.size(); i++)
				if (content.get(i).positionS <= pos) current = i;
			if (current >= 0)
				AlOneContentNode.expantToNodeId(nodes, current);
		}

		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				AlOneContentNode n = AlOneContentNode.getNodeById(nodes, visible.get(position));
				// A true from pressNode means the node changed state, and the list is rebuilt with
				// that row selected; false leaves the long tap unconsumed.
				if (n != null && n.pressNode()) {
					fillList(visible.get(position));
					return true;
				}
				return false;
			}
		});

		fillList(current);
	}

	private void fillList(int selectId) {
		AlOneContentNode.setVisibleArray(nodes, visible);

		ArrayList<String> names = new ArrayList<String>();
		int select = -1;
		for (int i = 0; i < visible.size(); i++) {
			int id = visible.get(i);
			AlOneContentNode n = AlOneContentNode.getNodeById(nodes, id);
			StringBuilder sb = new StringBuilder();
			// Four spaces per ancestor, so an entry two levels down starts with eight spaces.
			for (AlOneContentNode p = n.parent; p != null; p = p.parent)
				sb.append("    ");
			// "+ " and "- " mark entries by their image type; two spaces keep the other entries
			// aligned with them.
			switch (n.getImageType()) {
			case AlOneContentNode.IMAGE_EXPAND:
				sb.append("+ ");
				break;
			case AlOneContentNode.IMAGE_COLLAPS:
				sb.append("- ");
				break;
			default:
				sb.append("  ");
				break;
			}
			sb.append(content.get(id).name);
			names.add(sb.toString());
			// select stays -1 when selectId is -1 or not shown, and the list keeps its top
			// position.
			if (id == selectId) select = i;
		}

		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		if (select >= 0)
			getListView().setSelection(select);
	}

	@Override
	public void onResume() {
		super.onResume();
		APIWrap.setOnResume(this, true);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		// Returns the entry's start, the same positionS that onCreate compares with the reading
		// position.
		data.putExtra("POSITION", content.get(visible.get(position)).positionS);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_EXPAND, 0, R.string.scr_content_expand);
		menu.add(0, MENU_COLLAPSE, 0, R.string.scr_content_collapse);
		APIWrap.setMenuColor(this, menu, false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_EXPAND:
			AlOneContentNode.expandAll(nodes);
			// -1 selects no row after expanding or collapsing everything.
			fillList(-1);
			return true;
		case MENU_COLLAPSE:
			AlOneContentNode.collapseAll(nodes);
			fillList(-1);
			return true;
		case android.R.id.home:
			finish();
			return true;
		}
		return false;
	}
}
