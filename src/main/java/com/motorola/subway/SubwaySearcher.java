/*
 * Finds subway routes over a station graph loaded from a per-region raw resource, in which each
 * data line becomes an edge added in both directions to adjacency lists indexed by station id.
 * getDirection resets the shared state, seeds the destination's rows at cost 0 and runs a Dijkstra
 * search from the destination toward the start. The search uses the inner heap, which is ordered
 * by the shared mVisitedStataion costs. Transfers and some single-line steps cost an extra WEIGHT,
 * so in FIND_MIN_CHANGE mode routes with fewer transfers win. The predecessor links are then
 * walked from the start to list the route, transfer points are recorded in the SearchResult, and
 * the counted penalties are taken out of the reported time.
 */
package com.motorola.subway;

import android.content.Context;
import android.database.Cursor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This class do the subway route search.
 */
public class SubwaySearcher {

    private static final String TAG = "com.motorola.subway.util.SubwaySearcher";

    public static final int FIND_MIN_TIME = 0;
    public static final int FIND_MIN_CHANGE = 1;

    private static final int MAX_EXCEPTION_STATION = 9;
    /**
     * It is negative, so the "< 0" test in getShortestPath treats unseen stations like queued
     * ones, and negating it leaves it unchanged.
     */
    private static final int UNSEEN = Integer.MIN_VALUE;
    /**
     * Station ids index the per-station arrays directly, so every id in the data and in the
     * content provider must be below 550.
     */
    private static final int MAX_STATIONS = 550;
    /**
     * Penalty added to a cost for a transfer or a penalized single-line step; the start-station
     * and summary code subtract it again in whole multiples.
     */
    private static final int WEIGHT = 1000;
    private static final int MIN_TRANS_TIME = 5;

    /**
     * One adjacency-list entry: the neighbor id, the edge distance, the next entry for the same
     * source station, and the neighbor's '@'-separated same-station ids from the data line.
     */
    private static class Node {
        int id;
        int distance;
        Node next;
        String sameIds;
    }

    /**
     * A triple of consecutive route ids checked by checkTransferException; isTransfer chooses
     * whether the start's first edge distance is subtracted from the total or added to it.
     */
    private class TransferException {
        int id1;
        int id2;
        int id3;
        boolean isTransfer;

        TransferException(int id1, int id2, int id3, boolean isTransfer) {
            this.id1 = id1;
            this.id2 = id2;
            this.id3 = id3;
            this.isTransfer = isTransfer;
        }
    }

    private final TransferException[] TRANSFER_EXCEPTION_TBL =
        new TransferException[MAX_EXCEPTION_STATION];

    /**
     * Shared between the search and the heap: UNSEEN, then a negated cost while queued, then the
     * non-negative final cost once extracted; the heap orders stations by these values.
     */
    private int[] mVisitedStataion = new int[MAX_STATIONS];
    /**
     * For each reached station, the neighbor one step closer to the destination; -1 marks the
     * seeded destination rows and 0 means unset.
     */
    private int[] mPrevStations = new int[MAX_STATIONS];
    /**
     * Ids of data lines whose sixth field is nonzero, in file order; getShortestPath reads the
     * first two entries.
     */
    private ArrayList<Integer> mSingleLineIDs = new ArrayList<Integer>();
    private Node[] mStation = new Node[MAX_STATIONS];
    private Heap mHeap = new Heap();
    private SearchResult mSearchResult = null;
    private Context mContext = null;
    private int mRegion = 0;

