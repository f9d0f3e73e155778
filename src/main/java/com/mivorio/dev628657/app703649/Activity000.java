/*
 * Turns the class names from getParentClassNamesArray into list titles looked up as string
 * resources, then on a tap loads the tapped class by reflection and either starts it or calls its
 * runIntent. classNames and the adapter's titles share indexes, so a click position selects both.
 */
package com.mivorio.dev628657.app703649;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the entries of activity_000_classes by title. An Activity entry is started,
 * any other entry is given runIntent(this).
 */
public class Activity000 extends ActionBarListActivity {

    private String[] classNames;

    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for( int i = 0; i < classNames.length; i++ ) {
            // The simple name after the last dot picks the title, e.g. com.a.Foo gives
            // Foo_activity_title; a name with no such string resource makes getString throw.
            String name = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            titles[i] = getString(getResources().getIdentifier(name + "_activity_title", "string", getPackageName()));
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Class<?> cls = Class.forName(classNames[position]);
            if( Activity.class.isAssignableFrom(cls) ) {
                startActivity(new Intent(this, cls));
            }
            else {
                // Such a class needs a public no-argument constructor and a public
                // runIntent(Context).
                cls.getMethod("runIntent", android.content.Context.class).invoke(cls.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, including an exception thrown inside runIntent, ends as an
            // unchecked exception carrying the class name.
            throw new IllegalStateException(classNames[position], e);
        }
    }
}
