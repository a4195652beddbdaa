/*
 * Shows one measurement record in two tabs: a header with place, date, description, valve,
 * presetting and file name, and a list of timed flow, pressure and temperature samples. The record
 * lives in a single Record4000, filled by loading a .reco file, by an opening intent from another
 * app, or by decoding data read from a device. showRecord then formats every sample into three
 * string lists, which RecordsAdapter binds row by row. Menu items start child screens for result;
 * onActivityResult loads, saves or decodes the record and keeps fileName current. Files live in a
 * Records folder under the app's external files directory.
 */
package cz.peltetix.android.PFM5001;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RecordsAct extends Activity {


    private static final String LOG_TAG = "DEBUG";
    Context context;
    public String DEVICE;
    private TextView textPlace;
    private TextView textDate;
    private TextView textDescription;
    private TextView textValve;
    private TextView textPresetting;
    private TextView textDateCaption;
    private TextView textTimeCaption;
    private TextView textFlowCaption;
    private TextView textPressureCaption;
    private TextView textTemperatureCaption;


    private ListView listItems;

    TabHost tabHost;
    private Record4000 record4000;
    private TextView textFileName;

    /**
     * Request codes that onActivityResult switches on; reading from a device uses the literal 102
     * in the same way.
     */
    private static final int MESSAGE_GO_SELECT_FILE_OPEN = 100;
    private static final int MESSAGE_GO_RECORD_SAVE_AS = 103;
    public static final int MESSAGE_RECORDS_FOR_DECODING = 1000;
    Fix12 fix12 = null;

    public Ubyte ubyte = new Ubyte();
    /**
     * Bare file name of the shown record, with no directory; it stays null until a record is
     * opened or saved.
     */
    private String fileName;

    /**
     * Formatted sample strings, index-aligned with record4000.records; showRecord rebuilds all
     * three together and RecordsAdapter reads them by row position.
     */
    List<String> listFlow = new ArrayList<String>();
    List<String> listPressure = new ArrayList<String>();
    List<String> listTemperature = new ArrayList<String>();







    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.records2);
        DEVICE = getString(R.string.app_name);
        context = getApplicationContext();


        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();

        //first tab
        TabHost.TabSpec tab1 = tabHost.newTabSpec("tag1");
        tab1.setContent(R.id.tab1);
        // set tab name
        tab1.setIndicator(getString(R.string.record_info));
        tabHost.addTab(tab1);

        //second tab
        TabHost.TabSpec tab2 = tabHost.newTabSpec("tag2");
        tab2.setContent(R.id.tab2);
        // set tab name

        tab2.setIndicator(getString(R.string.record_items));
        tabHost.addTab(tab2);

        // Recolors every tab title; the tab widget only has these children after both addTab
        // calls.
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++)
            ((TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title)).
                    setTextColor(getResources().getColor(R.color.colorBlack));



        // Record4000 must exist before loadConfig writes into its valve and unit objects.
        // refreshTexts must run before setAdapter, because refreshTexts is what assigns listItems.
        record4000 = new Record4000(this);
        fix12 = new Fix12();
        loadConfig();
        refreshTexts();
        listItems.setAdapter(new RecordsAdapter());
        Intent intent = getIntent();
        // Opened from another app with a record file
        if ((intent!= null) && (intent.getAction() != null) && (intent.getType() != null)) {
            intent.getType();
            intent.getAction();
            Uri data = intent.getData();
            // Only the path of the data URI is used, and the shown name is its last segment, e.g.
            // "/files/Records/site.reco" gives "site.reco".
            String uri = data.getPath();
            record4000.loadRecord(uri);
            fileName = uri.substring(uri.lastIndexOf("/") + 1);
            // These flags are set only on this path, not when a record is opened through the file
            // dialog.
            record4000.isNew = true;
            record4000.isChanged = true;
            showRecord();




        }
    }

    /**
     * Unit indices are kept in preferences as strings and parsed here. Each parse has its own try
     * block, so a missing, non-numeric or wrongly typed value leaves that object's current setting
     * while the rest still load. The presetting default here is 5.0, unlike the new-record
     * screen's 1.0.
     */
    public void loadConfig() {
        SharedPreferences sharedPref  = PreferenceManager.getDefaultSharedPreferences(this);
        if (sharedPref == null) return;
        record4000.valve.manufacturerStr =  sharedPref.getString("manufacturer", "Danfoss");
        record4000.valve.valveFileStr = sharedPref.getString("valve", "MSV-F  DN 15.xml");
        record4000.valve.n =  sharedPref.getFloat("presetting", 5.0F);
        record4000.valve.loadValve();
        record4000.valve.isDirectKv = false;
        try{
            record4000.pressure.unitIndex = Integer.valueOf(sharedPref.getString("pressure_unit", "2"));
        } catch (Exception e) {}
        try{
            record4000.flow.unitIndex = Integer.valueOf(sharedPref.getString("flow_unit", "5"));
        } catch (Exception e) {}
        try{
            record4000.temperature.unitIndex = Integer.valueOf(sharedPref.getString("temperature_unit", "0"));
        } catch (Exception e) {}
        try{
            record4000.medium.unitIndex = Integer.valueOf(sharedPref.getString("medium", "0"));
        } catch (Exception e) {}
        try{
            record4000.concentration.value = Float.valueOf(sharedPref.getString("concentration", "25"));
        } catch (Exception e) {}
        try{
            record4000.temperature.value = Float.valueOf(sharedPref.getString("temperature", "20"));
        } catch (Exception e) {}
        try{
            sharedPref.getString("sensor_type", "0");
        } catch (Exception e) {}
    }

    /**
     * Looks the views up again on each call and sets the column captions from the current flow,
     * pressure and temperature units, so it must run after loadConfig for the captions to match
     * the loaded units.
     */
    public void refreshTexts(){
        textPlace = (TextView) findViewById(R.id.textPlace);
        textDate = (TextView) findViewById(R.id.textDate);
        textDescription = (TextView) findViewById(R.id.textDescription);
        textValve = (TextView) findViewById(R.id.textValve);
        textPresetting = (TextView) findViewById(R.id.textPresetting);
        textFileName = (TextView) findViewById(R.id.textFileName);

        textDateCaption = (TextView) findViewById(R.id.textDateCaption2);
        textTimeCaption = (TextView) findViewById(R.id.textTimeCaption);
        textFlowCaption = (TextView) findViewById(R.id.textFlowCaption);
        textPressureCaption = (TextView) findViewById(R.id.textPressureCaption);
        textTemperatureCaption = (TextView) findViewById(R.id.textTemperatureCaption);
        listItems = (ListView) findViewById(R.id.list);

        textDateCaption.setText(R.string.date);
        textTimeCaption.setText(R.string.time);
        textFlowCaption.setText(record4000.flow.captionStr());
        textPressureCaption.setText(record4000.pressure.captionStr());
        textTemperatureCaption.setText(record4000.temperature.captionStr());


      }



    @Override
    public void onStop() {
        super.onStop();
        Log.d(this.toString(),"on stop");
   }

    /**
     * Needs refreshTexts to have run first, since it writes into the view fields that refreshTexts
     * assigns.
     */
    public void showRecord() {
        textPlace.setText(record4000.place);
        textDate.setText(record4000.date);
        textDescription.setText(record4000.description);
        textValve.setText(record4000.valve.descriptionStr());
        textPresetting.setText(this.record4000.valve.presettingStr(false));
        textFileName.setText(fileName);
        listFlow.clear();
        listPressure.clear();
        listTemperature.clear();
        // The record's own flow, pressure and temperature objects act as formatters: each sample
        // value is written into them and valueStr renders it in the current unit. After the loop
        // they hold the last sample's values.
        for (int i = 0; i < record4000.count; i++) {
            record4000.flow.value = record4000.records[i].flow;
            listFlow.add( record4000.flow.valueStr());
            record4000.pressure.value = record4000.records[i].pressure;
            listPressure.add( record4000.pressure.valueStr());
            record4000.temperature.value = record4000.records[i].temperature;
            listTemperature.add(record4000.temperature.valueStr());
        }
        // A new adapter is needed because RecordsAdapter copies listFlow into an array when it is
        // built, which fixes its row count at the list size at that moment.
        listItems.setAdapter(new RecordsAdapter());



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_records, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each handled item returns true; any other id returns false, so the selection is not
        // consumed here.
        switch (id) {
            case R.id.itemMailRecord: {
                cmMailRecord(getCurrentFocus());
                return true;
            }
            case R.id.itemNewRecord: {
                cmNewRecord(getCurrentFocus());
                return true;
            }
            case R.id.itemOpenRecord: {
                cmOpenRecord(getCurrentFocus());
                return true;
            }
            case R.id.itemRecordSaveAs: {
                cmRecordSaveAs(getCurrentFocus());
                return true;
            }
            case R.id.itemReadRecord: {
                cmReadRecord(getCurrentFocus());
                return true;
            }
        }

        return false;
    }

    /**
     * The same code 102 goes into the extras and into the request code; an OK result is handled by
     * the 102 case in onActivityResult.
     */
    private void cmReadRecord(View currentFocus) {
        createDirs();
        Intent intent = new Intent(getBaseContext(), RecordsComunicationAct.class);
        intent.putExtra("request_code", 102);
        startActivityForResult(intent, 102);
    }



    /**
     * Save-as does not send mail afterwards, so once the file is saved the user picks mail again
     * to send it.
     */
    public void cmMailRecord(View view) {
        // A record that is not yet in the Records folder is saved there first.
        if ((fileName == null) || !new File(defaultPath() + fileName).exists()) cmRecordSaveAs(view);
        else mailRecord(fileName);
    }
    /**
     * Ends with a slash, so callers append a bare file name directly.
     */
    public String defaultPath(){
        return baseRecordsDir() + "/";
    }

    private String baseRecordsDir(){
        return baseDir() + "/Records";
    }

    /**
     * Sends the saved file as a mail attachment through a chooser. The authority must match a
     * FileProvider declared as the package name plus ".provider", and the file must lie in a path
     * that provider exposes, otherwise getUriForFile throws IllegalArgumentException.
     */
    void mailRecord(String csvFileName) {
        String fname = defaultPath()  + csvFileName;
        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});


        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Record " + csvFileName);
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Check out the attachment!");
        File file = new File(fname);
        Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() +".provider", file);
        // The read grant lets the receiving mail app open the content URI.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (uri != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        }

        try {
            // If no app can handle the send, a toast is shown instead of the chooser.
            startActivity(Intent.createChooser(emailIntent, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Used only by the save-as case.
        String fName = "";
        switch (requestCode) {
            case MESSAGE_GO_SELECT_FILE_OPEN:{
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String fileName = data.getStringExtra("file_name");
                        this.fileName = fileName;
                        boolean result = record4000.loadRecord(fileName);
                        if (result) Toast.makeText(this, R.string.successfully_opened, Toast.LENGTH_LONG).show();
                        else   Toast.makeText(this, R.string.opening_error, Toast.LENGTH_LONG).show();
                        // The record is redrawn even after a failed load, so the screen shows
                        // whatever state loadRecord left behind.
                        this.showRecord();
                    }
                }
                break;

            }


            case MESSAGE_GO_RECORD_SAVE_AS:{
                // Make sure the request was successful
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        fName = data.getStringExtra("name");
                        // A name with no dot at all gets ".reco", e.g. "site1" becomes
                        // "site1.reco", while "site1.v2" is kept as it is.
                        fName = addExtension(fName, ".reco");
                        this.fileName = fName;
                        // The name passed to saveRecord carries no directory.
                        boolean result = record4000.saveRecord(fName);

                        if (result) Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_LONG).show();
                        else   Toast.makeText(this, R.string.save_error, Toast.LENGTH_LONG).show();
                        textFileName.setText(fName);

                    }
                }
                break;

            }

            // Result of reading from the device: the raw data is decoded into record4000 and
            // shown, and the user is immediately asked for a name to save it under.
            case 102:

                if (resultCode == RESULT_OK) {
                    record4000.decodeRecord();
                    showRecord();
                    cmRecordSaveAs(getCurrentFocus());
                }

                break;




        }
    }

    /**
     * Any dot counts as an extension, not only the given one.
     */
    String addExtension(String fileName, String extension) {
        int i = fileName.lastIndexOf(".");
        if (i == -1 )  fileName = fileName + extension;
        return fileName;
    }

    public void cmNewRecord(View view) {
        createDirs();
        Intent intent = new Intent(getBaseContext(), RecordNewSelectionAct.class);
        startActivityForResult(intent, 101);

    }

    public void cmOpenRecord(View view) {
        // createDirs runs first, so the Records folder exists before the dialog lists it.
        createDirs();
        Intent intent = new Intent(getBaseContext(), FileDialogAct.class);
        intent.putExtra("default_path", baseRecordsDir());
        intent.putExtra("caption", getString(R.string.open_record));
        intent.putExtra("filter", "*.reco");
        startActivityForResult(intent, MESSAGE_GO_SELECT_FILE_OPEN);

        }

    /**
     * Suggests the current name without ".reco", or an empty name when none is set; the chosen
     * name comes back under "name" to the save-as case.
     */
    public void cmRecordSaveAs(View view) {

        Bundle bundle = new Bundle();
        Intent intent = new Intent(this, RenameAct.class);

        bundle.putString("caption", getString(R.string.save_record_as));
        bundle.putString("caption2", getString(R.string.file_name));
        bundle.putString("name", removeExtension(fileName));
        bundle.putString("directory", baseRecordsDir());
        bundle.putString("extension", "reco");

        intent.putExtras(bundle);
        startActivityForResult(intent, MESSAGE_GO_RECORD_SAVE_AS);
    }


    /**
     * mkdirs also returns false when the folder already exists, so this log line does not by
     * itself mean the folder is missing.
     */
    private void createDirs(){
        // Get a File reference to the location where your app's files will be stored
        File appFiles = context.getExternalFilesDir(null);

        // Get a File representing a folder called "Records" in your app's file storage
        File recordsDir = new File(appFiles, "Records");
        if (!recordsDir.mkdirs()) {
            Log.e(LOG_TAG, "Directory not created");
        }


    }

    /**
     * Base of all record paths; baseRecordsDir and defaultPath build on it.
     */
    private String baseDir(){
        // Get a File reference to the location where your app's files will be stored
        File appFiles = context.getExternalFilesDir(null);
        return appFiles.getAbsolutePath();
    }

    /**
     * Cuts at the last ".reco" only when it is not at the start: "site1.reco" gives "site1", while
     * ".reco" and names without it come back unchanged, and null yields an empty string.
     */
    String removeExtension(String fileName){
        if (fileName == null) return "";
        if (fileName == "") return "";
        int i = fileName.lastIndexOf(".reco");
        if (i > 0 ) { return fileName.substring(0, i); }
        else   return fileName;
    }

    /**
     * Row count comes from the listFlow snapshot taken in the constructor. getView reads date and
     * time straight from record4000.records and the other columns from the three lists at the same
     * position, so each must hold at least that many entries.
     */
    class RecordsAdapter extends ArrayAdapter {
        RecordsAdapter() {
            super(RecordsAct.this, R.layout.record_item_view, listFlow.toArray());
        }
        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {

            View row = convertView;
            ViewWrapper wrapper = null;
            // A new row stores its wrapper as the tag and a recycled row reuses it, so view
            // lookups are not repeated while scrolling.
            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(R.layout.record_item_view,
                        parent, false);
                wrapper = new ViewWrapper(row);

                row.setTag(wrapper);
            }
            else {
                wrapper = (ViewWrapper)row.getTag();
            }

            wrapper.getDate().setText(record4000.records[position].date);
            wrapper.getTime().setText(record4000.records[position].time);
            wrapper.getFlow().setText(listFlow.get(position));
            wrapper.getPressure().setText(listPressure.get(position));
            wrapper.getTemperature().setText(listTemperature.get(position));
            return row;
            }
        }

    /**
     * Caches one row's text views; each getter looks its view up on first use and returns the
     * cached view after that.
     */
    class ViewWrapper {
        View base = null;

        ViewWrapper(View base) {
            this.base = base;
         }

        TextView textDate = null;
        TextView textTime = null;
        TextView textFlow = null;
        TextView textPressure = null;
        TextView textTemperature = null;


        TextView getDate() {
            if (textDate == null) textDate = (TextView) base.findViewById(R.id.textDate);
            return textDate;
        }

        TextView getTime() {
            if (textTime == null) textTime = (TextView) base.findViewById(R.id.textTime);
            return textTime;
        }

        TextView getFlow() {
            if (textFlow == null) textFlow = (TextView) base.findViewById(R.id.textFlow);
            return textFlow;
        }

        TextView getPressure() {
            if (textPressure == null) textPressure = (TextView) base.findViewById(R.id.textPressure);
            return textPressure;
        }

        TextView getTemperature() {
            if (textTemperature == null) textTemperature = (TextView) base.findViewById(R.id.textTemperature);
            return textTemperature;
        }
    }


}
