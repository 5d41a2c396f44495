/*
 * Posts an ad request, built from partner, description, goods and ad code values, and reads back a
 * result holding two question/time/date sets plus ad details. The constructor passes the request
 * to the RestOperation base, and createTask supplies the AdTask that performs the post. doRequest
 * returns null when the post yields nothing or the reply lacks "sylerio_out". Otherwise it copies
 * the request's description into the result before returning it.
 */
package com.sylerio.ops.operation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class AdOperation extends RestOperation {
    public AdOperation(OpsClient context, DialogManager dialogManager, OpsClient.Callback callback,
                       int requestId, AdRequest request) {
        super(context, dialogManager, callback, requestId, request);
    }

    @Override RequestTask createTask() {
        return new AdTask();
    }

    @Override protected String getUrl() {
        // The path is kept encoded and is Base64-decoded with flag 0, then decompressed, on every
        // call. It is appended straight onto baseUrl with no separator added.
        return context.baseUrl + ApiCodec.decompress(Base64Util.decode("eJwLLE0tqgxILMrOzEv3L0gtSizJzM/zCvb3AwCCvwnO", 0));
    }

    private class AdTask extends RequestTask {
        @Override protected IntegerResult doRequest(String... params) {
            AdResponse response = (AdResponse) post(this, AdResponse.class);
            if (response != null && response.output != null) {
                AdResponse.AdResult result = response.output;
                // The cast relies on request.input being an AdRequestBody, as the AdRequest
                // constructor sets it.
                result.requestDate = ((AdRequest.AdRequestBody) request.input).description;
                return result;
            }
            return null;
        }
    }

    public static class AdRequest extends RequestEnvelope {
        public AdRequest(String partnerId, String description, String goodsId, String adCode) {
            AdRequestBody body = new AdRequestBody();
            body.partnerId = partnerId;
            // A null description or ad code becomes an empty string, so "d" and "adc" are always
            // strings. A null partnerId or goodsId is kept as null.
            body.description = description != null ? description : "";
            body.goodsId = goodsId;
            body.adCode = adCode != null ? adCode : "";
            this.input = body;
        }

        /**
         * The key order is fixed, including "ah", which no field here declares, so each
         * serialization lists keys in the same order.
         */
        @JsonPropertyOrder({ "p", "d", "g", "adc", "ah" })
        public static class AdRequestBody extends HashedRequest {
            @JsonProperty("p")
            public String partnerId;

            @JsonProperty("d")
            public String description;

            @JsonProperty("g")
            public String goodsId;

            @JsonProperty("adc")
            public String adCode;
        }
    }

    public static class AdResponse {
        @JsonProperty("sylerio_out")
        public AdResult output;

        public static class AdResult extends IntegerResult {
            @JsonIgnore
            public static final int TYPE_FIRST = 1;

            @JsonIgnore
            public static final int TYPE_SECOND = 2;

            @JsonProperty("t1")
            public String time1;

            @JsonProperty("q1")
            public String question1;

            @JsonProperty("d1")
            public String date1;

            @JsonProperty("t2")
            public String time2;

            @JsonProperty("q2")
            public String question2;

            @JsonProperty("d2")
            public String date2;

            @JsonProperty("ad")
            public String adId;

            /**
             * Being a primitive int, order stays 0 when "o" is missing from the reply.
             */
            @JsonProperty("o")
            public int order;

            @JsonProperty("di")
            public String distance;

            @JsonProperty("aq")
            public String answerQuantity;

            @JsonProperty("at")
            public String answerType;

            /** Copied from the request's "d" value. */
            @JsonIgnore
            public String requestDate;
        }
    }
}
