/*
 * Row click callback that ListAdapter calls with the clicked row's ListItem.
 */
package com.jallera.thermatikneo.utils;

import com.jallera.thermatikneo.models.ListItem;

public interface OnListClickListener {

    void onClick(ListItem item);
}
