/*
 * Fetches details of one ad for a partner. DetailRequest sends the partner id and ad code, and
 * DetailTask posts them to an endpoint under the base URL. It returns the "sylerio_out" object as
 * a DetailResult carrying type, quantity, ad info and a date range.
 */
package com.sylerio.ops.operation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class DetailOperation extends RestOperation {
    public DetailOperation(OpsClient context, DialogManager dialogManager, OpsClient.Callback callback,
                           int requestId, DetailRequest request) {
        super(context, dialogManager, callback, requestId, request);
    }

    @Override RequestTask createTask() {
        return new DetailTask();
    }

    @Override protected String getUrl() {
        return context.baseUrl + ApiCodec.decompress(Base64Util.decode("eJwLLE0tqgzNC0gsys7MS/cvSC1KLMnMz/MK9vcDAJdBCpE=", 0));
    }

    private class DetailTask extends RequestTask {
        @Override protected IntegerResult doRequest(String... params) {
            DetailResponse response = (DetailResponse) post(this, DetailResponse.class);
            if (response != null) {
                DetailResponse.DetailResult result = response.output;
                // The reply has no mapped "d" field, so the ad code sent in the request is copied
                // onto the result; the cast holds because the constructor only accepts a
                // DetailRequest.
                result.description = ((DetailRequest.DetailRequestBody) request.input).description;
                return result;
            }
            return null;
        }
    }

    public static class DetailRequest extends RequestEnvelope {
        public DetailRequest(String partnerId, String adCode) {
            DetailRequestBody body = new DetailRequestBody();
            body.partnerId = partnerId;
            // The ad code is sent as the "d" field, named description in the body.
            body.description = adCode;
            this.input = body;
        }

        /**
         * Serializes as p, d, then the inherited ah field.
         */
        @JsonPropertyOrder({ "p", "d", "ah" })
        public static class DetailRequestBody extends HashedRequest {
            @JsonProperty("p")
            public String partnerId;

            @JsonProperty("d")
            public String description;
        }
    }

    public static class DetailResponse {
        @JsonProperty("sylerio_out")
        public DetailResult output;

        public static class DetailResult extends IntegerResult {
            @JsonProperty("t")
            public int type;

            /**
             * Type and quantity are plain ints, so a missing field reads as 0.
             */
            @JsonProperty("q")
            public int quantity;

            @JsonProperty("ad")
            public String adInfo;

            /**
             * Start and end dates stay unparsed strings.
             */
            @JsonProperty("d1")
            public String startDate;

            @JsonProperty("d2")
            public String endDate;

            /** Copied from the request's "d" value. */
            @JsonIgnore
            public String description;
        }
    }
}
