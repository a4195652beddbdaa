/*
 * Keeps one balancing project in memory: slot 0 of the branches array holds the main valve and
 * slots 1 to branchCount hold the branches, with branchSelected naming the slot that most
 * accessors read and write. A single shared Valve is reloaded from whichever slot is chosen. Its
 * presetting n, like the value fields of the shared Pressure and Flow formatters, is overwritten
 * by each method that formats or checks a number, so results depend on the last call. Projects are
 * written and read as indented UTF-16 XML in a Projects folder under the app's external files
 * directory. listBranchNames mirrors branch names for display and is rebuilt or patched whenever
 * branches are loaded, added, renamed, moved or deleted.
 */
package cz.peltetix.android.PFM5001;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * The STATE_ constants 0 to 9 index the project_status_list string array that stateStr and
 * selectedBranchStatus display.
 */
public class Project4000 {
	public static final String PROJECT_FILENAME = "project_filename";
	public static final String PROJECT_NAME = "project_name";
	public static final String RECENT_PROJECT_FILENAME = "recent_project_filename";
	public final int STATE_NEW=0;
	public final int STATE_MEASURED=1;
	public final int STATE_BALANCED=2;
	public final int STATE_NOT_BALANCED=3;
	public final int STATE_CHECKED=4;
	public final int STATE_NOT_BALANCED_BIG=5;
	public final int STATE_NOT_BALANCED_LOW=6;
	public final int STATE_LOW_MINIMAL_P=7;
	public final int STATE_PROPORTIONAL_MEASURED=8;
	public final int STATE_ENTERED_MANUALY=9;
	/**
	 * The array has MAXBRANCHES+1 slots because slot 0 is reserved for the main valve, so at most
	 * 100 branches fit.
	 */
	public final int MAXBRANCHES = 100;
	public final String VERSION="1.0";
	/**
	 * Status captions from resources; both status methods index it directly for states 0 to 9, so
	 * it needs at least ten entries.
	 */
	private String[] stateArray;
	
	/**
	 * Set by addBranch, the move methods and deleteBranch; cleared by a successful save or load
	 * and by newProject.
	 */
	public boolean isChanged;
	/**
	 * Set true only by newProject; a successful save or load clears it.
	 */
	public boolean isNew;
	/**
	 * The app name, written to the Device tag on save; the device field instead receives whatever
	 * a loaded file holds.
	 */
	public String DEVICE;
	
	public String device;
	public String version;
	public String name;
	/**
	 * Copied from the main valve's date when a project is loaded.
	 */
	public String lastChange; // Date of last modification
	public int state;
	public boolean useMainValve;
	/**
	 * Number of real branches, not counting the main valve in slot 0; valid branch slots are 1 to
	 * branchCount.
	 */
	public int branchCount;
	public double inputPressure;
    public Branch4000 [] branches;
	/**
	 * Starts at 12 and reaches the shared valve only through setConnectionType or selectProject;
	 * this project-level value is neither saved nor loaded, only each branch's Connection_Type is.
	 */
	public int connectionType;
	Context context;
    /**
     * Shared formatters: methods set their value field and call valueStr, so each call overwrites
     * the value left by the previous one.
     */
    Pressure pressure=null;
    Flow flow=null;
    Temperature temperature=null;
    Valve valve=null;
    /**
     * A slot index into branches, not a list position: list entry k lives at slot k+1. It starts
     * at 0, the main valve slot, and is -1 after loading a file with no branches.
     */
    public int branchSelected;
    private String baseDir(){
    	return context.getExternalFilesDir(null).getAbsolutePath();
    }
    private String baseProjectsDir(){
    	return baseDir()+"/Projects";
    }
    // Public List of the branches names
    public List<String> listBranchNames;
    
    /**
     * Keeps the shared valve and the project value in step, without reloading the valve.
     */
    public void setConnectionType(int i){
    	valve.connectionType=i;
    	connectionType=i;
    }
    
    public int connectionType(){
    	return connectionType;
    }
    
