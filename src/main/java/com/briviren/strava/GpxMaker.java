/*
 * Builds a GPX track for each selected rowing workout from stored graph samples and uploads it to
 * Strava. generateGPX checks login, the selection and the network, and opens the shared database
 * adapters. For each workout id it then calls createGPX to start the file with its header,
 * writeGpxBody to add trackpoints, and closeGpx to finish the document before uploading. The same
 * file, writer and stream fields are reused for every workout, so these three calls must run in
 * that order each time. Results come back as a message string, and problems inside the loop are
 * also shown as toasts.
 */
package com.briviren.strava;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.briviren.boatcoach.MainActivity;
import com.briviren.boatcoach.R;
import com.briviren.data.DBAdapterGraphWorkoutData;
import com.briviren.data.DBAdapterPiece;
import com.briviren.data.GraphWorkoutData;
import com.briviren.strava.model.Strava;
import com.briviren.sync.Sync2;
import com.briviren.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

public class GpxMaker {

    private DBAdapterGraphWorkoutData dbGraphData;
    private DBAdapterPiece dbAdapterPiece;
    List<Long> listOfWorkoutsToSend;
    File gpxFile;
    FileOutputStream gpxOut;
    OutputStreamWriter gpxWriter;
    Context context;
    Strava strava;
    /**
     * Counts uploads made by this instance, incremented after each uploadGPX call and reported in
     * the final message.
     */
    int numberOfWorkoutsSent;
    Activity activity;

    public GpxMaker(Activity activity, Context context,List<Long> listOfWorkoutsToSend) {
        this.context = context;
        this.listOfWorkoutsToSend=listOfWorkoutsToSend;
        this.activity=activity;
    }

  public  String generateGPX() {

        // A null result means no saved Strava login, so the method returns before touching the
        // database or the file.
        strava =StravaUtil.loadStrava(context);

        if(strava == null){
            return context.getString(R.string.strava_please_log_in);
        }
        // Checked before the network so that an empty selection is reported even when offline.
        if(listOfWorkoutsToSend.size()==0) {
            return context.getString(R.string.no_workout_selected);
        }
        if(!Sync2.isNetworkAvailable(context)){
            return Sync2.noNetworkConnection;

        }
      String accessToken = strava.getAccessToken();
        dbGraphData = MainActivity.dbGraphData;
        dbGraphData.open();
        dbAdapterPiece = MainActivity.dbErg;
        dbAdapterPiece.open();

        // One fixed file in app-private storage holds every workout in turn, so each workout's GPX
        // overwrites the previous one.
        gpxFile = new File(context.getFilesDir() + "/last_strava_upload.gpx");


        try {

            // A workout without enough GPS points is skipped and the loop continues. A failure to
            // create or close the file stops the loop, so workouts already uploaded stay counted
            // but no summary is returned.
            for (long workoutId : listOfWorkoutsToSend) {
                if (createGPX()) {
                    if(!writeGpxBody(workoutId)){
                        gpxWriter.close();
                        continue;
                    }
                    if(!closeGpx()){
                        return "not able to close GPX file";
                    }
                    readFile(gpxFile);

                    // The first piece stored for the workout supplies the activity name and
                    // description sent with the upload.
                    String workoutName= dbAdapterPiece.getPieces(workoutId).get(0).getWorkoutName();
                    String comments= dbAdapterPiece.getPieces(workoutId).get(0).getComments();
                    StravaUtil.uploadGPX(gpxFile, accessToken, null, workoutName, comments);
                    numberOfWorkoutsSent++;
                } else {
                    return "Unable to create GPX file";
                }
            }
        } catch (IOException e1) {

            // Any IOException from creating, writing, reading or uploading ends the whole batch
            // with this message.
            return"unable to create GPX file for Strava "+e1;

        }

        return String.format("Sent %d workouts to Strava",numberOfWorkoutsSent);
    }

