package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Balances the project project_filename: each measured branch gets the presetting that gives its
 * requested flow, found as CalculationsAct finds one for a single valve (resistances 1/kv that add
 * as squares), and a state telling whether that worked. The result is shown and saved as
 * balanced.template in the projects folder, where ProjectsAct loads it.
 */
public class BalancingAct extends Activity {
	Project4000 project;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balancing);
		project = new Project4000(this);
		String fileName = getIntent().getStringExtra(Project4000.PROJECT_FILENAME);
		StringBuilder results = new StringBuilder();
		if (fileName != null && project.loadProject(fileName)) {
			boolean balanced = true, measured = false;
			Branch4000 main = project.mainValve();
			main.requestFlow = 0;
			main.initialFlow = 0;
			for (int i = 1; i <= project.branchCount; i++) {
				Branch4000 branch = project.branches[i];
				main.requestFlow += branch.requestFlow;
				main.initialFlow += branch.initialFlow;
				if (branch.requestFlow <= 0 || branch.closedPressure <= 0 || branch.initialFlow <= 0) continue;
				measured = true;
				balanced &= balance(branch) == project.STATE_BALANCED;
				results.append(result(branch));
			}
			if (project.useMainValve && measured) {
				main.closedPressure = project.inputPressure;
				balanced &= balance(main) == project.STATE_BALANCED;
				results.append(result(main));
			}
			project.setState(balanced && measured ? project.STATE_BALANCED : project.STATE_NOT_BALANCED);
			project.saveProject("balanced.template");
		}
		((TextView) findViewById(R.id.textResults)).setText(project.stateStr() + "\n" + results);
	}

	String result(Branch4000 branch) {
		return String.format("%s: %s, %s %3.1f\n", branch == project.mainValve() ? getString(R.string.common_valve) : branch.name, getResources().getStringArray(R.array.project_status_list)[branch.state],
				getString(R.string.presetting), branch.presetting);
	}

	/**
	 * The rest of the circuit has the resistance left when the valve's own, at the initial
	 * presetting, is taken from the one measured; the valve then needs what the requested flow
	 * leaves of the disposal pressure.
	 */
	int balance(Branch4000 branch) {
		Valve valve = project.valve;
		valve.manufacturerStr = branch.manufacturer;
		valve.valveFileStr = branch.valveFile;
		valve.connectionType = branch.connectionType;
		valve.isDirectKv = false;
		branch.calculateKV(valve, branch.initialPresetting);
		double measured = Math.sqrt(branch.closedPressure * 10) / branch.initialFlow;
		double required = Math.sqrt(branch.closedPressure * 10) / branch.requestFlow;
		double circuit = measured * measured - 1 / (branch.kv * branch.kv);
		double needed = required * required - Math.max(circuit, 0);
		if (circuit < 0 || needed <= 0) {
			branch.state = project.STATE_LOW_MINIMAL_P;
			return branch.state;
		}
		double kvNeeded = 1 / Math.sqrt(needed);
		branch.calculateKV(valve, valve.nMax);
		if (branch.kv < kvNeeded) {
			branch.state = project.STATE_NOT_BALANCED_LOW;
			return branch.state;
		}
		branch.calculateKV(valve, valve.nMin);
		if (branch.kv > kvNeeded) {
			branch.state = project.STATE_NOT_BALANCED_BIG;
			return branch.state;
		}
		double low = valve.nMin, high = valve.nMax;
		for (int i = 0; i < 30; i++) {
			double n = (low + high) / 2;
			branch.calculateKV(valve, n);
			if (branch.kv > kvNeeded) high = n; else low = n;
		}
		branch.presetting = (low + high) / 2;
		branch.vypocetRVN(valve, false, false);
		branch.state = project.STATE_BALANCED;
		return branch.state;
	}

	public void cmOk(View view) {
		setResult(RESULT_OK);
		finish();
	}
}