	/**
	 * Fills every slot with a fresh Branch4000 so accessors never meet a null slot; branchCount is
	 * 0 until newProject or loadProject runs.
	 */
	Project4000(Context _context){
		listBranchNames = new ArrayList<String>();
		context=_context;
		pressure = new Pressure(context);
		flow = new Flow(context);
		temperature = new Temperature(context);
		valve = new Valve(context);
		lastChange="";
		branches=new Branch4000[MAXBRANCHES+1];
		branchCount=0;
		for (int i=0; i<=MAXBRANCHES; i++){
			branches[i]= new Branch4000();
		}
		// lastChange is empty at this point, so the main valve starts with an empty date.
		branches[0].lastChange = lastChange;
		Resources res = _context.getResources();
		stateArray = res.getStringArray(R.array.project_status_list);
		DEVICE=_context.getString(R.string.app_name);
		connectionType = 12;
	}

    public String pressureCaptionStr(String descr){
    	return pressure.captionStr(descr);
    }
    
    public String pressureCaptionStr(){
    	return pressure.captionStr();
    }
    public void setPressureUnit(int pressureUnit){
    	pressure.unitIndex=pressureUnit;
    }
    public void setFlowUnit(int flowUnit){
    	flow.unitIndex=flowUnit;
    }
    public void setTemperatureUnit(int temperatureUnit){
    	temperature.unitIndex=temperatureUnit;
    }
    public String flowCaptionStr(String descr){
   		return flow.captionStr(descr);
    }
    public int FlowUnit(){
    	return flow.unitIndex;
    }
    public int PressureUnit(){
    	return pressure.unitIndex;
    }
	
	/**
	 * Takes a 0-based list position, e.g. position 0 selects slot 1; positions outside 0 to
	 * branchCount-1 change nothing. It loads the branch's valve files, then passes the presetting
	 * and then the initial presetting through valve.checkN and stores what checkN leaves in
	 * valve.n back into the branch. Unlike the no-argument overload, it leaves
	 * valve.connectionType as it was.
	 */
	void selectBranch(int branchIndex){
		if ((branchIndex>=0)&&(branchIndex< branchCount)){
			branchSelected = branchIndex+1;
			// Selected branch
			valve.manufacturerStr=branches[branchSelected].manufacturer;
			valve.valveFileStr=branches[branchSelected].valveFile;
			valve.loadValve();
			valve.n = selectedBranch().presetting;
			valve.checkN();
			selectedBranch().presetting = valve.n;
			valve.n=selectedBranch().initialPresetting;
			valve.checkN();
			selectedBranch().initialPresetting=valve.n;

		}
	}
	/**
	 * Reloads the valve for the current slot using the branch's own connection type and rechecks
	 * both presettings the same way; there is no range check, so branchSelected must already be a
	 * valid slot.
	 */
	void selectBranch(){
		valve.manufacturerStr=branches[branchSelected].manufacturer;
		valve.valveFileStr=branches[branchSelected].valveFile;
		valve.connectionType=branches[branchSelected].connectionType;
		valve.loadValve();
		valve.n = selectedBranch().presetting;
		valve.checkN();
		selectedBranch().presetting = valve.n;
		valve.n=selectedBranch().initialPresetting;
		valve.checkN();
		selectedBranch().initialPresetting=valve.n;
	}
	/**
	 * Same sequence for the main valve in slot 0, but with the project-level connection type.
	 */
	void selectProject(){
		valve.manufacturerStr=mainValve().manufacturer;
		valve.valveFileStr=mainValve().valveFile;
		valve.connectionType=connectionType;
		valve.loadValve();
		valve.n = mainValve().presetting;
		valve.checkN();
		mainValve().presetting = valve.n;
		valve.n=mainValve().initialPresetting;
		valve.checkN();
		mainValve().initialPresetting=valve.n;
	}
	
