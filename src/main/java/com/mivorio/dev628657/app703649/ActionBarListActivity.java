/*
 * Abstract MivorioActivity base that takes AdapterView item clicks; subclasses handle them.
 */
package com.mivorio.dev628657.app703649;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {}
