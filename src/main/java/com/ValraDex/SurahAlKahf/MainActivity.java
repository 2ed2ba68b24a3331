/*
 * Fills a list with one row per class name in the activity_000_classes array, labelled through
 * ActivityNames.getName, and starts the class at the tapped position.
 */
package com.ValraDex.SurahAlKahf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the screens of activity_000_classes by name and opens the one tapped.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] classNames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Kept as a field so a tapped position maps straight to its class: row i of the list is
        // entry i of this array.
        classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] names = new String[classNames.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = ActivityNames.getName(this, i);
        }
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each entry is a name relative to the application's package; the package name and a dot
        // are put in front before the activity is started by class name.
        startActivity(new Intent().setClassName(this, getPackageName() + "." + classNames[position]));
    }
}
