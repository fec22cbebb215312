/*
 * Shows one station's time table, exit details or transfer details, chosen by the DISPLAY_INFO
 * intent extra, an int array of region index, station row id and view type. onCreate reads the
 * matching text columns, English or not according to SubwayUtils.isEnglish, from the region's
 * content URI into mContentText. It then sets a custom title and parses that text into subtitle
 * and row views added to the station_info layout. Exit and transfer views are built once in
 * onCreate. The time table is rebuilt from the same stored text whenever the spinner reports a
 * selection, and the spinner position picks which time column to show.
 */
package com.motorola.subway;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.StringTokenizer;

public class StationInfo extends Activity {

    /**
     * The extra must hold an int array of at least three entries: region index, station _id and
     * one of the Const.MENU_ values.
     */
    public static final String DISPLAY_INFO = "com.motorola.subway.info";

    private int mRegion = 0;
    private int mStartType = 0;
    private int mStationId = 0;
    /**
     * Raw text from the queried row. For the time table it is the two schedule columns joined by
     * '@', which buildTimeTableBody splits back into sections.
     */
    private StringBuffer mContentText = new StringBuffer();    
    private LinearLayout mRootView = null;
    private LayoutInflater mInflater = null;
   
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
        // Any exception below, such as a missing extra or an unknown column, is printed and
        // swallowed, leaving the screen with whatever views were already set up.
        try {
            
            mRegion = getIntent().getIntArrayExtra(DISPLAY_INFO)[0];
            mStationId = getIntent().getIntArrayExtra(DISPLAY_INFO)[1];
            mStartType = getIntent().getIntArrayExtra(DISPLAY_INFO)[2];
            String title = "";
            
            // Selects the row whose _id equals the station id; mRegion must be a valid index into
            // Const.REGION_URI. With no cursor or no row, the text and title stay empty: the exit
            // and transfer bodies add nothing, and the time table shows only its first-train
            // heading.
            Cursor c = getContentResolver().query(Const.REGION_URI[mRegion], 
                                                        null, "_id=" + mStationId, null, null);
            if (c != null) {
                if (c.moveToFirst()) 
                { 
                    // An unlisted start type appends nothing, but it still gets the station title
                    // and, further down, the transfer body.
                    switch (mStartType)
                    {
                    case Const.MENU_TIME_TABLE:
                        if (SubwayUtils.isEnglish(this)) {
                            mContentText.append(c.getString(c.getColumnIndexOrThrow("schedule_1_e")));
                            mContentText.append("@");
                            mContentText.append(c.getString(c.getColumnIndexOrThrow("schedule_2_e")));
                        } else {
                            mContentText.append(c.getString(c.getColumnIndexOrThrow("schedule_1")));
                            mContentText.append("@");
                            mContentText.append(c.getString(c.getColumnIndexOrThrow("schedule_2")));
                        }                        
                        break;
                    case Const.MENU_EXIT_INFO:
                        if (SubwayUtils.isEnglish(this)) {
                            mContentText.append(c.getString(c.getColumnIndexOrThrow("exit_info_e")));
                        } else {
                            mContentText.append(c.getString(c.getColumnIndexOrThrow("exit_info")));
                        }                        
                        break;
                    case Const.MENU_TRANS_INFO:
                        if (SubwayUtils.isEnglish(this)) {
                            mContentText.append(c.getString(c.getColumnIndexOrThrow("trans_info_e")));
                        } else {
                            mContentText.append(c.getString(c.getColumnIndexOrThrow("trans_info")));
                        }                        
                        break;
                    }
                    if (SubwayUtils.isEnglish(this)) {
                        title = c.getString(c.getColumnIndexOrThrow("station_name_e"));
                    } else {
                        title = c.getString(c.getColumnIndexOrThrow("station_name"));
                    }                    
                }
                c.close();
            }
            
            // setTheme and requestWindowFeature must come before setContentView, and only the time
            // table uses title_theme.
            if (mStartType == Const.MENU_TIME_TABLE)
                setTheme(R.style.title_theme);
            requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);            
            
            setContentView(R.layout.station_info);
            mRootView = (LinearLayout) findViewById(R.id.station_info);
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            
            // Exit and transfer screens use a title that shows only the station name; the time
            // table's title has the name on the left and a spinner on the right.
            if (mStartType != Const.MENU_TIME_TABLE)
            {
                getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                                          R.layout.custom_title_2);
                TextView t = (TextView)findViewById(R.id.title_text);
                t.setText(title);
                
