package com.peltanor.net;

/**
 * Request bodies of the public REST API (AutomaticRestApi).
 */
public class Requests {

    /**
     * Body of tagTrip: the name of the tag to put on the trip.
     */
    public static class TripTag {
        public String tag;

        public TripTag(String tagName) {
            this.tag = tagName;
        }
    }
}
