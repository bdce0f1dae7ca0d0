/*
 * Gson model of a calibration reply. Content holds a list of sensors, and each sensor holds one
 * Calibration with three floats. For example,
 * {"Content":{"Sensors":[{"Calibration":{"X":1.0,"Y":2.0,"Z":3.0}}]}} gives one sensor with x 1.0,
 * y 2.0 and z 3.0. The toString methods nest one inside another for logging.
 */
package com.elnoro.mds.sampleapp.example_app_using_mds_api.atomic;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CalibrationModel {

    /**
     * Gson fills these fields from the keys Content, Sensors, Calibration, X, Y and Z.
     */
    @SerializedName("Content")
    private final Content mContent;

    public CalibrationModel(Content content) {
        mContent = content;
    }

    public Content getContent() {
        return mContent;
    }

    @Override
    public String toString() {
        // Printing the example above gives
        // CalibrationModel{mContent=Content{mCalibrationSensorModels=[CalibrationSensorModel{mCalibration=Calibration{x=1.0,
        // y=2.0, z=3.0}}]}}; the list adds the brackets.
        return "CalibrationModel{" +
                "mContent=" + mContent +
                '}';
    }

    public class Content {

        /**
         * One element for each object in the reply's Sensors array, in array order.
         */
        @SerializedName("Sensors")
        private final List<CalibrationSensorModel> mCalibrationSensorModels;

        public Content(List<CalibrationSensorModel> calibrationSensorModels) {
            mCalibrationSensorModels = calibrationSensorModels;
        }

        public List<CalibrationSensorModel> getCalibrationSensorModels() {
            return mCalibrationSensorModels;
        }

        @Override
        public String toString() {
            return "Content{" +
                    "mCalibrationSensorModels=" + mCalibrationSensorModels +
                    '}';
        }
    }

    public class CalibrationSensorModel {

        @SerializedName("Calibration")
        private final Calibration mCalibration;

        public CalibrationSensorModel(Calibration calibration) {
            mCalibration = calibration;
        }

        /**
         * Despite its name, returns this sensor's Calibration values.
         */
        public Calibration getCalibrationSensorModel() {
            return mCalibration;
        }

        @Override
        public String toString() {
            return "CalibrationSensorModel{" +
                    "mCalibration=" + mCalibration +
                    '}';
        }
    }

    public class Calibration {

        @SerializedName("X")
        private final float x;

        @SerializedName("Y")
        private final float y;

        @SerializedName("Z")
        private final float z;

        public Calibration(float x, float y, float z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        public float getZ() {
            return z;
        }

        @Override
        public String toString() {
            // Float concatenation always prints a decimal point, so a whole value of 2 shows as
            // 2.0.
            return "Calibration{" +
                    "x=" + x +
                    ", y=" + y +
                    ", z=" + z +
                    '}';
        }
    }
}
