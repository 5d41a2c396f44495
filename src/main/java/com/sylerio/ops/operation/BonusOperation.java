/*
 * Fetches the current user's bonuses. BonusRequest wraps the user id in a hashed body, and
 * createTask supplies BonusTask, which posts it to an endpoint under the asset URL and unwraps the
 * "sylerio_out" object into BonusResult. The result carries a server time, a bonus code and a list
 * of Bonus entries whose fields are all kept as raw strings, with string constants for comparing
 * their values.
 */
package com.sylerio.ops.operation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

import java.io.Serializable;

/**
 * OPS operation for getting current user's bonuses.
 */
public class BonusOperation extends RestOperation {
    public BonusOperation(OpsClient context, DialogManager dialogManager, OpsClient.Callback callback,
                          int requestId, BonusRequest request) {
        super(context, dialogManager, callback, requestId, request);
    }

    @Override RequestTask createTask() {
        // Returns a new task on each call, so each run gets its own task instance.
        return new BonusTask();
    }

    @Override protected String getUrl() {
        // Built from the asset URL, not the base URL; the encoded suffix is decoded and
        // decompressed on each call.
        return context.assetUrl + ApiCodec.decompress(Base64Util.decode("eJwLLE0tqgwtTi1yys8rLfYK9vcDAER7Bvc=", 0));
    }

    private class BonusTask extends RequestTask {
        @Override protected IntegerResult doRequest(String... params) {
            BonusResponse response = (BonusResponse) post(this, BonusResponse.class);
            // Returns the inner output rather than the wrapper, and null when no response was
            // parsed.
            return response != null ? response.output : null;
        }
    }

    public static class BonusRequest extends RequestEnvelope {
        /**
         * The user id becomes the "mui" field of the body stored in input; the inherited "ah"
         * field is not set here.
         */
        public BonusRequest(String userId) {
            BonusRequestBody body = new BonusRequestBody();
            body.userId = userId;
            this.input = body;
        }

        /**
         * Fixes the JSON field order to mui, then the inherited ah field, instead of leaving it to
         * Jackson's default ordering.
         */
        @JsonPropertyOrder({ "mui", "ah" })
        public static class BonusRequestBody extends HashedRequest {
            @JsonProperty("mui")
            public String userId;
        }
    }

    public static class BonusResponse {
        @JsonProperty("sylerio_out")
        public BonusResult output;

        /**
         * Unknown fields in the reply are skipped instead of failing deserialization, so extra
         * server fields do not break parsing.
         */
        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class BonusResult extends IntegerResult {
            @JsonProperty("t")
            public String time;

            @JsonProperty("c_bns")
            public String bonusCode;

            /**
             * Wrapped in BonusList because the reply nests the array under "bonus" inside
             * "bonuslist".
             */
            @JsonProperty("bonuslist")
            public BonusList bonusList;

            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class BonusList implements Serializable {
                @JsonProperty("bonus")
                public Bonus[] bonuses;
            }

            @JsonIgnoreProperties(ignoreUnknown = true)
            public static class Bonus implements Serializable {
                /**
                 * Every field is a String, including times, flags and amounts, so callers must
                 * parse them themselves.
                 */
                @JsonProperty("pnr_n")
                public String partnerName;

                @JsonProperty("pnr_tp")
                public String partnerTelephone;

                @JsonProperty("pnr_lnk")
                public String partnerLink;

                @JsonProperty("pnr_id")
                public String partnerId;

                @JsonProperty("bns_t")
                public String bonusTime;

                @JsonProperty("srv_id")
                public String serviceId;

                @JsonProperty("srv_type")
                public String serviceType;

                @JsonProperty("srv_n")
                public String serviceName;

                @JsonProperty("srv_d")
                public String serviceDescription;

                @JsonProperty("srv_ico")
                public String serviceIcon;

                @JsonProperty("on")
                public String active;

                @JsonProperty("exp_t")
                public String expireTime;

                @JsonProperty("csm")
                public String consumption;

                @JsonProperty("csm_t")
                public String consumptionTime;

                @JsonProperty("pa")
                public String paymentAmount;

                @JsonProperty("code")
                public String code;

                @JsonProperty("code_type")
                public String codeType;

                /**
                 * Static String constants kept out of JSON, meant to be compared with equals
                 * against the string fields; CODE_* and STATE_* reuse the same values "0" and "1"
                 * under separate names.
                 */
                @JsonIgnore public static final String TYPE_FOUR = "4";

                @JsonIgnore public static final String TYPE_FIVE = "5";

                @JsonIgnore public static final String TYPE_SIX = "6";

                @JsonIgnore public static final String TYPE_SEVEN = "7";

                @JsonIgnore public static final String TYPE_EIGHT = "8";

                @JsonIgnore public static final String TYPE_TEN = "10";

                @JsonIgnore public static final String TYPE_ELEVEN = "11";

                @JsonIgnore public static final String TYPE_FOURTEEN = "14";

                @JsonIgnore public static final String CODE_ZERO = "0";

                @JsonIgnore public static final String CODE_ONE = "1";

                @JsonIgnore public static final String STATE_ZERO = "0";

                @JsonIgnore public static final String STATE_ONE = "1";

                @JsonIgnore public static final String STATE_TWO = "2";
            }
        }
    }
}
