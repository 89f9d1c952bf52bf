/*
 * Tests build PM log records byte by byte and pass them to the PM3 parser (ProcessLogData) and the
 * PM5 parser (ProcessLogDataPM5). The pieces, stroke data and metadata stored under the workout
 * date's key are then read back from the database. setUp resets static state on MainActivity and
 * VPM, because no activity runs here and the stroke list is shared across tests. put writes
 * multi-byte fields most significant byte first at the offsets each record layout uses. The last
 * test checks how VPM's predicates sort workout type numbers.
 */
package com.briviren.ergdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.briviren.boatcoach.MainActivity;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.Piece;
import com.briviren.data.StrokeData;
import com.briviren.utilities.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** PM log parsing: a PM's stored log record, built from the parsers' offsets, becomes logbook pieces. */
@RunWith(RobolectricTestRunner.class)
public class ProcessLogDataTest {

    DBAdapterPiece db;

    @Before
    public void setUp() {
        // No activity is started in these tests, so MainActivity's static settings and Bluetooth
        // flag are set directly.
        MainActivity.settingsFile = RuntimeEnvironment.getApplication().getSharedPreferences("RowingSettings", 0);
        MainActivity.phoneSupportsBTLE = false;
        // The static stroke list would otherwise hand strokes from an earlier test to this
        // workout.
        VPM.strokeDataList.clear();
        VPM.isSkierg = false;
        db = new DBAdapterPiece(RuntimeEnvironment.getApplication());
        db.open();
    }

    @After
    public void tearDown() {
        db.close();
    }

    /**
     * Writes value big-endian: the loop fills from the last byte backwards, shifting right by 8
     * each step. put(log, 20, 4, 4800) writes 00 00 12 C0. Bits above length bytes are dropped.
     */
    static void put(byte[] log, int offset, int length, int value) {
        for (int i = length - 1; i >= 0; i--, value >>= 8) log[offset + i] = (byte) value;
    }

    @Test
    public void pm5FixedDistanceWithSplitsIsStoredWithSplitsStrokesAndMetadata() {
        // 2000 m in 8:00.0 as two 1000 m splits; header at 18, splits of 32 bytes from 50
        byte[] log = new byte[114];
        log[1] = 3;
        // The time is in tenths of a second: 4800 becomes the 480.0 s asserted below.
        put(log, 20, 4, 4800);
        put(log, 24, 4, 2000);
        // 0x80 | 2 sets the high bit with a count of 2 below it, matching the two splits written
        // next.
        log[29] = (byte) (0x80 | 2);
        put(log, 30, 2, 1000);
        log[34] = (byte) 150;
        put(log, 36, 4, 120);
        // Each row is split time in tenths, stroke rate and stroke count. The summary's rate is
        // (30 + 32) / 2 = 31 and its strokes are 118 + 122 = 240.
        int[][] splits = {{2350, 30, 118}, {2450, 32, 122}};
        for (int i = 0; i < 2; i++) {
            int base = 50 + 32 * i;
            put(log, base, 2, splits[i][0]);
            log[base + 3] = (byte) splits[i][1];
            log[base + 4] = (byte) 120;
            put(log, base + 18, 2, splits[i][2]);
        }
        // These two strokes must be stored under the workout's key and leave the static list
        // empty, as the last assertions check.
        VPM.strokeDataList.add(new StrokeData(-1, "", 0L, 10, 3.5, 0.24, 28, 140));
        VPM.strokeDataList.add(new StrokeData(-1, "", 0L, 20, 5.6, 0.23, 30, 142));

        new ProcessLogDataPM5().ProcessLogData(db, log, "", "2026-03-01 09:15");

        long dateLong = Utils.getLongDate("2026-03-01 09:15");
        List<Piece> pieces = db.getPieces(dateLong);
        assertEquals(3, pieces.size());
        Piece summary = pieces.get(0);
        assertEquals("2000m", summary.getWorkoutName());
        assertEquals(2000, summary.getDistance());
        assertEquals(480.0, summary.getTime(), 1e-9);
        assertEquals(240, summary.getStrokeCount());
        assertEquals(31, summary.getStrokeRate());
        assertEquals(150, summary.getHeartRate());
        assertEquals(120, summary.getCaloriesTotal());
        // distance splits: the time of each split, the distance as a running total
        assertEquals(1000, pieces.get(1).getDistance());
        // 2350 tenths = 235.0 s for split 1, and the distance column keeps a running total, so
        // split 2 reads 2000.
        assertEquals(235.0, pieces.get(1).getTime(), 1e-9);
        assertEquals(2000, pieces.get(2).getDistance());
        assertEquals(245.0, pieces.get(2).getTime(), 1e-9);
        assertEquals(2, db.getStrokeData(dateLong).size());
        assertEquals(1, db.getMetadata(dateLong).size());
        assertTrue(VPM.strokeDataList.isEmpty());
    }

