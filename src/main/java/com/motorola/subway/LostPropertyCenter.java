/*
 * Shows the lost-property contact details and map location for one station. onCreate reads a
 * region and station id from the launching intent and looks up that station's row in the
 * lost-center provider. From that row it fills in the title, the call prompt and up to two dial
 * buttons, and stores the station's map offset. onResume later draws the region map at that
 * offset, and onPause recycles the view's bitmap, so the map is decoded again each time the
 * activity comes back.
 */
package com.motorola.subway;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

/* <pre>
 * Activity for viewing the lost property center information
 *
 * </pre>
 */
public class LostPropertyCenter extends Activity
{
    /**
     * Intent extra key whose value is an int array {regionId, stationId}; a missing or shorter
     * array leaves both ids at 0.
     */
    public static final String DISPLAY_LOST = "com.motorola.subway.lost";

    private SubwayView mSubwayView = null;
    private Bitmap     mMap = null;

    /**
     * Index into Const.REGION_MAP_ID; it is set once in onCreate and read in each onResume.
     */
    private int mRegion = 0;
    /**
     * Map offsets, stored already negated by getStationPosition; they stay 0 when no station row
     * is found.
     */
    private int mXPos   = 0;
    private int mYPos   = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lost_property_center);

        int regionId  = 0;
        int stationId = 0;

        Intent intent = getIntent();
        if (intent != null)
        {
            int[] location = intent.getIntArrayExtra(DISPLAY_LOST);
            if (location != null && location.length >= 2) 
            {
                regionId = location[0];
                stationId = location[1];
            }
        }

        mSubwayView = (SubwayView) findViewById(R.id.view);
        mRegion = regionId;

        String stationName = "";
        String stationLine = "";
        String stationPhone = "";
    	String sp3x = "";
    	// The station id goes straight into the selection; if the extra was absent the query asks
    	// for _id=0.
    	Cursor cursorStation = this.getContentResolver().query(Const.LOST_CENTER_URI, null, "_id="+ stationId, null, null);
    	if (cursorStation != null) 
    	{
    		if (cursorStation.moveToFirst())
    		{
			    // Only the name and line columns depend on language; the phone number and position
			    // come from shared columns.
			    if (SubwayUtils.isEnglish(this))
			    {       
			    	stationName = cursorStation.getString(cursorStation.getColumnIndexOrThrow("station_name_e"));
			    	stationLine = cursorStation.getString(cursorStation.getColumnIndexOrThrow("line_no_e"));
			    }   
			    else 
			    {
			    	stationName = cursorStation.getString(cursorStation.getColumnIndexOrThrow("station_name"));
			    	stationLine = cursorStation.getString(cursorStation.getColumnIndexOrThrow("line_no"));
			    }
			    stationPhone = cursorStation.getString(cursorStation.getColumnIndexOrThrow("station_phone_no"));
			    setTitle(stationName);
			    buildLostPropertyInfo(stationName, stationLine, stationPhone);
				// pos_3x must hold two integers separated by a comma, or getStationPosition
				// throws.
				sp3x = cursorStation.getString(cursorStation.getColumnIndexOrThrow("pos_3x"));
				getStationPosition(sp3x);
			}    
			cursorStation.close();
		}
    }

    /*
     * Draw subway map
     */
    private void drawMap(Const.EMapType mapType, float xPos, float yPos)
    {
        mSubwayView.recycleBitmap();
        // The raw map resource is picked from both the map type and the current language.
        InputStream map = getResources().openRawResource(SubwayUtils.getResourceId(
                    		mapType,SubwayUtils.isEnglish(this)));
        mMap = BitmapFactory.decodeStream(map);
        try {
            map.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSubwayView.setLostCenterMap(mMap, xPos, yPos);
    }

    /*
     * View life cycle
     */
    @Override
    public void onResume()
    {
        super.onResume();
        // onCreate has already set mRegion and the offsets by the time onResume runs.
        drawMap(Const.REGION_MAP_ID[mRegion],mXPos,mYPos);
    }

    /*
     * View life cycle
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Pairs with drawMap in onResume, which decodes the bitmap again when the activity
        // returns.
        mSubwayView.recycleBitmap();
    }

    /*
     * Search key handling
     */
    @Override
    public boolean onSearchRequested() {
        SubwayUtils.startSubwaySearch(this);
        return true;
    }
    
    // Position is stored as "x,y"; the map is scrolled by the negated values
    private void getStationPosition(String string)
    {
        // Example: "120, 45" gives mXPos = -120 and mYPos = -45; trim absorbs the spaces, and a
        // non-numeric part throws NumberFormatException.
        String pos[] = string.split(",");
        mXPos =	-(new Integer(pos[0].trim())).intValue();
		mYPos =	-(new Integer(pos[1].trim())).intValue();
    }
    
    private void buildLostPropertyInfo(String stationName,String stationLine, String stationPhone)
    {
    	String connect2Call = "";
    	TextView station_name = (TextView) findViewById(R.id.station_name);
    	connect2Call = getResources().getString(R.string.connect_to_call);
    	// "%%" must be replaced before "%", or the single-char replace would consume both
    	// characters of the line placeholder.
    	connect2Call = connect2Call.replace("%%", stationLine);
    	connect2Call = connect2Call.replace("%", stationName);
    	station_name.setText(connect2Call);
    	
    	// Up to two numbers are separated by "/"; '&' is removed from both the label and the
    	// dialed number, while dashes are removed only from the dialed number.
    	String phoneNumber[] = stationPhone.split("/");
    	final Button button1 = (Button) findViewById(R.id.button1);
    	final Button button2 = (Button) findViewById(R.id.button2);
    	phoneNumber[0] = phoneNumber[0].replace("&","");
    	final String number1 = phoneNumber[0].replace("-", "").trim();
    	
    	button1.setText(phoneNumber[0].trim());
    	button1.setOnClickListener(new View.OnClickListener() {
			
        	@Override
        	public void onClick(View v) {
        		// ACTION_CALL places the call directly rather than opening the dialer.
        		startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + number1)));
        	}
        });
    	
    	// When there is only one number, the second button is removed from the layout rather than
    	// left empty.
    	if (phoneNumber.length > 1)
    	{
    		phoneNumber[1] = phoneNumber[1].replace("&","");
    		final String number2 = phoneNumber[1].replace("-", "").trim();
    		
			button2.setText(phoneNumber[1].trim());
    		button2.setOnClickListener(new View.OnClickListener() {
				
            	@Override
            	public void onClick(View v) {
            		startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + number2)));
            	}
            });
    	}
    	else
    	{
    		LinearLayout button_layout = (LinearLayout) findViewById(R.id.button_layout);
    		button_layout.removeView(button2);
    	}
    }
}
