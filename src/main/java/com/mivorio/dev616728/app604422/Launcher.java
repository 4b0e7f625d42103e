package com.mivorio.dev616728.app604422;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen: lists the audio screens and the store link.
 */
public class Launcher extends ActionBarListDashboardActivity {

    private final List<Class<?>> screens = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String[] classNames = getResources().getStringArray(R.array.launcher_screen_classes);
        String[] titles = getResources().getStringArray(R.array.launcher_screen_titles);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < classNames.length; i++) {
            try {
                screens.add(Class.forName(classNames[i]));
                rows.add(titles[i]);
            } catch (ClassNotFoundException e) {
                // Screens not in this build get no row.
            }
        }
        rows.add(getString(R.string.launcher_store_link));

        ListView list = (ListView) findViewById(R.id.launcher_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.launcher);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position < screens.size()) {
            startActivity(new Intent(this, screens.get(position)));
        } else {
            new Market105939().runIntent(this);
        }
    }
}