	Branch4000 selectedBranch(){
		return branches[branchSelected];
	}
	 /**
	  * Writes to the Projects folder plus filename; the folder is not created here. If opening or
	  * writing fails, the exception is caught and false is returned with isChanged and isNew left
	  * as they were.
	  */
	 boolean saveProject(String filename){
		  String path = defaultPath();
		  File file;
		  OutputStream fileos = null;
		  try {
		  XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		  factory.setNamespaceAware(false);
		  XmlSerializer xmlSerializer = factory.newSerializer();
		  xmlSerializer
	                .setFeature(
	                        "http://xmlpull.org/v1/doc/features.html#indent-output",
	                        true);
		  file = new File(path +filename);
		  fileos = new FileOutputStream(file);
		  // The encoding given to the output and declared in the header must match the UTF-16 that
		  // loadProject passes to setInput.
		  xmlSerializer.setOutput(fileos, "UTF-16");
		  xmlSerializer.startDocument("UTF-16", true);
		  xmlSerializer.startTag("", "Project");

		  xmlSerializer.startTag("","Device").text(DEVICE).endTag("","Device");
		  xmlSerializer.startTag("","Version").text(VERSION).endTag("","Version");
		  xmlSerializer.startTag("","Name").text(name).endTag("","Name");
		  xmlSerializer.startTag("","State").text(Integer.toString(state)).endTag("","State");
		  xmlSerializer.startTag("","Branch_Count").text(Integer.toString(branchCount)).endTag("","Branch_Count");
		  xmlSerializer.startTag("","Input_Pressure").text(Double.toString(inputPressure)).endTag("","Input_Pressure");
		  int iUseMainValve = 0; // false
		  if (useMainValve){
			  iUseMainValve = 1; // true
		  }
		  xmlSerializer.startTag("","Use_Main_Valve").text(Integer.toString(iUseMainValve)).endTag("","Use_Main_Valve");
		  xmlSerializer.startTag("","Branches");

		  // Writes branchCount+1 Branch elements, main valve first; e.g. branchCount 3 writes
		  // slots 0 to 3. loadProject relies on this order to put the first one back in slot 0.
		  for (int i=0;i<branchCount+1;i++){
			  xmlSerializer.startTag("","Branch");
			  xmlSerializer.startTag("","Name").text(branches[i].name).endTag("","Name");
			  xmlSerializer.startTag("","Date").text(branches[i].lastChange).endTag("","Date");
			  xmlSerializer.startTag("","Manufacturer").text(branches[i].manufacturer).endTag("","Manufacturer");
			  xmlSerializer.startTag("","Valve").text(branches[i].valveFile).endTag("","Valve");
			  xmlSerializer.startTag("","Request_Flow").text(Double.toString(branches[i].requestFlow)).endTag("","Request_Flow");
			  xmlSerializer.startTag("","Close_Pressure").text(Double.toString(branches[i].closedPressure)).endTag("","Close_Pressure");
			  xmlSerializer.startTag("","Init_Presetting").text(Double.toString(branches[i].initialPresetting)).endTag("","Init_Presetting");
			  xmlSerializer.startTag("","Init_Flow").text(Double.toString(branches[i].initialFlow)).endTag("","Init_Flow");
			  xmlSerializer.startTag("","Presetting").text(Double.toString(branches[i].presetting)).endTag("","Presetting");
			  xmlSerializer.startTag("","Flow").text(Double.toString(branches[i].flow)).endTag("","Flow");
			  xmlSerializer.startTag("","State").text(Integer.toString(branches[i].state)).endTag("","State");
			  xmlSerializer.startTag("","Connection_Type").text(Integer.toString(branches[i].connectionType)).endTag("","Connection_Type");
			  xmlSerializer.endTag("","Branch");
		  }
		  xmlSerializer.endTag("","Branches");
		  xmlSerializer.endTag("","Project");
		  xmlSerializer.endDocument();
		  isChanged = false;
		  isNew = false;
		  } catch (Exception e) {
			  return false;
		  } finally {
			  // Closing in finally runs on both paths, and a close failure is ignored so it cannot
			  // change the return value.
			  try {if (fileos != null) fileos.close();} catch (IOException e) { }
		  }
		  return true;
		}
	 String defaultPath(){
		 return baseProjectsDir()+"/";
	 }
	
