/*
 * Gson target for one ADC notification: the JSON object's Body holds a single Timestamp and an
 * ArrayADC list, and each list entry carries four float readings named Mtb1, Heel, Shin and Calf.
 * Values are read only through getters, and toString nests the Body and each entry for logging.
 */
package com.elnoro.mds.sampleapp.example_app_using_mds_api.atomic;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AdcModel {

    /**
     * The SerializedName values must match the JSON keys exactly, including case; a key that is
     * absent leaves the field at its default, which is null here.
     */
    @SerializedName("Body")
    private final Body mBody;

    public AdcModel(Body body) {
        mBody = body;
    }

    public Body getBody() {
        return mBody;
    }

    @Override
    public String toString() {
        return "AdcModel{" +
                "mBody=" + mBody +
                '}';
    }

    public class Body {

        @SerializedName("Timestamp")
        private final long timestamp;

        /**
         * One timestamp covers every entry in this list, so the entries of one notification carry
         * no time of their own.
         */
        @SerializedName("ArrayADC")
        private final List<AdcSingleModel> mAdcSingleModels;

        public Body(long timestamp, List<AdcSingleModel> adcSingleModels) {
            this.timestamp = timestamp;
            mAdcSingleModels = adcSingleModels;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public List<AdcSingleModel> getAdcSingleModels() {
            return mAdcSingleModels;
        }

        @Override
        public String toString() {
            return "Body{" +
                    "timestamp=" + timestamp +
                    ", mAdcSingleModels=" + mAdcSingleModels +
                    '}';
        }
    }

    /**
     * Non-static inner class, so its public constructor needs an enclosing AdcModel instance when
     * built by hand.
     */
    public class AdcSingleModel {

        @SerializedName("Mtb1")
        private final float mtb1;

        @SerializedName("Heel")
        private final float heel;

        @SerializedName("Shin")
        private final float shin;

        @SerializedName("Calf")
        private final float calf;

        public AdcSingleModel(float mtb1, float heel, float shin, float calf) {
            this.mtb1 = mtb1;
            this.heel = heel;
            this.shin = shin;
            this.calf = calf;
        }

        public float getMtb1() {
            return mtb1;
        }

        public float getHeel() {
            return heel;
        }

        public float getShin() {
            return shin;
        }

        public float getCalf() {
            return calf;
        }

        @Override
        public String toString() {
            return "AdcSingleModel{" +
                    "mtb1=" + mtb1 +
                    ", heel=" + heel +
                    ", shin=" + shin +
                    ", calf=" + calf +
                    '}';
        }
    }
}
