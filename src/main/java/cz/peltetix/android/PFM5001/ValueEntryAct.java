package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A screen that takes one value: two caption lines, the value and OK. Each screen fills them in
 * setup and checks the entry in accept, which puts what it returns into the result; a refused
 * entry stays on the screen with a message.
 */
public abstract class ValueEntryAct extends Activity {
	TextView textCaption;
	TextView textCaption2;
	EditText editValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.value_entry);
		textCaption = (TextView) findViewById(R.id.textCaption);
		textCaption2 = (TextView) findViewById(R.id.textCaption2);
		editValue = (EditText) findViewById(R.id.editValue);
		setup(getIntent());
	}

	abstract void setup(Intent intent);

	abstract boolean accept(String text, Intent result);

	static double number(String text) {
		return Double.valueOf(text.trim().replace(',', '.'));
	}

	public void cmOk(View view) {
		Intent result = new Intent();
		boolean accepted;
		try {
			accepted = accept(editValue.getText().toString(), result);
		} catch (NumberFormatException e) {
			accepted = false;
		}
		if (!accepted) {
			Toast.makeText(this, R.string.value_out_of_range, Toast.LENGTH_LONG).show();
			return;
		}
		setResult(RESULT_OK, result);
		finish();
	}
}
