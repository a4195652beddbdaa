/*
 * Checks that choices made on the settings screen land in the default SharedPreferences under the
 * keys other screens read. It checks the defaults, changes two lists, then opens Measure to see
 * the pressure caption follow the new unit.
 */
package cz.peltetix.android.PFM5001;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActTest {
	@Test
	public void choicesAreStoredWhereTheScreensReadThem() {
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.click(main, R.id.buttonSettings);
		PreferenceAct settings = Host.started(main, PreferenceAct.class);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// Before any change, the pressure unit holds its default "2" and the sound box is checked.
		assertEquals("2", prefs.getString("pressure_unit", null));
		assertTrue(((CheckBoxPreference) settings.findPreference("sound")).isChecked());

		((ListPreference) settings.findPreference("pressure_unit")).setValue("5");
		((ListPreference) settings.findPreference("count_of_routers")).setValue("2");
		// The asserts rely on ListPreference.setValue writing through to the same preferences
		// file, so the values can be read while the settings screen is still open.
		assertEquals("5", prefs.getString("pressure_unit", null));
		assertEquals("2", prefs.getString("count_of_routers", null));
		settings.finish();
		Host.back(main, settings);

		Host.media();
		Host.click(main, R.id.buttonMeasure);
		MeasureAct measure = Host.started(main, MeasureAct.class);
		// Unit value "5", chosen above, must give a bar caption on a Measure screen started after
		// settings has closed.
		assertEquals("Pressure [bar]", Host.text(measure, R.id.textPressureCaption));
	}
}