	/**
	 * filename is first tried as a path on its own and only then under the Projects folder.
	 * Top-level tags fill project fields until the first text after a Branches tag; after that,
	 * tags with the same names, such as Name and State, go to branches[i]. Only IOException and
	 * XmlPullParserException return false; a NumberFormatException from a malformed number is not
	 * caught here. On an early return, fields already read keep their new values and
	 * listBranchNames is not rebuilt.
	 */
	boolean loadProject(String filename){
		String filew= defaultPath()+filename;
		 XmlPullParser xmlPullParser;
		 String tagx="";
		 File file;
		 InputStream inputStream = null;
		 // Slot of the Branch being read; it starts at -1 so the first Branch element, the main
		 // valve, lands in slot 0.
		 int i=-1;
		 boolean branchesDefFound=false;
		 int eventType=0;

		 try{
		      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		      factory.setNamespaceAware(false);
		      xmlPullParser = factory.newPullParser();
		      file = new File(filename);
		  // Fall back to the default projects directory
		  if (!file.exists()) {
			  file = new File(filew);
		  }
		  inputStream = new FileInputStream(file);
		  xmlPullParser.setInput(inputStream, "UTF-16");
		  while(eventType!= XmlPullParser.END_DOCUMENT){
			  eventType = xmlPullParser.next();
			  // Only the last start tag's name is kept; end tags do not reset it, so whitespace
			  // between elements is attributed to the previous tag and skipped by the empty-text
			  // check.
			  if(eventType == XmlPullParser.START_TAG){
				  
			   tagx = xmlPullParser.getName().trim();
			   Log.d(this.toString(),"Tag: "+tagx);
			   
			  }
			  else if(eventType == XmlPullParser.TEXT){
				  String strText = xmlPullParser.getText().trim();
				  // Switching to branch mode and each advance of i happen on the text event after
				  // the Branches or Branch start tag, so these tags must be followed by text such
				  // as the indentation saveProject writes.
				  if (tagx.equals("Branches")){
				     branchesDefFound = true;
				  } else if (tagx.equals("Branch")){
					  i++;
				  } else {
					  if (strText.length()>0) {
						  String strTextX;
						  Log.d(this.toString(), "Parse Text "+strText);
						  if (!branchesDefFound) {

							  if (tagx.equals("Device")) {
								  device=strText;
							  } else if (tagx.equals("Version")) {
								  version=strText;
							  } else if (tagx.equals("Name")) {
								  name=strText;
							  } else if (tagx.equals("State")) {
								  state=Integer.valueOf(strText);
							  } else if (tagx.equals("Branch_Count")) {
								  // Overwritten after parsing by the number of Branch elements
								  // actually read, so this tag does not decide the count.
								  branchCount=Integer.valueOf(strText);
							  } else if (tagx.equals("Input_Pressure")) {
								  // Commas become dots, so a decimal comma such as "1,5" parses as
								  // 1.5.
								  inputPressure = Double.valueOf(strText.replace(',', '.'));
							  } else if (tagx.equals("Use_Main_Valve")) {
								  // Any positive integer means true, matching the 0 or 1 that
								  // saveProject writes.
								  useMainValve = Integer.valueOf(strText)>0;
							  }
						  } else {
							  if (tagx.equals("Name")){
								  branches[i].name=strText;
							  } else if (tagx.equals("Date")){
								  branches[i].lastChange=strText;
							  } else if (tagx.equals("Manufacturer")){
								  branches[i].manufacturer=strText;
							  } else if (tagx.equals("Valve")){
								  branches[i].valveFile=strText;
							  } else if (tagx.equals("Request_Flow")){
								  strTextX = strText.replace(',', '.');
								  branches[i].requestFlow=Double.valueOf(strTextX);
							  } else if (tagx.equals("Close_Pressure")){
								  strTextX = strText.replace(',', '.');
								  branches[i].closedPressure=Double.valueOf(strTextX);
							  } else if (tagx.equals("Init_Presetting")){
								  strTextX = strText.replace(',', '.');
								  branches[i].initialPresetting=Double.valueOf(strTextX);
							  } else if (tagx.equals("Init_Flow")){
								  strTextX = strText.replace(',', '.');
								  branches[i].initialFlow=Double.valueOf(strTextX);
							  } else if (tagx.equals("Presetting")){
								  strTextX = strText.replace(',', '.');
								  branches[i].presetting=Double.valueOf(strTextX);
							  } else if (tagx.equals("Flow")){
								  strTextX = strText.replace(',', '.');
								  branches[i].flow=Double.valueOf(strTextX);
							  } else if (tagx.equals("State")){
								  strTextX = strText.replace(',', '.');
								  branches[i].state=Integer.valueOf(strTextX);
							  } else if (tagx.equals("Connection_Type")){
								  strTextX = strText.replace(',', '.');
								  branches[i].connectionType=Integer.valueOf(strTextX);
							  }
						  }
					  }
				  }
				 }
		}
		System.out.println("End document");
		 } catch (IOException e) {
			  return false;
		 } catch (XmlPullParserException e) {
			  return false;
		 } finally {
			 try {if (inputStream != null) inputStream.close();} catch (IOException e) { }
		 }
		listBranchNames.clear();
		// i is the last slot filled, which equals the branch count without the main valve; e.g.
		// four Branch elements give 3. A file with only the main valve gives 0 and leaves
		// branchSelected at -1.
		branchCount=i;
		branchSelected=-1;
		if (i>0){
			branchSelected=1;
		}
		// Rebuilds names from slots 1 to branchCount, so list index br matches slot br+1.
		for (int br=0;br<branchCount; br++){
			listBranchNames.add(branches[br+1].name);
		}
		isChanged = false;
		isNew = false;
		lastChange=branches[0].lastChange;
		return true;
	}
	/**
	 * Resets to a main valve plus one branch, both fresh objects; slots above 1 keep what they
	 * held until addBranch replaces them.
	 */
	boolean newProject(String projectName,String branchName){
		// Zero branch is main valve
		branchCount=1;
		// Zero branch is main valve
		branches[0]= new Branch4000();
		branches[1]= new Branch4000();
		listBranchNames.clear();
		// A placeholder entry is needed because setSelectedBranchName replaces list index 0 with
		// set, which fails on an empty list.
		listBranchNames.add(branches[1].name);
		inputPressure=0;
		isNew = true;
		isChanged=false;
		state=STATE_NEW;
		lastChange="";
		useMainValve=false;
		// Must run before setSelectedBranchName so branchSelected is slot 1 and the valve is
		// loaded from the new branch.
		selectBranch(0);
		name = projectName;
		setSelectedBranchName(branchName);
		return true;
	}
	/**
	 * Formats through the shared pressure formatter, overwriting its value; the selected-branch
	 * flow and pressure string methods below work the same way.
	 */
	String inputPressureStr(){
		pressure.value = inputPressure;
		return pressure.valueStr();
	}
	String selectedBranchRequestedFlow(){
		flow.value = selectedBranch().requestFlow;
		return flow.valueStr();
	}
	Double selectedBranchRequestedFlowValue(){
		return selectedBranch().requestFlow;
	}
	String selectedBranchInitialFlow(){
		flow.value = selectedBranch().initialFlow;
		return flow.valueStr();
	}
	String selectedBranchRealFlow(){
		flow.value = selectedBranch().flow;
		return flow.valueStr();
	}
	String selectedBranchDisposalPressure(){
		pressure.value = selectedBranch().closedPressure;
		return pressure.valueStr();
	}
	/**
	 * The presetting string methods set the shared valve's n as a side effect and format it with
	 * whichever valve was loaded last, which need not be the selected branch's.
	 */
	String selectedBranchPresetting(){
		valve.n = selectedBranch().presetting;
		return valve.presettingStr(false);
	}
	String selectedBranchInitialPresetting(){
		valve.n = selectedBranch().initialPresetting;
		return valve.presettingStr(false);
	}
	double selectedBranchInitialPresettingValue(){
		return selectedBranch().initialPresetting;
	}

