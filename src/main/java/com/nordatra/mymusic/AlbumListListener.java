/*
 * Routes taps on the album list to the activity. The constructor registers this object as both the
 * click and long-click listener of the given list.
 */
package com.nordatra.mymusic;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class AlbumListListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	public ListView view;
	
	private MyMusic parent;
	public AlbumListListener(MyMusic parent, ListView view) {
		this.parent = parent;
		this.view = view;
		this.view.setOnItemClickListener(this);
		this.view.setOnItemLongClickListener(this);
	}
	@Override
	public void onItemClick(AdapterView av, View v, int i, long l) {
		// The row is marked as selected and redrawn before the activity moves to album i.
		parent.setSelectedListItem(v, i);
		v.invalidate();
		parent.gotoAlbum(i);		
	}
	@Override
	public boolean onItemLongClick(AdapterView av, View v, int i, long l) {
		parent.longClickOnAlbum(i, v);
		// Returning true consumes the long press.
		return(true);
	}

}
