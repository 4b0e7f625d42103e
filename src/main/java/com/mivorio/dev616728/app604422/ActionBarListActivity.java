/*
 * Abstract activity base that also takes list item clicks; it declares no members.
 */
package com.mivorio.dev616728.app604422;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {

}
