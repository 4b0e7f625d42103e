/*
 * Abstract dashboard activity base that also takes list item clicks; it adds nothing.
 */
package com.mivorio.dev616728.app604422;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
		implements AdapterView.OnItemClickListener {

}
