/*
 * Fetches the tariffs for a partner, description and user. TariffTask reads the reply as raw text
 * so it can parse it twice: Jackson maps the fixed "rot" and "res" status objects, and when both
 * codes are non-negative, org.json walks the numbered tariff keys under "avtar" into a list.
 * handleResult then turns a negative status code into an error report and otherwise passes the
 * result to the callback.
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

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.http.converter.StringHttpMessageConverter;

/**
 * OPS operation for retrieving tariffs.
 */
public class TariffOperation extends RestOperation {
    public TariffOperation(OpsClient context, DialogManager dialogManager, OpsClient.Callback callback,
                           int requestId, TariffRequest request) {
        super(context, dialogManager, callback, requestId, request);
    }

    @Override RequestTask createTask() {
        return new TariffTask();
    }

    @Override protected String getUrl() {
        return context.baseUrl + ApiCodec.decompress(Base64Util.decode("eJwLLE0tqgxILMrOzEsPLkksKS32Cvb3AwBl4wih", 0));
    }

    private class TariffTask extends RequestTask {
        @Override protected boolean handleResult(IntegerResult value) {
            // Without a result or a callback, the base handling applies unchanged.
            if (value == null || callback == null) {
                return super.handleResult(value);
            }

            TariffResponse.TariffResult result_ = (TariffResponse.TariffResult) value;
            // The rotation status is checked before the result status, so if both are negative
            // only the rotation code is reported; each error branch hides the dialog before
            // reporting.
            if (result_.rotation != null && result_.rotation.code < 0) {
                hideDialog();
                reportError(result_.rotation.code);
                return false;
            }

            if (result_.result != null && result_.result.code < 0) {
                hideDialog();
                reportError(result_.result.code);
                return false;
            }

            // On success the callback runs before the dialog is hidden.
            callback.onSuccess(value);
            hideDialog();

            return true;
        }

        @Override
        protected IntegerResult doRequest(String... params) throws IOException, JSONException {
            // Fetched as a String through StringHttpMessageConverter so the same body can feed
            // both Jackson and JSONTokener.
            String body = (String) postWithConverter(this, String.class, new StringHttpMessageConverter());

            // Cancellation is checked after each slow step, so a cancelled task stops early and
            // returns null.
            if (isCancelled()) {
                return null;
            }

            TariffResponse response = context.objectMapper.readValue(body, TariffResponse.class);
            if (isCancelled()) {
                return null;
            }

            // Tariffs are extracted only when both status objects are present with codes of zero
            // or more. Otherwise tariffs stays null and the output is returned as parsed, leaving
            // negative codes for handleResult to report.
            if (response != null && response.output != null && response.output.rotation != null &&
                    response.output.rotation.code >= 0 && response.output.result != null &&
                    response.output.result.code >= 0) {
                JSONObject json = (JSONObject) new JSONTokener(body).nextValue();
                if (isCancelled()) {
                    return null;
                }

                // A missing "avtar" object makes getJSONObject throw JSONException, which
                // propagates out of doRequest.
                JSONObject tariffs = json
                        .getJSONObject("sylerio_out")
                        .getJSONObject("avtar");

                response.output.tariffs = new ArrayList<>();

                // Tariffs are numbered from 1 up to the first missing index.
                for (int index = 1; index > 0; ) {
                    // Example: keys tarid1 and tarid2 present and tarid3 absent give two tariffs,
                    // and setting index to -1 ends the loop. Once tarid<n> exists, tarad<n>,
                    // tardesc<n> and tarrfd<n> must too, or a JSONException is thrown.
                    if (tariffs.has("tarid" + index)) {
                        TariffResponse.TariffResult.Tariff tariff = new TariffResponse.TariffResult.Tariff();
                        tariff.id = tariffs.getInt("tarid" + index);
                        tariff.adFlag = tariffs.getInt("tarad" + index);
                        tariff.description = tariffs.getString("tardesc" + index);
                        // Only a value of exactly 1 counts as refundable.
                        tariff.refundable = tariffs.getInt("tarrfd" + index) == 1;
                        response.output.tariffs.add(tariff);
                        index++;
                    } else {
                        index = -1;
                    }
                }
            }

            return response != null ? response.output : null;
        }
    }

