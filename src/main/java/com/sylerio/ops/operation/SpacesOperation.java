/*
 * Requests spaces around a position. SpacesRequest sends a user id, a minute limit and
 * coordinates, and SpacesTask posts them to an asset-URL endpoint. The reply becomes a
 * SpacesResult holding a server time and a list of spaces, each with a zone, coordinates and its
 * own time.
 */
package com.sylerio.ops.operation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

import java.io.Serializable;
import java.util.Date;

/**
 * OPS operation for retrieving free spaces.
 */
public class SpacesOperation extends RestOperation {
    public SpacesOperation(OpsClient context, DialogManager dialogManager, OpsClient.Callback callback,
                           int requestId, SpacesRequest request) {
        super(context, dialogManager, callback, requestId, request);
    }

    @Override RequestTask createTask() {
        return new SpacesTask();
    }

    @Override protected String getUrl() {
        return context.assetUrl + ApiCodec.decompress(Base64Util.decode("eJwLLE0tqnQrSk0NLkhMTi32Cvb3AwBKggcy", 0));
    }

    private class SpacesTask extends RequestTask {
        @Override protected IntegerResult doRequest(String... params) {
            SpacesResponse response = (SpacesResponse) post(this, SpacesResponse.class);
            return response != null ? response.output : null;
        }
    }

    public static class SpacesResponse {
        @JsonProperty("sylerio_out")
        public SpacesResult output;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class SpacesResult extends IntegerResult {
            @JsonProperty("t")
            public String time;

            /**
             * Parses the server time on each call; a missing time gives null.
             */
            public Date getTime() {
                return time != null ? ApiCodec.parseDate(time) : null;
            }

            @JsonProperty("spaces")
            public SpaceList spaces;

            public static class SpaceList implements Serializable {
                /**
                 * The array sits under "spc" inside "spaces".
                 */
                @JsonProperty("spc")
                public Space[] items;
            }

            public static class Space implements Serializable {
                @JsonProperty("zo")
                public String zone;

                /**
                 * Coordinates arrive and stay as strings.
                 */
                @JsonProperty("lt")
                public String latitude;

                @JsonProperty("ln")
                public String longitude;

                @JsonProperty("spc_t")
                public String spaceTime;

                @JsonProperty("spcid")
                public String spaceId;

                /**
                 * Age of this space in whole minutes, rounded up, measured against the reply's
                 * server time rather than the device clock. Example: server 10:05:30 and space
                 * 10:03:00 give 150000 ms, so 2.5, so 3; a space 30 s after server time gives
                 * ceil(-0.5), which casts to 0. Returns -1 if either time is missing.
                 */
                public int minutesSince(SpacesResult result) {
                    Date now = result.getTime();
                    Date ts = getSpaceTime();
                    if (now == null || ts == null) {
                        return -1;
                    }
                    return (int) Math.ceil((now.getTime() - ts.getTime()) / 60000.0);
                }

                public Date getSpaceTime() {
                    return spaceTime != null ? ApiCodec.parseDate(spaceTime) : null;
                }
            }
        }
    }

    public static class SpacesRequest extends RequestEnvelope {
        public SpacesRequest(String userId, Integer minMinutes, Double lat, Double lng) {
            SpacesRequestBody body = new SpacesRequestBody();
            body.userId = userId;
            // A null minute limit is kept as null in the body.
            body.minutes = minMinutes;
            // Missing coordinates are sent as empty strings, not omitted; present ones use
            // Double.toString, so 51.5 becomes "51.5".
            body.latitude = lat != null ? Double.toString(lat) : "";
            body.longitude = lng != null ? Double.toString(lng) : "";
            this.input = body;
        }

        /**
         * Pins the order mui, min, lt, ln, ah, which differs from the field declaration order
         * below.
         */
        @JsonPropertyOrder({ "mui", "min", "lt", "ln", "ah" })
        public static class SpacesRequestBody extends HashedRequest {
            @JsonProperty("mui")
            public String userId;

            @JsonProperty("lt")
            public String latitude;

            @JsonProperty("ln")
            public String longitude;

            @JsonProperty("min")
            public Integer minutes;
        }
    }
}
