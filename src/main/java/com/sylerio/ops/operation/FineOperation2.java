/*
 * Requests a list of fines or tickets for a mobile user and maps the reply onto entities that can
 * be bound to views. A FineRequest wraps FineRequestData, which is written in a fixed key order
 * and posted by ResultParser to the URL from getUrl. The reply is read as FineOutput, and only its
 * sylerio_out member is returned: a FineResult holding a FineList of FineEntity items. Each
 * FineEntity keeps its date strings raw and offers getters that reformat them for display.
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
import com.mobandme.ada.CEntity;
import com.mobandme.ada.annotations.SDatabinding;

import java.text.SimpleDateFormat;

public class FineOperation2 extends RestOperation {

  public FineOperation2(
      OpsClient client,
      DialogManager dialogManager,
      OpsClient.Callback callback,
      int event,
      FineRequest request) {
    super(client, dialogManager, callback, event, request);
  }

  @Override
  protected String getUrl() {
    return context.baseUrl + ApiCodec.inflate(Base64Util.decode("eJwLLE0tqgwtTi3yL0gtSizJzM8r9gr29wMAb+YJFA==", 0));
  }

  @Override
  RequestTask createTask() {
    return new ResultParser();
  }

  private class ResultParser extends RequestTask {
    @Override
    protected IntegerResult doRequest(final String... params) {
      // A null from post gives null; otherwise the inner out object is returned, which is itself
      // null if the reply had no sylerio_out key.
      final Object fineOutput = post(this, FineOutput.class);
      return fineOutput != null ? ((FineOutput) fineOutput).out : null;
    }
  }

  public static class FineOutput {
    @JsonProperty("sylerio_out")
    public FineResult out;

    /**
     * Unknown keys in this object are skipped instead of failing the parse; FineOutput and
     * FineList carry no such annotation.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FineResult extends IntegerResult {
      @JsonProperty("lst")
      public FineList list;

      public static class FineList {
        @JsonProperty("o")
        public FineEntity[] items;
      }

      /**
       * Extends CEntity so that fields marked SDatabinding can be paired with the view ids named
       * in their annotation; fields without it, such as ot, pp, fs and bns, are filled from JSON
       * only.
       */
      @JsonIgnoreProperties(ignoreUnknown = true)
      public static class FineEntity extends CEntity {
        @JsonIgnore
        public static final String KIND_1 = "1";
        @JsonIgnore
        public static final String KIND_2 = "2";
        @JsonIgnore
        public static final String KIND_3 = "3";
        @JsonIgnore
        public static final String KIND_4 = "4";
        @JsonIgnore
        public static final String KIND_5 = "5";
        @JsonIgnore
        public static final String KIND_1_ALT = "1";
        @JsonIgnore
        public static final String KIND_2_ALT = "2";

        @JsonProperty("ot")
        public String operationType;
        @JsonProperty("pl")
        @SDatabinding(ViewIdString = "plate")
        public String plate;
        @JsonProperty("sd")
        @SDatabinding(ViewIdString = "parking_date_start")
        public String parkingStartDate;
        @JsonProperty("ed")
        @SDatabinding(ViewIdString = "parking_date_end")
        public String parkingEndDate;
        @JsonProperty("pp")
        public String paymentPoint;
        @JsonProperty("fd")
        @SDatabinding(ViewIdString = "fine_payment_date")
        public String finePaymentDate;
        @JsonProperty("pa")
        @SDatabinding(ViewIdString = "payment_amount")
        public String paymentAmount;
        @JsonProperty("pm")
        @SDatabinding(ViewIdString = "payment_method")
        public String paymentMethod;
        @JsonProperty("fn")
        @SDatabinding(ViewIdString = "fine_number")
        public String fineNumber;
        @JsonProperty("fpd")
        @SDatabinding(ViewIdString = "fine_processing_date")
        public String fineProcessingDate;
        @JsonProperty("fs")
        public String fineState;
        @JsonProperty("zo")
        @SDatabinding(ViewIdString = "zone")
        public String zone;
        @JsonProperty("rd")
        @SDatabinding(ViewIdString = "recharge_date")
        public String rechargeDate;
        @JsonProperty("on")
        @SDatabinding(ViewIdString = "operation_number")
        public String operationNumber;
        @JsonProperty("bns")
        public String bonusCode;

        /**
         * One formatter is shared by every entity and every getter below, and it writes two-digit
         * day, month and year, a space, then 24-hour hour and minute.
         */
        final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yy HH:mm");

        /**
         * Each date getter parses the raw string with ApiCodec.parseDate and returns an empty
         * string when that gives null. Otherwise it parses the string a second time and formats
         * the result with dateFormat.
         */
        public String getFinePaymentDate() {
          return ApiCodec.parseDate(finePaymentDate) != null ? dateFormat.format(ApiCodec.parseDate(finePaymentDate)) : "";
        }

        public String getFineProcessingDate() {
          return ApiCodec.parseDate(fineProcessingDate) != null ? dateFormat.format(ApiCodec.parseDate(fineProcessingDate)) : "";
        }

        public String getParkingEndDate() {
          return ApiCodec.parseDate(parkingEndDate) != null ? dateFormat.format(ApiCodec.parseDate(parkingEndDate)) : "";
        }

        public String getParkingStartDate() {
          return ApiCodec.parseDate(parkingStartDate) != null ? dateFormat.format(ApiCodec.parseDate(parkingStartDate)) : "";
        }

        public String getRechargeDate() {
          return ApiCodec.parseDate(rechargeDate) != null ? dateFormat.format(ApiCodec.parseDate(rechargeDate)) : "";
        }
      }
    }


  }

  public static class FineRequest extends RequestEnvelope {
    /**
     * operationType is sent as its decimal text in the d field, so 2 becomes "2". operationNumbers
     * is stored unchanged under ots.ot.
     */
    public FineRequest(String mobileUserId, int operationType, String[] operationNumbers) {
      final FineRequestData data = new FineRequestData();
      data.mobileUserId = mobileUserId;
      data.date = Integer.toString(operationType);
      data.tickets = new FineRequestData.TicketList();
      data.tickets.operationTypes = operationNumbers;
      this.input = data;
    }

    /**
     * Keys are written in the order mui, d, ots, ah; ah is not a field of this class.
     */
    @JsonPropertyOrder({"mui", "d", "ots", "ah"})
    public static class FineRequestData extends HashedRequest {
      @JsonProperty("mui")
      public String mobileUserId;
      @JsonProperty("d")
      public String date;
      @JsonProperty("ots")
      public TicketList tickets;

      @JsonPropertyOrder({"ot"})
      public static class TicketList {
        @JsonProperty("ot")
        public String[] operationTypes;
      }
    }
  }
}
