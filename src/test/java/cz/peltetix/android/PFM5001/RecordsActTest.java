/*
 * Tests the records screens against SensorStandIn. A new record is programmed into the sensor
 * through RecordNewSelectionAct, RecordsNewOptionsAct and RecordsComunicationAct. The sensor's
 * clock is then advanced with passTime, and the samples are read back, saved as "boiler", and
 * opened again from the file list, from a mail attachment or from another app's view intent. Each
 * test starts with the sensor reading 12000 and the records screen open.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import sensor.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordsActTest {
	SensorStandIn sensor;
	RecordsAct records;
	/**
	 * Tests may change this before newRecord to program a different place text.
	 */
	String place = "Boiler room";

	@Before
	public void open() {
		Host.media();
		sensor = SensorStandIn.pair();
		sensor.pressure[0] = 12000;
		MainAct main = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.grantStorage();
		Host.click(main, R.id.buttonRecords);
		records = Host.started(main, RecordsAct.class);
	}

	/** Runs the sensor talk of RecordsComunicationAct until it ends. */
	RecordsComunicationAct talk(Activity from) {
		RecordsComunicationAct talk = Host.started(from, RecordsComunicationAct.class);
		Host.connect(talk);
		Host.until(() -> talk.isFinishing() || ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		if (!talk.isFinishing()) {
			Host.answer(AlertDialog.BUTTON_POSITIVE);
			Host.until(talk::isFinishing);
		}
		return talk;
	}

	/**
	 * This programs a flow record for the current place, with description "North riser", an
	 * interval of 0 h 1 min 0 s and a count of 5. Each child screen is then unwound back to the
	 * one that started it.
	 */
	void newRecord() {
		shadowOf(records).clickMenuItem(R.id.itemNewRecord);
		RecordNewSelectionAct selection = Host.started(records, RecordNewSelectionAct.class);
		Host.click(selection, R.id.checkBoxFlow);
		Host.click(selection, R.id.buttonContinue);
		RecordsNewOptionsAct options = Host.started(selection, RecordsNewOptionsAct.class);
		options.editPlace.setText(place);
		options.editDescription.setText("North riser");
		options.editHour.setText("0");
		options.editMin.setText("1");
		options.editSec.setText("0");
		options.editCount.setText("5");
		Host.click(options, R.id.buttonContinue);
		Host.back(options, talk(options));
		Host.back(selection, options);
		Host.back(records, selection);
	}

	/**
	 * Reading stops the recording through talk's positive answer. The samples are then saved under
	 * the name "boiler", which becomes boiler.reco.
	 */
	void read() {
		shadowOf(records).clickMenuItem(R.id.itemReadRecord);
		Host.back(records, talk(records));
		RenameAct saveAs = Host.started(records, RenameAct.class);
		saveAs.editValue.setText("boiler");
		Host.click(saveAs, R.id.buttonOk);
		Host.back(records, saveAs);
	}

	static ListView list(RecordsAct screen) {
		return (ListView) screen.findViewById(R.id.list);
	}

	/** The text of the view of the given id in a row of the screen's list. */
	static String row(RecordsAct screen, int position, int id) {
		ListView list = list(screen);
		// The row view is built straight from the adapter rather than taken from the laid-out
		// list, so rows are readable without scrolling.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void aNewRecordIsProgrammedIntoTheSensor() {
		newRecord();
		// The header values SensorStandIn received are checked at fixed addresses, and recording
		// must be running.
		assertEquals("Danfoss", sensor.headerString(0x1054));
		assertEquals("MSV-F  DN 15", sensor.headerString(0x10b8));
		assertEquals("Boiler room", sensor.headerString(0x1004 + 400));
		assertEquals(0x10 | 1 | 4, sensor.headerByte(0x1000 + 400));
		assertEquals(1, sensor.headerByte(0x1127));
		assertEquals(5, sensor.headerByte(0x112f));
		assertEquals(1.0, sensor.headerFloat(0x111c), 1e-6);
		assertEquals(true, sensor.recording);
	}

	@Test
	public void readBringsBackTheSamplesAndSavedOpensTheSame() {
		newRecord();
		sensor.passTime(60);
		sensor.pressure[0] = 20000;
		sensor.passTime(120);
		read();
		// One minute at 12000 and two more at 20000 come back as three rows. The first row shows
		// 12.0 and the last 20.0.
		assertEquals(3, list(records).getAdapter().getCount());
		assertEquals("12.0", row(records, 0, R.id.textPressure));
		assertEquals("20.0", row(records, 2, R.id.textPressure));
		Valve valve = new Valve(records);
		valve.n = 1;
		valve.loadValve();
		// The expected flow is Kv·√(10·20000) for the loaded valve at presetting 1, formatted with
		// %1.0f, so the rows must hold the same valve maths as Valve.
		assertEquals(String.format("%1.0f", valve.kv * Math.sqrt(10 * 20000)), row(records, 2, R.id.textFlow));
		assertEquals(false, sensor.recording);
		assertEquals("Boiler room", Host.text(records, R.id.textPlace));
		String[] times = new String[3], flows = new String[3];
		for (int i = 0; i < 3; i++) {
			times[i] = row(records, i, R.id.textTime);
			flows[i] = row(records, i, R.id.textFlow);
		}

		shadowOf(records).clickMenuItem(R.id.itemOpenRecord);
		FileDialogAct files = Host.started(records, FileDialogAct.class);
		// Opening the saved boiler.reco must restore the same times and flows, row for row.
		shadowOf((ListView) files.findViewById(R.id.list)).performItemClick(files.names.indexOf("boiler.reco"));
		Host.back(records, files);
		assertEquals(3, list(records).getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals(times[i], row(records, i, R.id.textTime));
			assertEquals(flows[i], row(records, i, R.id.textFlow));
		}
	}

	@Test
	public void aLongPlaceKeepsToItsFieldAndLeavesTheDescription() {
		place = "Boiler room, second floor";
		newRecord();
		sensor.passTime(60);
		read();
		// The 25-character place is cut to its first 20 characters ("Boiler room, second "), and
		// the description still reads back whole.
		assertEquals("Boiler room, second ", Host.text(records, R.id.textPlace));
		assertEquals("North riser", Host.text(records, R.id.textDescription));
	}

	@Test
	public void backOnTheStopRecordingQuestionLeavesTheSensorRecording() {
		newRecord();
		sensor.passTime(60);
		shadowOf(records).clickMenuItem(R.id.itemReadRecord);
		RecordsComunicationAct talk = Host.started(records, RecordsComunicationAct.class);
		Host.connect(talk);
		Host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// Cancelling the stop question must end the talk with RESULT_CANCELED and leave the sensor
		// recording.
		ShadowDialog.getLatestDialog().cancel();
		Host.until(talk::isFinishing);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(talk).getResultCode());
		assertEquals(true, sensor.recording);
	}

	@Test
	public void aSensorWithNothingRecordedSaysSo() {
		shadowOf(records).clickMenuItem(R.id.itemReadRecord);
		RecordsComunicationAct talk = talk(records);
		// Reading from a sensor with nothing programmed also ends cancelled and shows the
		// no_records toast.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(talk).getResultCode());
		assertEquals(records.getString(R.string.no_records), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mailAttachesTheRecordFileAndAnotherAppCanOpenIt() throws Exception {
		Host.freshFileProvider();
		newRecord();
		sensor.passTime(60);
		read();
		shadowOf(records).clickMenuItem(R.id.itemMailRecord);
		Intent mail = shadowOf(records).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment is a content URI from the app's provider for the saved file.
		assertEquals("content://cz.peltetix.android.PFM5001.provider/records/boiler.reco", attachment.toString());

		File file = new File(records.defaultPath() + "boiler.reco");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
		RecordsAct opened = Robolectric.buildActivity(RecordsAct.class, view).setup().get();
		assertEquals("Boiler room", Host.text(opened, R.id.textPlace));
		assertEquals(list(records).getAdapter().getCount(), list(opened).getAdapter().getCount());
		assertEquals(row(records, 0, R.id.textFlow), row(opened, 0, R.id.textFlow));
		// A copy placed directly in the external files folder opens fine, but Mail on it starts
		// RenameAct first instead of a mail intent.
		File elsewhere = new File(records.getExternalFilesDir(null), "kotelna.reco");
		Files.copy(file.toPath(), elsewhere.toPath());
		view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(elsewhere), "application/octet-stream");
		opened = Robolectric.buildActivity(RecordsAct.class, view).setup().get();
		shadowOf(opened).clickMenuItem(R.id.itemMailRecord);
		Host.started(opened, RenameAct.class);
		// Only resolved through the package manager: a .reco name with an extra dot must map to
		// RecordsAct.
		view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///storage/emulated/0/Android/data/cz.peltetix.android.PFM5001/files/Records/kotelna.v2.reco"), "application/octet-stream");
		assertEquals(RecordsAct.class.getName(), records.getPackageManager().resolveActivity(view, 0).activityInfo.name);
	}
}