	String selectedInitBranchPresetting(){
		valve.n = selectedBranch().initialPresetting;
		return valve.presettingStr(false);
	}
	/**
	 * Loads the valve files without passing presettings through checkN, unlike selectBranch.
	 */
	void loadSelectedBranchValve(){
		valve.manufacturerStr = selectedBranch().manufacturer;
		valve.valveFileStr = selectedBranch().valveFile;
		valve.loadValve();
	}
	/**
	 * Describes whatever valve was loaded last, not necessarily the selected branch's.
	 */
	String selectedBranchValveDescriptionStr(){
		return valve.descriptionStr();
	}
	/**
	 * The chained assignments store the choice in both the branch and the shared valve before
	 * loading, and both presettings are then passed through checkN against the newly loaded valve.
	 */
	public void setSelectedManufacturerAndValve(String manufacturerStr, String valveFile){
		valve.manufacturerStr = selectedBranch().manufacturer = manufacturerStr;
		valve.valveFileStr = selectedBranch().valveFile = valveFile;
		valve.loadValve();
		// Control presetting range
		valve.n = selectedBranch().presetting;
		valve.checkN();
		selectedBranch().presetting = valve.n;
		valve.n=selectedBranch().initialPresetting;
		valve.checkN();
		selectedBranch().initialPresetting=valve.n;
	}
	/**
	 * Range of the valve loaded last; the main valve min and max methods below return the same
	 * fields.
	 */
	public double selectedMinPresettingValue(){
		return valve.nMin;
	}
	public double selectedMaxPresettingValue(){
		return valve.nMax;
	}
	public String selectedBranchManufacturerStr(){
		return selectedBranch().manufacturer;
	}
	public String selectedBranchValveName(){
		return selectedBranch().valveName();
	}
	public double selectedBranchPresettingValue(){
		return selectedBranch().presetting;
	}
	/**
	 * Presetting setters store the value as given, without checkN and without stamping the date,
	 * unlike the pressure and flow setters.
	 */
	public void setSelectedBranchPresettingValue(double presetting){
		selectedBranch().presetting = presetting;
	}
	public void setSelectedBranchInitialPresettingValue(double initPresetting){
		selectedBranch().initialPresetting = initPresetting;
	}
	public String selectedBranchName(){
		return selectedBranch().name;
	}
	public String selectedBranchValveFileStr(){
		return selectedBranch().valveFile;
	}
	public double selectedBranchDisposalPressureValue(){
		return selectedBranch().closedPressure;
	}
	/**
	 * Stores the value and stamps the branch with today's date, as both flow setters below do.
	 */
	public void setSelectedBranchDisposalPressureValue(double pressure){
		selectedBranch().closedPressure = pressure;
		selectedBranch().lastChange=dateNow();
	}
	/**
	 * Formats the current local date with two-digit day and month and a four-digit year, e.g. day
	 * 5 of month 3 gives "05.03." and then the year; this is the text saved in each Date tag.
	 */
	private String dateNow(){
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		return sdf.format(cal.getTime());
	}
	public double selectedBranchInitialFlowValue(){
		return selectedBranch().initialFlow ;
	}
	public double selectedBranchRealFlowValue(){
		return selectedBranch().flow;
	}
	public void setSelectedBranchInitialFlowValue(double value){
		selectedBranch().initialFlow = value;
		selectedBranch().lastChange=dateNow();
	}
	public void setSelectedBranchRealFlowValue(double value){
		selectedBranch().flow = value;
		selectedBranch().lastChange=dateNow();
	}
	/**
	 * moveBranchUp stops at slot 1, so it never swaps a branch into this slot.
	 */
	Branch4000 mainValve(){
		return branches[0];
	}
	/**
	 * Loads the main valve's files into the shared valve, replacing any branch valve, and returns
	 * its description; presettings are not rechecked here.
	 */
	public String mainValveStr(){
		valve.manufacturerStr=mainValve().manufacturer;
		valve.valveFileStr=mainValve().valveFile;
		valve.loadValve();
		return valve.descriptionStr();
	}
	public String mainValveInitialPresetting(){
		valve.n = mainValve().initialPresetting;
		return valve.presettingStr(false);
	}
	public String mainValvePresetting(){
		valve.n = mainValve().presetting;
		return valve.presettingStr(false);
	}
	public double mainValveInitialPresettingValue(){
		return mainValve().initialPresetting;
	}
	public double mainValveMinPresettingValue(){
		return valve.nMin;
	}
	public double mainValveMaxPresettingValue(){
		return valve.nMax;
	}
	/**
	 * Reads the shared valve, so it names the main valve's manufacturer only while the main valve
	 * is the one loaded.
	 */
	public String mainValveManufacturerStr(){
		return valve.manufacturerStr;
	}
	public String mainValveValveFileStr(){
		return mainValve().valveFile;
	}
	public String mainValveValveName(){
		return mainValve().valveName();
	}
	public double mainValvePresettingValue(){
		return mainValve().presetting;
	}
	/**
	 * Stores the choice, then selectProject reloads the valve with the project connection type and
	 * rechecks both presettings.
	 */
	public void setMainValveManufacturerAndValve(String manStr, String valveFile){
		valve.manufacturerStr = mainValve().manufacturer = manStr;
		valve.valveFileStr = mainValve().valveFile = valveFile;
		selectProject();
	}
	public void setMainValvePresettingValue(double presetting){
		mainValve().presetting = presetting;
	}
	public void setMainValveInitialPresettingValue(double presetting){
		mainValve().initialPresetting = presetting;
	}
	/**
	 * listBranchNames excludes the main valve, so slot n is list index n-1; renaming slot 0
	 * changes only the branch object.
	 */
	public void setSelectedBranchName(String name){
		selectedBranch().name=name;
		if(branchSelected>0){
			listBranchNames.set(branchSelected-1, name);
		}
	}
	