    public static class TariffResponse {
        @JsonProperty("sylerio_out")
        public TariffResult output;

        @JsonIgnoreProperties(ignoreUnknown = true)
        public static class TariffResult extends IntegerResult {
            /**
             * Not read from JSON; filled by TariffTask from the "avtar" keys.
             */
            @JsonIgnore
            public ArrayList<Tariff> tariffs;

            @JsonProperty("rot")
            public TariffStatus rotation;

            @JsonProperty("res")
            public TariffStatus result;

            /**
             * Plain holder built by hand, so it carries no Jackson annotations.
             */
            public static class Tariff {
                public int id;

                public int adFlag;

                public String description;

                public boolean refundable;
            }

            public static class TariffStatus {
                /**
                 * Static codes that are not part of the JSON. Several share a value
                 * (STATUS_AVAILABLE, STATUS_ACTIVE, TYPE_PRIMARY and MODE_DEFAULT are all 1), so
                 * the field compared against decides the meaning.
                 */
                @JsonIgnore
                public static final int STATUS_AVAILABLE = 1;

                @JsonIgnore
                public static final int STATUS_SOLD_OUT = 2;

                @JsonIgnore
                public static final int STATUS_ACTIVE = 1;

                @JsonIgnore
                public static final int ERROR_NOT_FOUND = -2;

                @JsonIgnore
                public static final int ERROR_EXPIRED = -3;

                @JsonIgnore
                public static final int TYPE_PRIMARY = 1;

                @JsonIgnore
                public static final int TYPE_SECONDARY = 2;

                @JsonIgnore
                public static final int MODE_DEFAULT = 1;

                @JsonIgnore
                public static final int MODE_NONE = 0;

                /**
                 * Boxed so a missing "r" reads as null instead of 0.
                 */
                @JsonProperty("r")
                public Integer code;

                @JsonProperty("id")
                public String resourceId;

                @JsonProperty("g")
                public String group;

                @JsonProperty("re")
                public String reason;

                @JsonProperty("rfd")
                public int refundFlag;

                @JsonProperty("sta")
                public int status;

                @JsonProperty("ex")
                public int expiry;

                @JsonProperty("ad")
                public String adInfo;

                @JsonProperty("o")
                public int order;

                @JsonProperty("di")
                public String distance;

                @JsonProperty("df")
                public String validFrom;

                @JsonProperty("aq")
                public Integer answerQuantity;

                @JsonProperty("at")
                public Integer answerType;

                /**
                 * Set from the "lt" and "ln" strings through the setters below.
                 */
                public Double latitude;

                public Double longitude;

                @JsonProperty("lt")
                public void setLat(String value) {
                    latitude = parseCoordinate(value);
                }

                @JsonProperty("ln")
                public void setLon(String value) {
                    longitude = parseCoordinate(value);
                }

                private static Double parseCoordinate(String value) {
                    // Blank or null gives null. A comma is read as the decimal point, so "52,37"
                    // becomes 52.37; any other non-numeric text throws NumberFormatException.
                    return ((value == null) || (value.trim().length() == 0)) ? null : Double.parseDouble(value.replaceAll(",", "."));
                }
            }
        }
    }

    public static class TariffRequest extends RequestEnvelope {
        public TariffRequest(String partnerId, String description, String userId) {
            TariffRequestBody body = new TariffRequestBody();
            body.partnerId = partnerId;
            // A null description is sent as an empty string, while a null user id is sent as null.
            body.description = description != null ? description : "";
            body.userId = userId != null ? userId : null;
            this.input = body;
        }

        /**
         * Serializes as p, d, mui, then the inherited ah field.
         */
        @JsonPropertyOrder({ "p", "d", "mui", "ah" })
        public static class TariffRequestBody extends HashedRequest {
            @JsonProperty("p")
            public String partnerId;

            @JsonProperty("d")
            public String description;

            @JsonProperty("mui")
            public String userId;
        }
    }
}
