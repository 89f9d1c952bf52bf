/*
 * Synchronizes locally stored workouts with a remote logbook server over HTTPS using OAuth bearer
 * tokens, and can also create and validate an account there. synchronize runs a fixed chain:
 * refresh the token, fetch the user, optionally delete marked workouts, download results page by
 * page into the local piece, stroke and graph tables, then upload local workouts as JSON. Tokens,
 * their expiry and the updated_after timestamp live in SavedState and are shared by every step.
 * Each step returns "OK" or an error string, and the first non-OK result ends the chain. The
 * parsing methods share instance fields that getResults and getSplitInterval set before
 * getWorkoutSummary reads them, so their call order matters.
 */
package com.briviren.sync;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.briviren.data.DBAdapterGraphWorkoutData;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.GraphWorkoutData;
import com.briviren.data.Metadata;
import com.briviren.data.Piece;
import com.briviren.data.StrokeData;
import com.briviren.ergdata.ErgData;
import com.briviren.ergdata.ProcessLogDataPM5;
import com.briviren.ergdata.VPM;
import com.briviren.utilities.SavedState;
import com.briviren.utilities.Utils;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of one synchronization run. The counters and pageNumber only ever go up, and
 * nothing here resets them, so a second synchronize on the same instance starts from the values
 * the first run left.
 */
public class Sync2 {

    final String TAG = "Sync2";
    /**
     * These strings serve both as JSON keys in the server replies and, for access_token,
     * refresh_token, expiration_date and updated_after, as SavedState keys.
     */
    final String expires_in = "expires_in";
    final String access_token = "access_token";
    final String updated_after = "updated_after";
    final String username = "username";
    final String password = "password";
    final String message = "message";
    final String client_id = "YOUR_CLIENT_ID";
    final String client_secret = "YOUR_CLIENT_SECRET";
    final String page = "page";
    final String number = "number";
    /**
     * validate returns this string on success instead of "OK", so createAccount passes it on
     * unchanged.
     */
    public static final String accountValidated = "Account validated";
    public static final String noNetworkConnection = "No network connection.";
    /**
     * The array index is the numeric workout type. getWorkoutType maps a name to its index with
     * indexOf, and getJSONSummary maps an index back to its name. A name not in the list gives -1.
     * The "empty" entries fill unused codes. Type 100 lies outside the array and is handled
     * separately wherever it appears.
     */
    public static final String  WORKOUT_TYPES[] = { "empty",
            "JustRow",
            "empty",
            "FixedDistanceSplits",
            "empty",
            "FixedTimeSplits",
            "FixedTimeInterval",
            "FixedDistanceInterval",
            "VariableInterval",
            "VariableIntervalUndefinedRest",
            "FixedCalorie",
            "empty",
            "FixedCalorieInterval",
            "empty",
            "unknown" };

    /**
     * The index is the exercise type code, found with indexOf in getExerciseType.
     */
    public static final String EXERCISE_TYPES[] = { "rower",
            "skierg",
            "dynamic",
            "slides",
            "paddle",
            "water",
            "snow"};

    /**
     * The index is the split type code. The switches in this class use 0 for time, 1 for distance
     * and 6 for calorie, so the placeholder entries keep "calorie" at index 6.
     */
    public static final String  SPLIT_TYPES[] = { "time",
            "distance",
            "unused2",
            "unused3",
            "unused4",
            "unused5",
            "calorie"};

    /**
     * These two are static because the static methods validRefreshTokenExists and
     * invalidateRefreshToken use them as SavedState keys.
     */
    static final String expiration_date = "expiration_date";
    static final String refresh_token = "refresh_token";
    /**
     * pageNumber is 1-based and is sent as the "page" query parameter. getResults increments it
     * before it requests each following page.
     */
    int pageNumber = 1;
    int numberPerPage = 50;
    /**
     * This client-credentials token is kept only in memory. getClientAccessToken sets it, and
     * sendAccountInformation reads it.
     */
    String accessTokenForCreatingNewAccount;
    /**
     * This is walking state for calculateGpsLonForGraphData. getStrokeData resets it at the start
     * of each workout.
     */
    long graphDataThisGpxTime;
    long graphDataLastGPXTime;
    double graphDataLastLon, graphDataLon;
    /**
     * synchronize reads this flag once from SavedState. While it is set, getResults omits
     * updated_after and postResults re-sends workouts that were already uploaded.
     */
    boolean downloadAllWorkouts;
    int numberOfWorkoutsSent;
    int numWorkoutsRetrieved;
    int numWorkoutsDeleted;

    /**
     * getSplitInterval overwrites these on every split entry, so after its loop they hold the last
     * entry's values. getWorkoutSummary then reads them to name the workout and fix the last
     * split. splitIntCount is set in getResults.
     */
    int splitIntCount;
    int workoutType;
    int splitIntDistance;
    double splitIntTime;
    double restTime;
    int paginationTotal;
    /**
     * getUser sets this, and it appears in the success message of synchronize.
     */
    String userName;
    int splitIntType;
    Context context;
    /**
     * This is the working list for one downloaded result. getResults gives each result a new list,
     * getSplitInterval appends the split pieces, and getWorkoutSummary inserts the summary at
     * index 0, writes every piece to the database and clears the list.
     */
    List<Piece> pieceList;
    /**
     * This holds the last toast shown. It is cancelled before the next one so that progress
     * messages replace each other instead of queueing.
     */
    private Toast toast;

    /**
     * Only the three-argument constructor sets the adapters. synchronize reaches them through
     * deleteWorkouts, getResults and postResults, so it needs that constructor.
     */
    private DBAdapterPiece db;
    private DBAdapterGraphWorkoutData dbAdapterGraphWorkoutData;

    /**
     * showToast sets this by casting context, so any method that shows a toast needs context to be
     * an Activity.
     */
    Activity parent;

    /**
     * This leaves context and both adapters null, so any method that checks the network or touches
     * the database cannot be used on such an instance.
     */
    public Sync2() {}


    /**
     * Context alone is enough for createAccount and validate, because neither of them touches the
     * database adapters.
     */
    public Sync2(Context context) {
        this.context = context;
    }

    public Sync2(Context context, DBAdapterPiece dbAdapterPiece, DBAdapterGraphWorkoutData dbAdapterGraphWorkoutData) {
        this.context = context;
        this.db = dbAdapterPiece;
        this.dbAdapterGraphWorkoutData = dbAdapterGraphWorkoutData;
    }


    /**
     * Each step performs blocking requests through Utils, and progress is shown with toasts posted
     * to the UI thread. The return value is either an error string from the first failing step or
     * a multi-line summary of what was sent, retrieved and deleted.
     */
    public String synchronize() {
        if (!isNetworkAvailable(context)) {
            return noNetworkConnection;
        }
        downloadAllWorkouts = SavedState.getSavedBoolean("download_all_workouts");
        // The flag is cleared before any network step, so a full download is requested only once,
        // even when this run fails afterwards.
        SavedState.setSavedBoolean("download_all_workouts", false);
        String result;
        // No request is made here while the saved expiry is more than ten minutes away.
        result = refreshTokenIfNecessary();
        showToast("checking authentication");
        if (!result.equals("OK")) return result;
        result = getUser();
        if (!result.equals("OK")) return result;
        // Deletion runs only when the setting is on. The final message reads the same setting
        // again to choose its last line.
        if (SavedState.getSavedBoolean("delete_workouts")) {
            showToast("deleting workouts");
            result = deleteWorkouts();
            if (!result.equals("OK")) return result;
        }
        showToast("getting workouts");
        // Downloads run before uploads. Both getResults and each upload save updated_after from
        // their reply, so after any upload the saved value comes from the last upload reply.
        result = getResults();
        if (!result.equals("OK")) return result;
        showToast("sending workouts");
        result = postResults();
        if (!result.equals("OK")) return result;
        // For example, user "abc" with 2 sent and 5 retrieved gives "Synchronized abc", then " -
        // Sent 2 workouts" and " - Retrieved 5 workouts" on new lines, followed by the deletion
        // line.
        return "Synchronized " + userName +  "\n" +
                " - Sent " +  numberOfWorkoutsSent + " workouts\n" +
                " - Retrieved " +  numWorkoutsRetrieved + " workouts" +
                (SavedState.getSavedBoolean("delete_workouts") ? "\n - Deleted " + numWorkoutsDeleted + " workouts" : "\n - Deleting server workouts disabled in settings");
    }

