/*
 * Draws a route of 2 to 8 stations as a fixed 430 by 300 diagram: colored segments that bend
 * around the view's edges, a ring at each station, station names, and one time value per leg.
 * SetShortCutInfo stores the route and works out the leg times. It then fills three flat int
 * arrays that are read in parallel: segment endpoints, a time label position per segment, and a
 * name position per station. onDraw walks these arrays four ints at a time, so all three must be
 * built from the same station count. Any count outside 2 to 8 leaves the segment array null, and
 * nothing is drawn.
 */
package com.motorola.subway;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

class ShortCutView extends View {
    
    /**
     * The view always measures itself to 430 by 300 pixels, and every coordinate table below is
     * absolute within that box, e.g. the right column is at 430 - 65 = 365 and the bottom row at
     * 300 - 45 = 255.
     */
    private static final int VIEW_HEIGHT = 300;
    public static final int VIEW_WIDTH = 430;
    
    /**
     * Inset of the route's corners from the view edges, so route points use only x = 65, 215 or
     * 365 and y = 45, 150 or 255.
     */
    private static final int OFFSET_X = 65;
    private static final int OFFSET_Y = 45;    
    /**
     * Name label shifts from a station: 15 above top-row stations (45 - 15 = 30), 30 below
     * bottom-row stations (255 + 30 = 285), and 7 down for the mid-right label (150 + 7 = 157);
     * TEXT_OFFSET_1 is also used to move that label 15 to the left.
     */
    private static final int TEXT_OFFSET_1 = 15;
    private static final int TEXT_OFFSET_2 = 30;  
    private static final int TEXT_OFFSET_3 = 7; 
    
    /**
     * Distance of time labels from their segment: GAP beside vertical segments, GAPp (25) below
     * the top-row segments, GAPm (15) above the middle-row and bottom-row segments.
     */
    final int GAP = 20;
    final int GAPp = GAP + 5;
    final int GAPm = GAP -5;
    
    /**
     * Offsets into the flat segment array, where segment k fills indices 4k to 4k+3 as startX,
     * startY, endX, endY. By value, x00/y00 (0, 1) and x01/y01 (2, 3) are the ends of segment 0,
     * x10/y10 (4, 5) and x02/y02 (6, 7) are the ends of segment 1, and so on up to x60/y60 (24,
     * 25) and x07/y07 (26, 27) for segment 6.
     */
    public class pt
    {
        final static int x00 = 0;
        final static int y00 = 1;
        final static int x01 = 2;
        final static int y01 = 3;
        final static int x20 = 8;
        final static int y20 = 9;
        final static int x40 = 16;
        final static int y40 = 17;
        final static int x10 = 4;
        final static int y10 = 5;
        final static int x30 = 12;
        final static int y30 = 13;
        final static int x50 = 20;
        final static int y50 = 21;
        final static int x02 = 6;
        final static int y02 = 7; 
        final static int x03 = 10;
        final static int y03 = 11;
        final static int x05 = 18;
        final static int y05 = 19;
        final static int x07 = 26;
        final static int y07 = 27;   
        final static int x60 = 24;
        final static int y60 = 25;  
        final static int x04 = 14;
        final static int y04 = 15;
        final static int x06 = 22;
        final static int y06 = 23;
    }
       
    /**
     * Same length as mLinePts: indices 4k, 4k+1 hold the label of station k, and the last two ints
     * hold the final station's label; onDraw reads no other slots.
     */
    private int[] mNamePts;
    /**
     * Four ints per segment. It is null until a route of 2 to 8 stations is set, and onDraw treats
     * null as nothing to draw.
     */
    private int[] mLinePts;
    /**
     * Indices 4k, 4k+1 hold the label of segment k; the other two slots of each group are zeros
     * that keep the array aligned with mLinePts.
     */
    private int[] mTimePts;  
    /**
     * One line id per segment, indexed by segment number and turned into a color by
     * SubwayUtils.getLineColor together with mRegion.
     */
    private int[] mLines;
    /**
     * One value per leg, i.e. station count minus one, filled by SetShortCutInfo.
     */
    private int[] mTimes;
    private int[] mTransTimes;
    private String[] mStations;
    private int mRegion;
    private Paint mPaint = null;
    
