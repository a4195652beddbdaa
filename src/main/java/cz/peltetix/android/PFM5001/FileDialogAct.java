/*
 * Builds a sorted list of the names in one folder that end with the filter's text, and hands the
 * tapped name back both alone and as an absolute path in that folder. The list screen layout is
 * shared with the device list, so its scan button is hidden here.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the files of default_path that match filter (such as "*.proj") under caption; a tap
 * returns file_name and file_name_full.
 */
public class FileDialogAct extends Activity {
	List<String> names = new ArrayList<String>();
	File dir;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_screen);
		Intent intent = getIntent();
		((TextView) findViewById(R.id.textCaption)).setText(intent.getStringExtra("caption"));
		// The shared list layout has a scan button that has no use here.
		findViewById(R.id.buttonScan).setVisibility(View.GONE);
		dir = new File(intent.getStringExtra("default_path"));
		// Stars are stripped, so "*.proj" becomes ".proj" and is matched with endsWith; a filter
		// without a star matches it as a plain suffix.
		String ending = intent.getStringExtra("filter").replace("*", "");
		// list returns null when the folder does not exist or cannot be read, which leaves the
		// list empty.
		String[] files = dir.list();
		if (files != null) {
			for (String name : files) {
				if (name.endsWith(ending)) names.add(name);
			}
		}
		// Sorting happens before the adapter is built, so positions in names match the rows shown.
		Collections.sort(names);
		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent result = new Intent();
				result.putExtra("file_name", names.get(position));
				// The full path is built from the same folder the list came from.
				result.putExtra("file_name_full", new File(dir, names.get(position)).getAbsolutePath());
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}