    /**
     * The runnable is posted with runOnUiThread so callers on a background thread can show
     * progress. The toast field is read and written only inside that runnable.
     */
    private void showToast(final String s) {
        parent = (Activity)context;
        parent.runOnUiThread(new Runnable() {
            public void run() {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(context, "Synch: " + s,  Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * The steps are: get a client-credentials token, post the new user with it, then log in as
     * that user through validate, which stores the tokens. The parameters username and password
     * shadow the key fields of the same names, so here they hold the user's values. Success
     * returns accountValidated.
     */
    public String createAccount(String firstName, String lastName, String gender, String dob, String country, String email, String username, String password) {
        if (!isNetworkAvailable(context)) {
            return noNetworkConnection;
        }
        String result;
        result = getClientAccessToken();
        if (!result.equals("OK")) return result;

        result = sendAccountInformation(firstName, lastName, gender, dob, country, email, username, password);
        if (!result.equals("OK")) return result;

        result = validate(username, password);

        return  result;
    }

    /**
     * This requests a token with the client_credentials grant. A "message" key in the reply counts
     * as an error and is returned as it stands. A reply without access_token returns "missing
     * access_token".
     */
    private String getClientAccessToken() {
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
        nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
        nameValuePairs.add(new BasicNameValuePair("client_secret", client_secret));
        try {
            HttpURLConnection conn = Utils.httpPostDan("https://log.concept2.com/oauth/access_token", nameValuePairs);
            String result = Utils.getStringFromConn(conn);
            if (result == null) return "null result for request for access_token in getClientAccessToken";
            JSONObject json = new JSONObject(result);
            if (json.has(message)) return json.getString(message);
            if (json.has(access_token)) {
                accessTokenForCreatingNewAccount = (json.getString(access_token));
            } else {
                return "missing access_token";
            }
        } catch (Exception e) {
            Log.e("log_tag", "Error in http connection ", e);
            return e.toString();
        }
        return "OK";
    }

    /**
     * A JSONException while building the body is only logged, and the request is still sent with
     * whatever fields were added.
     */
    private String sendAccountInformation(String firstName, String lastName, String gender, String dob, String country, String email, String username, String password){
        JSONObject json = new JSONObject();
        try {
            json.accumulate("username", username);
            json.accumulate("password", password);
            json.accumulate("first_name", firstName);
            json.accumulate("last_name", lastName);
            json.accumulate("gender", gender);
            json.accumulate("dob", dob);
            json.accumulate("email", email);
            json.accumulate("country", country);
        } catch (JSONException e) {
            Log.e(TAG, "exception in postMetadata", e);
        }
        try {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json"));
            nameValuePairs.add(new BasicNameValuePair("Authorization", "Bearer " + accessTokenForCreatingNewAccount));

            HttpURLConnection conn = Utils.httpPostDan("POST", "https://log.concept2.com/api/users", nameValuePairs, json);
            String result = Utils.getStringFromConn(conn);
            if (result == null) return "null result for request for access_token in sendAccountInformation";
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.has(message)) {
                String errors = jsonObject.getString(message);
                String key = "";

                // a message is only treated as a failure when it comes with an errors object
                if (jsonObject.has("errors")) {
                    JSONObject errorsObject = jsonObject.getJSONObject("errors");
                    // Each error value is appended on its own line after the message. A value that
                    // is a JSON array such as ["taken"] prints with brackets, which the two
                    // replace calls remove, so the result reads like "Validation failed" followed
                    // by "taken" in quotes on a new line.
                    Iterator<String> keys = errorsObject.keys();

                    while( keys.hasNext() ){
                        key = keys.next();
                        errors = errors + "\n" + errorsObject.get(key);
                    }

                    errors = errors.replace("[", "");
                    errors = errors.replace("]", "");
                    return errors;
                }
            }
        } catch (Exception e) {
            Log.e("log_tag", "Error in http connection ", e);
            return e.toString();
        }

        return "OK";
    }


    /**
     * This logs in with the password grant. On success it stores the access token, the refresh
     * token and an expiry of now plus expires_in seconds, then returns accountValidated. A null
     * reply gives a credentials hint, and any exception returns its text.
     */
    public String validate(String username, String password) {
        if (!isNetworkAvailable(context)) {
            return noNetworkConnection;
        }
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("username", username));
        nameValuePairs.add(new BasicNameValuePair("password", password));
        nameValuePairs.add(new BasicNameValuePair("grant_type", "password"));
        nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
        nameValuePairs.add(new BasicNameValuePair("client_secret", client_secret));


        try {
            HttpURLConnection conn = Utils.httpPostDan("https://log.concept2.com/oauth/access_token", nameValuePairs);
            String result = Utils.getStringFromConn(conn);

            if (result == null) return "Unable to log into your Concept2 account.  Please make sure your name and password are correct.";

            JSONObject jsonMainObject = new JSONObject(result);
            // A "message" key is checked before the tokens, so an error reply never stores
            // anything. All three token fields must be present before any of them is saved.
            if (jsonMainObject.has(message)) {
                return jsonMainObject.getString(message);
            } else if (!(jsonMainObject.has(refresh_token)) ||
                    !(jsonMainObject.has(access_token)) ||
                    !(jsonMainObject.has(expires_in))) {
                return "missing name value pair for authentication";
            } else {
                String token = jsonMainObject.getString(access_token);

                String refreshToken = jsonMainObject.getString(refresh_token);
                int expiresIn = jsonMainObject.getInt(expires_in);

                SavedState.setSavedString(access_token, token);
                SavedState.setSavedString(refresh_token, refreshToken);
                // The expiry uses the device clock at reply time. For example, expires_in 3600
                // stores a time one hour from now in milliseconds.
                Calendar rightNow = new GregorianCalendar();
                rightNow.add(Calendar.SECOND, expiresIn);
                SavedState.setSavedLong(expiration_date, rightNow.getTimeInMillis());

                // if log into concept 2 works then save state to say that it works!
            }

        } catch (Exception e) {
            Log.e("log_tag", "Error in http connection ", e);
            return e.toString();
        }
        return accountValidated;
    }

    /**
     * This compares only the saved expiration_date with now plus 600,000 ms (ten minutes). For
     * example, with an expiry at 12:00 and now 11:51, 11:51 plus ten minutes is 12:01, which is
     * not earlier, so it returns false and a refresh follows. After invalidateRefreshToken the
     * stored 0 always gives false.
     */
    public static boolean validRefreshTokenExists() {
        Calendar rightNow = new GregorianCalendar();
        long rightNowInMillis = rightNow.getTimeInMillis();
        long safetyBufferTime = 60 * 10 * 1000;
        rightNowInMillis += safetyBufferTime;
        return rightNowInMillis < SavedState.getSavedLong(expiration_date);
    }

    /**
     * After this runs, refreshTokenIfNecessary sees an empty refresh token and asks the user to
     * log in again instead of sending a request.
     */
    public static void invalidateRefreshToken() {
        SavedState.setSavedLong(expiration_date, 0);
        SavedState.setSavedString(refresh_token, "");
    }

    /**
     * There are three outcomes: "OK" with no request while the token is still good, a login prompt
     * when no refresh token is saved, or a refresh_token grant request whose new tokens and expiry
     * replace the saved ones.
     */
    private String refreshTokenIfNecessary() {
        if (validRefreshTokenExists()) {
            return "OK";
        }
        if (SavedState.getSavedString(refresh_token).equals("")) {
            return "You must first login from the logbook settings page.";
        }

        // The time is taken before the request, so the new expiry counts from when the request
        // started.
        Calendar rightNow = new GregorianCalendar();
        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("grant_type", "refresh_token"));
        nameValuePairs.add(new BasicNameValuePair("client_id", client_id));
        nameValuePairs.add(new BasicNameValuePair("client_secret", client_secret));
        nameValuePairs.add(new BasicNameValuePair(refresh_token, SavedState.getSavedString(refresh_token)));
        try {
            HttpURLConnection conn = Utils.httpPostDan("https://log.concept2.com/oauth/access_token", nameValuePairs);
            String result = Utils.getStringFromConn(conn);
            // Only a null reply clears the saved tokens. A reply carrying "message" is returned
            // without clearing anything, so the same refresh token is tried on the next sync.
            if (result == null) {
                invalidateRefreshToken();
                return "null result for request for refresh_token\n\nTry logging out and in again to Concept2 from the BoatCoach Settings page";
            }
            JSONObject jsonMainObject = new JSONObject(result);
            if (jsonMainObject.has(message)) {
                return  jsonMainObject.getString(message);
            } else if (!(jsonMainObject.has(refresh_token)) ||
                    !(jsonMainObject.has(access_token)) ||
                    !(jsonMainObject.has(expires_in))) {
                return "missing name value pair";
            } else {
                String token = jsonMainObject.getString(access_token);

                String refreshToken = jsonMainObject.getString(refresh_token);
                int expiresIn = jsonMainObject.getInt(expires_in);

                SavedState.setSavedString(access_token, token);
                // The reply's refresh token replaces the old one, so each refresh needs the token
                // from the previous reply.
                SavedState.setSavedString(refresh_token, refreshToken);
                rightNow.add(Calendar.SECOND, expiresIn);
                SavedState.setSavedLong(expiration_date, rightNow.getTimeInMillis());

            }

        } catch (Exception e) {
            Log.e("log_tag", "Error in http connection ", e);
            return e.toString();
        }
        return "OK";
    }

    /**
     * This fetches the current user with the saved bearer token. A failure here stops synchronize
     * before any workout is touched. Only the username is kept, and reading email makes the call
     * fail when the reply lacks that key.
     */
    private String getUser() {
        try {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            // This local variable shadows the key field, so this.access_token is the SavedState
            // key and access_token is the token value.
            String access_token = SavedState.getSavedString(this.access_token);

            nameValuePairs.add(new BasicNameValuePair("Content-Type","application/json"));
            nameValuePairs.add(new BasicNameValuePair("Authorization", "Bearer " + access_token));
            HttpURLConnection conn = Utils.httpGetDan("https://log.concept2.com/api/users/me", nameValuePairs);
            String result = Utils.getStringFromConn(conn);
            if (result == null) return "null getUser result";
            JSONObject jsonMainObject = new JSONObject(result);
            JSONObject jsonData = jsonMainObject.getJSONObject("data");
            if (jsonData == null) return "null getUser data";
            userName = jsonData.getString("username");
            jsonData.getString("email");
        } catch (Exception e) {
            Log.e("log_tag", "Error in http connection ", e);
            return e.toString();
        }
        return "OK";
    }

    /**
     * This handles every local workout marked for deletion. Workouts without a positive server id
     * are removed locally only. The others get a DELETE request first. The first null reply or
     * exception ends the loop with an error, which leaves the remaining workouts marked.
     */
    private String deleteWorkouts() {
        db.open();
        pieceList = db.getWorkoutsMarkedForDeletion();
        for (Piece p : pieceList) {
            if (p.getConcept2WorkoutId() <= 0) {
                // never uploaded, so only the local copy is deleted
                deleteWorkout(p.getDateLong());
                numWorkoutsDeleted++;
                showToast("deleting workout " + numWorkoutsDeleted);
                continue;
            }
            long concept2WorkoutId = p.getConcept2WorkoutId();

            Uri.Builder builder = new Uri.Builder();
            builder.scheme("https")
                    .authority("log.concept2.com")
                    .appendPath("api")
                    .appendPath("users")
                    .appendPath("me")
                    .appendPath("results" )
                    .appendPath(concept2WorkoutId + "");

            // Again a local variable shadows the key field, so this.access_token names the stored
            // key and access_token holds the token.
            String access_token = SavedState.getSavedString(this.access_token);

            try {
                ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("Content-Type","application/json"));
                nameValuePairs.add(new BasicNameValuePair("Authorization", "Bearer " + access_token));

                HttpURLConnection conn = Utils.httpDeleteDan(builder.toString(), nameValuePairs);

                String result = Utils.getStringFromConn(conn);
                if (result == null) return "null delete Workout result";
                // The local copy is removed as soon as any reply arrives, before the reply is
                // checked. An error reply with status_code is logged but still leaves the workout
                // deleted locally, without counting it.
                deleteWorkout(p.getDateLong());
                JSONObject data = new JSONObject(result);

                // getString throws when the reply has no "message" key. The catch then returns the
                // error after the local copy is already gone.
                String message = data.getString("message");
                if (data.has("status_code")) {
                    Log.e(TAG, data.getString("status_code") + " " + message);
                } else {
                    numWorkoutsDeleted++;
                    showToast("deleting workout " + numWorkoutsDeleted);
                }
            } catch (Exception e) {
                Log.e("log_tag", "Error in http connection ", e);
                return e.toString();
            }
        }

        return "OK";
    }



    /**
     * This requests one page of results, numberPerPage at a time, and parses each result: workout
     * type, splits and intervals into pieceList, then the summary and stroke data through
     * getWorkoutSummary and getStrokeData. updated_after limits the page to results changed after
     * the saved time, unless downloadAllWorkouts is set or no time has been saved.
     */
    public String getResults() {
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https")
                .authority("log.concept2.com")
                .appendPath("api")
                .appendPath("users")
                .appendPath("me")
                .appendPath("results");
        // The saved value has the form "yyyy-MM-dd HH:mm:ss" in GMT, as written by
        // saveUpdatedSynchronizationDate. An empty value adds no filter.
        String updatedAfter = downloadAllWorkouts? "" : SavedState.getSavedString(updated_after);

        builder.appendQueryParameter(page, "" + pageNumber);
        builder.appendQueryParameter(number, "" + numberPerPage);
        if (!updatedAfter.equals("")) builder.appendQueryParameter(updated_after, updatedAfter);

        String access_token = SavedState.getSavedString(this.access_token);

        try {

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();

            nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json"));
            nameValuePairs.add(new BasicNameValuePair("Authorization", "Bearer " + access_token));

            HttpURLConnection conn = Utils.httpGetDan(builder.toString(), nameValuePairs);

            String result = Utils.getStringFromConn(conn);

            if (result == null) return "null getResult result";
            JSONObject resultsObject = new JSONObject(result);

            JSONArray resultsDataArray = resultsObject.getJSONArray("data");
            if (resultsDataArray == null) return "null getResult data";

            JSONObject resultsMetaObject = resultsObject.getJSONObject("meta");
            if (resultsMetaObject == null) return "null getResult meta";

            JSONObject resultsPaginationObject = resultsMetaObject.getJSONObject("pagination");
            if (resultsPaginationObject == null) return "null getResult pagination";


            paginationTotal = resultsPaginationObject.getInt("total");
            resultsPaginationObject.getInt("count");
            resultsPaginationObject.getInt("per_page");
            // Only current_page and total_pages decide whether another page is fetched.
            int currentPage = resultsPaginationObject.getInt("current_page");
            int total_pages = resultsPaginationObject.getInt("total_pages");


            for (int i = 0; i < resultsDataArray.length(); i++) {
                // Each result starts with a new list, so the pieces of one workout never mix with
                // those of another.
                pieceList = new ArrayList<>();
                JSONObject r = resultsDataArray.getJSONObject(i);
                String work_type =  null;
                if (r.has("workout_type")) {
                    work_type = r.getString("workout_type");
                }

                // 100 marks a result with no recognised workout type, either missing or the string
                // "false", and a "water" result, whose splits are read below as on-water pieces.
                workoutType = 100;

                if (work_type != null) {
                    if (!work_type.equals("false")) {
                        // A name not in WORKOUT_TYPES gives -1, which none of the workout
                        // categories below is expected to match.
                        workoutType = getWorkoutType(work_type);

                    }
                }
                // optString returns "" when "type" is absent, so a missing type leaves workoutType
                // as set above.
                if (r.optString("type").equals("water")) workoutType = 100;

                JSONObject workout = null;
                if (r.has("workout")) {
                    workout = r.getJSONObject("workout");
                }
                if (workout != null) {
                    JSONArray splits = null;
                    if (workout.has("splits")) splits = workout.getJSONArray("splits");
                    JSONArray intervals = null;
                    if (workout.has("intervals")) intervals = workout.getJSONArray("intervals");
                    int splitLength = 0;
                    if (splits != null) splitLength = splits.length();
                    int intervalLength = 0;
                    if (intervals != null) intervalLength = intervals.length();
                    // splitIntCount is the larger of the two array lengths. For example, 4 splits
                    // and no intervals gives 4. When both arrays are present, both are parsed into
                    // the same pieceList.
                    splitIntCount = Math.max(splitLength, intervalLength);
                    if (splitLength > 0) {
                        getSplitInterval(splits);
                    }
                    if (intervalLength > 0) {
                        getSplitInterval(intervals);
                    }
                }
                // getWorkoutSummary returns false on a parse error, and also when a type-100
                // workout already exists locally, so stroke data is fetched only for workouts it
                // has just written. getStrokeData checks the stroke_data flag again itself.
                boolean hasStrokeData = getWorkoutSummary(r);
                if (hasStrokeData) getStrokeData(r);
                // The count goes up even when the summary was not written.
                numWorkoutsRetrieved++;
                showToast("getting workout " + numWorkoutsRetrieved);
            }
            // The following pages are read recursively with the same updated_after; the recursive
            // call's status is not returned. Saved after them, the first page's date is kept.
            if (currentPage < total_pages) {
                pageNumber++;
                getResults();
            }
            saveUpdatedSynchronizationDate(conn);

        } catch (Exception e) {
            Log.e("log_tag", "Error in http connection ", e);
            return e.toString();
        }
        return "OK";
    }

    /**
     * This downloads the per-stroke data of one result, but only when it is flagged with
     * stroke_data. Every stroke becomes one graph row with values continued across pieces and one
     * stroke row with per-piece values. Any failure returns an error string, which getResults does
     * not check.
     */
    public String getStrokeData(JSONObject result) {
        long workoutId;
        boolean hasStrokeData;
        String dateTime;

        try {
            workoutId = 0;
            // A missing id leaves 0 in the URL. A missing date throws and is returned as an error
            // before any request is made.
            if (result.has("id")) workoutId = result.getLong("id");
            hasStrokeData = result.optBoolean("stroke_data", false);
            dateTime = result.getString("date");
        } catch (JSONException e) {
            Log.e("log_tag", "Error parsing result to get WorkoutId ", e);
            return e.toString();
        }
        if (!hasStrokeData) return "OK";

        Uri.Builder builder = new Uri.Builder();

        builder.scheme("https")
                .authority("log.concept2.com")
                .appendPath("api")
                .appendPath("users")
                .appendPath("me")
                .appendPath("results")
                .appendPath(workoutId + "")
                .appendPath("strokes");

        String access_token = SavedState.getSavedString(this.access_token);
        try {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json"));
            nameValuePairs.add(new BasicNameValuePair("Authorization", "Bearer " + access_token));
            HttpURLConnection conn = Utils.httpGetDan(builder.toString(), nameValuePairs);
            String strokesReply = Utils.getStringFromConn(conn);
            if (strokesReply == null) return "null workoutsWithStrokeData";

            JSONObject resultsObject = new JSONObject(strokesReply);

            JSONArray resultsDataArray = resultsObject.getJSONArray("data");
            if (resultsDataArray == null) return "null result for get stroke data";

            dbAdapterGraphWorkoutData.open();

            // The longitude state is reset so that each workout's synthetic track starts at 0.
            graphDataLon = 0;
            graphDataLastLon = 0;

            long startTimeInMillis = Utils.getLongDate(dateTime);
            graphDataThisGpxTime = 0;
            graphDataLastGPXTime = 0;

            long elapsedTime = 0;
            double distance = 0;
            int strokeRate;
            double pace = 0;
            long thisT = 0;
            long lastT = 0;
            double lastD = 0;
            int piece = 1;
            long cumElapsedTime = 0;


            double cumDistance = 0;

            for (int i = 0; i < resultsDataArray.length(); i++) {
                JSONObject r = resultsDataArray.getJSONObject(i);
                thisT = r.optLong("t", 0);

                // t arrives in tenths of a second, and integer division truncates it. For example,
                // 1239 becomes 123 s.
                elapsedTime = thisT / 10;

                distance  = r.optDouble("d", 0) / 10;

                // d and p are also in tenths. For example, p = 1050 gives 105.0 s per 500 m, and
                // the speed is then 500 / 105 ≈ 4.76 m/s. A zero pace gives speed 0 instead of a
                // division by zero.
                pace = r.optDouble("p", 0) / 10;
                double speed;
                if (pace != 0) {
                    speed = 500 / pace;
                } else {
                    speed = 0;
                }

                strokeRate = r.optInt("spm", 0);
                int heartrate = r.optInt("hr", 0);
                // a drop in distance or time starts a new piece
                if (distance < lastD || elapsedTime < lastT) {
                    // The offsets add the last values of the finished piece. For example, if piece
                    // 1 ends at 120 s and 500 m and the next stroke has t 3 s and d 10 m, the
                    // graph row gets 123 s and 510 m in piece 2.
                    piece++;
                    cumDistance += lastD;
                    cumElapsedTime += lastT;
                }
                // This is the stroke's wall-clock time: the workout start plus the cumulative
                // elapsed seconds converted to milliseconds.
                long currentTimeInMillis = startTimeInMillis + ((elapsedTime + cumElapsedTime) * 1000);

                // This call sets graphDataLon and graphDataThisGpxTime, which the graph row below
                // uses.
                calculateGpsLonForGraphData(currentTimeInMillis, pace);


                GraphWorkoutData graphData = new GraphWorkoutData(
                        -1,
                        dateTime,
                        elapsedTime + cumElapsedTime,
                        distance + cumDistance,
                        speed,
                        0,
                        graphDataLon,
                        heartrate,
                        strokeRate,
                        0,
                        piece,
                        2,
                        -1,
                        "",
                        Utils.getLongDate(dateTime),
                        graphDataThisGpxTime,
                        0
                );

                dbAdapterGraphWorkoutData.insertData(graphData);

                // Unlike the graph row, the stroke row keeps the raw per-piece time, and its
                // distance is truncated to whole metres.
                StrokeData strokeData = new StrokeData(
                        -1,
                        dateTime,
                        Utils.getLongDate(dateTime),
                        (int)distance,
                        elapsedTime,
                        pace,
                        strokeRate,
                        heartrate
                );
                db.insertStrokeData(strokeData);

                // The previous values are the raw per-piece ones, so the drop test above compares
                // like with like.
                lastD = distance;
                lastT = elapsedTime;
            }
            return "OK";
        } catch (Exception e) {
            Log.e("log_tag", "Error in workoutsWithStrokeData ", e);
            return e.toString();
        }
    }

    /**
     * This builds a synthetic longitude by moving east on a 6,371,000 m sphere by the distance
     * covered at the stroke's speed since the last stroke. For example, 2 s at a pace of 100 s per
     * 500 m is 5 m/s, or 10 m, which is 10 / 6,371,000 ≈ 1.57e-6 rad ≈ 8.99e-5 degrees. The first
     * call only records the time. A zero pace returns early, leaving both the longitude and the
     * last time unchanged, so the next step spans the whole gap.
     */
    public void calculateGpsLonForGraphData(long currentTimeInMillis, double currentStrokePace) {
        double earthRadius = 6371000;
        graphDataThisGpxTime = currentTimeInMillis;
        if (graphDataLastGPXTime == 0) {
            graphDataLastGPXTime = currentTimeInMillis;
            return;
        }
        if (currentStrokePace == 0) return;


        long milliseconds = graphDataThisGpxTime - graphDataLastGPXTime;
        double seconds = milliseconds / 1000.0;
        double currentStrokeSpeed = 500 / currentStrokePace; //meters per second
        double distance = seconds * currentStrokeSpeed;
        double deltaRadians = distance / earthRadius;
        double deltaDegrees = deltaRadians / (Math.PI / 180);

        graphDataLon = graphDataLastLon + deltaDegrees;

        graphDataLastGPXTime = currentTimeInMillis;
        graphDataLastLon = graphDataLon;
    }

    /**
     * This turns one result into a summary piece, merges it with the split pieces already in
     * pieceList, and replaces any local copy with the same dateLong. It returns true once the
     * pieces are written. It reads the shared split fields set by getSplitInterval.
     */
    private boolean getWorkoutSummary(JSONObject r) {
        try {
            String dateTime = r.getString("date");

            String weightClass =  "";
            if (r.has("weight_class")) weightClass = r.getString("weight_class");

            String comments=  "";
            // The JSON null value comes back from getString as the text "null", which this check
            // leaves out.
            if (r.has("comments") && !r.getString("comments").equals("null"))  comments = r.getString("comments");

            int strokeCount = 0;
            if (r.has("stroke_count")) strokeCount = r.getInt("stroke_count");

            int dragFactor = 0;
            if (r.has("drag_factor")) dragFactor = r.getInt("drag_factor");

            int restDistance = 0;
            if (r.has("rest_distance")) restDistance = r.getInt("rest_distance");

            long concept2WorkoutId = 0;
            if (r.has("id")) concept2WorkoutId = r.getLong("id");

            int userId = 0;
            if (r.has("user_id")) userId = r.getInt("user_id");

            String source = "none";
            if (r.has("source")) source = r.getString("source");

            boolean verified = false;
            if (r.has("verified")) verified = r.getBoolean("verified");

            boolean ranked = false;
            if (r.has("ranked")) ranked = r.getBoolean("ranked");

            int distance = r.getInt("distance");
            // Time arrives in tenths of a second. For example, 4205 becomes 420.5 s, and with 2000
            // m the speed below is about 4.756 m/s.
            double seconds = r.getDouble("time") / 10.0;

            String type = r.getString("type");
            // This repeats the type-100 rule for water results because getWorkoutSummary may run
            // without the check in getResults.
            if (type.equals("water")) workoutType = 100;

            int strokeRate = 0;
            if (r.has("stroke_rate")) strokeRate = r.getInt("stroke_rate");

            int caloriesTotal = 0;
            if (r.has("calories_total")) caloriesTotal = r.getInt("calories_total");

            HrData hrData = getHeartRate(r);

            double speed = 0;

            double pace = ProcessLogDataPM5.getPace(seconds, distance);
            if (seconds != 0) speed = distance/seconds;

            int watts = ProcessLogDataPM5.getWatts(pace);

            // For type 100, the value from getCalories is multiplied by the duration in hours, so
            // 1800 s uses half of it. Other types use the value unscaled. getSplitInterval applies
            // the same rule per split.
            int calories = workoutType == 100 ? (int)(ProcessLogDataPM5.getCalories(pace) * (seconds / 3600)) : ProcessLogDataPM5.getCalories(pace);

            // For fixed-data-record workouts, the running total of the last split is overwritten
            // with the summary's total of the same kind: time, distance or calories, chosen by the
            // last parsed splitIntType. This makes the last split end exactly at the workout
            // total.
            if (VPM.isLogFixedDataRecordWorkout(workoutType) && pieceList.size() > 0) {
                int i = pieceList.size();
                switch (splitIntType) {
                    case 0:  pieceList.get(i-1).setTime(seconds);  break;
                    case 1: pieceList.get(i-1).setDistance(distance); break;
                    case 6: pieceList.get(i-1).setCaloriesTotal(caloriesTotal); break;
                }
            }

            long currentDateTime = Utils.getLongDate(dateTime);

            // The offset is 0 to just under 86,400,000 ms (one day), and it changes the dateLong
            // used for the lookups below. Taken from the result's id, it is the same at each
            // download, so the lookups find the workout stored before.
            if (source.equalsIgnoreCase("Web")) {
                // shift web entries by an offset within one day
                currentDateTime += concept2WorkoutId % 86400000;
            }

            // On-water workouts store speed in the pace position. All other types store pace.
            double paceOrSpeed = VPM.isOnTheWaterWorkout(workoutType) ? speed: pace;

            // The summary goes in front at index 0 with split number 0, ahead of the split pieces
            // that getSplitInterval appended in order.
            pieceList.add(0, new Piece(
                    -1,
                    splitIntType,
                    workoutType,
                    "none",
                    dateTime,
                    0, //0 = summary
                    true,
                    distance,
                    seconds,
                    paceOrSpeed,
                    watts,
                    calories,
                    strokeRate,
                    weightClass,
                    false,
                    true,
                    currentDateTime,
                    concept2WorkoutId,
                    userId,
                    caloriesTotal,
                    strokeCount,
                    dragFactor,
                    comments,
                    type,
                    source,
                    false,
                    verified,
                    ranked,
                    hrData
            ));
            // Fixed intervals get two trailing pieces numbered splitIntCount+1 and
            // splitIntCount+2. For example, with 4 intervals the pieces are numbered 0 to 6.
            // getJSONSummary reads the rest distance from the second-to-last piece, and
            // getJSONSplitInt stops before these two.
            if (VPM.isFixedIntervalWorkout(workoutType)) {
                pieceList.add(new Piece(
                        -1,
                        2,
                        workoutType,
                        "none",
                        dateTime,
                        splitIntCount+1,
                        false,
                        restDistance,
                        0,
                        0,
                        0,
                        0,
                        0,
                        weightClass,
                        false,
                        true,
                        caloriesTotal,
                        strokeCount,
                        new HrData()
                ));

                pieceList.add(new Piece(
                        -1,
                        -1,
                        workoutType,
                        "none",
                        dateTime,
                        splitIntCount+2,
                        false,
                        0,
                        restTime * 0,
                        0,
                        0,
                        0,
                        0,
                        weightClass,
                        false,
                        true,
                        caloriesTotal,
                        strokeCount,
                        new HrData()
                ));

            }



            // For variable intervals, the overall split type is taken from index 1, the first work
            // piece after the summary, instead of the last parsed entry.
            if (VPM.isVariableIntervalWorkout(workoutType) && pieceList.size() >= 2) {
                splitIntType = pieceList.get(1).getSplitType();
            }

            // The local lookup uses the adjusted dateLong. If a type-100 workout already exists,
            // it is kept as it is. Any other existing workout is deleted together with its
            // strokes, metadata and graph data, then rewritten.
            db.open();
            List<Piece> list = db.getPieces(currentDateTime);
            if (list.size() > 0) {
                if (workoutType == 100) return false;
                deleteWorkout(currentDateTime);
            }

            int splitIntNum;
            switch (splitIntType) {
                // 90.5 s gives 905 tenths.
                case 0:  splitIntNum = (int)Math.round(splitIntTime * 10);  break;
                case 1: splitIntNum = splitIntDistance; break;
                case 6: splitIntNum = caloriesTotal; break;
                default: splitIntNum = 0; break;
            }



            // The workout name is built from the pieces and the split parameters. The loop below
            // may replace it with the locally stored name.
            String workoutName = ProcessLogDataPM5.getWorkoutName(pieceList, workoutType, splitIntCount, restTime, splitIntNum, splitIntType,"");


            int i = 0;
            // The list was read before the deletion above, so for each index that had a local
            // piece, the local workout type, split type, work flag and the name of local piece 0
            // win over the downloaded values.
            for (Piece piece : pieceList) {
                if (list.size() > i) {
                    piece.setWorkoutType(list.get(i).getWorkoutType());
                    piece.setSplitType(list.get(i).getSplitType());
                    piece.setWork(list.get(i).getWork());
                    workoutName = list.get(0).getWorkoutName();
                }
                piece.setWorkoutName(workoutName);
                piece.setDate(dateTime);
                piece.setDateLong(currentDateTime);
                piece.setConcept2WorkoutId(concept2WorkoutId);
                db.deletePieceByDateLong(currentDateTime, i);
                db.insertPiece(piece);
                i++;
            }
            // The list is emptied so that the next result starts clean. On a JSONException this
            // step is skipped, but getResults creates a new list for each result anyway.
            pieceList.clear();
        } catch (JSONException e) {
            Log.e(TAG, "exception in Sync2 during in getWorkoutSummary", e);
            return false;
        }
        return  true;
    }

    /**
     * This serves both whole results and single split entries. A missing heart_rate object leaves
     * all fields 0, and so does each missing key. If an exception occurs partway, the fields read
     * so far are kept and the rest stay 0.
     */
    private HrData getHeartRate(JSONObject r) {
        HrData hrData = new HrData();
        try {
            JSONObject heartRate = null;
            if (r.has("heart_rate")) heartRate = r.getJSONObject("heart_rate");
            if (heartRate != null) {
                hrData.hr_average = heartRate.has("average")? heartRate.getInt("average") : 0;
                hrData.hr_min = heartRate.has("min")? heartRate.getInt("min") : 0;
                hrData.hr_max = heartRate.has("max")? heartRate.getInt("max") : 0;
                hrData.hr_ending = heartRate.has("ending")? heartRate.getInt("ending") : 0;
                hrData.hr_recovery = heartRate.has("recovery")? heartRate.getInt("recovery") : 0;
                hrData.hr_rest = heartRate.has("rest")? heartRate.getInt("rest") : 0;
            }
        } catch (JSONException e) {
            Log.e(TAG, "exception in Sync2 for getHeartRate", e);
        }
        return hrData;
    }

    /**
     * For each entry, this converts the values from tenths, sets the shared split fields and
     * appends pieces according to the workout category. An entry that fails to parse is logged and
     * skipped, and the loop goes on.
     */
    private void getSplitInterval(JSONArray jsonArray) {
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject o = jsonArray.getJSONObject(i);
                splitIntDistance = o.getInt("distance");
                splitIntTime = o.getDouble("time") / 10.0;
                int strokerate, calories;

                // rest_time also arrives in tenths. For example, 600 becomes 60.0 s. A missing key
                // gives 0.
                restTime = o.has("rest_time") ? o.getDouble("rest_time") / 10.0 : 0;
                int restDistance = o.has("rest_distance") ? o.getInt("rest_distance") : 0;
                // An unlisted type name gives -1.
                splitIntType = getSplitIntType(o.getString("type"));
                strokerate = o.has("stroke_rate") ? o.getInt("stroke_rate") : 0;
                calories = o.has("calories_total") ? o.getInt("calories_total") : 0;
                HrData hrData = getHeartRate(o);
                // Split numbers are 1-based, which leaves number 0 for the summary.
                int currentSplitNum = i + 1;

                double pace = ProcessLogDataPM5.getPace(splitIntTime, splitIntDistance);

                double speed = 0;
                if (splitIntTime != 0) speed = splitIntDistance/splitIntTime;

                int watts = ProcessLogDataPM5.getWatts(pace);

                int cal = workoutType == 100 ? (int)(ProcessLogDataPM5.getCalories(pace) * (splitIntTime / 3600)) : ProcessLogDataPM5.getCalories(pace);

                if (VPM.isLogFixedDataRecordWorkout(workoutType)) {
                    // splits are stored as running totals
                    double time = splitIntTime;
                    int distance = splitIntDistance;
                    // Each stored value is the split's own value times its number, and only for
                    // the split's own kind. For example, 500 m distance splits store 1500 for
                    // split 3, and a time split of 120.4 s stores 240.8 for split 2.
                    if (splitIntType == 1) {
                        distance *= currentSplitNum;
                    } else if (splitIntType == 0) {
                        time *= currentSplitNum;
                    }
                    pieceList.add(new Piece(
                            -1,
                            splitIntType,
                            workoutType,
                            "empty",
                            "empty",
                            currentSplitNum,
                            true,
                            distance,
                            time,
                            pace,
                            watts,
                            cal,
                            strokerate,
                            "empty",
                            false,
                            true,
                            calories,
                            0,
                            hrData
                    ));
                }

                // Fixed-interval pieces keep each interval's own values and are numbered 1 to n.
                if (VPM.isFixedIntervalWorkout(workoutType)) {
                    pieceList.add(new Piece(
                            -1,
                            splitIntType,
                            workoutType,
                            "empty",
                            "empty",
                            currentSplitNum,
                            true,
                            splitIntDistance,
                            splitIntTime,
                            pace,
                            watts,
                            cal,
                            strokerate,
                            "empty",
                            false,
                            true,
                            calories,
                            0,
                            hrData
                    ));
                }

                // Each variable interval becomes a work piece numbered 2n-1 followed by a rest
                // piece numbered 2n with split type 3. For example, interval 2 gives pieces 3 and
                // 4. getJSONSplitInt and getJSONSummary depend on this pairing.
                if (VPM.isVariableIntervalWorkout(workoutType)) {
                    pieceList.add(new Piece(
                            -1,
                            splitIntType,
                            workoutType,
                            "empty",
                            "empty",
                            currentSplitNum * 2 - 1,
                            true,
                            splitIntDistance,
                            splitIntTime,
                            pace,
                            watts,
                            cal,
                            strokerate,
                            "X",
                            false,
                            true,
                            calories,
                            0,
                            hrData
                    ));

                    pieceList.add(new Piece(
                            -1,
                            3, //rest interval
                            workoutType,
                            "empty",
                            "empty",
                            currentSplitNum * 2,
                            false,
                            restDistance,
                            restTime,
                            0,
                            0,
                            0,
                            0,
                            "X",
                            false,
                            true,
                            calories,
                            0,
                            hrData
                    ));
                }

                // On-water pieces store speed in the pace position, the same as their summary.
                if (VPM.isOnTheWaterWorkout(workoutType)) {
                    pieceList.add(new Piece(
                            -1,
                            splitIntType,
                            workoutType,
                            "empty",
                            "empty",
                            currentSplitNum,
                            true,
                            splitIntDistance,
                            splitIntTime,
                            speed,
                            watts,
                            cal,
                            strokerate,
                            "X",
                            false,
                            true,
                            calories,
                            0,
                            hrData
                    ));
                }
            } catch (JSONException e) {
                Log.e(TAG, "exception in Sync2 for getSplitInterval", e);
            }
        }
    }


    /**
     * indexOf returns the first matching index or -1, so "empty" always maps to 0.
     */
    private int getWorkoutType(String workoutType) {
         return Arrays.asList(WORKOUT_TYPES).indexOf(workoutType);
    }

    private int getExerciseType(String exerciseType) {
        return Arrays.asList(EXERCISE_TYPES).indexOf(exerciseType);
    }

    private int getSplitIntType(String splitType) {
        return Arrays.asList(SPLIT_TYPES).indexOf(splitType);
    }


    /**
     * This uploads each row returned by getTotals that is not yet uploaded (or every row when
     * downloadAllWorkouts is set), unless it is marked for deletion. A positive server id means a
     * PATCH update, and a failed update falls back to a POST. A failure does not stop the loop.
     * The return value is "OK" only if no workout set an error; otherwise it is the most recent
     * error.
     */
    private String postResults() {
        String json;
        JSONObject response;

        JSONArray strokeArray;
        JSONObject metadata;

        String access_token = SavedState.getSavedString(this.access_token);

        db.open();
        List<Piece> workoutList = db.getTotals();
        String status = "OK";
        for (Piece p : workoutList) {
            // With downloadAllWorkouts set, workouts already uploaded are sent again; workouts
            // marked for deletion never are.
            if ((!p.getUploaded() || downloadAllWorkouts) && !p.isMarkedForDeletion()) {
                // This local list shadows the field, and index 0 is the summary piece. An empty
                // list throws inside the try and is reported through status.
                List<Piece> pieceList = db.getPieces(p.getDateLong());

                try {
                    JSONObject summary = getJSONSummary(pieceList);

                    JSONObject interval = getJSONSplitInt(pieceList);

                    if (interval != null) {
                        summary.put("workout", interval);
                    }

                    strokeArray = postStrokeData(pieceList.get(0).getDateLong());
                    if (strokeArray != null) {
                        // Stroke arrays of 6000 entries or more are left out, and the summary is
                        // still sent.
                        if (strokeArray.length() < 6000) summary.put("stroke_data", strokeArray);
                    }

                    metadata = postMetadata(pieceList.get(0).getDateLong());

                    if (metadata != null) summary.put("metadata", metadata);

                    json = summary.toString();

                    StringEntity se = new StringEntity(json, "UTF-8");

                    boolean update = false;
                    // Only a positive server id, as stored by updateWorkoutDatabase, selects the
                    // PATCH path, which matches the check in deleteWorkouts.
                    if (pieceList.get(0).getConcept2WorkoutId() > 0) update = true;
                    response =  null;
                    HttpURLConnection conn = null;
                    if (update) {
                        String url = "https://log.concept2.com/api/users/me/results/" + pieceList.get(0).getConcept2WorkoutId();

                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json"));
                        nameValuePairs.add(new BasicNameValuePair("Authorization", "Bearer " + access_token));

                        conn = Utils.httpPostDan("PATCH", url, nameValuePairs,  summary);
                        String result = Utils.getStringFromConn(conn);
                        JSONObject resultObject;
                        if (result != null) {
                            resultObject = new JSONObject(result);
                        } else {
                            resultObject = null;
                        }
                        response = resultObject;
                        // an error status on the update falls back to posting a new result
                        if (resultObject != null && resultObject.has("status_code")) {
                            String message = resultObject.getString("message");
                            resultObject.getString("status_code");
                            update = false;
                        }
                    }
                    if (!update) {
                        ArrayList<NameValuePair> nameValuePairs = new ArrayList<>();
                        nameValuePairs.add(new BasicNameValuePair("Content-Type", "application/json"));
                        nameValuePairs.add(new BasicNameValuePair("Authorization", "Bearer " + access_token));

                        conn = Utils.httpPostDan("POST", "https://log.concept2.com/api/users/me/results", nameValuePairs,  summary);

                        String uploadResult = Utils.getStringFromConn(conn);

                        JSONObject resultObject;
                        if (uploadResult != null) {
                            resultObject = new JSONObject(uploadResult);
                        } else {
                            resultObject = null;
                        }
                        response = resultObject;
                    }

                    // A 409 reply is not reported as an error. Any other status_code becomes the
                    // status, for example "422 message errors".
                    int code = -1;
                    if (response != null && response.has("status_code")) {
                        code = response.getInt("status_code");

                        if (code != 409) {
                            String message = response.getString("message");
                            String errorMessages =  response.optString("errors", "");
                            status = code + " " + message + " " + errorMessages;
                        }
                    }

                    // Runs whatever the reply held; the workout is counted as sent.
                    updateWorkoutDatabase(db, pieceList, response);
                    // conn is the last connection used, which is the POST when the update fell
                    // back to one.
                    saveUpdatedSynchronizationDate(conn);
                    numberOfWorkoutsSent++;
                    showToast("sending workout " + numberOfWorkoutsSent);
                } catch (Exception e) {
                    Log.e("log_tag", "Error in post results ", e);
                    status =  e.toString();
                }
            }
        }
        return status;
    }

    /**
     * A reply with no status_code passes through optInt's default of 409 and counts as success. A
     * 409 reply is also marked uploaded. If the reply has no data object, the exception raised
     * after marking is only logged.
     */
    private void updateWorkoutDatabase(DBAdapterPiece db, List<Piece> pieceList, JSONObject response) {
        try {
            // A failed upload (no reply, or an error other than 409) is not marked, so it is sent
            // again. Server values are stored only when the reply has data.
            if (response == null || response.optInt("status_code", 409) != 409) return;
            db.setPieceUploaded(pieceList.get(0).getDateLong());
            JSONObject r = response.getJSONObject("data");


            boolean ranked = false;
            if (r.has("ranked")) ranked = r.getBoolean("ranked");

            boolean verified = false;
            if (r.has("verified")) verified = r.getBoolean("verified");

            long concept2WorkoutId = 0;
            if (r.has("id")) concept2WorkoutId = r.getLong("id");

            long userId = 0;
            if (r.has("user_id")) userId = r.getLong("user_id");

            // Storing the server id makes the next upload of this workout use PATCH.
            db.setPieceServerValues(pieceList.get(0).getDateLong(), ranked, verified, concept2WorkoutId, userId);

        } catch (Exception e) {
            Log.e("log_tag", "Error in post results, processing response ", e);
        }

    }

    /**
     * This builds the result body from summary piece 0. An exception, such as an out-of-range
     * workout type index, is logged, and the body built so far is returned.
     */
    private JSONObject getJSONSummary(List<Piece> pieces) {
        String weight;

        if (pieces.get(0).getWeight().equals("H") || pieces.get(0).getWeight().equals("L"))  {
            weight = pieces.get(0).getWeight();
        } else {
            // A stored class other than "H" or "L" falls back to the app setting, where 0 gives
            // "H" and anything else gives "L".
            weight = (ErgData.weightClassSetting == 0 ? "H" : "L");
        }

        // "water" replaces the exercise type only when a non-null type was stored. A null or empty
        // type becomes "rower".
        String exerciseType = "rower";
        if (pieces.get(0).getExerciseType() != null) {
            exerciseType = pieces.get(0).getExerciseType();
            if (pieces.get(0).getWorkoutType() == 100) exerciseType = "water";
        }
        if (exerciseType.isEmpty()) exerciseType = "rower";

        JSONObject summary = new JSONObject();
        try {
            summary.accumulate("verified", "true");
            summary.accumulate("type", exerciseType);
            summary.accumulate("date", pieces.get(0).getDate());
            summary.accumulate("distance", pieces.get(0).getDistance());
            // Seconds are converted to tenths and truncated. For example, 420.56 s gives 4205.
            summary.accumulate("time", (int)(pieces.get(0).getTime() * 10));

            summary.accumulate("weight_class", weight);
            summary.accumulate("comments", pieces.get(0).getComments());
            // Type 100 is sent under the name at index 8 of WORKOUT_TYPES.
            if (pieces.get(0).getWorkoutType() != 100) {
                summary.accumulate("workout_type", WORKOUT_TYPES[pieces.get(0).getWorkoutType()]);
            } else {
                summary.accumulate("workout_type", WORKOUT_TYPES[8]);
            }


            summary.accumulate("stroke_rate", pieces.get(0).getStrokeRate());

            // Counts, calories and drag factor are sent only when positive.
            if (pieces.get(0).getStrokeCount() > 0) {
                summary.accumulate("stroke_count", pieces.get(0).getStrokeCount());
            }
            if (pieces.get(0).getCaloriesTotal() > 0) {
                summary.accumulate("calories_total", pieces.get(0).getCaloriesTotal());
            }

            if (pieces.get(0).getDragFactor() > 0) {
                summary.accumulate("drag_factor", pieces.get(0).getDragFactor());
            }

            // heart_rate is always present. It may be an empty object when every value is 0.
            JSONObject hrData = postHrData(pieces.get(0));
            summary.put("heart_rate", hrData);

            int wt = pieces.get(0).getWorkoutType();
            // Fixed intervals take the rest from the two trailing pieces. Variable intervals add
            // up every rest piece. For example, rests of 60 s and 90 s give a rest_time of 1500.0
            // tenths.
            if (VPM.isFixedIntervalWorkout(wt)) {
                summary.accumulate("rest_distance", pieces.get(pieces.size()-2).getDistance());
                summary.accumulate("rest_time", pieces.get(pieces.size()-1).getTime() * 10);
            } else if (VPM.isVariableIntervalWorkout(wt)) {
                int totalRestDistance = 0;
                double totalRestTime = 0;
                for (Piece piece : pieces) {
                    if (piece.getSplitType() == 3) {
                        totalRestDistance += piece.getDistance();
                        totalRestTime += piece.getTime();
                    }
                }
                summary.accumulate("rest_distance", totalRestDistance);
                summary.accumulate("rest_time", totalRestTime * 10);
            }

        } catch (Exception e) {
            Log.e("log_tag", "Error in make JSONSummary", e);
        }
        return summary;
    }

    /**
     * This converts pieces 1 to endAt into JSON objects. They go into "splits" for non-interval,
     * non-water workouts and into "intervals" otherwise, and both arrays are always included.
     * Workout types outside the listed categories give endAt 0, so both arrays stay empty.
     */
    private JSONObject getJSONSplitInt(List<Piece> pieces) {

        JSONArray splits = new JSONArray();
        JSONArray intervals = new JSONArray();
        JSONObject splitInt = new JSONObject();
        try {
            int size;
            int endAt;
            // Starting at 1 skips the summary piece at index 0.
            int start = 1;
            int wt =  pieces.get(0).getWorkoutType();
            if (VPM.isLogFixedDataRecordWorkout(wt)) {
                size = pieces.size();
                endAt = size - 1;
            } else if (VPM.isFixedIntervalWorkout(wt)) {
                // the last two pieces hold the rest distance and rest time
                endAt = pieces.size() - 3;
            } else if (!VPM.isVariableIntervalWorkout(wt) && !VPM.isOnTheWaterWorkout(wt)) {
                endAt = 0;
            } else {
                size = pieces.size();
                endAt = size - 1;
            }
            int lastDistance = 0;
            double lastTime = 0;

            for (int x=start; x<= endAt; x++) {
                Piece p = pieces.get(x);

                JSONObject intervalObj = new JSONObject();

                String intervalTypeString = SPLIT_TYPES[p.getSplitType()];
                int type = p.getSplitType();
                if (VPM.isLogFixedDataRecordWorkout(wt)) {
                    // stored values are running totals, send the per-split difference
                    intervalObj.accumulate("distance", type == 1 ? p.getDistance() - lastDistance : p.getDistance());
                    // Only the running-total type is differenced, so 240.7 s minus 120.3 s is sent
                    // as 1204.0 tenths. Other types send their own time in tenths.
                    intervalObj.accumulate("time", type == 0 ? (double)Math.round(( p.getTime() - lastTime) * 10.0) : (double)(int)(p.getTime() * 10.0));
                } else {
                    // Workouts without running totals send each piece's own distance and its time
                    // truncated to tenths.
                    intervalObj.accumulate("distance", p.getDistance());
                    intervalObj.accumulate("time", (int)(p.getTime() * 10));
                }
                // The previous values are updated after every piece, so each difference is taken
                // against the piece just before.
                lastDistance = p.getDistance();
                lastTime = p.getTime();
                intervalObj.accumulate("type", intervalTypeString);
                intervalObj.accumulate("stroke_rate", p.getStrokeRate());
                intervalObj.accumulate("calories_total", p.getCaloriesTotal());
                JSONObject hrData = postHrData(pieces.get(x));
                intervalObj.put("heart_rate", hrData);
                if (VPM.isFixedIntervalWorkout(wt)) {
                    // The rest time is read from the summary's name. A rest part of "1:30r" gives
                    // 90 s, sent as 900.0.
                    int restTime = getRestTime(pieces.get(0).getWorkoutName());
                    intervalObj.accumulate("rest_time", restTime * 10.0);
                }
                if (VPM.isVariableIntervalWorkout(wt)) {
                    // Variable intervals are stored as work/rest pairs. Each work piece takes its
                    // rest from the piece after it, and x++ skips that rest piece. A work piece
                    // must always be followed by its rest piece, or pieces.get(x+1) throws.
                    intervalObj.accumulate("rest_time", pieces.get(x+1).getTime() * 10);
                    intervalObj.accumulate("rest_distance", pieces.get(x+1).getDistance());
                    x++;
                }
                if (!VPM.isIntervalWorkout(wt) && !VPM.isOnTheWaterWorkout(wt)) {
                    splits.put(intervalObj);
                } else {
                    intervals.put(intervalObj);
                }
            }
            splitInt.put("splits", splits);
            splitInt.put("intervals", intervals);

        } catch (Exception e) {
            Log.e("log_tag", "Error in make JSONsplitint", e);
        }
        return splitInt;
    }

    private int getRestTime(String workoutName) {
        // rest is the part after "/", formatted as m:ssr
        String[] s = workoutName.split("/");
        String t = s[1];
        // Tracing the code: "1:30r" gives seconds "30" and minutes "1", so 90. "10:00r" gives 600.
        // "30r" is no longer than 4 characters, so it gives 30 s with 0 minutes. A name without
        // "/" throws when s[1] is read.
        int seconds = Integer.parseInt(t.substring(t.length()-3, t.length()-1));
        int minutes;
        if (t.length() > 4) {
            minutes = Integer.parseInt(t.substring(0, t.length()-4));
        } else {
            minutes = 0;
        }
        return minutes * 60 + seconds;
    }

    /**
     * Only non-zero values are added, so a piece with no heart-rate data gives an empty object.
     */
    private JSONObject postHrData(Piece piece) {
        JSONObject hrData = new JSONObject();
        try{
            if (piece.getHeartRate() != 0) hrData.accumulate("average", piece.getHeartRate());
            if (piece.getHr_min() != 0) hrData.accumulate("min", piece.getHr_min());
            if (piece.getHr_max() != 0) hrData.accumulate("max", piece.getHr_max());
            if (piece.getHr_ending() != 0) hrData.accumulate("ending", piece.getHr_ending());
            if (piece.getHr_recovery() != 0) hrData.accumulate("recovery", piece.getHr_recovery());
            if (piece.getHr_rest() != 0) hrData.accumulate("rest", piece.getHr_rest());
        } catch (JSONException e) {
            Log.e(TAG, "exception in postHrData", e);
        }
        return hrData;
    }

    /**
     * HttpURLConnection.getDate returns the Date header in milliseconds, or 0 when the header is
     * missing, which saves a time one second after the epoch. The saved value is then sent back as
     * updated_after by getResults.
     */
    private void saveUpdatedSynchronizationDate(HttpURLConnection conn) throws ParseException {
        Date date = new Date();

        long millis = conn.getDate();
        date.setTime(millis);

        // server's Date header plus one second
        date.setTime(date.getTime()+1000);

        // The format and the GMT zone match what getResults sends. For example, a header time of
        // 10:15:30 GMT is saved as the date followed by 10:15:31.
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        timestampFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        String d = timestampFormat.format(date);

        SavedState.getSavedString(updated_after);
        SavedState.setSavedString(updated_after, d);
    }

    /**
     * This builds the stroke array for one workout, with t, d and p in tenths. Stored stroke rows
     * are used when there are any, otherwise graph rows. It returns null when neither exists, and
     * postResults then leaves stroke_data out.
     */
    private JSONArray postStrokeData(long currentDateLong) {
        JSONArray strokeArray;
        strokeArray = new JSONArray();
        JSONObject stroke;
        db.open();

        List<StrokeData> strokeList = db.getStrokeData(currentDateLong);
        if (strokeList.size() != 0) {

            for (StrokeData sd: strokeList) {
                stroke = new JSONObject();
                try {
                    stroke.accumulate("t", (int)(sd.getTime() * 10.0));
                    // The stored distance is whole metres, so this always yields a multiple of 10.
                    stroke.accumulate("d", sd.getDistance() * 10);
                    stroke.accumulate("p", (int)(sd.getPace() * 10.0));
                    stroke.accumulate("spm", sd.getStrokeRate());
                    stroke.accumulate("hr", sd.getHeartRate());
                    strokeArray.put(stroke);
                } catch (JSONException e) {
                    Log.e(TAG, "exception in postStrokeData", e);
                }
            }
        } else {

            // without regular stroke data, convert the graph workout data into stroke data
            dbAdapterGraphWorkoutData.open();
            List<GraphWorkoutData> list = dbAdapterGraphWorkoutData.getGraphWorkoutData(currentDateLong);
            if (list.size() == 0) {
                return null;
            }

            long lastElapsedTime = 0;
            double lastDistance = 0;
            double currentPace;
            int lastPiece = 0;
            for (GraphWorkoutData gwd : list) {
                stroke = new JSONObject();
                int cPiece = gwd.getPieceNumber();
                // The first row of each new piece becomes the baseline, so every piece restarts at
                // t 0 and d 0. For example, after a baseline of 123 s and 510 m, a row at 125 s
                // and 520 m sends t 20 and d 100.
                if (lastPiece < cPiece) {
                    lastDistance = gwd.getDistance();
                    lastElapsedTime = gwd.getElapsedTime();
                }
                // Pace in tenths is derived from speed. For example, 5 m/s gives 500 / 5 × 10 =
                // 1000, which is 100.0 s per 500 m. A speed of 0 sends pace 0.
                currentPace = gwd.getSpeed() != 0 ? (500 / gwd.getSpeed()) * 10 : 0 ;
                try {
                    stroke.accumulate("t", (int)((gwd.getElapsedTime() - lastElapsedTime) * 10));
                    stroke.accumulate("d", (int)((gwd.getDistance() - lastDistance) * 10));
                    stroke.accumulate("p", (int)( currentPace));
                    stroke.accumulate("spm", (int)gwd.getStrokeRate());
                    stroke.accumulate("hr", gwd.getHeartRate());
                    strokeArray.put(stroke);
                } catch (JSONException e) {
                    Log.e(TAG, "exception in postStrokeData", e);
                }
                lastPiece = gwd.getPieceNumber();
            }
        }
        return strokeArray;
    }

    /**
     * Only the first metadata row is used. The connection marker is removed from the version
     * string and appended to "other" instead. For example, a version ending in "USB" is sent
     * without it, with "USB" added after getOther. A version with neither marker adds nothing. It
     * returns null when there are no rows, and postResults then leaves metadata out.
     */
    private JSONObject postMetadata(long currentSummaryDateLong) {
        JSONObject mainObject = new JSONObject();
        db.open();
        List<Metadata> list = db.getMetadata(currentSummaryDateLong);
        if (list.size() == 0) return null;
        String pmVersion = list.get(0).getPmVersion().replace("USB", "").replace("BTLE", "");
        String other = "BTLE";
        if (list.get(0).getPmVersion().contains("USB")) {
            other = "USB";
        } else if (list.get(0).getPmVersion().contains("BTLE")) {
            other = "BTLE";
        } else {
            other = "";
        }

        try {
            mainObject.accumulate("client_version", list.get(0).getClientVersion());
            mainObject.accumulate("pm_version", pmVersion);
            mainObject.accumulate("firmware_version", list.get(0).getFirmwareVersion());
            mainObject.accumulate("device", list.get(0).getDevice());
            mainObject.accumulate("device_os", list.get(0).getDeviceOS());
            mainObject.accumulate("device_os_version", list.get(0).getDeviceOSVersion());
            mainObject.accumulate("other", list.get(0).getOther() + other);
        } catch (JSONException e) {
            Log.e(TAG, "exception in postMetadata", e);
        }
        return mainObject;
    }

    /**
     * Every local record with this dateLong is removed through both adapters, and each adapter is
     * opened before use.
     */
    private void deleteWorkout(long workoutDate) {
        db.open();
        db.deleteWorkoutByDateLong(workoutDate);
        db.deleteStrokeDataByDateLong(workoutDate);
        db.deleteMetadataByDateLong(workoutDate);
        dbAdapterGraphWorkoutData.open();
        dbAdapterGraphWorkoutData.deleteGraphDataByDateLong(workoutDate);
    }

    /**
     * This returns true only when an active network exists and reports itself connected. A null
     * context throws here.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * This is an inner class, so an instance needs an enclosing Sync2. getHeartRate fills it, with
     * each value 0 when it is absent, and postHrData skips zero values when sending.
     */
    public class HrData {
        public int hr_average;
        public int hr_ending;
        public int hr_max;
        public int hr_min;
        public int hr_recovery;
        public int hr_rest;
    }
}