    @Test
    public void pm5FixedIntervalsAddTheRestDistanceAndRestTimePieces() {
        // 2 x 500 m with 1:00 rest; header at 18, intervals of 32 bytes from 52
        byte[] log = new byte[116];
        log[1] = 7;
        log[19] = 2;
        put(log, 20, 2, 500);
        // 60 s of rest per interval and 35 m of rest distance. The total time 2100 tenths becomes
        // 210.0 s.
        put(log, 22, 2, 60);
        put(log, 24, 4, 2100);
        put(log, 28, 2, 35);
        log[30] = (byte) 0x80;
        for (int i = 0; i < 2; i++) {
            put(log, 52 + 32 * i, 2, 1000 + 100 * i);
            log[52 + 32 * i + 4] = (byte) 30;
        }

        new ProcessLogDataPM5().ProcessLogData(db, log, "", "2026-03-04 12:30");

        List<Piece> pieces = db.getPieces(Utils.getLongDate("2026-03-04 12:30"));
        // The summary, two work pieces and two rest pieces make 5.
        assertEquals(5, pieces.size());
        assertEquals("2x500m/1:00r", pieces.get(0).getWorkoutName());
        assertEquals(1000, pieces.get(0).getDistance());
        assertEquals(210.0, pieces.get(0).getTime(), 1e-9);
        // The second interval's 1100 tenths become 110.0 s.
        assertEquals(110.0, pieces.get(2).getTime(), 1e-9);
        int restDistance = 0;
        double restTime = 0;
        // Rest pieces are found by split type, 2 for rest distance and -1 for rest time, so their
        // order is not assumed.
        for (Piece p : pieces) {
            if (p.getSplitType() == 2) restDistance = p.getDistance();
            if (p.getSplitType() == -1) restTime = p.getTime();
        }
        assertEquals(35, restDistance);
        // Two intervals × 60 s of rest = 120 s in the rest-time piece.
        assertEquals(120.0, restTime, 1e-9);
    }

    @Test
    public void pm3VariableIntervalsGiveWorkAndRestPiecesAndTheirName() {
        // two 500 m intervals with 1:00 rest (5 s units); header at 12, 16-byte intervals from 22
        byte[] log = new byte[54];
        log[1] = 8;
        log[13] = 2;
        put(log, 14, 4, 2200);
        put(log, 18, 4, 1000);
        for (int i = 0; i < 2; i++) {
            int base = 22 + 16 * i;
            log[base] = (byte) 0x80;
            log[base + 1] = (byte) (28 + i);
            put(log, base + 2, 4, 1000 + 100 * i);
            put(log, base + 6, 4, 500);
            // 12 units of 5 s give the 60 s rest asserted on piece 2. 40 is the rest distance that
            // ends up on piece 4.
            put(log, base + 12, 2, 12);
            put(log, base + 14, 2, 40);
        }

        ProcessLogData parser = new ProcessLogData();
        parser.ProcessLogData(db, log, "", "2026-03-02 18:00");

        List<Piece> pieces = db.getPieces(Utils.getLongDate("2026-03-02 18:00"));
        // The pieces alternate after the summary: 1 and 3 are work (100 s and 110 s), 2 and 4 are
        // rest of type 3.
        assertEquals(5, pieces.size());
        assertEquals("v500m/1:00r...2", pieces.get(0).getWorkoutName());
        assertEquals(1000, pieces.get(0).getDistance());
        assertEquals(220.0, pieces.get(0).getTime(), 1e-9);
        assertTrue(pieces.get(1).getWork());
        assertEquals(110.0, pieces.get(3).getTime(), 1e-9);
        assertFalse(pieces.get(2).getWork());
        assertEquals(3, pieces.get(2).getSplitType());
        assertEquals(60.0, pieces.get(2).getTime(), 1e-9);
        assertEquals(40, pieces.get(4).getDistance());

        // The same parser then reads 2 x 500 m fixed intervals (6-byte splits from 24): the summary
        // averages these splits' stroke and heart rates only, none of the workout before
        log = new byte[36];
        log[1] = 7;
        log[13] = (byte) (0x80 | 2);
        put(log, 14, 2, 500);
        put(log, 18, 4, 2100);
        for (int i = 0; i < 2; i++) {
            put(log, 24 + 6 * i, 2, 1000 + 100 * i);
            // Heart rates 140 and 150 average to 145, and rates 30 and 32 average to 31. Any
            // carry-over from the first record would change these averages.
            log[26 + 6 * i] = (byte) (140 + 10 * i);
            log[28 + 6 * i] = (byte) (30 + 2 * i);
        }
        parser.ProcessLogData(db, log, "", "2026-03-05 06:00");
        Piece summary = db.getPieces(Utils.getLongDate("2026-03-05 06:00")).get(0);
        assertEquals(31, summary.getStrokeRate());
        assertEquals(145, summary.getHeartRate());
    }

