/*
 * Shows the last used record settings and checks them on continue: count from 1 to 65535, hours up
 * to 255, minutes and seconds up to 59, and a period that is not all zero. Valid values are
 * committed to the default SharedPreferences before RecordsComunicationAct starts, so that screen
 * sees them. Any other outcome of that screen leaves this one open for another try.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Place, description, period and count of a new record, stored under the keys
 * RecordsComunicationAct reads; then RecordsComunicationAct programs the sensor, and its RESULT_OK
 * ends this screen with RESULT_OK too.
 */
public class RecordsNewOptionsAct extends Activity {
	/**
	 * Sent both as the request code and as the request_code extra, and checked again in
	 * onActivityResult.
	 */
	private static final int MESSAGE_GO_RECORD_NEW = 101;
	EditText editPlace, editDescription, editHour, editMin, editSec, editCount;
	SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.records_new_options);
		editPlace = (EditText) findViewById(R.id.editPlace);
		editDescription = (EditText) findViewById(R.id.editDescription);
		editHour = (EditText) findViewById(R.id.editHour);
		editMin = (EditText) findViewById(R.id.editMin);
		editSec = (EditText) findViewById(R.id.editSec);
		editCount = (EditText) findViewById(R.id.editCount);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// First use shows the defaults: a 1 s period and a count of 1.
		editPlace.setText(preferences.getString("record_place", "Place1"));
		editDescription.setText(preferences.getString("record_description", "Description1"));
		editHour.setText(Integer.toString(preferences.getInt("record_period_hour", 0)));
		editMin.setText(Integer.toString(preferences.getInt("record_period_min", 0)));
		editSec.setText(Integer.toString(preferences.getInt("record_period_sec", 1)));
		editCount.setText(Integer.toString(preferences.getInt("record_count", 1)));
	}

	public void cmContinue(View view) {
		int hour, min, sec, count;
		try {
			hour = Integer.parseInt(editHour.getText().toString().trim());
			min = Integer.parseInt(editMin.getText().toString().trim());
			sec = Integer.parseInt(editSec.getText().toString().trim());
			count = Integer.parseInt(editCount.getText().toString().trim());
		} catch (NumberFormatException e) {
			// Any field that is not an integer sets count to -1, so the range check below rejects
			// the input.
			count = -1;
			hour = min = sec = 0;
		}
		// The count fits two bytes and the hours one; a period of 0 h 0 min 0 s is refused, since
		// it would give every sample the same time.
		if (count < 1 || count > 0xFFFF || hour < 0 || hour > 255 || min < 0 || min > 59 || sec < 0 || sec > 59
				|| hour + min + sec == 0) {
			Toast.makeText(this, R.string.value_out_of_range, Toast.LENGTH_LONG).show();
			return;
		}
		// commit writes synchronously, so the values are stored before the next screen reads them.
		preferences.edit()
				.putString("record_place", editPlace.getText().toString())
				.putString("record_description", editDescription.getText().toString())
				.putInt("record_period_hour", hour)
				.putInt("record_period_min", min)
				.putInt("record_period_sec", sec)
				.putInt("record_count", count)
				.commit();
		Intent intent = new Intent(this, RecordsComunicationAct.class);
		intent.putExtra("request_code", MESSAGE_GO_RECORD_NEW);
		startActivityForResult(intent, MESSAGE_GO_RECORD_NEW);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed programming run returns here without closing the screen.
		if (requestCode == MESSAGE_GO_RECORD_NEW && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}
}