    /**
     * Unlike the two-argument constructor, this one leaves antialiasing off.
     */
    public ShortCutView(Context context) {
        super(context);
        
        mPaint = new Paint();
    }

    /**
     * The constructor used for layout inflation; it turns on antialiasing for all drawing with the
     * shared paint.
     */
    public ShortCutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true); 
     }
 
    /**
     * Replaces the route and rebuilds all drawing tables, then asks for a redraw. With n stations,
     * lines needs n - 1 entries, times needs n entries and transTime needs n - 1 entries. The
     * arrays are stored as references, so later changes by the caller show on the next draw.
     */
    public void SetShortCutInfo(int region, String[] stations, int[] lines, 
                                int[] times,int[] transTime) 
    {
        
        int arrySize = stations.length;
        mRegion = region;
        mStations = stations;
        mLines = lines;
        mTransTimes = transTime;

        // From here arrySize is the leg count, one less than the station count, and the point
        // builders get the station count back as arrySize + 1.
        arrySize--;
        mTimes = new int[arrySize];
        
        // Each leg's time is times[i] minus times[i + 1], minus the transfer time at the leg's end
        // station, except on the last leg. Example: times {30, 20, 5} with transTime {0, 3, 0}
        // gives 30 - 20 - 3 = 7, then 20 - 5 = 15.
        for (int i = 0; i < arrySize; i++)
        {
            if (i == (arrySize - 1))
            {
                mTimes[i] = times[i] - times[i + 1];                
            }   
            else
            {
                mTimes[i] = times[i] - times[i + 1] - mTransTimes[i + 1];
            }
        
            // Values above 1000 keep only the remainder, e.g. 1007 becomes 7, while exactly 1000
            // stays. A negative result is kept and later drawn as an empty label.
            if(mTimes[i] > 1000)
            {
                mTimes[i] = mTimes[i]%1000;
            }
        }
        
        // Returns null for any station count outside 2 to 8. Returning here leaves mLinePts null,
        // so onDraw draws nothing, even though mTimePts and mNamePts still hold older arrays.
        mLinePts = getShortCutPoints(arrySize+1);
        if (mLinePts == null) {
            Log.e("ShortCutView", "Wrong Line ptr.");
            return;
        }
        
        // getTimePoints reads mLinePts, so it must run after the segment table is set;
        // getStaionNamePos uses only constants.
        mTimePts = getTimePoints(arrySize+1);
        mNamePts = getStaionNamePos(arrySize+1);
        invalidate();
    }
    
    /**
     * Builds count - 1 segments, each starting where the previous one ended, going clockwise from
     * the top-left corner. Two stations give one line at mid-height; 3 turn down the right side; 4
     * come back along the bottom; 5 split the right side at y 150; 6 also split the top at x 215;
     * 7 also split the bottom. Eight stations run along the top, halfway down the right side, back
     * across the middle, down the left side and along the bottom to the right.
     */
    private int[] getShortCutPoints(int arrySize)
    {
        int[] pts = null;
        
        switch (arrySize) {
        case 2:
            pts = new int[] { 
                    OFFSET_X,VIEW_HEIGHT/2,  VIEW_WIDTH-OFFSET_X,VIEW_HEIGHT/2};
            break;
        case 3:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y,  VIEW_WIDTH-OFFSET_X,OFFSET_Y,
                    VIEW_WIDTH-OFFSET_X,OFFSET_Y,  VIEW_WIDTH-OFFSET_X,VIEW_HEIGHT-OFFSET_Y};
            break;
        case 4:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y,  (VIEW_WIDTH-OFFSET_X),OFFSET_Y,
                    VIEW_WIDTH-OFFSET_X, OFFSET_Y,  (VIEW_WIDTH-OFFSET_X),(VIEW_HEIGHT-OFFSET_Y),
                    VIEW_WIDTH-OFFSET_X, (VIEW_HEIGHT-OFFSET_Y), OFFSET_X,VIEW_HEIGHT-OFFSET_Y};
            break;
        case 5:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y,  (VIEW_WIDTH-OFFSET_X),OFFSET_Y,
                    VIEW_WIDTH-OFFSET_X, OFFSET_Y,  (VIEW_WIDTH-OFFSET_X),VIEW_HEIGHT/2,                    
                    VIEW_WIDTH-OFFSET_X,VIEW_HEIGHT/2,  (VIEW_WIDTH-OFFSET_X),(VIEW_HEIGHT-OFFSET_Y),
                    VIEW_WIDTH-OFFSET_X, (VIEW_HEIGHT-OFFSET_Y), OFFSET_X,(VIEW_HEIGHT-OFFSET_Y)};
            break;
        case 6:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y,  VIEW_WIDTH/2,OFFSET_Y,
                    VIEW_WIDTH/2,OFFSET_Y,  (VIEW_WIDTH-OFFSET_X),OFFSET_Y,
                    VIEW_WIDTH-OFFSET_X, OFFSET_Y,  (VIEW_WIDTH-OFFSET_X),VIEW_HEIGHT/2,                    
                    VIEW_WIDTH-OFFSET_X,VIEW_HEIGHT/2,  (VIEW_WIDTH-OFFSET_X),(VIEW_HEIGHT-OFFSET_Y),
                    VIEW_WIDTH-OFFSET_X, (VIEW_HEIGHT-OFFSET_Y), OFFSET_X,(VIEW_HEIGHT-OFFSET_Y)};
            break;
            
        case 7:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y,  VIEW_WIDTH/2,OFFSET_Y,
                    VIEW_WIDTH/2,OFFSET_Y,  (VIEW_WIDTH-OFFSET_X),OFFSET_Y,
                    VIEW_WIDTH-OFFSET_X, OFFSET_Y,  VIEW_WIDTH-OFFSET_X,VIEW_HEIGHT/2,                    
                    VIEW_WIDTH-OFFSET_X, VIEW_HEIGHT/2, VIEW_WIDTH-OFFSET_X,(VIEW_HEIGHT-OFFSET_Y),
                    VIEW_WIDTH-OFFSET_X, VIEW_HEIGHT-OFFSET_Y, VIEW_WIDTH/2,(VIEW_HEIGHT-OFFSET_Y),
                    VIEW_WIDTH/2, (VIEW_HEIGHT-OFFSET_Y), OFFSET_X,(VIEW_HEIGHT-OFFSET_Y)};
            break;
            
        case 8:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y,  VIEW_WIDTH/2,OFFSET_Y,
                    VIEW_WIDTH/2,OFFSET_Y,  (VIEW_WIDTH-OFFSET_X),OFFSET_Y,
                    VIEW_WIDTH-OFFSET_X, OFFSET_Y,  VIEW_WIDTH-OFFSET_X,VIEW_HEIGHT/2,                    
                    VIEW_WIDTH-OFFSET_X, VIEW_HEIGHT/2, OFFSET_X,VIEW_HEIGHT/2,
                    OFFSET_X, VIEW_HEIGHT/2, OFFSET_X,VIEW_HEIGHT-OFFSET_Y,
                    OFFSET_X, VIEW_HEIGHT-OFFSET_Y, VIEW_WIDTH/2,(VIEW_HEIGHT-OFFSET_Y),
                    VIEW_WIDTH/2, (VIEW_HEIGHT-OFFSET_Y), VIEW_WIDTH-OFFSET_X,(VIEW_HEIGHT-OFFSET_Y)};     
            break;
        }
        
        return pts;
    }
    
    /**
     * Gives one label anchor per segment at indices 4k, 4k+1 and zeros elsewhere. A horizontal
     * segment's label sits at its midpoint x and a vertical segment's label at its midpoint y,
     * each moved off the line by GAP, GAPp or GAPm. Example for 2 stations: ((65 + 365) / 2, 150 +
     * 25) = (215, 175), just under the line.
     */
    private int[] getTimePoints(int arrySize)
    {
        int[] pts = null;
        
        switch (arrySize) {
        case 2:
            pts = new int[] { 
                    (mLinePts[pt.x00] + mLinePts[pt.x01])/2, mLinePts[pt.y01] + GAPp,
                    0, 0};
            break;
        // The label of the vertical right side goes left of the line: (365 - 20, (45 + 255) / 2) =
        // (345, 150).
        case 3:
            pts = new int[] { 
                    (mLinePts[pt.x00] + mLinePts[pt.x01])/2, mLinePts[pt.y01] + GAPp,
                    0, 0,                 
                    mLinePts[pt.x10] - GAP, (mLinePts[pt.y10] + mLinePts[pt.y02])/2,
                    0, 0
                    };
            break;
        case 4:
            pts = new int[] { 
                    (mLinePts[pt.x00] + mLinePts[pt.x01])/2, mLinePts[pt.y01] + GAPp,
                    0, 0,                 
                    mLinePts[pt.x10] - GAP, (mLinePts[pt.y10] + mLinePts[pt.y02])/2,
                    0, 0,
                    (mLinePts[pt.x20] + mLinePts[pt.x03])/2, mLinePts[pt.y20] - GAPm,
                    0, 0
                    };
            break;
        case 5:
            pts = new int[] { 
                    (mLinePts[pt.x00] + mLinePts[pt.x01])/2, mLinePts[pt.y01] + GAPp,
                    0, 0,   
                    mLinePts[pt.x02] - GAP, (mLinePts[pt.y10] + mLinePts[pt.y02])/2,
                    0, 0,
                    
                    mLinePts[pt.x03] - GAP, (mLinePts[pt.y20] + mLinePts[pt.y03])/2,
                    0, 0,     
                    (mLinePts[pt.x30] + mLinePts[pt.x04])/2, mLinePts[pt.y04] - GAPm,
                    0, 0
                    };
            break;
        case 6:
            pts = new int[] { 
                    (mLinePts[pt.x00] + mLinePts[pt.x01])/2, mLinePts[pt.y01] + GAPp,
                    0, 0,               
                    (mLinePts[pt.x10] + mLinePts[pt.x02])/2, mLinePts[pt.y02] + GAPp,
                    0, 0,   

                    mLinePts[pt.x03] - GAP, (mLinePts[pt.y20] + mLinePts[pt.y03])/2,
                    0, 0,
                    
                    mLinePts[pt.x04] - GAP, (mLinePts[pt.y30] + mLinePts[pt.y04])/2,
                    0, 0,          

                    (mLinePts[pt.x40] + mLinePts[pt.x05])/2, mLinePts[pt.y05] - GAPm,
                    0, 0
                    };
            break;
            
        case 7:
            pts = new int[] { 
                    (mLinePts[pt.x00] + mLinePts[pt.x01])/2, mLinePts[pt.y01] + GAPp,
                    0, 0,               
                    (mLinePts[pt.x10] + mLinePts[pt.x02])/2, mLinePts[pt.y02] + GAPp,
                    0, 0,   

                    mLinePts[pt.x03] - GAP, (mLinePts[pt.y20] + mLinePts[pt.y03])/2,
                    0, 0,
                    
                    mLinePts[pt.x04] - GAP, (mLinePts[pt.y30] + mLinePts[pt.y04])/2,
                    0, 0,          
                    (mLinePts[pt.x40] + mLinePts[pt.x05])/2, mLinePts[pt.y05] - GAPm,
                    0, 0,
                    
                    (mLinePts[pt.x50] + mLinePts[pt.x06])/2, mLinePts[pt.y06] - GAPm,
                    0, 0 
           
                    };
            break;
            
        // Segment 3 is the middle row, so its label sits above it at y 150 - 15 = 135; segment 4
        // runs down the left side, so its label goes right of it at x 65 + 20 = 85.
        case 8:
            pts = new int[] { 
                    (mLinePts[pt.x00] + mLinePts[pt.x01])/2, mLinePts[pt.y01] + GAPp,
                    0, 0,               
                    (mLinePts[pt.x10] + mLinePts[pt.x02])/2, mLinePts[pt.y02] + GAPp,
                    0, 0,   

                    mLinePts[pt.x03] - GAP, (mLinePts[pt.y20] + mLinePts[pt.y03])/2,
                    0, 0,
                    
                    (mLinePts[pt.x30] + mLinePts[pt.x04])/2,mLinePts[pt.y04] - GAPm,
                    0, 0,                             
                    mLinePts[pt.x05] + GAP, (mLinePts[pt.y40] + mLinePts[pt.y05])/2,
                    0, 0,

                    (mLinePts[pt.x50] + mLinePts[pt.x06])/2, mLinePts[pt.y06] - GAPm,
                    0, 0,
                    
                    (mLinePts[pt.x60] + mLinePts[pt.x07])/2, mLinePts[pt.y07] - GAPm,
                    0, 0                    
                    };     
            break;
        }
        
        return pts;
    }
    
    /**
     * Name anchors use the same layout as mLinePts. Top-row names sit at y 30 and bottom-row names
     * at y 285; with 2 stations both names sit at 150 - 15 = 135, above the line. Unlisted counts
     * return null.
     */
    private int[] getStaionNamePos(int arrySize)
    {
        int[] pts = null;
        
        switch (arrySize) {
        case 2:
            pts = new int[] { 
                    OFFSET_X,VIEW_HEIGHT/2 - TEXT_OFFSET_1,  VIEW_WIDTH-OFFSET_X, VIEW_HEIGHT/2 - TEXT_OFFSET_1};
            break;
        case 3:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  VIEW_WIDTH-OFFSET_X, OFFSET_Y-TEXT_OFFSET_1,
                    VIEW_WIDTH-OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  VIEW_WIDTH-OFFSET_X,VIEW_HEIGHT-OFFSET_Y + TEXT_OFFSET_2};
            break;
        case 4:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  (VIEW_WIDTH-OFFSET_X),OFFSET_Y-TEXT_OFFSET_1,
                       VIEW_WIDTH-OFFSET_X, OFFSET_Y-TEXT_OFFSET_1,  VIEW_WIDTH-OFFSET_X, (VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2,
                        VIEW_WIDTH-OFFSET_X,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2,  OFFSET_X,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2};
            break;
        // The mid-right station gets the anchor (365 - 15, 150 + 7) = (350, 157), which
        // drawStationName right-aligns so the name ends left of the ring.
        case 5:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  (VIEW_WIDTH-OFFSET_X),OFFSET_Y-TEXT_OFFSET_1,
                    VIEW_WIDTH-OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  (VIEW_WIDTH-OFFSET_X)-TEXT_OFFSET_1,VIEW_HEIGHT/2 + TEXT_OFFSET_3,                    
                    (VIEW_WIDTH-OFFSET_X)-TEXT_OFFSET_1,VIEW_HEIGHT/2 + TEXT_OFFSET_3,  VIEW_WIDTH-OFFSET_X,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2,
                    VIEW_WIDTH-OFFSET_X,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2,  OFFSET_X,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2
                    };
            break;
        case 6:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  VIEW_WIDTH/2,OFFSET_Y-TEXT_OFFSET_1,
                    VIEW_WIDTH/2,OFFSET_Y-TEXT_OFFSET_1,  (VIEW_WIDTH-OFFSET_X),OFFSET_Y-TEXT_OFFSET_1,
                    VIEW_WIDTH-OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  (VIEW_WIDTH-OFFSET_X)-TEXT_OFFSET_1,VIEW_HEIGHT/2 + TEXT_OFFSET_3,                    
                    (VIEW_WIDTH-OFFSET_X)-TEXT_OFFSET_1,VIEW_HEIGHT/2 + TEXT_OFFSET_3,  (VIEW_WIDTH-OFFSET_X)-TEXT_OFFSET_1,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2,
                    (VIEW_WIDTH-OFFSET_X),(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2,  OFFSET_X,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2};
            break;
           
        case 7:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  VIEW_WIDTH/2,OFFSET_Y-TEXT_OFFSET_1,
                    VIEW_WIDTH/2,OFFSET_Y-TEXT_OFFSET_1,  (VIEW_WIDTH-OFFSET_X),OFFSET_Y-TEXT_OFFSET_1,
                    VIEW_WIDTH-OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  (VIEW_WIDTH-OFFSET_X)+5,VIEW_HEIGHT/2 + TEXT_OFFSET_3,                    
                    (VIEW_WIDTH-OFFSET_X)-TEXT_OFFSET_1,VIEW_HEIGHT/2 + TEXT_OFFSET_3,  (VIEW_WIDTH-OFFSET_X),(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2,
                    VIEW_WIDTH-OFFSET_X, (VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2, VIEW_WIDTH/2,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2,
                    VIEW_WIDTH/2,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2,  OFFSET_X,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2};
                
            break;
            
        // Middle-row names go below the row on the right (150 + 30 = 180) and above it on the left
        // (150 - 15 = 135).
        case 8:
            pts = new int[] { 
                    OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  VIEW_WIDTH/2,OFFSET_Y-TEXT_OFFSET_1,
                    VIEW_WIDTH/2,OFFSET_Y-TEXT_OFFSET_1,  (VIEW_WIDTH-OFFSET_X),OFFSET_Y-TEXT_OFFSET_1,
                    VIEW_WIDTH-OFFSET_X,OFFSET_Y-TEXT_OFFSET_1,  (VIEW_WIDTH-OFFSET_X)+5,VIEW_HEIGHT/2 + TEXT_OFFSET_3,                    
                    (VIEW_WIDTH-OFFSET_X),VIEW_HEIGHT/2 + TEXT_OFFSET_2,  OFFSET_X,VIEW_HEIGHT/2 + TEXT_OFFSET_2,
                    OFFSET_X, VIEW_HEIGHT/2 - TEXT_OFFSET_1, OFFSET_X,(VIEW_HEIGHT-OFFSET_Y) - TEXT_OFFSET_1,
                    OFFSET_X, VIEW_HEIGHT-OFFSET_Y + TEXT_OFFSET_2, VIEW_WIDTH/2,(VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2,
                    VIEW_WIDTH/2, (VIEW_HEIGHT-OFFSET_Y) + TEXT_OFFSET_2, (VIEW_WIDTH-OFFSET_X),(VIEW_HEIGHT-OFFSET_Y)+TEXT_OFFSET_2
                    };
            
            break;
        }
        
        return pts;
    }
    
    /**
     * Draws white text of size 15, centered on the anchor, or right-aligned when the anchor is
     * exactly (350, 157). Names anchored at x 65 or 365 are cut to what fits in 120 pixels and
     * followed by "..". Names at any other x, such as 215, 350 or 370, are drawn in full.
     */
    private void drawStationName(Canvas canvas,int x,int y,String text)
    {
        mPaint.setColor(0xFFFFFFFF); 
        mPaint.setTextSize(15);
        
        if (x == (VIEW_WIDTH-OFFSET_X)-TEXT_OFFSET_1 && y == (VIEW_HEIGHT/2 + TEXT_OFFSET_3))
        {
            mPaint.setTextAlign(Paint.Align.RIGHT);
        }
        else
            mPaint.setTextAlign(Paint.Align.CENTER);
        
        if ((x == OFFSET_X) || (x == (VIEW_WIDTH-OFFSET_X)))
        {           
            float width = 120;
            // With measureForwards set to true, breakText returns how many leading characters fit
            // in the width; a count below the text length means the name is cut.
            float len = mPaint.breakText(text, true, width, null);
           
            if(len<text.length())
            {
                text = text.substring(0,(int)len)+"..";
            }        
        }
        
        canvas.drawText(text, x, y, mPaint);
    }
    
    /**
     * Draws a ring: a filled disc of radius 10 in the line color, then a white disc of radius 5 on
     * top, so the order of the two calls matters. It relies on the FILL style set by onDraw.
     */
    private void drawPoint(Canvas canvas,int x,int y,int color)
    {
        mPaint.setColor(color); 
        canvas.drawCircle(x, y , 10, mPaint);
        
        mPaint.setColor(0xFFFFFFFF);
        canvas.drawCircle(x, y , 5, mPaint);
    }
    
    /**
     * The stroke width of 10 comes from onDraw; the color set here stays on the paint for later
     * calls.
     */
    private void drawLine(Canvas canvas,int x,int y,int x2,int y2,int color)
    {
        mPaint.setColor(color);        
        canvas.drawLine(x,y,x2,y2, mPaint);
    }
    
    /**
     * A negative time becomes an empty label, so nothing shows. Other times are centered and cut
     * to 120 pixels in the same way as side-column names.
     */
    private void drawTime(Canvas canvas,int x,int y,int time)
    {
        String text = "";
        if (time >= 0) {
            text = Integer.toString(time);
        }
        mPaint.setColor(0xFFFFFFFF); 
        mPaint.setTextSize(15);
        mPaint.setTextAlign(Paint.Align.CENTER);
        
        float width = 120;
        float len = mPaint.breakText(text, true, width, null);
        
        if(len<text.length())
            text = text.substring(0,(int)len)+"..";
        canvas.drawText(text, x, y, mPaint);
    }
    
    @Override
    protected void onDraw(Canvas canvas) { 
        // The style and stroke width set here apply to every helper below; each helper sets its
        // own color before drawing.
        mPaint.setColor(0xFF000000);    
        mPaint.setStyle(Paint.Style.FILL);  
        mPaint.setStrokeWidth(10);  
        
        int i = 0;
        int j = 0;
        
        // Nothing is drawn until SetShortCutInfo has set a route of 2 to 8 stations.
        if (mLinePts == null) {
            return;
        }
        
        // Each group of four ints is segment j: draw its line, then the ring at its start over the
        // line end, then station j's name and leg j's time. A shared endpoint is drawn again by
        // the next segment's ring after that segment's line, so rings stay on top and take the
        // color of the outgoing line.
        for (i=0;i<mLinePts.length;i++)
        {
            if (i%4 == 0) {
                drawLine(canvas, mLinePts[i], mLinePts[i+1], mLinePts[i+2], mLinePts[i+3], 
                                         SubwayUtils.getLineColor(mLines[j], mRegion));
                drawPoint(canvas, mLinePts[i], mLinePts[i+1], SubwayUtils.getLineColor(mLines[j], mRegion));            
                drawStationName(canvas, mNamePts[i], mNamePts[i+1], mStations[j]);
                drawTime(canvas, mTimePts[i], mTimePts[i+1], mTimes[j]);
                
                j++;
            }
        }
        
        // After the loop, i equals mLinePts.length and j equals the segment count, so i - 2 and i
        // - 1 give the last segment's end and mStations[j] is the final station. For 3 stations, i
        // = 8 and j = 2, so the ring goes at (365, 255) in the color of mLines[1].
        drawPoint(canvas, mLinePts[i-2], mLinePts[i-1], SubwayUtils.getLineColor(mLines[j-1], mRegion));    
        drawStationName(canvas, mNamePts[i-2], mNamePts[i-1], mStations[j]);      
    }  
    
    /**
     * Ignores the parent's measure specs and always reports 430 by 300, which matches the absolute
     * coordinate tables.
     */
    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
        setMeasuredDimension(VIEW_WIDTH, VIEW_HEIGHT);   
    } 
}