    public boolean createGPX() throws IOException {
        if(gpxFile == null){
            return false;
        }
        // Deleting first means each workout starts with an empty file and only its own header.
        gpxFile.delete();
        gpxOut = new FileOutputStream(gpxFile);
        gpxWriter= new OutputStreamWriter(gpxOut);

        // write header of GPX file here...
        SharedPreferences settings = context.getSharedPreferences("RowingSettings", Context.MODE_PRIVATE);
        String name=settings.getString("name","");
        String club=settings.getString("club","");

        // The header declares the gpxtpx namespace that writeGpxBody uses for the heart rate and
        // cadence elements.
        gpxWriter.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?> <gpx version=\"1.1\" creator=\"BoatCoach\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.garmin.com/xmlschemas/GpxExtensions/v3 http://www.garmin.com/xmlschemas/GpxExtensionsv3.xsd http://www.garmin.com/xmlschemas/TrackPointExtension/v1 http://www.garmin.com/xmlschemas/TrackPointExtensionv1.xsd\" xmlns=\"http://www.topografix.com/GPX/1/1\" xmlns:gpxtpx=\"http://www.garmin.com/xmlschemas/TrackPointExtension/v1\" xmlns:gpxx=\"http://www.garmin.com/xmlschemas/GpxExtensions/v3\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n");
        // The metadata time is when the file is generated, while each trackpoint carries its own
        // GPS time.
        String timestamp1=Utils.XSDDateTime(new Date().getTime());
        gpxWriter.append("<metadata><link href=\"www.boatcoachapp.com\"><text>BoatCoach</text></link><category>Rowing</category><time>"+timestamp1+"</time></metadata>\n");
        // The track name joins the stored rower name and club. When both settings are unset it is
        // just two spaces.
        gpxWriter.append("<trk><name>"+escapeXml(name)+" "+escapeXml(club)+" </name><type>ROWING</type><trkseg>\n");

        return true;
    }

    // escape user-entered text so it cannot break the GPX markup
    private static String escapeXml(String text) {
        // Ampersands are replaced first; otherwise the "&" in the "&lt;" and "&gt;" produced here
        // would be escaped again into "&amp;lt;".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    public boolean writeGpxBody( Long workoutId) throws IOException {
        List<GraphWorkoutData> listgraphData = dbGraphData.getGraphWorkoutData(workoutId);
        int counter = 0;
        for (GraphWorkoutData currentGraphData : listgraphData) {
            // Only longitude and the GPS timestamp are tested for zero. A point missing either
            // would have no usable position or time, so it is dropped and not counted.
            if((currentGraphData.getLon()==0)||(currentGraphData.getGpsTimeStamp()==0)){
                continue;
            }

            long dateMillisec = currentGraphData.getGpsTimeStamp();
            String timestamp = Utils.XSDDateTime(dateMillisec);
            // Power goes in a plain extensions element next to the gpxtpx block, not inside it.
            gpxWriter.append("<trkpt lon=\"" + (currentGraphData.getLon()) + "\" lat=\"" + (currentGraphData.getLat()) + "\"><time>" + timestamp + "</time>" +
                    "<extensions><power>"+currentGraphData.getPower() +"</power> <gpxtpx:TrackPointExtension>");
            // Heart rate is written only when positive, so samples without a reading leave out the
            // hr element.
            if(currentGraphData.getHeartRate()>0){
                gpxWriter.append("<gpxtpx:hr>"+Math.round(currentGraphData.getHeartRate())+"</gpxtpx:hr>");
            }
            // Cadence is the stroke rate rounded to a whole number; for example, 27.6 becomes 28.
            gpxWriter.append("<gpxtpx:cad>"+(int)Math.round(currentGraphData.getStrokeRate())+ "</gpxtpx:cad></gpxtpx:TrackPointExtension></extensions></trkpt>\n");
            counter++;
        }




            // Zero or one usable point makes no track. Returning false makes the caller close the
            // file and skip this workout without uploading, and the next createGPX deletes and
            // reopens the file.
            if(counter <=1){
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, context.getString(R.string.encountered_a_workout_with_no_gpx_data), Toast.LENGTH_LONG).show();
                    }
                });
                return false;
            }

        return true;
    }

    public boolean closeGpx() {


        try {
            // Closes the elements opened by createGPX. The writer is closed before the stream so
            // buffered text is flushed to the file.
            gpxWriter.append("</trkseg></trk></gpx>");
            gpxWriter.close();
            gpxOut.close();
        } catch (IOException e) {
            // The toast is posted through runOnUiThread so it shows on the UI thread whichever
            // thread calls this method.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, context.getString(R.string.unable_to_close_raw_data_file)+e, Toast.LENGTH_LONG).show();
                }
            });
            e.printStackTrace();
            return false;
        }
        return true;
    }



    /**
     * Reads the whole file into one string. An empty file makes Scanner.next throw
     * NoSuchElementException.
     */
    public static String readFile(File file) throws IOException {

        Scanner s = new Scanner(file);
        //The \\A characters mean that we want to match the beginning of the input (in this case matching the beginning of the file's contents)
        String contents = s.useDelimiter("\\A").next();
        s.close();
        return contents;

    }

}