	public double mainValveInputPressureValue(){
		return inputPressure;
	}
	/**
	 * Also stamps the main valve's date, which mainValveDateofMeasurement returns.
	 */
	public void setMainValveInputPressureValue(double pressure){
		inputPressure=pressure;
		branches[0].lastChange=dateNow();
	}

	/**
	 * Appends a new branch after the last one, whatever is selected, copying the selected branch's
	 * manufacturer, valve file and both presettings; it does nothing once 100 branches exist. The
	 * values are read first because selectedBranch() points at the new slot once branchSelected
	 * changes.
	 */
	public void addBranch(String branchName){
		if (branchCount >= MAXBRANCHES) return;
		String manufacturerStr=selectedBranchManufacturerStr();
		String valveStr=selectedBranchValveFileStr();
		Double presetting = selectedBranchPresettingValue();
		Double initPresetting = selectedBranchInitialPresettingValue();
		// Pre-increment puts the new branch in slot branchCount+1, cleared of any branch it held
		// before, and selects it.
		branchSelected=++branchCount;
		branches[branchSelected] = new Branch4000();
		selectedBranch().name=branchName;
		selectedBranch().manufacturer=manufacturerStr;
		selectedBranch().valveFile= valveStr;
		selectedBranch().presetting=presetting;
		selectedBranch().initialPresetting=initPresetting;
		// Reloads the valve for the new branch and rechecks the copied presettings.
		setSelectedManufacturerAndValve(manufacturerStr, valveStr);
		if (branchSelected > 0){
			listBranchNames.add(branchName);
		}
		isChanged=true;
		
	}
	/**
	 * Swaps the selected branch with the one above and keeps it selected at its new slot, e.g.
	 * slot 3 becomes slot 2. Returns false with one branch or at slot 1. The names list is rebuilt
	 * from scratch.
	 */
	public boolean moveBranchUp(){
		if (branchCount <= 1){
			return false;
		}
		if (branchSelected > 1){
			Branch4000 b = new Branch4000();
			b = branches[branchSelected];
			branches[branchSelected]=branches[branchSelected-1];
			branches[branchSelected-1]=b;
			isChanged=true;
			branchSelected--;
 			listBranchNames.clear();
 	 		for (int br=0;br<branchCount; br++){
 				listBranchNames.add(branches[br+1].name);
 			}
 	 		return true;
		} else {
			return false;
		}
	}
	/**
	 * Mirrors moveBranchUp: it swaps with the next slot, follows the branch there and returns
	 * false at slot branchCount.
	 */
	public boolean moveBranchDown(){
		if (branchCount <= 1){
			return false;
		}
		if (branchSelected<branchCount){
			Branch4000 b = new Branch4000();
			b = branches[branchSelected];
			branches[branchSelected]=branches[branchSelected+1];
			branches[branchSelected+1]=b;
			isChanged=true;
			branchSelected++;
 			listBranchNames.clear();
 	 		for (int br=0;br<branchCount; br++){
 				listBranchNames.add(branches[br+1].name);
 			}
 	 		return true;
		} else {
			return false;
		}
	}