                if (mStartType == Const.MENU_EXIT_INFO) {
                    buildExitInfoBody();
                } else {
                    buildTransInfoBody();
                }
            }
            else 
            {
                getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
                                      R.layout.custom_title_1);
                
                TextView t = (TextView)findViewById(R.id.left_text);
                t.setText(title);
                
                Spinner spinner = (Spinner) findViewById(R.id.right_spinner);
                SetSpinner(spinner);
                // buildTimeTableBody runs only from the spinner listener, so the time table body
                // appears once a selection is reported.
                spinner.setSelection(0);
            }           
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }

    /**
     * Returns true without calling the default, so no search UI is started from this screen.
     */
    @Override
    public boolean onSearchRequested() {

        return true;
    }

    /**
     * Fills the spinner from the time_table_spinner array. Each reported selection rebuilds the
     * time table with its position as the index into each station's list of times, so the array's
     * order must match the order of those times.
     */
    private void SetSpinner(Spinner sp) {

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.time_table_spinner, R.layout.spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {

                buildTimeTableBody(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
    }
    
    private void buildExitInfoBody() {
        
        String delim = "|";
        StringTokenizer st = new StringTokenizer(mContentText.toString(), delim);
        if (st.hasMoreTokens()) {
            do {
                String token = st.nextToken();
                if (token.charAt(0) == '@')
                {
                    View titleV = mInflater.inflate(R.layout.sub_title, null);                    
                    ((TextView)titleV.findViewById(R.id.title_text)).setText(token.substring(1));
                        
                    mRootView.addView(titleV);
                }
                else
                {
                    View contentV = mInflater.inflate(R.layout.content_item, null);
                        
                    ((TextView)contentV.findViewById(R.id.content_text1)).setText(token);
                          
                    mRootView.addView(contentV);
                    
                }
                
            } while (st.hasMoreTokens());
        }
    }
    
    private void buildTransInfoBody () {
       
        String delim = ":";
       
        String[] arry;          
        
        arry = mContentText.toString().split("/");
        
        StringTokenizer st;
        
        
        for(int i = 0; i < arry.length; i++)
        { 
            st = new StringTokenizer(arry[i].trim(), delim);
            if (st.hasMoreTokens()) {
                do {
                    String token = st.nextToken().trim();
                    if (token.charAt(0) == '[')
                    {
                        View titleV = mInflater.inflate(R.layout.sub_title, null);                    
                        ((TextView)titleV.findViewById(R.id.title_text)).setText(token.substring(1,token.indexOf(']')));
                            
                        mRootView.addView(titleV);
                    }
                    else
                    {
                        View contentV = mInflater.inflate(R.layout.content_item, null);
                            
                        ((TextView)contentV.findViewById(R.id.content_text1)).setText(token.trim());
                              
                        mRootView.addView(contentV);
                        
                    }
                    
                } while (st.hasMoreTokens());
            }
        }                
    }
    
    /**
     * Called on every spinner selection, so it first removes the previous selection's views before
     * building the body again.
     */
    private void buildTimeTableBody(int position) {

        mRootView.removeAllViews();
        String delim = "|";
        String delimVal = ",";
        String delimAPos = " ";
        
        String[] arry;
        
        // The section before the first '@' gets the "first" heading, and every later section gets
        // the "last" heading; the stored text has two sections when both schedule columns were
        // read.
        arry = mContentText.toString().split("@");
        
        StringTokenizer st;
        
        for (int i = 0; i < arry.length; i++) {
            if (i == 0) //First Train
            {
                View titleV = mInflater.inflate(R.layout.sub_title, null);                    
                ((TextView)titleV.findViewById(R.id.title_text)).setText(getResources().getString(R.string.first));
                    
                mRootView.addView(titleV);

            } else //Last Train
            {
                View titleV = mInflater.inflate(R.layout.sub_title, null);                    
                ((TextView)titleV.findViewById(R.id.title_text)).setText(getResources().getString(R.string.last));
                    
                mRootView.addView(titleV);

            }
            // Each '|' token has the form "station,time time ...", and every token needs at least
            // position + 1 times. Only times containing ':' get a row. Example: "A,05:30 --" shows
            // "A" with "05:30" for position 0 and no row for position 1. An empty section, such as
            // an empty first-train column, has no token and adds no row.
            st = new StringTokenizer(arry[i], delim);            
            // Start to read the first token:
            if (st.hasMoreTokens()) {
                do {
                    String[] value1,value2;
                    // value1[0] is the station shown in the row and value1[1] holds the
                    // space-separated times; text after a second comma is ignored, e.g.
                    // "A,05:30,x" shows only "05:30".
                    value1 = st.nextToken().split(delimVal);
                    value2 = value1[1].split(delimAPos);
                    
                    // TimeTable(value1): ArriveStation(values1[0]) and TrainArriveTime(values1[1])
                    if (value2[position].indexOf(':') > -1) {

                        View contentV = mInflater.inflate(R.layout.content_item, null);
                        
                        ((TextView)contentV.findViewById(R.id.content_text1)).setText(value1[0]);
                        ((TextView)contentV.findViewById(R.id.content_text2)).setText(value2[position]);
                          
                        mRootView.addView(contentV);
                    }
                } while (st.hasMoreTokens());
            } else if (st.hasMoreTokens()) {
                String[] value1,value2;
                value1 = st.nextToken().split(delimVal);
                value2 = value1[1].split(delimAPos);
                
                // TimeTable(value1): ArriveStation(values1[0]) and TrainArriveTime(values1[1])
                if (value2[position].indexOf(':') > -1) {
                    View contentV = mInflater.inflate(R.layout.content_item, null);
                    
                    ((TextView)contentV.findViewById(R.id.content_text1)).setText(value1[0]);
                    ((TextView)contentV.findViewById(R.id.content_text2)).setText(value2[position]);
                      
                    mRootView.addView(contentV);
                }
            }

        }
    }
}
