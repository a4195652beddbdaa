/*
 * Runs four chained spinners over the valve data in the assets' valves folder: manufacturer
 * folders, groups read from each valve file, the valves of the chosen group and that valve's
 * connection types. A single Valve holds the current choice; each spinner handler changes it,
 * reloads it and calls fill, which rebuilds the lower lists and reselects the current items.
 * Because fill's reselection fires the handlers again, each handler first checks whether the item
 * is already the chosen one.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Chooses manufacturer, group, valve and connection type from the valve data, starting on the ones
 * the caller put; returns manufacturer, valve_file_str, connection_type and group.
 */
public class SelectValveAct extends Activity {
	Spinner spinnerManufacturer, spinnerGroup, spinnerValve, spinnerConnectionType;
	List<String> manufacturers = new ArrayList<String>();
	List<String> groups = new ArrayList<String>();
	List<String> valveFiles = new ArrayList<String>();
	List<String> valveNames = new ArrayList<String>();
	List<Integer> connectionTypes = new ArrayList<Integer>();
	Valve valve;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_valve);
		spinnerManufacturer = (Spinner) findViewById(R.id.spinnerManufacturer);
		spinnerGroup = (Spinner) findViewById(R.id.spinnerGroup);
		spinnerValve = (Spinner) findViewById(R.id.spinnerValve);
		spinnerConnectionType = (Spinner) findViewById(R.id.spinnerConnectionType);
		valve = new Valve(this);
		Intent intent = getIntent();
		valve.manufacturerStr = intent.getStringExtra("manufacturer");
		valve.valveFileStr = intent.getStringExtra("valve_file_str");
		valve.connectionType = intent.getIntExtra("connection_type", valve.connectionType);
		// Manufacturers are the folder names under assets/valves.
		manufacturers.addAll(Arrays.asList(list("valves")));
		// Loaded before fill, which reads the valve's group and connection types.
		valve.loadValve();
		fill();
		spinnerManufacturer.setOnItemSelectedListener(new Chosen() {
			void chosen(int position) {
				// Spinners report their selection again after fill, so an item that is already
				// chosen is ignored; without this check fill would run again on every report.
				if (manufacturers.get(position).equals(valve.manufacturerStr)) return;
				valve.manufacturerStr = manufacturers.get(position);
				// A new manufacturer starts on its first valve file.
				valve.valveFileStr = list("valves/" + valve.manufacturerStr)[0];
				valve.loadValve();
				fill();
			}
		});
		spinnerGroup.setOnItemSelectedListener(new Chosen() {
			void chosen(int position) {
				if (groups.get(position).equals(valve.group)) return;
				// Valve files are tried in order until one belongs to the chosen group; if none
				// does, the last file tried stays chosen.
				for (String file : list("valves/" + valve.manufacturerStr)) {
					valve.valveFileStr = file;
					valve.loadValve();
					if (valve.group.equals(groups.get(position))) break;
				}
				fill();
			}
		});
		spinnerValve.setOnItemSelectedListener(new Chosen() {
			void chosen(int position) {
				if (valveFiles.get(position).equals(valve.valveFileStr)) return;
				valve.valveFileStr = valveFiles.get(position);
				valve.loadValve();
				fill();
			}
		});
		spinnerConnectionType.setOnItemSelectedListener(new Chosen() {
			void chosen(int position) {
				// Only the connection type changes, so no lists need rebuilding.
				valve.connectionType = connectionTypes.get(position);
			}
		});
	}

	/**
	 * Lets each spinner handler supply just the position callback.
	 */
	abstract class Chosen implements AdapterView.OnItemSelectedListener {
		abstract void chosen(int position);

		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			chosen(position);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * The names directly in an assets folder (some asset managers list the whole tree below it).
	 */
	String[] list(String path) {
		List<String> names = new ArrayList<String>();
		try {
			for (String entry : getAssets().list(path)) {
				String name = entry.split("/")[0];
				if (!names.contains(name)) names.add(name);
			}
		} catch (IOException e) {
		}
		return names.toArray(new String[0]);
	}

	/**
	 * Lists the groups of the chosen manufacturer, the valves of the chosen group and the chosen
	 * valve's connection types, and selects the chosen ones.
	 */
	void fill() {
		// A second Valve scans the files so that the chosen valve is left untouched.
		Valve other = new Valve(this);
		other.manufacturerStr = valve.manufacturerStr;
		groups.clear();
		valveFiles.clear();
		valveNames.clear();
		for (String file : list("valves/" + valve.manufacturerStr)) {
			other.valveFileStr = file;
			other.loadValve();
			if (!groups.contains(other.group)) groups.add(other.group);
			// Only valves in the chosen valve's group go into the valve list; valveFiles and
			// valveNames stay parallel.
			if (other.group.equals(valve.group)) {
				valveFiles.add(file);
				valveNames.add(other.valveName());
			}
		}
		connectionTypes.clear();
		connectionTypes.addAll(valve.connectionTypes);
		// A connection type the new valve lacks is replaced by its first one.
		if (!connectionTypes.isEmpty() && !connectionTypes.contains(valve.connectionType)) valve.connectionType = connectionTypes.get(0);
		show(spinnerManufacturer, manufacturers, manufacturers.indexOf(valve.manufacturerStr));
		show(spinnerGroup, groups, groups.indexOf(valve.group));
		// The spinner shows names, but the position is found in the parallel file list.
		show(spinnerValve, valveNames, valveFiles.indexOf(valve.valveFileStr));
		show(spinnerConnectionType, connectionTypes, connectionTypes.indexOf(valve.connectionType));
	}

	<T> void show(Spinner spinner, List<T> items, int selected) {
		// The adapter gets a copy, so fill clearing the field lists does not change what a spinner
		// already shows.
		spinner.setAdapter(new ArrayAdapter<T>(this, android.R.layout.simple_spinner_item, new ArrayList<T>(items)));
		// An item that is not found, index -1, selects the first row.
		spinner.setSelection(Math.max(selected, 0));
	}

	public void cmOk(View view) {
		Intent result = new Intent();
		result.putExtra("manufacturer", valve.manufacturerStr);
		result.putExtra("valve_file_str", valve.valveFileStr);
		result.putExtra("connection_type", valve.connectionType);
		result.putExtra("group", valve.group);
		setResult(RESULT_OK, result);
		finish();
	}
}
