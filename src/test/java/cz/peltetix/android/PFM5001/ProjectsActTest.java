/*
 * Drives the project screens end to end with Robolectric, starting from the main menu with
 * SensorStandIn paired. Each test starts from a project named "Boiler room" with one branch. The
 * helpers fill in child screens (rename, measure, presetting, requested flow) and hand their
 * results back to ProjectsAct through Host.back. The tests then check the Project4000 model, the
 * shown texts and the saved .proj files. Branches are kept in Project4000.branches from index 1,
 * while the branch spinner and listBranchNames count from 0.
 */
package cz.peltetix.android.PFM5001;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import sensor.SensorStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProjectsActTest {
	/**
	 * Shared by the setup and helpers: sensor feeds the measured values, main is the menu every
	 * reopen goes back through, and projects is the screen under test.
	 */
	SensorStandIn sensor;
	MainAct main;
	ProjectsAct projects;

	@Before
	public void open() {
		Host.media();
		sensor = SensorStandIn.pair();
		main = Robolectric.buildActivity(MainAct.class).setup().get();
		Host.grantStorage();
		Host.click(main, R.id.buttonProjects);
		projects = Host.started(main, ProjectsAct.class);
		name(projects, "Boiler room");
	}

	/**
	 * Types the name into RenameAct, confirms, and delivers RenameAct's result back to the screen
	 * that started it. The setup, the branch adds and the save-on-New/Open questions all reuse it.
	 */
	static void name(android.app.Activity screen, String name) {
		RenameAct rename = Host.started(screen, RenameAct.class);
		rename.editValue.setText(name);
		Host.click(rename, R.id.buttonOk);
		Host.back(screen, rename);
	}

	void menu(int item) {
		shadowOf(projects).clickMenuItem(item);
	}

	/**
	 * The pressure is set on the sensor before the button is pressed, so the reading Measure
	 * takes, and then returns, is exactly this value.
	 */
	void measure(int button, double pressure) {
		sensor.pressure[0] = pressure;
		Host.click(projects, button);
		MeasureAct measure = Host.started(projects, MeasureAct.class);
		Host.connect(measure);
		// Measure's OK button is only pressed once it is enabled, so the value it returns is the
		// sensor's reading.
		Host.until(() -> measure.findViewById(R.id.buttonOk).isEnabled());
		Host.click(measure, R.id.buttonOk);
		Host.back(projects, measure);
	}

	void selectValve(int button, int spinner, Object item) {
		Host.click(projects, button);
		Host.selectValve(projects, spinner, item);
	}

	ChangePresettingAct changePresetting(int button, String presetting) {
		Host.click(projects, button);
		ChangePresettingAct change = Host.started(projects, ChangePresettingAct.class);
		change.editValue.setText(presetting);
		Host.click(change, R.id.buttonOk);
		Host.back(projects, change);
		return change;
	}

	void requestFlow(String flow) {
		Host.click(projects, R.id.buttonChangeRequestedFlow);
		SetRequestedFlowAct set = Host.started(projects, SetRequestedFlowAct.class);
		set.editValue.setText(flow);
		Host.click(set, R.id.buttonOk);
		Host.back(projects, set);
	}

	/** Builds a project of two measured branches; the second is selected at the end. */
	void twoMeasuredBranches() {
		twoMeasuredBranches("350");
	}

	/**
	 * Branch one (requested 200, disposal 30000, initial-flow reading 8000) uses the branch the
	 * project starts with. Branch two, "Radiators", is added and is measured at 25000 and 5000
	 * with the given requested flow.
	 */
	void twoMeasuredBranches(String secondFlow) {
		projects.tabHost.setCurrentTab(1);
		requestFlow("200");
		measure(R.id.buttonMeasureDisposalPressure, 30000);
		measure(R.id.buttonMeasureInitialFlow, 8000);
		menu(R.id.itemAddBranch);
		name(projects, "Radiators");
		requestFlow(secondFlow);
		measure(R.id.buttonMeasureDisposalPressure, 25000);
		measure(R.id.buttonMeasureInitialFlow, 5000);
	}

	@Test
	public void aMeasuredProjectIsSavedAndOpenedAgain() {
		twoMeasuredBranches();
		Project4000 project = projects.project4000;
		// The last measurement leaves the selected branch in STATE_MEASURED and stamps it with
		// today's date in dd.MM.yyyy form.
		assertEquals(project.STATE_MEASURED, project.selectedBranch().state);
		assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()), Host.text(projects, R.id.textBranchDate));
		// A disposal pressure measured as 25000 shows as "25.0" in the default unit.
		assertEquals("25.0", Host.text(projects, R.id.textDisposalPressure));
		String radiatorsFlow = Host.text(projects, R.id.textInitialFlow);

		menu(R.id.itemSaveProject);
		assertTrue(new File(projects.defaultPath() + "Boiler room.proj").exists());
		menu(R.id.itemNewProject);
		name(projects, "Other");
		menu(R.id.itemAddBranch);
		name(projects, "Riser");
		// A branch added to a fresh project starts with zero closed pressure and state 0, so
		// values seen after reopening can only come from the saved file.
		assertEquals(0, projects.project4000.selectedBranch().closedPressure, 0);
		assertEquals(0, projects.project4000.selectedBranch().state);
		menu(R.id.itemOpenProject);
		// Open first asks a question, and the negative button lets it go on to the file list.
		Host.answer(AlertDialog.BUTTON_NEGATIVE);
		FileDialogAct files = Host.started(projects, FileDialogAct.class);
		ListView list = (ListView) files.findViewById(R.id.list);
		shadowOf(list).performItemClick(files.names.indexOf("Boiler room.proj"));
		Host.back(projects, files);

		assertEquals("Boiler room", Host.text(projects, R.id.buttonProjectName));
		((Spinner) projects.findViewById(R.id.spinnerBranches)).setSelection(1);
		Host.until(() -> Host.text(projects, R.id.textDisposalPressure).equals("25.0"));
		assertEquals(radiatorsFlow, Host.text(projects, R.id.textInitialFlow));
		assertEquals("350", Host.text(projects, R.id.textRequestedFlow));
	}

	@Test
	public void movedAndDeletedBranchesKeepTheirValues() {
		twoMeasuredBranches();
		// Moving the selected second branch up swaps the array slots. Radiators, with its 350,
		// lands in slot 1 and the 200 branch in slot 2, and the name list follows.
		menu(R.id.itemMoveBranchUp);
		Project4000 project = projects.project4000;
		assertEquals("Radiators", project.branches[1].name);
		assertEquals(350, project.branches[1].requestFlow, 1e-9);
		assertEquals(200, project.branches[2].requestFlow, 1e-9);
		assertEquals("Radiators", project.listBranchNames.get(0));

		// branchSelected uses the same 1-based numbering, so 1 picks Radiators. Deleting it moves
		// the 200 branch from slot 2 down to slot 1.
		project.branchSelected = 1;
		shadowOf(projects).clickMenuItem(R.id.itemDeleteBranch);
		Host.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, project.branchCount);
		assertEquals(200, project.branches[1].requestFlow, 1e-9);
		// The disposal pressure measured for branch one (30000) is stored as closedPressure and
		// survives the shift.
		assertEquals(30000, project.branches[1].closedPressure, 1e-3);
	}

	/** Leaves Projects with Back and opens it again from the main menu. */
	ProjectsAct reopen(ProjectsAct screen) {
		screen.onBackPressed();
		Host.back(main, screen);
		Host.click(main, R.id.buttonProjects);
		return Host.started(main, ProjectsAct.class);
	}

	@Test
	public void changesMadeWithoutAnotherScreenAreSavedOnLeaving() {
		twoMeasuredBranches();
		menu(R.id.itemSaveProject);
		ProjectsAct again = reopen(projects);
		shadowOf(again).clickMenuItem(R.id.itemMoveBranchDown);
		again = reopen(again);
		assertEquals("Radiators", again.project4000.branches[1].name);
		shadowOf(again).clickMenuItem(R.id.itemDeleteBranch);
		Host.answer(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, reopen(again).project4000.branchCount);
	}

	@Test
	public void aProjectTakesBranchesUpToItsMaximum() {
		Project4000 project = projects.project4000;
		// The project already has one branch, and the loop calls addBranch MAXBRANCHES + 1 more
		// times, two past the limit. The count must still stop at MAXBRANCHES.
		for (int i = 0; i <= project.MAXBRANCHES; i++) project.addBranch("Riser " + i);
		assertEquals(project.MAXBRANCHES, project.branchCount);
	}

	@Test
	public void mailAttachesTheProjectFile() throws Exception {
		Host.freshFileProvider();
		menu(R.id.itemSaveProject);
		menu(R.id.itemMailProject);
		// Mail starts a chooser whose EXTRA_INTENT holds the mail intent. Its EXTRA_STREAM is a
		// content URI from the app's provider, with the space of "Boiler room" encoded as %20.
		Intent chooser = shadowOf(projects).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://cz.peltetix.android.PFM5001.provider/projects/Boiler%20room.proj", attachment.toString());
	}

	@Test
	public void aProjectFileFromAnotherAppOpens() {
		twoMeasuredBranches();
		menu(R.id.itemSaveProject);
		File file = new File(projects.defaultPath() + "Boiler room.proj");
		// An ACTION_VIEW intent with a file URI and type application/octet-stream builds
		// ProjectsAct directly. It must load the project's name and both branches.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "application/octet-stream");
		ProjectsAct opened = Robolectric.buildActivity(ProjectsAct.class, view).setup().get();
		assertEquals("Boiler room", Host.text(opened, R.id.buttonProjectName));
		assertEquals(2, opened.project4000.branchCount);
		// This second intent is only resolved through the package manager: a .proj name with an
		// extra dot must still map to ProjectsAct.
		view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///storage/emulated/0/Android/data/cz.peltetix.android.PFM5001/files/Projects/kotelna.v2.proj"), "application/octet-stream");
		assertEquals(ProjectsAct.class.getName(), projects.getPackageManager().resolveActivity(view, 0).activityInfo.name);
	}

	@Test
	public void newOrOpenGoOnAfterAChangedNewProjectIsNamed() {
		menu(R.id.itemSaveProject);
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(projects.defaultPath() + "Boiler room.proj")), "application/octet-stream");
		ProjectsAct opened = Robolectric.buildActivity(ProjectsAct.class, view).setup().get();
		shadowOf(opened).clickMenuItem(R.id.itemNewProject);
		// In a project opened from a file, New asks a question. The positive answer leads to a
		// RenameAct whose name is saved as Scratch.proj before the new project is named "Fresh".
		Host.answer(AlertDialog.BUTTON_POSITIVE);
		name(opened, "Scratch");
		assertTrue(new File(projects.defaultPath() + "Scratch.proj").exists());
		name(opened, "Fresh");
		assertEquals("Fresh", Host.text(opened, R.id.buttonProjectName));

		ProjectsAct again = Robolectric.buildActivity(ProjectsAct.class, view).setup().get();
		shadowOf(again).clickMenuItem(R.id.itemOpenProject);
		// Open behaves the same way: after the positive answer and the name, it must still go on
		// to start FileDialogAct.
		Host.answer(AlertDialog.BUTTON_POSITIVE);
		name(again, "Second");
		Host.started(again, FileDialogAct.class);
	}

	@Test
	public void presettingButtonsAndDialogsFollowTheirOwnValve() {
		projects.tabHost.setCurrentTab(1);
		menu(R.id.itemAddBranch);
		name(projects, "Riser D");
		selectValve(R.id.buttonChangeValve, R.id.spinnerGroup, "MSV-S");
		// An MSV-S valve has no presetting (see ValveTest), so the branch hides its presetting
		// button.
		assertEquals(View.GONE, projects.findViewById(R.id.buttonChangePresetting).getVisibility());

		projects.tabHost.setCurrentTab(0);
		Host.click(projects, R.id.checkBoxCommonValve);
		selectValve(R.id.buttonProjectChangeValve, R.id.spinnerManufacturer, "Oventrop");
		ChangePresettingAct change = changePresetting(R.id.buttonProjectChangeInitialPresetting, "4");
		assertEquals("Oventrop Hydrocontrol R DN 15", Host.text(change, R.id.textCaption));
		// The caption shows the presetting range of the common Oventrop valve, and the entered 4
		// is shown back as "4.0".
		assertTrue(Host.text(change, R.id.textCaption2).endsWith("(1.0 - 6.0)"));
		assertEquals("4.0", Host.text(projects, R.id.textProjectInitialPresetting));

		projects.tabHost.setCurrentTab(1);
		Spinner branches = (Spinner) projects.findViewById(R.id.spinnerBranches);
		branches.setSelection(1);
		// Switching between branches must update the presetting buttons for each branch's own
		// valve. Riser D (MSV-S) hides them, and the first branch shows both.
		Host.until(() -> projects.findViewById(R.id.buttonChangePresetting).getVisibility() == View.GONE);
		branches.setSelection(0);
		Host.until(() -> projects.findViewById(R.id.buttonChangePresetting).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, projects.findViewById(R.id.buttonChangeInitialPresetting).getVisibility());
	}

	@Test
	public void aBranchFlowIsMeasuredWithTheBranchConnectionType() {
		projects.tabHost.setCurrentTab(1);
		selectValve(R.id.buttonChangeValve, R.id.spinnerGroup, "MSV-BD");
		selectValve(R.id.buttonChangeValve, R.id.spinnerConnectionType, 13);
		changePresetting(R.id.buttonChangeInitialPresetting, "6");
		measure(R.id.buttonMeasureInitialFlow, 2000);
		// With Kv 3.90 for connection type 13 at presetting 6, a 2000 reading gives
		// 3.90·√(10·2000) = 3.90·141.4 ≈ 551.5. That value is expected within 1, so the branch's
		// connection type must be the one used.
		assertEquals(3.90 * Math.sqrt(10 * 2000), projects.project4000.selectedBranch().initialFlow, 1);
	}

	@Test
	public void aProjectWithNothingMeasuredIsNotBalanced() {
		menu(R.id.itemBalancingProject);
		BalancingAct balancing = Host.started(projects, BalancingAct.class);
		assertEquals(balancing.project.STATE_NOT_BALANCED, balancing.project.state);
	}

	@Test
	public void balancingSetsPresettingsThatGiveTheRequestedFlows() {
		// The second branch asks for 600, which it cannot get, so it ends in STATE_LOW_MINIMAL_P.
		// That keeps the whole project at STATE_NOT_BALANCED while the first branch is balanced.
		twoMeasuredBranches("600");
		Host.click(projects, R.id.checkBoxCommonValve);
		menu(R.id.itemBalancingProject);
		BalancingAct balancing = Host.started(projects, BalancingAct.class);
		assertTrue(Host.text(balancing, R.id.textResults).contains("\n" + projects.getString(R.string.common_valve) + ": "));
		Host.click(balancing, R.id.buttonOk);
		Host.back(projects, balancing);

		Project4000 project = projects.project4000;
		assertEquals(project.STATE_NOT_BALANCED, project.state);
		Branch4000 first = project.branches[1];
		assertEquals(project.STATE_BALANCED, first.state);
		assertEquals(project.STATE_LOW_MINIMAL_P, project.branches[2].state);
		Valve valve = new Valve(projects);
		valve.loadValve();
		// This follows the resistance form q = √(10·Δp / R), where the valve's share is 1/Kv².
		// With q0 = Kv·√80000 ≈ 282.8·Kv, the total is 300000/q0² = 3.75/Kv², so the circuit alone
		// is 2.75/Kv².
		double initialFlow = valve.kv * Math.sqrt(10 * 8000);
		double circuit = 10 * 30000 / (initialFlow * initialFlow) - 1 / (valve.kv * valve.kv);
		valve.n = first.presetting;
		valve.calculateKv();
		// With the balanced presetting's Kv added back to the circuit, 30000 of disposal pressure
		// must drive 200 within 0.5. In other words, circuit + 1/Kv² must equal 300000/40000 =
		// 7.5.
		assertEquals(200, Math.sqrt(10 * 30000 / (circuit + 1 / (valve.kv * valve.kv))), 0.5);
		assertEquals(String.format("%3.1f", first.presetting), Host.text(projects, R.id.textPresetting));
		// Balancing changes the project without saving it, which the trailing "*" on the file name
		// shows. The reopen below then checks that leaving saved it.
		assertTrue(Host.text(projects, R.id.textFileName).endsWith("*"));

		assertEquals(first.presetting, reopen(projects).project4000.branches[1].presetting, 1e-9);
	}

	@Test
	public void inputPressureIsEnteredOrMeasured() {
		Host.click(projects, R.id.buttonChangeInputPressure);
		ChangeInputPressureAct enter = Host.started(projects, ChangeInputPressureAct.class);
		enter.editValue.setText("150");
		Host.click(enter, R.id.buttonOk);
		Host.back(projects, enter);
		// A typed 150 is taken in the shown unit and marks the input pressure as entered by hand.
		assertEquals("150.0", Host.text(projects, R.id.textInputPressure));
		assertEquals(projects.project4000.STATE_ENTERED_MANUALY, projects.project4000.state);

		measure(R.id.buttonMeasureInputPressure, 60000);
		// A measured 60000 shows as "60.0" and changes the state to STATE_MEASURED.
		assertEquals("60.0", Host.text(projects, R.id.textInputPressure));
		assertEquals(projects.project4000.STATE_MEASURED, projects.project4000.state);
	}
}
