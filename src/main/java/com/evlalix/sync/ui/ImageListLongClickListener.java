/*
 * On a long press, records the item's shared state and menu flags on the owner ImageList, then
 * returns false so the event stays unconsumed for further handling.
 */
package com.evlalix.sync.ui;

import android.view.View;
import android.widget.AdapterView;

// item long click
class ImageListLongClickListener implements AdapterView.OnItemLongClickListener {
  ImageListLongClickListener(final ImageList imageList) {
    owner = imageList;
  }

  final ImageList owner;

  @Override
  public boolean onItemLongClick(AdapterView<?> adapterView, View view,
      int position, long id) {
    final GridItem gridItem = owner.dataSource.getFiles(0).get(position);
    owner.shared = gridItem.isShared();
    owner.menuFlags = gridItem.getMenuFlags();
    return false;
  }
}
