/*
 * Accumulates one route-search result: station, transfer and elapsed-time totals, the ordered
 * station ids along the path, and a list of transfer stops. Each transfer stop's name and line are
 * looked up by id in the region's content provider. Callers fill the object through the setter and
 * the add methods, read it back through the getters, and can reuse it after clear().
 */
package com.motorola.subway;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

public class SearchResult 
{
    private Context				   mContext = null;		
    private Uri                    mUri = null;
	private int                    mPassedCount = 0;
	private int                    mTransferCount = 0;
	private int                    mTotalElapsedTime = 0;
	private ArrayList<Integer>     mSearchRoutePathIDs = new ArrayList<Integer>();
	private ArrayList<TransferInfo>mTransferStationInfo = new ArrayList<TransferInfo>();

	/**
	 * The region index selects which provider URI addTransferStationInfo queries.
	 */
	public SearchResult(Context context,int region)
	{
	    mUri = Const.REGION_URI[region];
		mContext = context;
	}

	public void setSearchRouteInfo(int passedCount, int transferCount, int totalElapsedTime)
	{
	    mPassedCount = passedCount;
		mTransferCount = transferCount;
		mTotalElapsedTime = totalElapsedTime;
	}

	public int getPassedCount()
	{
	    return mPassedCount;
	}

	public int getTransferCount()
	{
	    return mTransferCount;
	}

	public int getElapsedTime()
	{
	    return mTotalElapsedTime;
	}

	public void addSearchRouteId(int id)
	{
	    mSearchRoutePathIDs.add(new Integer(id));
	}

	public ArrayList<Integer> getSearchRouteIds()
	{
	    // Returns the live list, so later adds and clear() are visible through it.
	    return mSearchRoutePathIDs;
	}

	/**
	 * The name comes from the English or the default column depending on language, and the line is
	 * read as an int. If no row matches, nothing is added, so this list can hold fewer entries
	 * than the transfer count.
	 */
	public void addTransferStationInfo(int stationId,int elapsedTime, int transferTime)
	{
		String stationName = null;
		int stationLine = 0;
		  
		Cursor cursor = mContext.getContentResolver().
        query(mUri, null,"_id=" + stationId, null,null);
	    if (cursor != null) 
	    {
            if (cursor.moveToFirst())
            {
            	if (SubwayUtils.isEnglish(mContext))
            		stationName = cursor.getString(cursor.getColumnIndexOrThrow("station_name_e"));
            	else
            		stationName = cursor.getString(cursor.getColumnIndexOrThrow("station_name"));
            	stationLine = cursor.getInt(cursor.getColumnIndexOrThrow("line_no"));
            	mTransferStationInfo.add(new TransferInfo(stationName,stationLine,elapsedTime,transferTime,stationId));
            }
            cursor.close();
        }
	}

	public ArrayList<TransferInfo> getTransferStationInfo()
	{
	    return mTransferStationInfo;
	}

    /**
     * Empties both lists in place, which also empties any list previously handed out by the
     * getters.
     */
    public void clear()
    {
    	mSearchRoutePathIDs.clear();
        mTransferStationInfo.clear();
        mPassedCount = 0;
        mTransferCount = 0;
        mTotalElapsedTime = 0;
    }
    
	/**
	 * A non-static inner class, so each instance is bound to an enclosing SearchResult.
	 */
	public class TransferInfo
	{
	    public String mTransStation = null;
	    public int    mLine = 0;
	    public int    mSectionElapsedTime = 0;
	    public int    mTransTime = 0;
	    public int    mStationId = 0;

	    public TransferInfo(String stationName, int line, int elapsedTime, int transferTime,int id)
	    {
	    	mTransStation = stationName;
		    mLine = line;
		    mSectionElapsedTime = elapsedTime;
		    mTransTime = transferTime;
		    mStationId = id;
	    }
	}
}
