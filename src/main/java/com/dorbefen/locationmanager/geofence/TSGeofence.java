/*
 * Holds an immutable circular geofence made through the nested Builder. Setters record raw values,
 * and build checks them before handing them to the private constructor. Extras arrive as JSON text
 * and are parsed once in build, so a geofence holds either a parsed JSONObject or null. Failures
 * surface as the nested checked Exception, which shadows java.lang.Exception inside this class.
 */
package com.dorbefen.locationmanager.geofence;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A circular region, the transitions it notifies of and its extras, made through {@link Builder}.
 */
public class TSGeofence {
    /** Thrown by {@link Builder#build()} for a geofence that can't be made. */
    public static class Exception extends java.lang.Exception {
        public Exception(String message) {
            super(message);
        }
    }

    private final String identifier;
    private final float radius;
    private final double latitude;
    private final double longitude;
    private final boolean notifyOnEntry;
    private final boolean notifyOnExit;
    private final boolean notifyOnDwell;
    private final int loiteringDelay;
    private final JSONObject extras;

    /**
     * The parsed extras come in separately because the builder holds only their text.
     */
    private TSGeofence(Builder builder, JSONObject extras) {
        this.identifier = builder.identifier;
        this.radius = builder.radius;
        this.latitude = builder.latitude;
        this.longitude = builder.longitude;
        this.notifyOnEntry = builder.notifyOnEntry;
        this.notifyOnExit = builder.notifyOnExit;
        this.notifyOnDwell = builder.notifyOnDwell;
        this.loiteringDelay = builder.loiteringDelay;
        this.extras = extras;
    }

    public String getIdentifier() { return identifier; }
    public float getRadius() { return radius; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public boolean getNotifyOnEntry() { return notifyOnEntry; }
    public boolean getNotifyOnExit() { return notifyOnExit; }
    public boolean getNotifyOnDwell() { return notifyOnDwell; }
    public int getLoiteringDelay() { return loiteringDelay; }

    /** The extras as a JSON object, or null when there are none. */
    public JSONObject getExtras() { return extras; }

    /**
     * Setters return the builder for chaining. Unset fields keep Java defaults of null, zero and
     * false. build may be called more than once, and each call reparses the extras and returns a
     * new geofence.
     */
    public static class Builder {
        private String identifier;
        private float radius;
        private double latitude;
        private double longitude;
        private boolean notifyOnEntry;
        private boolean notifyOnExit;
        private boolean notifyOnDwell;
        private int loiteringDelay;
        private String extras;

        public Builder setIdentifier(String identifier) { this.identifier = identifier; return this; }
        public Builder setRadius(float radius) { this.radius = radius; return this; }
        public Builder setLatitude(double latitude) { this.latitude = latitude; return this; }
        public Builder setLongitude(double longitude) { this.longitude = longitude; return this; }
        public Builder setNotifyOnEntry(boolean notifyOnEntry) { this.notifyOnEntry = notifyOnEntry; return this; }
        public Builder setNotifyOnExit(boolean notifyOnExit) { this.notifyOnExit = notifyOnExit; return this; }
        public Builder setNotifyOnDwell(boolean notifyOnDwell) { this.notifyOnDwell = notifyOnDwell; return this; }
        public Builder setLoiteringDelay(int loiteringDelay) { this.loiteringDelay = loiteringDelay; return this; }

        /** The extras as JSON text, as stored in the extras column, or null for none. */
        public Builder setExtras(String extras) { this.extras = extras; return this; }

        /**
         * The throws clause names the nested TSGeofence.Exception, not java.lang.Exception.
         */
        public TSGeofence build() throws Exception {
            // Only the identifier is checked. Radius, coordinates and loitering delay may be zero
            // or negative and still build.
            if (identifier == null || identifier.isEmpty()) {
                throw new Exception("A geofence needs an identifier");
            }
            JSONObject json = null;
            // Null extras skip parsing, and getExtras then returns null. Text that is not a JSON
            // object makes the JSONObject constructor throw. This covers a cut-off object and an
            // array such as "[1, 2]". That error is rethrown with the identifier and the parser's
            // message.
            if (extras != null) {
                try {
                    json = new JSONObject(extras);
                } catch (JSONException e) {
                    throw new Exception("Geofence " + identifier + ": extras are not a JSON object: " + e.getMessage());
                }
            }
            return new TSGeofence(this, json);
        }
    }
}
