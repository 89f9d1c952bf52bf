/*
 * Robolectric tests of the online logbook, each against a LogbookServer started in setUp. They
 * cover account creation and login through the LogbookSettings and NewAccount preference screens.
 * They also cover upload, download, deletion, token renewal and database upgrade through the
 * logbook menu's sync item or direct Sync2 calls. Helpers seed the pieces table directly, open
 * WhatToDo, MainActivity and the logbook page, and wait for the app's background work by idling
 * the main looper until a condition holds or a dialog appears. The steps of a test share the
 * SavedState values (tokens, flags, updated_after) and the db_ergdata database, so the order of
 * calls inside each test matters.
 */
package com.briviren.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.widget.TableLayout;

import androidx.viewpager.widget.ViewPager;

import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;
import com.briviren.boatcoach.WhatToDo;
import com.briviren.data.DBAdapterGraphWorkoutData;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.Piece;
import com.briviren.data.StrokeData;
import com.briviren.ergdata.LogBook;
import com.briviren.preferences.LogbookSettings;
import com.briviren.preferences.NewAccount;
import com.briviren.utilities.SavedState;
import com.briviren.utilities.Utils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import logbookserver.LogbookServer;

/** The online logbook against the replacement server: account, login, upload, download, delete. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    static final String DATE = "2026-03-01 07:30";

    Application app;
    LogbookServer server;
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing drops tokens and flags left by earlier tests, so each test starts logged out
        // with downloading and deleting off.
        app.getSharedPreferences("RowingSettings", 0).edit().clear().putBoolean("firstTimeUser", false).commit();
        server = LogbookServer.start(0);
        SavedState.setSavedString("serverAddress", "http://127.0.0.1:" + server.getPort());
        // Reset so checks for "no dialog" or "latest dialog" see only this test's dialogs.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() {
        // controller stays null in tests that never open the logbook page.
        if (controller != null) controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();
    }

    /** Runs the main looper while the app's background task works, until done holds (at most 10 s). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s; the assertion after the loop fails the test
        // rather than letting a caller go on with the condition still false.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Taps the row of the preference on its screen. */
    static void tap(PreferenceActivity screen, String key) {
        // Idling first lets the preference list fill its adapter; rows are matched to the
        // preference by identity, not by title.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = screen.getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) == screen.findPreference(key)) rows.performItemClick(null, i, i);
        }
        // Idling again runs the work the click posted, such as starting another activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 2000 m piece in two 1000 m splits, as the logbook stores it (splits as running totals). */
    DBAdapterPiece storeWorkout(String name) {
        // Row 0 is the whole piece, 2000 m in 425 s. Rows 1 and 2 are splits whose distances are
        // running totals (1000, 2000) while their times are per split (210 + 215 = 425). Each pace
        // is seconds per metre, for example 425 / 2000 = 0.2125. The adapter is returned still
        // open so callers can query it.
        DBAdapterPiece db = new DBAdapterPiece(app);
        db.open();
        db.insertPiece(new Piece(-1, 1, 3, name, DATE, 0, true, 2000, 425, 0.2125, 0, 0, 24, 0, "H", false, false));
        db.insertPiece(new Piece(-1, 1, 3, name, DATE, 1, true, 1000, 210, 0.21, 0, 0, 24, 0, "H", false, false));
        db.insertPiece(new Piece(-1, 1, 3, name, DATE, 2, true, 2000, 215, 0.215, 0, 0, 24, 0, "H", false, false));
        return db;
    }

    /** Ergometer from WhatToDo, then the logbook page. */
    LogBook openLogbook() {
        WhatToDo whatToDo = Robolectric.buildActivity(WhatToDo.class).setup().get();
        whatToDo.findViewById(R.id.ergometer).performClick();
        // MainActivity is built from the intent WhatToDo started, and controller keeps it for
        // sync() and tearDown.
        controller = Robolectric.buildActivity(MainActivity.class, shadowOf(whatToDo).getNextStartedActivity()).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(3);
        // The pager attaches the page-3 fragment only when the looper runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>".
        return (LogBook) controller.get().getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3");
    }

    /** Sync in the logbook's menu; returns the report the app shows. */
    String sync() throws InterruptedException {
        ShadowDialog.reset();
        // Sync runs in the background and reports through an AlertDialog, which waitFor polls for.
        shadowOf(controller.get()).clickMenuItem(R.id.syncWorkouts);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Settings page of WhatToDo, then Online logbook. */
    ActivityController<LogbookSettings> openLogbookSettings() {
        WhatToDo whatToDo = Robolectric.buildActivity(WhatToDo.class).setup().get();
        whatToDo.findViewById(R.id.logbookSettings).performClick();
        // The settings screen is built from the intent that clicking logbookSettings started.
        return Robolectric.buildActivity(LogbookSettings.class, shadowOf(whatToDo).getNextStartedActivity()).setup();
    }

    @Test
    public void accountMadeLoginCheckedWorkoutsUploadedDownloadedAndDeleted() throws Exception {
        ActivityController<LogbookSettings> settingsScreen = openLogbookSettings();
        LogbookSettings settings = settingsScreen.get();
        // Logged out, the screen has no logout entry.
        assertNull(settings.findPreference("logout_button"));
        tap(settings, "new_account");
        // Pausing here and resuming after the form closes lets the screen refresh; the check after
        // resume shows it switched to its logged-in entries.
        settingsScreen.pause();
        // Tapping new_account started NewAccount; the form is built from that intent.
        NewAccount form = Robolectric.buildActivity(NewAccount.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        String[][] fields = {{"first_name", "Ada"}, {"last_name", "Oar"}, {"email_address", "ada@rowing.example"},
                {"temporary_logbook_name", "sculler"}, {"logbook_password", "secret1"}};
        for (String[] field : fields) ((EditTextPreference) form.findPreference(field[0])).setText(field[1]);
        ((ListPreference) form.findPreference("gender")).setValue("F");
        tap(form, "connect_to_logbook");
        // The form finishes only after the account is accepted; no dialog means no error was
        // shown.
        waitFor(form::isFinishing);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("sculler", SavedState.getSavedString("logbook_name"));
        settingsScreen.resume();
        assertNull(settings.findPreference("connect_to_logbook"));

        // Logged out, the login is checked with the name and password typed in
        tap(settings, "logout_button");
        // Logging out leaves no valid refresh token, so the login below has to use the typed name
        // and password.
        assertFalse(Sync2.validRefreshTokenExists());
        ((EditTextPreference) settings.findPreference("logbook_name")).setText("sculler");
        ((EditTextPreference) settings.findPreference("logbook_password")).setText("secret1");
        tap(settings, "connect_to_logbook");
        // The logout entry reappears once the background login succeeds.
        waitFor(() -> settings.findPreference("logout_button") != null);

        DBAdapterPiece db = storeWorkout("Morning 2k");
        // The date in milliseconds is the key the later lookups and deletions use.
        long dateLong = db.getPieces(DATE).get(0).getDateLong();
        LogBook logBook = openLogbook();
        String report = sync();
        assertTrue(report, report.contains("Sent 1 workouts"));
        // A positive result id on the piece shows the upload was recorded locally.
        assertTrue(db.getPieces(dateLong).get(0).getConcept2WorkoutId() > 0);

        // The phone loses its copy; "download all" brings back the server's
        db.deleteWorkoutByDateLong(dateLong);
        ((CheckBoxPreference) settings.findPreference("download_all_workouts")).setChecked(true);
        // With the local copy gone, the workout comes back only from the server.
        report = sync();
        assertTrue(report, report.contains("Retrieved 1 workouts"));
        List<Piece> back = db.getPieces(dateLong);
        assertEquals(3, back.size());
        assertEquals(2000, back.get(0).getDistance());
        // No local copy is left to take a name from, so the name comes from the downloaded result.
        assertEquals("2000m", back.get(0).getWorkoutName());
        assertEquals(425, back.get(0).getTime(), 0.01);
        assertEquals(1000, back.get(1).getDistance());
        // Split 2 comes back as the running total 2000, as it was stored.
        assertEquals(2000, back.get(2).getDistance());

        // Deleted in the logbook, then on the server at the next sync
        TableLayout rows = (TableLayout) logBook.getView().findViewById(R.id.root);
        // The downloaded workout is the only row the page lists.
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        logBook.getView().findViewById(R.id.deleteButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The confirmation's positive button deletes the row; idling runs the work that click
        // posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((CheckBoxPreference) settings.findPreference("delete_workouts")).setChecked(true);
        report = sync();
        assertTrue(report, report.contains("Deleted 1 workouts"));
        // After the server deletion the local rows are gone as well.
        assertTrue(db.getPieces(dateLong).isEmpty());
        // The download-all flag is set directly in SavedState, under the same key as the checkbox.
        SavedState.setSavedBoolean("download_all_workouts", true);
        report = sync();
        // Retrieving none shows the server no longer holds the workout.
        assertTrue(report, report.contains("Retrieved 0 workouts"));
    }

    /** An account on the server, logged in. */
    void logIn() {
        // Makes the account through Sync2 without the form; the result must be accountValidated,
        // and the login state it leaves saved is what later syncs use.
        assertEquals(Sync2.accountValidated, new Sync2(app).createAccount("Ada", "Oar", "F", "1990-05-12", "CAN", "ada@rowing.example", "sculler", "secret1"));
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysLoggedOut() throws Exception {
        logIn();
        // With the refresh token invalidated, the settings screen offers the login entries again.
        Sync2.invalidateRefreshToken();
        LogbookSettings settings = openLogbookSettings().get();
        ((EditTextPreference) settings.findPreference("logbook_name")).setText("sculler");
        ((EditTextPreference) settings.findPreference("logbook_password")).setText("wrong");
        tap(settings, "connect_to_logbook");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("The user credentials were incorrect.", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The server's message is shown in the dialog and kept as the login entry's summary.
        assertEquals("The user credentials were incorrect.", settings.findPreference("connect_to_logbook").getSummary());
        assertNull(settings.findPreference("logout_button"));
    }

    @Test
    public void refusedAccountShowsTheServersReasonsAndTheFormStays() throws Exception {
        logIn();
        // Built without an intent, with only a name already taken and a password; the server lists
        // both the taken username and the missing email.
        NewAccount form = Robolectric.buildActivity(NewAccount.class).setup().get();
        ((EditTextPreference) form.findPreference("temporary_logbook_name")).setText("sculler");
        ((EditTextPreference) form.findPreference("logbook_password")).setText("secret2");
        tap(form, "connect_to_logbook");
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Validation failed"));
        assertTrue(message, message.contains("The username has already been taken.") && message.contains("The email field is required."));
        // On refusal the form stays open so the entries can be corrected.
        assertFalse(form.isFinishing());
    }

    @Test
    public void syncWithoutLoginAsksToLogInAndAnExpiredTokenIsRenewed() throws Exception {
        openLogbook();
        // Without a login, sync only reports that one is needed.
        assertEquals("You must first login from the logbook settings page.", sync());

        logIn();
        String oldToken = SavedState.getSavedString("access_token");
        // An expiration date of now makes the saved access token count as expired, so this sync
        // must renew it; the checks below show a new token and a still valid refresh token.
        SavedState.setSavedLong("expiration_date", System.currentTimeMillis());
        String report = sync();
        assertTrue(report, report.startsWith("Synchronized sculler"));
        assertFalse(oldToken.equals(SavedState.getSavedString("access_token")));
        assertTrue(Sync2.validRefreshTokenExists());
    }

    @Test
    public void aDownloadedWorkoutKeepsTheLocalCopysNameAndTypes() throws Exception {
        logIn();
        DBAdapterPiece db = storeWorkout("Morning 2k");
        long dateLong = db.getPieces(DATE).get(0).getDateLong();
        openLogbook();
        // The first sync uploads the workout; the second, with download-all on, retrieves it while
        // the local copy still exists.
        sync();
        SavedState.setSavedBoolean("download_all_workouts", true);
        String report = sync();
        assertTrue(report, report.contains("Retrieved 1 workouts"));
        List<Piece> pieces = db.getPieces(dateLong);
        // Still 3 rows: the download matched the local copy instead of adding another.
        assertEquals(3, pieces.size());
        for (Piece piece : pieces) {
            assertEquals("Morning 2k", piece.getWorkoutName());
            assertEquals(3, piece.getWorkoutType());
            assertEquals(1, piece.getSplitType());
        }
    }

    @Test
    public void downloadsKeepSpeedAndTenthsReadEveryPageAndSendNoDeletedWorkout() throws Exception {
        logIn();
        DBAdapterPiece db = new DBAdapterPiece(app);
        db.open();
        // on the water, 1000 m in 250 s without splits (the newest, so the first downloaded)
        db.insertPiece(new Piece(-1, 0, 100, "4:10", "2026-03-03 07:30", 0, true, 1000, 250, 4, 0, 0, 20, 0, "H", false, false));
        // two time splits of 1:30.5, kept as running totals
        for (int i = 0; i < 3; i++) {
            // Rows alternate with i: rows 0 and 2 are the whole 800 m in 181 s, and row 1 is the
            // first split, 400 m in 90.5 s. The second split of 400 m in 90.5 s appears only in
            // the running totals.
            db.insertPiece(new Piece(-1, 0, 5, "3:01", "2026-03-02 07:30", i, true, i == 1 ? 400 : 800, i == 1 ? 90.5 : 181, 113, 0, 0, 24, 0, "H", false, false));
        }
        // The two start times in milliseconds, used below to delete and look up each workout.
        long water = Utils.getLongDate("2026-03-03 07:30"), splits = Utils.getLongDate("2026-03-02 07:30");
        // deleted in the logbook while deleting on the server is off
        storeWorkout("Deleted").setPieceMarkedForDeletion(Utils.getLongDate(DATE));
        openLogbook();
        String report = sync();
        // Two sent: the workout marked for deletion is not uploaded.
        assertTrue(report, report.contains("Sent 2 workouts"));

        // The phone loses its copies; "download all" brings them back and sends no deleted workout
        db.deleteWorkoutByDateLong(water);
        db.deleteWorkoutByDateLong(splits);
        SavedState.setSavedBoolean("download_all_workouts", true);
        report = sync();
        assertTrue(report, report.contains("Sent 2 workouts") && report.contains("Retrieved 2 workouts"));
        // The on-water speed of 4.0 comes back exactly.
        assertEquals(4.0, db.getPieces(water).get(0).getPace(), 1e-9);
        // Split 1 keeps its tenth: 90.5 s, not 90 or 91.
        assertEquals(90.5, db.getPieces(splits).get(1).getTime(), 1e-9);

        // A new phone reading one result a page gets both
        db.deleteWorkoutByDateLong(water);
        db.deleteWorkoutByDateLong(splits);
        // Clearing updated_after makes the next sync read results from the start, as a phone with
        // no history would.
        SavedState.setSavedString("updated_after", "");
        Sync2 sync = new Sync2(controller.get(), db, new DBAdapterGraphWorkoutData(app));
        // One result per page means the two results need two pages, so retrieving both shows every
        // page is read.
        sync.numberPerPage = 1;
        report = sync.synchronize();
        assertTrue(report, report.contains("Retrieved 2 workouts"));
    }

    @Test
    public void anOnWaterWorkoutWithSplitsDownloadsItsSplitSpeeds() throws Exception {
        logIn();
        DBAdapterPiece db = new DBAdapterPiece(app);
        db.open();
        // 1000 m in 225 s, as 500 m at 4.0 m/s and 500 m at 5.0 m/s
        db.insertPiece(new Piece(-1, 1, 100, "1000m", DATE, 0, true, 1000, 225, 1000 / 225.0, 0, 0, 20, 0, "H", false, false));
        db.insertPiece(new Piece(-1, 1, 100, "1000m", DATE, 1, true, 500, 125, 4.0, 0, 0, 20, 0, "H", false, false));
        db.insertPiece(new Piece(-1, 1, 100, "1000m", DATE, 2, true, 500, 100, 5.0, 0, 0, 20, 0, "H", false, false));
        openLogbook();
        sync();
        db.deleteWorkoutByDateLong(Utils.getLongDate(DATE));
        SavedState.setSavedBoolean("download_all_workouts", true);
        sync();
        List<Piece> pieces = db.getPieces(Utils.getLongDate(DATE));
        assertEquals(3, pieces.size());
        // The second split comes back with its own speed, 5.0, not the workout's average.
        assertEquals(5.0, pieces.get(2).getPace(), 1e-9);
    }

    @Test
    public void anUploadTheLogbookRefusesStaysUnsent() throws Exception {
        logIn();
        DBAdapterPiece db = new DBAdapterPiece(app);
        db.open();
        // saved without a date, it is sent without one and refused (the logbook page cannot list it)
        db.insertPiece(new Piece(-1, 1, 1, "2:00", null, 0, true, 500, 120, 120, 0, 0, 24, 0, "H", false, false));
        Sync2 sync = new Sync2(Robolectric.buildActivity(WhatToDo.class).setup().get(), db, new DBAdapterGraphWorkoutData(app));
        // The report is the server's status and message.
        assertEquals("422 A result needs date, distance, time and type ", sync.synchronize());
        // A refused upload stays marked as not uploaded, so a later sync sends it again.
        assertFalse(db.getTotals().get(0).getUploaded());
    }

    /** The logbook as the app's first database version left it (plus extraColumns), holding one 2000 m workout. */
    void storeVersion1Logbook(String extraColumns) {
        // The database is deleted and rebuilt with the first-version schema; extraColumns lets a
        // test add columns that already exist before the upgrade.
        app.deleteDatabase("db_ergdata");
        SQLiteDatabase old = app.openOrCreateDatabase("db_ergdata", 0, null);
        old.execSQL("CREATE TABLE logbook (_id INTEGER PRIMARY KEY AUTOINCREMENT, splittype INTEGER, workouttype INTEGER, workoutname STRING, date STRING, boat STRING, piecenumber INTEGER, work BOOLEAN, distance INTEGER, time DOUBLE, pace DOUBLE, watts INTEGER, calories INTEGER, strokeRate INTEGER, heartRate INTEGER, weight WEIGHT, slides BOOLEAN, uploaded BOOLEAN" + extraColumns + ")");
        old.execSQL("INSERT INTO logbook (splittype, workouttype, workoutname, date, piecenumber, work, distance, time, pace, weight) VALUES (1, 1, '2000m', '" + DATE + "', 0, 1, 2000, 425, 106.25, 'H')");
        // Version 1 makes the next open by DBAdapterPiece run the upgrade from that version.
        old.setVersion(1);
        old.close();
    }

    /** The upgraded logbook reads its old workout and stores a commented one and strokes. */
    void assertUpgraded() {
        // Opening runs the upgrade; the old row must still read back with its 2000 m.
        DBAdapterPiece db = new DBAdapterPiece(app).open();
        assertEquals(2000, db.getPieces(DATE).get(0).getDistance());
        Piece piece = new Piece(-1, 1, 1, "500m", "2026-03-02 07:30", 0, true, 500, 100, 100, 0, 0, 24, 0, "H", false, false);
        piece.setComments("Windy");
        db.insertPiece(piece);
        // Reading the comment back shows the upgrade added a comments column.
        assertEquals("Windy", db.getPieces("2026-03-02 07:30").get(0).getComments());
        db.insertStrokeData(new StrokeData(-1, DATE, 1, 10, 3, 110, 24, 0));
        // Storing and reading a stroke row shows the upgrade added the stroke data table.
        assertEquals(1, db.getStrokeData(1).size());
        db.close();
    }

    @Test
    public void aFirstVersionLogbookIsUpgradedWhole() throws Exception {
        // one of the new columns is already there: the others and the new tables are still added
        storeVersion1Logbook(", source STRING");
        // One new column is already present, and the upgrade must still add the rest.
        assertUpgraded();
        // as the first version left it, the logbook page lists the workout, and comments are kept
        storeVersion1Logbook("");
        LogBook logBook = openLogbook();
        // The upgraded first-version row is listed on the logbook page.
        assertEquals(1, ((TableLayout) logBook.getView().findViewById(R.id.root)).getChildCount());
        assertUpgraded();
    }

    @Test
    public void aResultEnteredOnTheWebIsStoredOnceHoweverOftenItIsDownloaded() throws Exception {
        logIn();
        // A result is posted with the saved access token outside the app's sync, with source Web,
        // so the app has no local copy of it.
        ArrayList<NameValuePair> headers = new ArrayList<>();
        headers.add(new BasicNameValuePair("Content-Type", "application/json"));
        headers.add(new BasicNameValuePair("Authorization", "Bearer " + SavedState.getSavedString("access_token")));
        JSONObject result = new JSONObject().put("type", "rower").put("date", "2026-03-05 00:00:00").put("distance", 5000)
                .put("time", 12000).put("workout_type", "JustRow").put("weight_class", "H").put("source", "Web");
        Utils.getStringFromConn(Utils.httpPostDan("POST", "https://log.concept2.com/api/users/me/results", headers, result));
        openLogbook();
        // Download-all is set before each of the two syncs; both report one retrieved result.
        for (int i = 0; i < 2; i++) {
            SavedState.setSavedBoolean("download_all_workouts", true);
            String report = sync();
            assertTrue(report, report.contains("Retrieved 1 workouts"));
        }
        DBAdapterPiece db = new DBAdapterPiece(app).open();
        // Downloaded twice, the result is still stored only once.
        assertEquals(1, db.getPieces("2026-03-05 00:00:00").size());
    }
}
