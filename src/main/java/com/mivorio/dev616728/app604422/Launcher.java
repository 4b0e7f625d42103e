/*
 * Home screen list: the rows are the launcher_screen_titles strings plus a final store row.
 * Tapping row i opens the activity named at index i of launcher_screen_classes, and rows past the
 * last class name run the store intent through Market105939. The two arrays are matched by index,
 * so they must stay in the same order.
 */
package com.mivorio.dev616728.app604422;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The home screen: lists the audio screens and the store link.
 */
public class Launcher extends ActionBarListDashboardActivity {

    private String[] screenClassNames;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        screenClassNames = getResources().getStringArray(R.array.launcher_screen_classes);
        List<String> rows = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.launcher_screen_titles)));
        rows.add(getString(R.string.launcher_store_link));

        ListView list = findViewById(R.id.launcher_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With three class names, positions 0 to 2 open screens and position 3, the store row,
        // takes the else branch; any title beyond the last class name would also open the store.
        if (position < screenClassNames.length) {
            startActivity(new Intent().setClassName(this, screenClassNames[position]));
        } else {
            new Market105939().runIntent(this);
        }
    }
}