    @Test
    public void aProgramNameNamesTheWorkout() {
        // Type 2 with 4200 tenths (420.0 s) and 2000 m. Without a program name the parser names it
        // "2000m".
        byte[] log = new byte[34];
        log[1] = 2;
        put(log, 14, 4, 4200);
        put(log, 18, 2, 2000);

        new ProcessLogData().ProcessLogData(db, log, "Race pace", "2026-03-03 07:00");

        Piece summary = db.getPieces(Utils.getLongDate("2026-03-03 07:00")).get(0);
        assertEquals("Race pace", summary.getWorkoutName());
        assertEquals(420.0, summary.getTime(), 1e-9);

        // No program: an empty name read from elsewhere, or none, keeps the workout's own name
        new ProcessLogData().ProcessLogData(db, log, new String(""), "2026-03-03 08:00");
        assertEquals("2000m", db.getPieces(Utils.getLongDate("2026-03-03 08:00")).get(0).getWorkoutName());
        new ProcessLogData().ProcessLogData(db, log, null, "2026-03-03 09:00");
        assertEquals("2000m", db.getPieces(Utils.getLongDate("2026-03-03 09:00")).get(0).getWorkoutName());
        // getWorkoutName is also checked directly with the summary and type 2, giving the same
        // fallback name.
        assertEquals("2000m", ProcessLogDataPM5.getWorkoutName(List.of(summary), 2, 0, 0, 0, 0, new String("")));
    }

    @Test
    public void workoutTypesAreClassifiedAsTheParsersUseThem() {
        // 0-5 single pieces, 6/7/12 fixed intervals, 8/9 variable intervals, 10/11 calories and
        // watt-minutes, 100 on the water
        for (int type : new int[]{0, 1, 2, 3, 4, 5, 10, 11}) {
            assertTrue(VPM.isLogFixedDataRecordWorkout(type));
            assertFalse(VPM.isIntervalWorkout(type));
        }
        for (int type : new int[]{6, 7, 12}) {
            assertTrue(VPM.isFixedIntervalWorkout(type));
            assertTrue(VPM.isIntervalWorkout(type));
            assertFalse(VPM.isLogFixedDataRecordWorkout(type) || VPM.isSplitWorkout(type));
        }
        for (int type : new int[]{8, 9}) {
            assertTrue(VPM.isVariableIntervalWorkout(type));
            assertFalse(VPM.isFixedIntervalWorkout(type) || VPM.isLogFixedDataRecordWorkout(type));
        }
        assertTrue(VPM.isOnTheWaterWorkout(100));
        assertFalse(VPM.isLogFixedDataRecordWorkout(100) || VPM.isIntervalWorkout(100));
        assertFalse(VPM.isOnTheWaterWorkout(3));
    }
}