    /**
     * Create SubwaySearcher Objects.
     * @param context The Context object of application
     * @param region The parameter for which metro region will do the searching
     */
    public SubwaySearcher(Context context, int region) {
        mContext = context;
        mRegion = region;
        mSearchResult = new SearchResult(mContext, mRegion);

       // The table must be filled before any search, since checkTransferException reads every
       // slot.
       buildTrasferExceptionTbl();

       try {

            // Each line of the region's raw resource is decoded as MS949 and becomes one
            // bidirectional edge; a malformed line throws, and the catch ends loading there,
            // keeping the edges already added.
            BufferedReader br = new BufferedReader(new
                    InputStreamReader(
                            context.getResources().openRawResource(Const.REGION_PATH_ID[region]),
                            "MS949"));

            String line = null;
            while ((line = br.readLine()) != null)
                insertNode(line);
            br.close();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private void buildTrasferExceptionTbl() {
        TRANSFER_EXCEPTION_TBL[0] = new TransferException(322, 323, 309, false);
        TRANSFER_EXCEPTION_TBL[1] = new TransferException(309, 310, 322, false);
        TRANSFER_EXCEPTION_TBL[2] = new TransferException(44, 45, 99, false);
        TRANSFER_EXCEPTION_TBL[3] = new TransferException(99, 98, 44, false);
        TRANSFER_EXCEPTION_TBL[4] = new TransferException(57, 58, 101, false);
        TRANSFER_EXCEPTION_TBL[5] = new TransferException(101, 100, 57, false);
        TRANSFER_EXCEPTION_TBL[6] = new TransferException(96, 42, 43, true);
        TRANSFER_EXCEPTION_TBL[7] = new TransferException(43, 42, 96, true);
        TRANSFER_EXCEPTION_TBL[8] = new TransferException(361, 356, 357, true);
    }

    private void insertNode(String line) {

        if (line == null || line.length() == 0)
            return;

        // Fields are id1, id2, the same-station ids of each end, the distance and the single-line
        // flag; a line with a zero id or zero distance is skipped before the flag is read.
        String arry[] = line.split(",");
        int id1 = new Integer(arry[0]);
        int id2 = new Integer(arry[1]);
        String sameId1 = arry[2];
        String sameId2 = arry[3];
        int distance = new Integer(arry[4]);

        if (id1 == 0 || id2 == 0 || distance == 0)
            return;

        int isSingle = new Integer(arry[5]);

        if (isSingle != 0) {
            mSingleLineIDs.add(new Integer(id1));
        }

        // Each direction carries the same-station ids of the station it leads to, which
        // hasTransferStation compares with the station the step leaves.
        connectNode(id1, id2, sameId2, distance);
        connectNode(id2, id1, sameId1, distance);
    }

    private void connectNode(int id1, int id2, String sameIds, int distance) {

        Node node = new Node();

        node.id = id2;
        node.distance = distance;
        node.sameIds = sameIds;
        // Prepending makes the last edge read for a station the head of its list, and that is the
        // edge whose distance mStation[id].distance returns elsewhere.
        node.next = mStation[id1];
        mStation[id1] = node;
    }

    private String getSameStation(int id) {

        Cursor c = null;
        String ids = "";

        // Returns the row's same_stations text, or an empty string when the provider returns no
        // cursor or no row.
        c = mContext.getContentResolver().query(
                Const.REGION_URI[mRegion], null, "_id=" + id, null, null);

        if (c != null) {
            if (c.moveToFirst()) {
                ids = c.getString(c.getColumnIndex("same_stations"));
            }
            c.close();
        }

        return ids;
    }

    private boolean hasTransferStation(Node node, int nodeID) {
        // Tokens that are not integers are ignored by the empty catch, so only numeric ids can
        // match.
        String arry[] = node.sameIds.split("@");
        for (int i = 0; i < arry.length; i++) {
            try {
                if (new Integer(arry[i]).intValue() == nodeID) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    private boolean checkSingleLine(int nodeID) {
        for (int i = 0; i < mSingleLineIDs.size(); i++) {
            if (mSingleLineIDs.get(i).intValue() == nodeID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs from the destination seeds already in the heap until startId is extracted, returning
     * true then, or false if the heap empties first. Example: the destination at 0 is extracted
     * and stays 0, and a neighbor 3 away is queued as -3. When that neighbor is extracted it
     * becomes 3, and its neighbor 2 further on is offered -(2+3) = -5, which replaces a queued -7
     * but not a queued -4.
     */
    private boolean getShortestPath(int startId, int findType) {

        if (mPrevStations.length == 0)
            return false;

        while (mHeap.siz != 0) {

            int nodeID = mHeap.extractHeap();

            // Negation finalizes the cost as a non-negative value, so the < 0 test below skips
            // this station from then on.
            mVisitedStataion[nodeID] = -mVisitedStataion[nodeID];

            if (nodeID == startId)
                return true;

            boolean isSingleLine = checkSingleLine(nodeID);

            for (Node node = mStation[nodeID]; node != null; node = node.next) {

                if (mVisitedStataion[node.id] < 0) {

                    int checksum = -(node.distance + mVisitedStataion[nodeID]);

                    // A step between two single-line stations costs an extra WEIGHT unless it
                    // leaves the first recorded single-line id, enters the second one, or moves to
                    // the id one below the current id.
                    if (isSingleLine && checkSingleLine(node.id)) {
                        if (nodeID != mSingleLineIDs.get(0).intValue() &&
                            node.id != mSingleLineIDs.get(1).intValue() &&
                            node.id + 1 != nodeID) {
                            checksum -= WEIGHT;
                        }
                    }

                    // In minimum-transfer mode, a step to another row of the same station costs an
                    // extra WEIGHT.
                    if (findType == FIND_MIN_CHANGE && hasTransferStation(node, nodeID)) {
                        checksum -= WEIGHT;
                    }

                    // The predecessor changes only when updateHeap accepts the new cost, so it
                    // always matches the cost stored for node.id.
                    if (mHeap.updateHeap(node.id, checksum)) {
                        mPrevStations[node.id] = nodeID;
                    }
                }
            }
        }
        return false;
    }

    /**
     * On a table match, takes one WEIGHT off the start's cost when that cost exceeds WEIGHT. It
     * then subtracts or adds the distance of the start's first listed edge, which changes the
     * total that getDirection reports.
     */
    private boolean checkTransferException(int id1, int id2, int id3, int startId) {

        for (int i = 0; i < TRANSFER_EXCEPTION_TBL.length; i++) {

            if (TRANSFER_EXCEPTION_TBL[i].id1 == id1
                   && TRANSFER_EXCEPTION_TBL[i].id2 == id2
                   && TRANSFER_EXCEPTION_TBL[i].id3 == id3) {

                if (mVisitedStataion[startId] > WEIGHT)
                    mVisitedStataion[startId] -= WEIGHT;

                if (!TRANSFER_EXCEPTION_TBL[i].isTransfer)
                    mVisitedStataion[startId] -= mStation[startId].distance;
                else
                    mVisitedStataion[startId] += mStation[startId].distance;
                return true;
            }
        }
        return false;
    }

    /**
     * Equal non-empty same_stations texts give true; an empty first text gives false even when the
     * second text is also empty.
     */
    private boolean isTransferStation(int id1, int id2) {

        String sameStations1 = getSameStation(id1);
        if (sameStations1.length() == 0)
            return false;

        String sameStations2 = getSameStation(id2);

        return sameStations1.equals(sameStations2);
    }

    private int getStartStation(int id) {

        int startId = id;
        // If the start and its next station are the same transfer station, start from the next one
        if (isTransferStation(startId, mPrevStations[startId])) {
            // The old start loses its first edge distance, and the new start loses one WEIGHT when
            // its cost is above it, so the initial change of rows is not charged as a transfer.
            mVisitedStataion[startId] -= mStation[startId].distance;
            startId = mPrevStations[startId];
            if (mVisitedStataion[startId] > WEIGHT)
                mVisitedStataion[startId] -= WEIGHT;
        }

        return startId;
    }
    /**
     * Get the direction from SubwaySearcher between two stations.
     * @param startId The started station id
     * @param destId The destination station id
     * @param findType The parameter for which kind of search type will do
     * @return SearchResult object
     */
    public SearchResult getDirection(int startId, int destId, int findType) {

        mSearchResult.clear();

        // Every search starts from a full reset of costs, links and the heap.
        for (int i = 0; i < MAX_STATIONS; i++) {

            mVisitedStataion[i] = UNSEEN;
            mPrevStations[i] = 0;
            mHeap.arry[i] = 0;
        }
        mHeap.siz = 0;

        // Every row listed in the destination's comma-separated same_stations is seeded at cost 0
        // with predecessor -1, so the search may end at any row of that station. A repeated id is
        // ignored because 0 is not below 0. With no list, only destId is seeded.
        StringTokenizer st = new StringTokenizer(getSameStation(destId), ",");
        if (st.hasMoreTokens()) {
            do {
                int rowID = Integer.valueOf(st.nextToken());
                mPrevStations[rowID] = -1;
                mHeap.updateHeap(rowID, 0);
                }while(st.hasMoreTokens());
        } else {
            mPrevStations[destId] = -1;
            mHeap.updateHeap(destId, 0);
        }

        // When the start cannot be reached, the just-cleared result is returned.
        if (getShortestPath(startId, findType) == false)
            return mSearchResult;

        int passedCount = 0;
        int transferCount = 0;
        boolean isTransfer = false;

        startId = getStartStation(startId);

        // Collect the result of Shortest path in a ArrayList
        mSearchResult.addSearchRouteId(startId);
        // The walk stops before destId or at the -1 of another seeded row, so the last id added
        // may be a sibling row of the destination.
        for (int prevId =  mPrevStations[startId]; prevId != destId; prevId = mPrevStations[prevId]) {
            if (prevId < 0 || prevId >= MAX_STATIONS)
                break;
            mSearchResult.addSearchRouteId(prevId);
        }

        // Check and add the destination id to the ArrayList
        ArrayList<Integer> tmpIds = mSearchResult.getSearchRouteIds();
        // destId is appended only when the last id is not already a row of the same station.
        if (!isTransferStation(tmpIds.get(tmpIds.size() - 1), destId)) {
                mSearchResult.addSearchRouteId(destId);
        }

        // Example: for ids A, B1, B2, C, where B1 and B2 are rows of one station, i=1 counts a
        // transfer and i=2 records B2 as a transfer point. A, B2 and C are counted as passed,
        // giving 3 passed and 1 transfer.
        ArrayList<Integer> ids = mSearchResult.getSearchRouteIds();

        // Add the first transfer station info
        mSearchResult.addTransferStationInfo(startId, mVisitedStataion[startId], MIN_TRANS_TIME);

        // check the transfer stations in the passed route and add to the ArrayList
        for (int i = 0; i < ids.size(); i++) {

            boolean isTransferException = false;

            if (i < ids.size() - 1
                && isTransferStation(ids.get(i), ids.get(i + 1))) {

                // Here the exception triple spans the transfer pair, from the id before it to the
                // id after it, so the pair needs a neighbor on each side.
                if (i > 0 && i < ids.size() - 2)
                    isTransferException = checkTransferException(ids.get(i - 1), ids.get(i),
                            ids.get(i + 2), startId);

                // a transfer exception is not counted as a transfer here
                if (!isTransferException) {
                    isTransfer = true;
                    transferCount ++;
                }
            }
            else {
                if (i < ids.size() - 2)
                    isTransferException = checkTransferException(ids.get(i), ids.get(i + 1),
                        ids.get(i + 2), startId);

                // isTransfer carries the pair found at the previous index, so the row that ends a
                // transfer is the one recorded.
                if (isTransfer || isTransferException) {

                    if (isTransferException) {
                        // add a exception station id to the ArrayList
                        mSearchResult.addTransferStationInfo(ids.get(i + 1), MIN_TRANS_TIME, MIN_TRANS_TIME);
                        transferCount ++;
                    }
                    else {

                        if (i > 0 && i < ids.size()) {

                            int id = ids.get(i).intValue();
                            int preId = ids.get(i - 1).intValue();

                            // These listed ids record their first edge distance instead of
                            // MIN_TRANS_TIME.
                            if (id == 508
                                || (preId == 508 && (id == 34 || id == 230))
                                || id == 480
                                || (preId == 480 && id == 37)
                                || id == 276
                                || (preId == 276 && id == 39))
                            {
                                mSearchResult.addTransferStationInfo(ids.get(i),
                                        mVisitedStataion[ids.get(i)], mStation[ids.get(i)].distance);
                            }
                            else {

                                // Add the transfer station info to the ArrayList
                                mSearchResult.addTransferStationInfo(ids.get(i), mVisitedStataion[ids.get(i)], MIN_TRANS_TIME);
                            }
                        }
                    }
                    isTransfer = false;
                }
                // Only ids outside a transfer pair are counted, so two rows of one station count
                // once.
                passedCount ++;
            }
        }

        // Add the last result into the ArrayList
        mSearchResult.addTransferStationInfo(destId, mVisitedStataion[destId], MIN_TRANS_TIME);

        // Set the route summary
        int elapsedTime = mVisitedStataion[startId];
        // Removes the counted transfer penalties; for example, a cost of 1027 with one counted
        // transfer gives 27.
        if (elapsedTime > WEIGHT) elapsedTime -= (transferCount * WEIGHT);
        mSearchResult.setSearchRouteInfo(passedCount, transferCount, elapsedTime);

        return mSearchResult;
    }

    /**
     * Binary max-heap of station ids in arry[1..siz], ordered by mVisitedStataion, so the least
     * negative value (the cheapest queued cost) sits at index 1; slot 0 holds no heap entry.
     */
    private class Heap {

        int arry[];
        int siz;

        Heap() {
            arry = new int[MAX_STATIONS];
            siz = 0;
        }

        private void upHeap(int k) {

            int v = arry[k];
            int top = k / 2;

            // The comparison reads slot 0 once k reaches 1, which is why the loop also needs top >
            // 0 to stop at the root.
            while (mVisitedStataion[arry[top]] <= mVisitedStataion[v] && top > 0 ) {
                arry[k] = arry[top];
                k = top;
                top = k / 2;
            }

            arry[k] = v;
        }

        private void downHeap(int k) {

            int v = arry[k];
            int i = 0;

            while (k <= siz/2) {

                i = k * 2;

                // Picks the larger child; i < siz ensures that the right child exists.
                if (i < siz && mVisitedStataion[arry[i]] < mVisitedStataion[arry[i + 1]])
                    i++;

                if (mVisitedStataion[v] >= mVisitedStataion[arry[i]])
                    break;

                arry[k] = arry[i];

                k = i;
            }
            arry[k] = v;
        }

        /**
         * Rebuilds the whole heap by sifting down every parent from k/2 to 1, since updateHeap
         * does not track where a raised entry sits.
         */
        private void orderHeap(int k) {

            int v = k / 2;

            while (v >= 1) {
                 downHeap(v);
                 v--;
            }
        }

        public boolean updateHeap(int v, int p) {

            if (mVisitedStataion[v] == UNSEEN) {

                // Capping siz at MAX_STATIONS - 1 keeps the new index inside arry.
                if (++siz >= MAX_STATIONS) {
                    siz = MAX_STATIONS - 1;
                }
                arry[siz] = v;
                mVisitedStataion[v] = p;
                upHeap(siz);
                return true;

            } else if (mVisitedStataion[v] < p) {
                mVisitedStataion[v] = p;
                orderHeap(siz);
                return true;
            }
            return false;
        }

        public int extractHeap() {

            // Callers check siz first; the last entry moves to the root and is sifted down.
            int v = arry[1];
            arry[1] = arry[siz--];

            downHeap(1);

            return v;
        }
    }
}
