/*
 * Displays a hidden debug list with two on/off options, "Show log" and "Stop Clear Meter Memory",
 * plus database export and import. onCreate reads each flag from its own preference file, builds
 * the rows under "UI" and "Database" section headers, and binds them through an EntryAdapter. A
 * click on an option row flips the matching flag, commits it, replaces the row with one showing
 * the new value and refreshes the adapter. Each row's third DebugItem argument, click_numb, picks
 * the action: 3 is log, 0 is stop clear, 1 is export and 2 is import.
 */
package com.welberel.wellfit;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.welberel.wellfit.DebugPage.DebugItem;
import com.welberel.wellfit.DebugPage.EntryAdapter;
import com.welberel.wellfit.DebugPage.Item;
import com.welberel.wellfit.DebugPage.SectionItem;

import java.io.IOException;
import java.util.ArrayList;

public class DebugPageActivity extends ListActivity  {
	/**
	 * When false, the Stop Clear Meter Memory row is left out of the list.
	 */
	public static boolean stopClearData = true;
	EntryAdapter adapter;
	ArrayList<Item> items = new ArrayList<Item>();
	SharedPreferences settings;
	/**
	 * In-memory copies of the two stored flags; the click handler flips them only after
	 * committing, so the row text and the stored value change together.
	 */
	boolean meterMemoryNoClear;
	boolean showDebugInfo;
    @Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);  
        this.setTheme(R.style.AppTheme);
        this.getActionBar().hide();
		// Two separate preference files are used: "showDebugInfo" (same key) and
		// "stopClearMeterMemory" (key "stopClearMemory").
		settings = getSharedPreferences("showDebugInfo", MODE_PRIVATE);
		showDebugInfo = settings.getBoolean("showDebugInfo", false);
		settings = getSharedPreferences("stopClearMeterMemory", MODE_PRIVATE);
		meterMemoryNoClear = settings.getBoolean("stopClearMemory", false);
                
        items.add(new SectionItem("UI"));
        if (showDebugInfo) {
            items.add(new DebugItem("Show log", "True", 3));
		} else {
			items.add(new DebugItem("Show log", "False", 3));
		}
        if (stopClearData) {
			if (meterMemoryNoClear) {
				items.add(new DebugItem("Stop Clear Meter Memory", "True", 0));
			} else {
				items.add(new DebugItem("Stop Clear Meter Memory", "False", 0));
			}
		}
        items.add(new SectionItem("Database"));
        items.add(new DebugItem("Export database", "", 1));
        items.add(new DebugItem("Import database", "", 2));
        
        adapter = new EntryAdapter(this, items);
        this.setListAdapter(adapter);
    }
    
    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {    
    	// Only non-section rows are cast to DebugItem and handled; clicks on section headers fall
    	// straight through to super.
    	if(!items.get(position).isSection()){    	    	
    		DebugItem entry = (DebugItem) items.get(position);
    		
    		settings = getSharedPreferences("stopClearMeterMemory", MODE_PRIVATE);
    		SharedPreferences.Editor editor = settings.edit();

    		switch (entry.click_numb) {
			case 0:
				settings = getSharedPreferences("stopClearMeterMemory", MODE_PRIVATE);
				editor = settings.edit();
				// Writes the opposite of the current value; for example, a stored true becomes
				// false, and the row then reads "False". commit() writes synchronously before the
				// list is refreshed.
				if (meterMemoryNoClear) {
					editor.putBoolean("stopClearMemory", false);
					editor.commit();
					items.set(position, new DebugItem("Stop Clear Meter Memory", "False", 0));
					meterMemoryNoClear = false;
				}
				else {
					editor.putBoolean("stopClearMemory", true);
					editor.commit();
					items.set(position, new DebugItem("Stop Clear Meter Memory", "True", 0));
					meterMemoryNoClear = true;
				}
				adapter.notifyDataSetChanged();
				break;
			case 1:            	
				// An IOException is only printed, so a success toast appears only when the call
				// returns normally.
				try {
					WellcomeActivity.backupDatabase();
					Toast.makeText(this, "Export DB success.", Toast.LENGTH_SHORT).show();
				} catch (IOException e) {				
					e.printStackTrace();
				}
				break;
			case 2:				
				try {
					WellcomeActivity.importDatabase();
					Toast.makeText(this, "Import DB success.", Toast.LENGTH_SHORT).show();
				} catch (IOException e) {					
					e.printStackTrace();
				}				
				break;
			case 3:
				settings = getSharedPreferences("showDebugInfo", MODE_PRIVATE);
				editor = settings.edit();
				if (showDebugInfo) {
					editor.putBoolean("showDebugInfo", false);
					editor.commit();
					items.set(position, new DebugItem("Show log", "False", 3));
					showDebugInfo = false;
				}
				else {
					editor.putBoolean("showDebugInfo", true);
					editor.commit();
					items.set(position, new DebugItem("Show log", "True", 3));
					showDebugInfo = true;
				}
                adapter.notifyDataSetChanged();
                break;
            default:
                break;
        }

    	}
    	// Runs after the switch for every row, section or not.
    	super.onListItemClick(list, view, position, id);
    }   
}