	/**
	 * Shifts later slots down over the selected one and resets the freed last slot; e.g. with 3
	 * branches and slot 2 selected, slot 3 moves to 2, slot 3 is reset and branchCount becomes 2.
	 * It refuses to remove the only branch and does not reload the shared valve for the new
	 * selection.
	 */
	public void deleteBranch(){
		if (branchCount <= 1){
			return;
		}
		for (int i=branchSelected; i<branchCount; i++){
			branches[i] = branches[i+1];
		}
		branches[branchCount] = new Branch4000();
		branchCount--;
		// branchSelected now addresses the branch that followed the deleted one, or the new last
		// branch when the last one was deleted.
		listBranchNames.remove(branchSelected-1);
		if (branchSelected > branchCount) branchSelected = branchCount;
		isChanged=true;
		
	}
	public String mainValveDateofMeasurement(){
		return branches[0].lastChange;
	}
	
	public void setState(int _state){
		state = _state;
	}
	
	/**
	 * States 0 to 9 cover STATE_NEW through STATE_ENTERED_MANUALY; any other value yields an empty
	 * string, as in selectedBranchStatus.
	 */
	public String stateStr(){
		if ((state >=0)&&(state <=9)){
			return stateArray[state];
		}
		return "";
	}
	public String selectedBranchStatus(){
		int itemState = selectedBranch().state;
		if ((itemState >=0)&&(itemState <=9)){
			return stateArray[itemState];
		}
		return "";
	}
	/**
	 * Stores any integer; states outside 0 to 9 display as empty text.
	 */
	public void setSelectedBranchState(int bstate){
		selectedBranch().state = bstate;
	}
	}
