/*
 * Holds one recorded session in memory as a list of Data rows, one per sample of time, distance,
 * speed, position, heart rate, stroke, piece, effort, GPS time and power. It also holds workout
 * fields that any holder of the object can read and set. initializeData must run before addData,
 * because list starts as null.
 */
package com.briviren.boatcoach;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

//GlobalState implements a singleton that has data persist between activities
public class GlobalState extends Application {

    // class representing one row of data
    public class Data {
        public long elapsedTime;
        public double distance;
        public double speed; //GPS/S
        public double lat; //GPS Latitude
        public double lon; //GPS Longitude
        public int heartRate;
        public double strokeRate;
        public int strokeCount; // count of strokes
        public int pieceNumber; //what interval piece is it in
        public int effort; //special to capture an effort level
        public long gpsTimeStamp;
        public int power; //depends if on water, or power through ergometer

        /**
         * Arguments come in the same order as the fields, and addData passes them through
         * unchanged.
         */
        public Data(long ET, double D, double S, double la, double lo,
                    int HR, double SR, int C, int piece, int ef, long time, int p) {
            elapsedTime = ET;
            distance = D;
            speed = S;
            lat = la;
            lon = lo;
            heartRate = HR;
            strokeRate = SR;
            strokeCount = C;
            pieceNumber = piece;
            effort = ef;
            gpsTimeStamp = time;
            power = p;
        }

        @Override
        public String toString() {
            // gpsTimeStamp and power do not appear in this text.
            return "Data{" +
                    "elapsedTime=" + elapsedTime +
                    ", distance=" + distance +
                    ", pieceNumber=" + pieceNumber +
                    ", speed=" + speed +
                    ", lat=" + lat +
                    ", lon=" + lon +
                    ", heartRate=" + heartRate +
                    ", strokeRate=" + strokeRate +
                    ", strokeCount=" + strokeCount +
                    ", effort=" + effort +
                    '}';
        }
    }

    public List<Data> list;
    public int distance;
    public boolean ergActive;
    public List<Interval> intervalList;
    public double stroke500MPace;
    public boolean workoutSelected = false;
    public int workoutNumberSelected = -11111111;
    public String workoutDate;
    public GlobalState() {
    }

    public void initializeData() {

        // Replaces the list with a new empty one, so calling this again drops every row collected
        // so far.
        this.list = new ArrayList<>();

    }

    public void addData(long elapsedTime, double distance, double speed, double lat, double lon,
                        int heartRate, double strokeRate, int strokeCount, int pieceNumber, int effort, long gpsTimeStamp, int power) {
        // Rows are appended in call order; nothing here sorts or checks them.
        list.add(new Data(elapsedTime, distance, speed, lat, lon, heartRate, strokeRate, strokeCount, pieceNumber, effort, gpsTimeStamp, power));
    }

    public List<Data> getList() {
        // Returns the list itself, not a copy, so changes made by the caller show up here too.
        return list;
    }
}
