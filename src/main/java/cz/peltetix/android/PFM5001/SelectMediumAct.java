/*
 * Shows a spinner of media and a concentration field, prefilled from the intent, and returns the
 * spinner position and the concentration only when the concentration lies in 0..100.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

/**
 * Water, ethylene glycol or propylene glycol (Medium's indexes) and the concentration; takes
 * medium_index and concentration, returns index and concentration.
 */
public class SelectMediumAct extends Activity {
	Spinner spinnerMedium;
	EditText editConcentration;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_medium);
		spinnerMedium = (Spinner) findViewById(R.id.spinnerMedium);
		editConcentration = (EditText) findViewById(R.id.editConcentration);
		spinnerMedium.setAdapter(ArrayAdapter.createFromResource(this, R.array.medium_list, android.R.layout.simple_spinner_item));
		// Water is selected when the caller gives no medium.
		spinnerMedium.setSelection(getIntent().getIntExtra("medium_index", Medium.MEDIUM_WATER));
		// The concentration is shown as a whole percent; 25 is used when the caller gives none.
		editConcentration.setText(String.format("%1.0f", getIntent().getDoubleExtra("concentration", 25)));
	}

	public void cmOk(View view) {
		double concentration;
		try {
			// Text that does not parse becomes -1, so the range check below rejects it.
			concentration = ValueEntryAct.number(editConcentration.getText().toString());
		} catch (NumberFormatException e) {
			concentration = -1;
		}
		// Both ends are allowed; on rejection the screen stays open for correction.
		if (concentration < 0 || concentration > 100) {
			Toast.makeText(this, R.string.value_out_of_range, Toast.LENGTH_LONG).show();
			return;
		}
		Intent result = new Intent();
		result.putExtra("index", spinnerMedium.getSelectedItemPosition());
		result.putExtra("concentration", concentration);
		setResult(RESULT_OK, result);
		finish();
	}
}
