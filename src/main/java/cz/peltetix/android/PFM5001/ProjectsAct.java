/*
 * Runs the main screen for a project made of valve branches, where each branch has flows,
 * pressures and presettings, and all of it is held in one Project4000 instance. Two tabs show the
 * project, with its optional common valve, and the branch picked in a spinner. Edits launch helper
 * screens with startActivityForResult and a request code; onActivityResult applies the returned
 * extras to the model and redraws through showProject or showBranch. The state field records
 * whether a screen or dialog is pending, so onStop autosaves only when nothing is in flight. It
 * also lets a Save As started for New or Open carry on with that action afterwards. Preferences
 * supply measurement units, default names and the most recent project file.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ProjectsAct extends Activity {
    /**
     * Values of the state field. STATE_DONE means nothing is pending and onStop may autosave.
     * STATE_ACTIVITY is set before a helper screen or confirmation dialog. STATE_NEW_PRJ and
     * STATE_OPEN_PRJ record that a new or open action is waiting behind a possible Save As.
     */
    private final static int STATE_DONE      = 200;
    private final static int STATE_NEW_PRJ   = 201;
    private final static int STATE_OPEN_PRJ  = 202;
    private final static int STATE_ACTIVITY  = 203;

    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
     * which part of project4000 the returned extras update, so each value must stay distinct
     * within this activity.
     */
    private final static int MESSAGE_GO_SELECT_FILE_OPEN = 100;
    private final static int MESSAGE_GO_CHANGE_REQUEST_FLOW = 102;
    private final static int MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE = 103;
    private final static int MESSAGE_GO_MEASURE_INITIAL_FLOW = 104;
    private final static int MESSAGE_GO_MEASURE_REAL_FLOW  = 105;
    private final static int MESSAGE_GO_CHANGE_INITIAL_PRESETTING = 106;
    private final static int MESSAGE_GO_CHANGE_PRESETTING = 107;
    private final static int MESSAGE_GO_SELECT_VALVE = 108;
    private final static int MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING = 109;
    private final static int MESSAGE_GO_PROJECT_CHANGE_PRESETTING = 110;
    private final static int MESSAGE_GO_PROJECT_SELECT_VALVE = 111;
    private final static int MESSAGE_GO_PROJECT_BALANCING = 112;
    private final static int MESSAGE_GO_PROJECT_RENAME = 113;
    private final static int MESSAGE_GO_RENAME_BRANCH = 114;
    private final static int MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE = 115;
    private final static int MESSAGE_GO_PROJECT_SAVE_AS = 116;
    private final static int MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE = 117;
    private final static int MESSAGE_GO_ADD_BRANCH = 118;

    /**
     * Index of the Project tab, which initTabs adds first; onPrepareOptionsMenu compares the
     * current tab with it, so every other tab counts as Branches.
     */
    private final static int TAB_PROJECT = 0;

    private static final String LOG_TAG = "DEBUG";

    /**
     * The single model of the open project. It is created in onCreate before loadConfig, because
     * loadConfig's unit setters write into it.
     */
    Project4000 project4000;
    /**
     * Spinner adapter, rebuilt by showProject over project4000.listBranchNames; showBranch calls
     * notifyDataSetChanged on it, so showProject must have run at least once before showBranch.
     */
    ArrayAdapter<String> dataAdapter;

    public String DEVICE;

    private TextView textViewProjectStatus;
    private Button buttonProjectName;
    private TextView textBranchStatus;
    private TextView textInputPressureCaption;
    private TextView textInputPressure;
    private TextView textProjectDate;
    private TextView textValve;
    private TextView textProjectInitialPresettingCaption;
    private TextView textProjectInitialPresetting;
    private TextView textProjectPresettingCaption;
    private TextView textProjectPresetting;
    private TextView textInitialPresetting;
    private TextView textPresetting;
    private TextView textRequestedFlowCaption;
    private TextView textRequestedFlow;
    private TextView textDisposalPressureCaption;
    private TextView textDisposalPressure;
    private TextView textInitialFlowCaption;
    private TextView textInitialFlow;
    private TextView textRealFlowCaption;
    private TextView textRealFlow;
    private Button buttonChangeDate;
    private Button buttonChangeValve;
    private Button buttonChangeRequestedFlow;
    private Button buttonChangeInitialPresetting;
    private Button buttonChangePresetting;
    private TextView textBranchDate;
    private Button buttonProjectChangeInitialPresetting;
    private Button buttonProjectChangePresetting;
    private Button buttonProjectChangeValve;
    private Button buttonMeasureDisposalPressure;
    private Button buttonMeasureInitialFlow;
    private Button buttonMeasureRealFlow;
    private Spinner spinnerBranches;
    /**
     * Project file name, treated as a name inside the Projects directory, as mailProject shows by
     * prefixing defaultPath(). It is read from preferences, changed by open, rename and Save As,
     * and written back by saveConfig.
     */
    public String fileName;
    private TextView textFileName;
    private TextView textProjectValveCaption;
    private TextView textProjectValve;

    TabHost tabHost;

    private int state = STATE_DONE;
    /**
     * Filled by loadConfig from preferences and used whenever a fresh project is created.
     */
    private String defaultProjectName;
    private String defaultBranchName;
    private String defaultProjectFilename;

    /**
     * Its checked state is copied into project4000.useMainValve by cmChangeCommonValve;
     * showProject copies the model flag back into it.
     */
    CheckBox checkBoxCommonValve;
    /**
     * Application context, used by mailProject to build the FileProvider URI.
     */
    Context context;
    int ret;

    // options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_projects, menu);
        return true;
    }

    /**
     * Runs each time the menu is about to show, so item visibility follows the tab that is current
     * at that moment: project commands on the Project tab, branch commands on any other tab.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        boolean isProjectTab = (tabHost.getCurrentTab() == TAB_PROJECT);

        // prepare items for the Project tab
        MenuItem item = menu.findItem(R.id.itemNewProject);
        item.setVisible(isProjectTab);
        item = menu.findItem(R.id.itemOpenProject);
        item.setVisible(isProjectTab);
        item = menu.findItem(R.id.itemSaveProject);
        item.setVisible(isProjectTab);
        item = menu.findItem(R.id.itemSaveAsProject);
        item.setVisible(isProjectTab);
        item = menu.findItem(R.id.itemRenameProject);
        item.setVisible(isProjectTab);
        item = menu.findItem(R.id.itemBalancingProject);
        item.setVisible(isProjectTab);
        item = menu.findItem(R.id.itemMailProject);
        item.setVisible(isProjectTab);

        // prepare items for the Branches tab
        item = menu.findItem(R.id.itemRenameBranch);
        item.setVisible(!isProjectTab);
        item = menu.findItem(R.id.itemAddBranch);
        item.setVisible(!isProjectTab);
        item = menu.findItem(R.id.itemDeleteBranch);
        item.setVisible(!isProjectTab);
        item = menu.findItem(R.id.itemMoveBranchUp);
        item.setVisible(!isProjectTab);
        item = menu.findItem(R.id.itemMoveBranchDown);
        item.setVisible(!isProjectTab);

        return true;
    }

    /**
     * Maps each menu id to its command method and returns false for ids it doesn't know, which
     * leaves them unconsumed. The view from getCurrentFocus may be null; the commands reached here
     * pass it along without reading it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.itemNewProject:
                cmNewProject(getCurrentFocus());
                return true;
            case R.id.itemOpenProject:
                cmOpenProject(getCurrentFocus());
                return true;
            case R.id.itemSaveProject:
                cmProjectSave(getCurrentFocus());
                return true;
            case R.id.itemSaveAsProject:
                cmProjectSaveAs(getCurrentFocus());
                return true;
            case R.id.itemRenameProject:
                cmRenameProject(getCurrentFocus());
                return true;
            case R.id.itemRenameBranch:
                cmRenameBranch(getCurrentFocus());
                return true;
            case R.id.itemAddBranch:
                cmAddBranch(getCurrentFocus());
                return true;
            case R.id.itemDeleteBranch:
                cmDeleteBranch(getCurrentFocus());
                return true;
            case R.id.itemBalancingProject:
                cmBalancingProject(getCurrentFocus());
                return true;
            case R.id.itemMailProject:
                cmMailProject(getCurrentFocus());
                return true;
            case R.id.itemMoveBranchUp:
                cmMoveBranchUp(getCurrentFocus());
                return true;
            case R.id.itemMoveBranchDown:
                cmMoveBranchDown(getCurrentFocus());
                return true;
        }
        return false;
    }

    /**
     * Has the model move the selected branch up, then points the spinner at the branch's new place
     * before redrawing.
     */
    private void cmMoveBranchUp(View view) {
        project4000.moveBranchUp();
        // The minus one means branchSelected is one-based here, so branchSelected 3 selects
        // spinner position 2.
        spinnerBranches.setSelection(project4000.branchSelected - 1);       // code for the Spinner starts at zero
        showBranch();
        Toast.makeText(getApplicationContext(), R.string.move_branch_up,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Mirror of cmMoveBranchUp for the downward move, with the same one-based to zero-based shift
     * for the spinner position.
     */
    private void cmMoveBranchDown(View view) {
        project4000.moveBranchDown();
        spinnerBranches.setSelection(project4000.branchSelected - 1);       // code for the Spinner starts from zero
        showBranch();
        Toast.makeText(getApplicationContext(), R.string.move_branch_down,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts a new project. When there are unsaved edits it first asks whether to save: Yes goes
     * through cmNewProjectYes, while No, or an unchanged project, goes straight to cmNewProjectNo.
     */
    public void cmNewProject(View view) {
        // Set before the dialog so that, if saving has to go through Save As, the result handler
        // knows a new project must follow.
        state = STATE_NEW_PRJ;
        if (project4000.isChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ProjectsAct.this);
            builder.setMessage(getString(R.string.would_you_like_to_save));
            builder.setTitle(getString(R.string.project_was_changed));
            builder.setCancelable(true);

            builder.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmNewProjectYes();
                        }});

            builder.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmNewProjectNo();
                        }});

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            cmNewProjectNo();
        }
    }

    /**
     * Saves before starting the new project. An unnamed project needs the Save As screen, whose
     * result handler then calls cmNewProjectNo; a named project is saved in place and the new
     * project starts at once.
     */
    void cmNewProjectYes() {
        if (project4000.isNew) {
            // save as,
            // after saving the project will be reloaded onto the app
            cmProjectSaveAs(getCurrentFocus());
            // cmProjectSaveAs has just set STATE_ACTIVITY; restoring STATE_NEW_PRJ is what makes
            // the Save As result go on to create the new project.
            state = STATE_NEW_PRJ;
        } else {
            // save project and after saving reload project onto the app
            cmProjectSave(getCurrentFocus());
            cmNewProjectNo();
        }
    }

    /**
     * Replaces the model with an empty project that uses the default names. It then resets the
     * file name, the branch buttons, the common-valve views and both tabs, and finally asks the
     * user for a project name.
     */
    void cmNewProjectNo() {
        project4000.newProject(defaultProjectName, defaultBranchName);
        fileName = defaultProjectFilename;
        refreshButtons();
        checkBoxCommonValve.setChecked(false);      // false means new project will not use common valve
        cmChangeCommonValve(getCurrentFocus());
        showProject();
        showBranch();
        // The rename screen answers under MESSAGE_GO_PROJECT_RENAME, whose handler sets the name,
        // derives fileName as the name plus .proj and clears isNew.
        cmRenameNewProject(getCurrentFocus());
    }

    /**
     * Follows the same flow as cmNewProject but ends in the file chooser; the Projects directory
     * is created first so the chooser can start there.
     */
    public void cmOpenProject(View view) {
        createDirs();

        state = STATE_OPEN_PRJ;
        if (project4000.isChanged) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ProjectsAct.this);
            builder.setMessage(getString(R.string.would_you_like_to_save));
            builder.setTitle(getString(R.string.project_was_changed));
            builder.setCancelable(true);

            builder.setPositiveButton(
                    getString(R.string.yes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmOpenProjectYes();
                        }});

            builder.setNegativeButton(
                    getString(R.string.no),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            cmOpenProjectNo();
                        }});

            AlertDialog alert = builder.create();
            alert.show();
        } else {
            cmOpenProjectNo();
        }
    }

    /**
     * As in cmNewProjectYes, STATE_OPEN_PRJ is restored after cmProjectSaveAs so that the Save As
     * result goes on to open the file chooser.
     */
    void cmOpenProjectYes() {
        if (project4000.isNew) {
            // save as,
            // after saving the project will be reloaded onto the app
            cmProjectSaveAs(getCurrentFocus());
            state = STATE_OPEN_PRJ;
        } else {
            // save project and after saving reload project onto the app
            cmProjectSave(getCurrentFocus());
            cmOpenProjectNo();
        }
    }

    /**
     * Opens FileDialogAct at the Projects directory with a *.proj filter. The choice comes back
     * under MESSAGE_GO_SELECT_FILE_OPEN as both a bare name and a full name.
     */
    void cmOpenProjectNo() {
        Intent intent = new Intent(getBaseContext(), FileDialogAct.class);
        intent.putExtra("default_path", baseProjectsDir());
        intent.putExtra("caption", getString(R.string.open_project));
        intent.putExtra("filter", "*.proj");
        startActivityForResult(intent, MESSAGE_GO_SELECT_FILE_OPEN);
    }

    /**
     * Creates the Projects folder, along with any missing parents, under the app's external files
     * directory.
     */
    private void createDirs() {
        // internal storage : private to the application (context.getFilesDir())
        // external storage : provided by device (context.getExternalFilesDir(null)).
        File dir = new File(getApplicationContext().getExternalFilesDir(null), "Projects");
        boolean ret = dir.mkdirs();
        if (!ret) {
            Log.e(LOG_TAG, "Directory not created");
        }
    }

    /**
     * Absolute path of the app's external files directory; baseProjectsDir and defaultPath build
     * on it, so every project path in this class lives under it.
     */
    private String baseDir() {
        return getApplicationContext().getExternalFilesDir(null).getAbsolutePath();
    }

    private String baseProjectsDir() {
        return baseDir() + "/Projects";
    }

    /**
     * Asks RenameAct for a file name inside the Projects directory with extension proj, starting
     * from the current name; the answer arrives under MESSAGE_GO_PROJECT_SAVE_AS.
     */
    public void cmProjectSaveAs(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, RenameAct.class);

        bundle.putString("caption", getString(R.string.save_project_as));
        bundle.putString("caption2", getString(R.string.project_name));
        // The current file name without its extension, so File1.proj is offered as File1;
        // removeExtension turns a null fileName into an empty field.
        bundle.putString("name", removeExtension(fileName));
        bundle.putString("directory", baseProjectsDir());
        bundle.putString("extension", "proj");
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_PROJECT_SAVE_AS);
    }

    /**
     * Writes the project under fileName, or falls back to Save As when the project is new or has
     * no file name. Either way the title is redrawn and the recent file name stored, so the next
     * start tries to reopen this file.
     */
    public void cmProjectSave(View view) {
        if (project4000.isNew || (fileName == null)) {
            // no filename, project was just created and needs a filename
            cmProjectSaveAs(view);
        } else {
            if (project4000.saveProject(fileName) == false) {
                Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
            } else {
                textFileName.setText(fileName);  // remove mark * after saving
                Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
            }
        }

        // remove mark *
        showProjectName();
        saveConfig();
    }

    /**
     * Saves first, because the balancing screen is given only the file name; its result reloads
     * the project in onActivityResult.
     */
    public void cmBalancingProject(View view) {
        cmProjectSave(view);

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, BalancingAct.class);
        bundle.putString("project_filename", fileName);
        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_PROJECT_BALANCING);
    }

    /**
     * Opens ChangeInputPressureAct with the common valve's input pressure and the pressure unit
     * index; the typed value comes back under MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE.
     */
    public void cmProjectChangeInputPressure(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, ChangeInputPressureAct.class);

        bundle.putDouble("pressure", project4000.mainValveInputPressureValue());
        bundle.putInt("pressure_index", project4000.PressureUnit());
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE);
    }

    /**
     * Asks RenameAct, with an empty name field, for the name of a new branch;
     * MESSAGE_GO_ADD_BRANCH then adds the branch and selects it.
     */
    public void cmAddBranch(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, RenameAct.class);
        bundle.putString("caption", getString(R.string.add_branch));
        bundle.putString("caption2", getString(R.string.name_of_the_new_branch));
        bundle.putString("name", "");
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_ADD_BRANCH);
    }

    /**
     * Asks for confirmation before deleting the selected branch, naming it in the title. The
     * dialog can't be dismissed without pressing a button, so one of the two handlers always runs
     * and returns state to STATE_DONE.
     */
    public void cmDeleteBranch(View view) {
        state = STATE_ACTIVITY;

        AlertDialog.Builder builder = new AlertDialog.Builder(ProjectsAct.this);
        builder.setMessage(getString(R.string.do_you_agree));
        builder.setTitle(getString(R.string.delete) + " " + project4000.selectedBranchName());

        builder.setCancelable(false);

        builder.setPositiveButton(
                getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        project4000.deleteBranch();
                        showBranch();
                        state = STATE_DONE;
                    }});

        builder.setNegativeButton(
                getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        state = STATE_DONE;
                    }});

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows fileName with a trailing star while there are unsaved edits: with fileName File1.proj
     * and isChanged true, the label reads File1.proj*.
     */
    public void showProjectName() {
        textFileName.setText(fileName);
        if (project4000.isChanged) {
            textFileName.append("*");
        }
    }

    /**
     * Redraws the Project tab from the model and rebuilds the branch spinner. selectProject is
     * called before the reads, and showBranch later calls selectBranch, the same pairing the
     * project presetting commands use.
     */
    public void showProject() {
        project4000.selectProject();

        showProjectName();
        textViewProjectStatus.setText(project4000.stateStr());
        buttonProjectName.setText(project4000.name);
        textInputPressure.setText(project4000.inputPressureStr());
        textProjectDate.setText(project4000.mainValveDateofMeasurement());

        // common valve
        textProjectValve.setText(project4000.mainValveStr());
        textProjectInitialPresetting.setText(project4000.mainValveInitialPresetting());
        textProjectPresetting.setText(project4000.mainValvePresetting());
        checkBoxCommonValve.setChecked(project4000.useMainValve);

        // set branches
        dataAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, project4000.listBranchNames);
        // A new adapter is built on every call over the model's branch-name list. Renames and
        // additions show after notifyDataSetChanged as long as the model changes that same list
        // object.
        dataAdapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        spinnerBranches.setAdapter(dataAdapter);

        // Each spinner choice is passed to the model as a zero-based position, and then the
        // Branches tab is redrawn.
        spinnerBranches.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                project4000.selectBranch(position);  // selected branch can also change
                showBranch();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Shows the project presetting buttons only when the model's valve has presetting; it is
     * called after a common valve is chosen.
     */
    public void refreshProjectButtons() {
        // there is a difference between those who have presetting and not
        buttonProjectChangeInitialPresetting.setVisibility(project4000.valve.hasPresetting() ? View.VISIBLE : View.GONE);
        buttonProjectChangePresetting.setVisibility(project4000.valve.hasPresetting() ? View.VISIBLE : View.GONE);
    }

    /**
     * Redraws the Branches tab for the selected branch and refreshes the title star. It needs
     * dataAdapter from showProject, because it calls notifyDataSetChanged on it so changed branch
     * names appear.
     */
    public void showBranch() {
        project4000.selectBranch();  // selected branch can also change

        // project
        textFileName.setText(fileName);
        if (project4000.isChanged) {
            textFileName.append("*");
        }

        // branch
        textValve.setText(project4000.selectedBranchValveDescriptionStr());
        textBranchDate.setText(project4000.selectedBranch().lastChange);
        textBranchStatus.setText(project4000.selectedBranchStatus());
        textRequestedFlow.setText(project4000.selectedBranchRequestedFlow());
        textDisposalPressure.setText(project4000.selectedBranchDisposalPressure());
        textInitialFlow.setText(project4000.selectedBranchInitialFlow());
        textRealFlow.setText(project4000.selectedBranchRealFlow());
        textInitialPresetting.setText(project4000.selectedBranchInitialPresetting());
        textPresetting.setText(project4000.selectedBranchPresetting());

        dataAdapter.notifyDataSetChanged();
        refreshBranchButtons();
    }

    /**
     * Branch counterpart of refreshProjectButtons: the two presetting buttons appear only for a
     * valve that has presetting.
     */
    public void refreshBranchButtons() {
        // there is a difference between those who have presetting and not
        buttonChangeInitialPresetting.setVisibility(project4000.valve.hasPresetting() ? View.VISIBLE : View.GONE);
        buttonChangePresetting.setVisibility(project4000.valve.hasPresetting() ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds the screen in a fixed order: tabs and the model first, then loadConfig sets units and
     * default names on the model, then the views are bound. Only after that is a project loaded
     * and shown, because showProject writes into the bound views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.projects2);

        // device name
        DEVICE = getString(R.string.app_name);

        // app context
        context = getApplicationContext();

        // tabs
        initTabs();

        project4000 = new Project4000(this);
        loadConfig();

        // UI with actions
        initUI();

        // create directories, the base directory will be created automatically
        // if it is not there
        createDirs();

        // project
        Intent intent = getIntent();

        // A start that carries both an action and a MIME type comes from another app handing over
        // a file; a normal launcher start has no type and takes the else branch.
        if (intent != null &&
                (intent.getAction() != null) &&
                (intent.getType() != null)) {
            String action = intent.getAction();
            String type = intent.getType();

            // The file is read straight from the path of the data URI. The project is then marked
            // new and changed, so the next explicit save goes through Save As.
            Uri uri = intent.getData();
            String file = uri.getPath();
            project4000.loadProject(file);
            // Only the last path segment is kept, so a path ending in /docs/Plant.proj gives
            // fileName Plant.proj.
            fileName = file.substring(file.lastIndexOf("/") + 1);
            project4000.isNew = true;
            project4000.isChanged = true;
        } else {
            // default name
            if (!project4000.loadProject(fileName)) {
                // Reached when the recent file name from preferences can't be loaded: a default
                // project is created and the user is asked to name it.
                project4000.newProject(defaultProjectName, defaultBranchName);
                fileName = defaultProjectFilename;
                cmRenameNewProject(getCurrentFocus());
            }
        }

        // variable units of measurement
        // pressure and flow unit is set from preferences
        textInputPressureCaption.setText(project4000.pressureCaptionStr(getString(R.string.input_pressure)));
        textRequestedFlowCaption.setText(project4000.flowCaptionStr(getString(R.string.requested_flow)));
        textDisposalPressureCaption.setText(project4000.pressureCaptionStr(getString(R.string.disposal_pressure)));
        textInitialFlowCaption.setText(project4000.flowCaptionStr(getString(R.string.initial_flow)));
        textRealFlowCaption.setText(project4000.flowCaptionStr(getString(R.string.real_flow)));

        // showProject sets the checkbox from the loaded model, and cmChangeCommonValve then copies
        // it back and shows or hides the common-valve views to match.
        showProject();
        refreshButtons();
        cmChangeCommonValve(getCurrentFocus());
    }

    /**
     * Creates the Project and Branches tabs in that order, so tab 0 matches TAB_PROJECT, and then
     * colours every tab title black.
     */
    void initTabs() {
        // set tabs
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup(); // create tabs

        // tab 1
        TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("tag1");

        tabSpec1.setContent(R.id.tab1);
        tabSpec1.setIndicator(getString(R.string.project));
        tabHost.addTab(tabSpec1);

        // tab 2
        TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("tag2");

        tabSpec2.setContent(R.id.tab2);
        tabSpec2.setIndicator(getString(R.string.branches));
        tabHost.addTab(tabSpec2);

        // change the color of tab titles
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).setTextColor(getResources().getColor(R.color.colorBlack));
        }
    }

    /**
     * Binds the view fields to the layout. It must run after setContentView and before any show or
     * refresh method, since those would otherwise use null fields.
     */
    void initUI() {
        // project view
        buttonProjectName = (Button) findViewById(R.id.buttonProjectName);

        textFileName = (TextView) findViewById(R.id.textFileName);
        textInputPressureCaption = (TextView) findViewById(R.id.textInputPressureCaption);

        textInputPressure = (TextView) findViewById(R.id.textInputPressure);

        textProjectDate = (TextView) findViewById(R.id.textProjectDate);

        textProjectValveCaption = (TextView) findViewById(R.id.textProjectValveCaption);
        textProjectValve = (TextView) findViewById(R.id.textProjectValve);

        textProjectInitialPresettingCaption = (TextView) findViewById(R.id.textProjectInitialPresettingCaption);
        textProjectInitialPresetting = (TextView) findViewById(R.id.textProjectInitialPresetting);

        textProjectPresettingCaption = (TextView) findViewById(R.id.textProjectPresettingCaption);
        textProjectPresetting = (TextView) findViewById(R.id.textProjectPresetting);

        checkBoxCommonValve = (CheckBox) findViewById(R.id.checkBoxCommonValve);
        textViewProjectStatus = (TextView) findViewById(R.id.textViewProjectStatus);
        spinnerBranches = (Spinner) findViewById(R.id.spinnerBranches);
        textValve = (TextView) findViewById(R.id.textValve);
        textBranchDate = (TextView) findViewById(R.id.textBranchDate);
        textBranchStatus = (TextView) findViewById(R.id.textBranchStatus);
        textRequestedFlowCaption = (TextView) findViewById(R.id.textRequestedFlowCaption);
        textRequestedFlow = (TextView) findViewById(R.id.textRequestedFlow);
        textDisposalPressureCaption = (TextView) findViewById(R.id.textDisposalPressureCaption);
        textDisposalPressure = (TextView) findViewById(R.id.textDisposalPressure);
        textInitialFlowCaption = (TextView) findViewById(R.id.textInitialFlowCaption);
        textInitialFlow = (TextView) findViewById(R.id.textInitialFlow);
        textRealFlowCaption = (TextView) findViewById(R.id.textRealFlowCaption);
        textRealFlow = (TextView) findViewById(R.id.textRealFlow);
        textInitialPresetting = (TextView) findViewById(R.id.textInitialPresetting);
        textPresetting = (TextView) findViewById(R.id.textPresetting);

        buttonChangeDate = (Button) findViewById(R.id.buttonChangeDate);
        buttonChangeValve = (Button) findViewById(R.id.buttonChangeValve);
        buttonChangeRequestedFlow = (Button) findViewById(R.id.buttonChangeRequestedFlow);
        buttonMeasureDisposalPressure = (Button) findViewById(R.id.buttonMeasureDisposalPressure);
        buttonMeasureInitialFlow = (Button) findViewById(R.id.buttonMeasureInitialFlow);
        buttonMeasureRealFlow = (Button) findViewById(R.id.buttonMeasureRealFlow);
        buttonChangeInitialPresetting = (Button) findViewById(R.id.buttonChangeInitialPresetting);
        buttonChangePresetting = (Button) findViewById(R.id.buttonChangePresetting);

        buttonProjectChangeValve = (Button) findViewById(R.id.buttonProjectChangeValve);
        buttonProjectChangeInitialPresetting = (Button) findViewById(R.id.buttonProjectChangeInitialPresetting);
        buttonProjectChangePresetting = (Button) findViewById(R.id.buttonProjectChangePresetting);
    }

    /**
     * Autosaves on leaving the screen only when state is STATE_DONE. Launching a helper screen can
     * also stop this activity, but those launches set another state first, so no autosave happens
     * in the middle of an edit.
     */
    @Override
    public void onStop() {
        super.onStop();

        if ((state == STATE_DONE) && project4000.isChanged) {
            // save autoClosing
            boolean saved = project4000.saveProject(fileName);
            Toast.makeText(getApplicationContext(), saved ? R.string.project_was_saved : R.string.save_error,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the result of whichever helper screen returned, chosen by request code. Most cases
     * require RESULT_OK and non-null data. Their extra defaults are the model's current values, so
     * a missing extra writes back the value already there.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case MESSAGE_GO_SELECT_FILE_OPEN:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        fileName = data.getStringExtra("file_name");
                        String fileNameFull = data.getStringExtra("file_name_full");

                        // The bare name is tried first. If that fails, the full path is tried and
                        // the project is marked changed, so it counts as unsaved under the bare
                        // fileName.
                        boolean loadedFromDir = project4000.loadProject(fileName);
                        boolean loadedFromFile = false;
                        if (!(loadedFromDir)) {
                            // open or fail
                            loadedFromFile = project4000.loadProject(fileNameFull);
                            project4000.isChanged = true;
                        }
                        if (!(loadedFromDir) && !(loadedFromFile)) {
                            Toast.makeText(this, R.string.opening_error, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(this, R.string.successfully_opened, Toast.LENGTH_LONG).show();
                        }
                        showProject();
                        refreshButtons();
                        cmChangeCommonValve(getCurrentFocus());
                        saveConfig();
                    }
                }
                break;

            case MESSAGE_GO_CHANGE_REQUEST_FLOW:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        double flow = data.getDoubleExtra("flow", project4000.selectedBranchRequestedFlowValue());
                        // The requested flow is written to the branch object directly, while the
                        // other branch values below go through Project4000 setters.
                        project4000.selectedBranch().requestFlow = flow;
                        project4000.isChanged = true;
                        showBranch();
                    }
                }
                break;

            case MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        double value = data.getDoubleExtra("pressure", project4000.selectedBranchDisposalPressureValue());
                        project4000.setSelectedBranchDisposalPressureValue(value);
                        // A measured disposal pressure or initial flow sets branch state code 1,
                        // while a measured real flow sets 4; the codes are passed unchanged to
                        // Project4000.
                        project4000.setSelectedBranchState(1);
                        project4000.isChanged = true;
                        showBranch();
                    }
                }
                break;

            case MESSAGE_GO_MEASURE_INITIAL_FLOW:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        double value = data.getDoubleExtra("flow", project4000.selectedBranchInitialFlowValue());
                        project4000.setSelectedBranchInitialFlowValue(value);
                        project4000.setSelectedBranchState(1);
                        project4000.isChanged = true;
                        showBranch();
                    }
                }
                break;

            case MESSAGE_GO_MEASURE_REAL_FLOW:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        double value = data.getDoubleExtra("flow", project4000.selectedBranchRealFlowValue());
                        project4000.setSelectedBranchRealFlowValue(value);
                        project4000.setSelectedBranchState(4);
                        project4000.isChanged = true;
                        showBranch();
                    }
                }
                break;

            case MESSAGE_GO_CHANGE_INITIAL_PRESETTING:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        double value = data.getDoubleExtra("presetting", project4000.selectedBranchInitialPresettingValue());
                        project4000.setSelectedBranchInitialPresettingValue(value);
                        project4000.isChanged = true;
                        showBranch();
                    }
                }
                break;

            case MESSAGE_GO_CHANGE_PRESETTING:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        double value = data.getDoubleExtra("presetting", project4000.selectedBranchPresettingValue());
                        project4000.setSelectedBranchPresettingValue(value);
                        project4000.isChanged = true;
                        showBranch();
                    }
                }
                break;

            case MESSAGE_GO_SELECT_VALVE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String manufacturer = data.getStringExtra("manufacturer");
                        String valveFileStr = data.getStringExtra("valve_file_str");
                        // The connection type falls back to 12 when the extra is absent. The
                        // branch is updated only when neither returned string is empty, so a
                        // screen that returns blanks leaves the valve as it was.
                        int connectionType = data.getIntExtra("connection_type", 12);  // if not found

                        if (!"".equals(manufacturer) && !"".equals(valveFileStr)) {
                            project4000.setSelectedManufacturerAndValve(manufacturer, valveFileStr);
                            project4000.selectedBranch().setConnectionType(connectionType);

                            project4000.isChanged = true;
                            showBranch();
                            refreshBranchButtons();
                        }
                    }
                }
                break;

            case MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        double value = data.getDoubleExtra("presetting", project4000.mainValveInitialPresettingValue());
                        project4000.setMainValveInitialPresettingValue(value);
                        project4000.isChanged = true;
                        showProject();
                    }
                }
                break;

            case MESSAGE_GO_PROJECT_CHANGE_PRESETTING:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        double value = data.getDoubleExtra("presetting", project4000.mainValvePresettingValue());
                        project4000.setMainValvePresettingValue(value);
                        project4000.isChanged = true;
                        showProject();
                    }
                }
                break;

            case MESSAGE_GO_PROJECT_SELECT_VALVE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String manufacturer = data.getStringExtra("manufacturer");
                        String valveFileStr = data.getStringExtra("valve_file_str");
                        int connectionType = data.getIntExtra("connection_type", 12);  // if not found

                        if (!"".equals(manufacturer) && !"".equals(valveFileStr)) {
                            // Same as the branch valve case, but written to the common valve and
                            // the project-level connection type; refreshProjectButtons then
                            // matches the presetting buttons to the new valve.
                            project4000.setMainValveManufacturerAndValve(manufacturer, valveFileStr);
                            project4000.setConnectionType(connectionType);

                            project4000.isChanged = true;
                            showProject();
                            refreshProjectButtons();
                        }
                    }
                }
                break;

            case MESSAGE_GO_PROJECT_BALANCING:
                // Runs for any result code, including a cancel. The project is reloaded from
                // balanced.template and marked changed while fileName is left alone, so the next
                // save writes the reloaded data under the current file name.
                project4000.loadProject("balanced.template");
                project4000.isChanged = true;
                showProject();
                showBranch();
                saveConfig();
                break;

            case MESSAGE_GO_PROJECT_RENAME:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String name = data.getStringExtra("name");
                        project4000.name = name;
                        // Renaming also renames the file: the name Plant becomes fileName
                        // Plant.proj, and saveConfig records it as the recent project.
                        fileName = name + ".proj";
                        project4000.isChanged = true;
                        project4000.isNew = false;     // if renaming took already place, project cannot be considered new anymore
                        showProject();
                        saveConfig();
                    }
                }
                break;

            case MESSAGE_GO_RENAME_BRANCH:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String name = data.getStringExtra("name");
                        project4000.setSelectedBranchName(name);

                        // Only the field is looked up again; the adapter already on the spinner
                        // shows the new name once showBranch calls notifyDataSetChanged.
                        spinnerBranches = (Spinner) findViewById(R.id.spinnerBranches);
                        // setAdapter(dataAdapter), setOnItemSelectedListener(..) are called in showProject()

                        project4000.isChanged = true;
                        showBranch();
                    }
                }
                break;

            case MESSAGE_GO_ADD_BRANCH:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        String name = data.getStringExtra("name");
                        project4000.addBranch(name);

                        // With three branches after adding, position 2 is selected, and the
                        // spinner listener passes that position to selectBranch.
                        spinnerBranches.setSelection(project4000.branchCount - 1);  // code for the Spinner starts from zero

                        project4000.isChanged = true;
                        showBranch();
                    }
                }
                break;

            case MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        double value = data.getDoubleExtra("pressure", project4000.mainValveInputPressureValue());
                        project4000.setMainValveInputPressureValue(value);
                        // A measured input pressure sets project state code 1, while a typed one
                        // in the next case sets 9.
                        project4000.setState(1);
                        project4000.isChanged = true;
                        showProject();
                    }
                }
                break;

            case MESSAGE_GO_PROJECT_CHANGE_INPUT_PRESSURE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        double value = data.getDoubleExtra("pressure", project4000.mainValveInputPressureValue());
                        project4000.setMainValveInputPressureValue(value);
                        project4000.setState(9);
                        project4000.isChanged = true;
                        showProject();
                    }
                }
                break;

            case MESSAGE_GO_PROJECT_SAVE_AS:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        // The project name drops any extension, and fileName gains .proj only when
                        // it has no dot. Plant gives the name Plant and the file Plant.proj, and
                        // Plant.proj gives the same pair.
                        fileName = data.getStringExtra("name");
                        project4000.name = removeExtension(fileName);
                        fileName = addExtension(fileName, ".proj");
                        project4000.saveProject(fileName);
                        // After saving, a pending New or Open carries on: New replaces the project
                        // just saved, and Open shows the file chooser.
                        if (state == STATE_NEW_PRJ) cmNewProjectNo();    // load new project
                        if (state == STATE_OPEN_PRJ) cmOpenProjectNo();  // load opened project

                        showProject();
                        saveConfig();
                    }
                } else {
                    // A cancelled Save As still carries on with a pending New or Open, without
                    // saving the current project.
                    if (state == STATE_NEW_PRJ) cmNewProjectNo();    // load new project
                    if (state == STATE_OPEN_PRJ) cmOpenProjectNo();  // load opened project
                }
                break;

            default:
                break;
        }
        // 모든 종료에 STATE_DONE 원상복귀
        state = STATE_DONE;
    }

    /**
     * Appends ext only when str has no dot anywhere: addExtension("Plant", ".proj") gives
     * Plant.proj, while Plant.v2 comes back unchanged.
     */
    String addExtension(String str, String ext) {
        int indx = str.lastIndexOf(".");
        if (indx == -1) {
            return str + ext;
        } else {
            return str;
        }
    }

    /**
     * Opens RenameAct filled in with the project name; the result is handled under
     * MESSAGE_GO_PROJECT_RENAME, which also sets fileName.
     */
    public void cmRenameProject(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, RenameAct.class);

        bundle.putString("caption", getString(R.string.rename_project));
        bundle.putString("caption2", getString(R.string.project_name));
        bundle.putString("name", project4000.name);
        bundle.putString("directory", baseProjectsDir());
        bundle.putString("extension", "proj");
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_PROJECT_RENAME);
    }

    /**
     * Same screen and request code as cmRenameProject, only with a different caption; it is used
     * right after a fresh project is created.
     */
    public void cmRenameNewProject(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, RenameAct.class);

        bundle.putString("caption", getString(R.string.new_project));
        bundle.putString("caption2", getString(R.string.project_name));
        bundle.putString("name", project4000.name);
        bundle.putString("directory", baseProjectsDir());
        bundle.putString("extension", "proj");
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_PROJECT_RENAME);
    }

    /**
     * Asks for a new name for the selected branch; the answer is applied under
     * MESSAGE_GO_RENAME_BRANCH.
     */
    public void cmRenameBranch(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, RenameAct.class);
        bundle.putString("caption", getString(R.string.rename_branch));
        bundle.putString("caption2", getString(R.string.name));
        bundle.putString("name", project4000.selectedBranchName());
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_RENAME_BRANCH);
    }

    /**
     * Sends the selected branch's manufacturer, valve name, valve file and connection type to
     * SelectValveAct; the choice comes back under MESSAGE_GO_SELECT_VALVE.
     */
    public void cmSelectValve(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SelectValveAct.class);

        bundle.putString("manufacturer", project4000.selectedBranch().manufacturer);
        bundle.putString("valve_name", project4000.selectedBranch().valveName());
        bundle.putString("valve_file_str", project4000.selectedBranch().valveFile);
        bundle.putInt("connection_type", project4000.selectedBranch().connectionType());

        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_SELECT_VALVE);
    }

    /**
     * Common-valve version of cmSelectValve: the connection type comes from the project rather
     * than a branch, and the result comes back under MESSAGE_GO_PROJECT_SELECT_VALVE.
     */
    public void cmProjectSelectValve(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SelectValveAct.class);

        bundle.putString("manufacturer", project4000.mainValve().manufacturer);
        bundle.putString("valve_name", project4000.mainValve().valveName());
        bundle.putString("valve_file_str", project4000.mainValve().valveFile);
        bundle.putInt("connection_type", project4000.connectionType());

        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_PROJECT_SELECT_VALVE);
    }

    /**
     * Opens SetRequestedFlowAct with the branch's requested flow and the flow unit index. The key
     * is flow_Index with a capital I, and the receiving screen has to read that same key.
     */
    public void cmChangeRequestFlow(View view) {

        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, SetRequestedFlowAct.class);

        bundle.putDouble("flow", project4000.selectedBranchRequestedFlowValue());
        bundle.putInt("flow_Index", project4000.FlowUnit());
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_CHANGE_REQUEST_FLOW);
    }

    /**
     * Starts MeasureAct in pressure mode for the selected branch with its manufacturer and valve
     * file; the value comes back as the pressure extra under MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE.
     */
    public void cmMeasureDisposalPressure(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, MeasureAct.class);

        bundle.putString("caption", getString(R.string.disposal_pressure));                    	// Обратное давление
        bundle.putString("caption2", project4000.selectedBranchName());
        bundle.putString("measure", "pressure");
        bundle.putString("button_text", getString(R.string.save));
        bundle.putString("manufacturer", project4000.selectedBranchManufacturerStr());
        bundle.putString("valve_file", project4000.selectedBranchValveFileStr());
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_MEASURE_DISPOSAL_PRESSURE);
    }

    /**
     * Pressure measurement for the common valve; unlike the branch version, it also sends the
     * common valve's initial presetting.
     */
    public void cmProjectMeasureInputPressure(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, MeasureAct.class);

        bundle.putString("caption", getString(R.string.input_pressure));                    	// Входное давление
        bundle.putString("caption2", project4000.name);
        bundle.putString("measure", "pressure");
        bundle.putString("button_text", getString(R.string.save));
        bundle.putString("manufacturer", project4000.mainValveManufacturerStr());
        bundle.putString("valve_file", project4000.mainValveValveFileStr());
        bundle.putDouble("presetting", project4000.mainValve().initialPresetting);
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_PROJECT_MEASURE_INPUT_PRESSURE);
    }

    /**
     * Flow measurement for the selected branch, sent with its initial presetting and connection
     * type; the result updates the branch's initial flow.
     */
    public void cmMeasureInitialFlow(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, MeasureAct.class);

        bundle.putString("caption", getString(R.string.initial_flow));                       // Исходный поток
        bundle.putString("caption2", project4000.selectedBranchName());
        bundle.putString("measure", "flow");
        bundle.putString("button_text", getString(R.string.save));
        bundle.putString("manufacturer", project4000.selectedBranchManufacturerStr());
        bundle.putString("valve_file", project4000.selectedBranchValveFileStr() );
        bundle.putDouble("presetting", project4000.selectedBranch().initialPresetting);
        bundle.putInt("connection_type", project4000.selectedBranch().connectionType);
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_MEASURE_INITIAL_FLOW);
    }

    /**
     * Same as cmMeasureInitialFlow, but it sends the branch's current presetting, and the result
     * updates the real flow.
     */
    public void cmMeasureRealFlow(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, MeasureAct.class);

        bundle.putString("caption", getString(R.string.real_flow));                         // Реальный поток
        bundle.putString("caption2", project4000.selectedBranchName());
        bundle.putString("measure", "flow");
        bundle.putString("button_text", getString(R.string.save));
        bundle.putString("manufacturer", project4000.selectedBranchManufacturerStr());
        bundle.putString("valve_file", project4000.selectedBranchValveFileStr());
        bundle.putDouble("presetting", project4000.selectedBranch().presetting);
        bundle.putInt("connection_type", project4000.selectedBranch().connectionType);
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_MEASURE_REAL_FLOW);
    }

    /**
     * Opens ChangePresettingAct with the branch's initial presetting and the minimum and maximum
     * allowed for its valve; the new value comes back as the presetting extra.
     */
    public void cmChangeInitialPresetting(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, ChangePresettingAct.class);

        bundle.putDouble("presetting", project4000.selectedBranchInitialPresettingValue());
        bundle.putDouble("min_presetting", project4000.selectedMinPresettingValue());
        bundle.putDouble("max_presetting", project4000.selectedMaxPresettingValue());
        bundle.putString("manufacturer", project4000.selectedBranchManufacturerStr());
        bundle.putString("valve", project4000.selectedBranchValveName());
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_CHANGE_INITIAL_PRESETTING);
    }

    /**
     * The main-valve values are read between selectProject and selectBranch, so the model is back
     * on the branch before the screen starts.
     */
    public void cmProjectChangeInitialPresetting(View view) {
        state = STATE_ACTIVITY;
        project4000.selectProject();

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, ChangePresettingAct.class);

        bundle.putDouble("presetting", project4000.mainValveInitialPresettingValue());
        bundle.putDouble("min_presetting", project4000.mainValveMinPresettingValue());
        bundle.putDouble("max_presetting", project4000.mainValveMaxPresettingValue());
        bundle.putString("manufacturer", project4000.mainValveManufacturerStr());
        bundle.putString("valve", project4000.mainValveValveName());
        intent.putExtras(bundle);
        project4000.selectBranch();

        startActivityForResult(intent, MESSAGE_GO_PROJECT_CHANGE_INITIAL_PRESETTING);
    }

    /**
     * Current-presetting counterpart of cmChangeInitialPresetting, using the same range limits.
     */
    public void cmChangePresetting(View view) {
        state = STATE_ACTIVITY;

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, ChangePresettingAct.class);

        bundle.putDouble("presetting", project4000.selectedBranchPresettingValue());
        bundle.putDouble("min_presetting", project4000.selectedMinPresettingValue());
        bundle.putDouble("max_presetting", project4000.selectedMaxPresettingValue());
        bundle.putString("manufacturer", project4000.selectedBranchManufacturerStr());
        bundle.putString("valve", project4000.selectedBranchValveName());
        intent.putExtras(bundle);

        startActivityForResult(intent, MESSAGE_GO_CHANGE_PRESETTING);
    }

    /**
     * Current-presetting counterpart of cmProjectChangeInitialPresetting, with the same
     * selectProject and selectBranch bracketing.
     */
    public void cmProjectChangePresetting(View view) {
        state = STATE_ACTIVITY;
        project4000.selectProject();

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, ChangePresettingAct.class);

        bundle.putDouble("presetting", project4000.mainValvePresettingValue());
        bundle.putDouble("min_presetting", project4000.mainValveMinPresettingValue());
        bundle.putDouble("max_presetting", project4000.mainValveMaxPresettingValue());
        bundle.putString("manufacturer", project4000.mainValveManufacturerStr());
        bundle.putString("valve", project4000.mainValveValveName());
        intent.putExtras(bundle);
        project4000.selectBranch();

        startActivityForResult(intent, MESSAGE_GO_PROJECT_CHANGE_PRESETTING);
    }

    /**
     * Makes the checkbox the source of project4000.useMainValve and shows or hides the nine
     * common-valve views together. Code that sets the checkbox itself, such as cmNewProjectNo,
     * calls this afterwards so the model and the views agree.
     */
    public void cmChangeCommonValve(View view) {
        // No screen is started here, so leaving the app afterwards still saves the project.
        state = STATE_DONE;

        boolean isVisible = checkBoxCommonValve.isChecked();
        project4000.useMainValve = isVisible;

        int visibility = (isVisible ? View.VISIBLE : View.GONE);

        // common valve
        buttonProjectChangeValve.setVisibility(visibility);
        buttonProjectChangeInitialPresetting.setVisibility(visibility);
        buttonProjectChangePresetting.setVisibility(visibility);
        textProjectValveCaption.setVisibility(visibility);
        textProjectInitialPresettingCaption.setVisibility(visibility);
        textProjectPresettingCaption.setVisibility(visibility);
        textProjectValve.setVisibility(visibility);
        textProjectInitialPresetting.setVisibility(visibility);
        textProjectPresetting.setVisibility(visibility);
    }

    /**
     * Enables the eight branch edit buttons only when the project has branches and branchSelected
     * is not negative; with branchCount 0 all of them are disabled.
     */
    public void refreshButtons() {
        boolean enabled = (project4000.branchCount > 0) && (project4000.branchSelected >= 0);   // branches

        buttonChangeDate.setEnabled(enabled);
        buttonChangeValve.setEnabled(enabled);
        buttonChangeRequestedFlow.setEnabled(enabled);
        buttonMeasureDisposalPressure.setEnabled(enabled);
        buttonMeasureInitialFlow.setEnabled(enabled);
        buttonMeasureRealFlow.setEnabled(enabled);
        buttonChangeInitialPresetting.setEnabled(enabled);
        buttonChangePresetting.setEnabled(enabled);
    }

    /**
     * Cuts the name at its last dot, unless that dot is the first character. File1.proj gives
     * File1, a.b.proj gives a.b, .proj stays .proj, and null gives an empty string.
     */
    String removeExtension(String name) {
        if (name == null)
            return "";

        int pos = name.lastIndexOf(".");
        if (pos > 0) {
            name = name.substring(0, pos);
        }
        return name;
    }

    /**
     * Reads unit choices and default names from the default shared preferences, where units are
     * stored as strings. A value that doesn't parse as an integer is skipped and leaves the
     * model's unit unchanged; the defaults 2, 5 and 20 apply only when a key is missing.
     */
    public void loadConfig() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref == null) return;

        int pressureUnit = 2;
        try {
            pressureUnit = Integer.valueOf(pref.getString("pressure_unit", "2"));
            project4000.setPressureUnit(pressureUnit);
        } catch (Exception e) {
        }
        int flowUnit = 5;
        try {
            flowUnit = Integer.valueOf(pref.getString("flow_unit", "5"));
            project4000.setFlowUnit(flowUnit);
        } catch (Exception e) {
        }
        int temperatureUnit = 20;
        try {
            temperatureUnit = Integer.valueOf(pref.getString("temperature", "20"));
            project4000.setTemperatureUnit(temperatureUnit);
        } catch (Exception e) {
        }

        // recently used project
        defaultProjectName = pref.getString("project_name", getString(R.string.project) + "1");          // name of a project
        // The default project and branch names fall back to a localized word followed by 1, and
        // the default file name to the localized file word followed by 1.proj.
        defaultBranchName = pref.getString("branch_name", getString(R.string.branch) + "1");            // name of branch

        defaultProjectFilename = pref.getString("project_filename", getString(R.string.file) + "1.proj");   // default filename
        // Empty when no project has been used yet; onCreate tries to load this name before it
        // creates a default project.
        fileName = pref.getString("recent_project_filename", "");        // recently used project filename

    }

    /**
     * Stores only the recent project file name, which loadConfig reads on the next start.
     */
    public void saveConfig() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = pref.edit();
        if (editor == null) return;

        // recently used project
        editor.putString("recent_project_filename", fileName);        // recently used project filename
        editor.commit();
    }

    /**
     * The Projects directory with a trailing slash, so a bare file name can be appended directly.
     */
    public String defaultPath() {
        return baseProjectsDir() + "/";
    }

    public void cmMailProject(View v) {
        mailProject(fileName);
    }

    /**
     * Shares the project file by email. The file is looked up in the Projects directory and
     * exposed through a FileProvider content URI, with read permission granted to the app that
     * receives it.
     */
    void mailProject(String fileName) {
        String filename = defaultPath() + fileName;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        String emailList[] = {""};
        intent.putExtra(Intent.EXTRA_EMAIL, emailList);
        String emailText = "Project " + fileName;
        intent.putExtra(Intent.EXTRA_SUBJECT, emailText);
        intent.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");

        // FileProvider.getUriForFile needs a provider declared with the authority of the package
        // name plus .provider, whose paths cover the Projects directory; otherwise it throws
        // IllegalArgumentException.
        File file = new File(filename);
        // from xml
        Uri path = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);

        // Lets the receiving mail app read the content URI without needing storage permission of
        // its own.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (path != null)
            intent.putExtra(Intent.EXTRA_STREAM, path);

        // createChooser lets the user pick among apps that accept message/rfc822; when none can be
        // started, a short message is shown instead.
        try {
            startActivity(Intent.createChooser(intent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(ProjectsAct.this,
                    "There are no email clients installed.", Toast.LENGTH_SHORT)
                    .show();
        }
    }


}
