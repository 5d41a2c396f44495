/*
 * Starts a payment for a mobile user. A PaymentRequest carrying the user id, amount and client id
 * is posted to an endpoint under the base URL, and the reply's sylerio_out object is returned as a
 * PaymentInfo. RestOperation calls getUrl and createTask, and ResultParser performs the post and
 * unwraps the reply.
 */
package com.sylerio.ops.operation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class PaymentOperation extends RestOperation {

  public PaymentOperation(OpsClient client, DialogManager dialogManager, OpsClient.Callback callback, int event, PaymentRequest request) {
    super(client, dialogManager, callback, event, request);
  }

  @Override
  protected String getUrl() {
    return context.baseUrl + ApiCodec.inflate(Base64Util.decode("eJwLSk3OSCxKTw0tTi1yLkpNySzxCvb3AwBiCAhW", 0));
  }

  @Override
  RequestTask createTask() {
    return new ResultParser();
  }

  private class ResultParser extends RequestTask {
    @Override
    protected IntegerResult doRequest(final String... params) {
      // A null from post is returned as null; otherwise the inner out field is returned, which is
      // null when the reply lacked sylerio_out.
      final Object paymentOutput = post(this, PaymentOutput.class);
      return paymentOutput != null ? ((PaymentOutput) paymentOutput).out : null;
    }
  }

  public static class PaymentOutput {
    @JsonProperty("sylerio_out")
    public PaymentInfo out;

    /**
     * Holds the payment details as strings exactly as received; no dates or amounts are parsed
     * here.
     */
    public static class PaymentInfo extends IntegerResult {
      @JsonProperty("si")
      public String sessionId;
      @JsonProperty("mu")
      public String mobileUser;
      @JsonProperty("tt")
      public String ticketType;
      @JsonProperty("ti")
      public String ticket;
      @JsonProperty("pd")
      public String paymentDate;
      @JsonProperty("te")
      public String timeEnd;
      @JsonProperty("or")
      public String origin;
      @JsonProperty("mc")
      public String merchantCode;
      @JsonProperty("sv")
      public String serviceVersion;
    }
  }

  public static class PaymentRequest extends RequestEnvelope {
    /**
     * amount is kept as the caller's string and sent unchanged; os is not set here and keeps its
     * default.
     */
    public PaymentRequest(String mobileUserId, String amount, String clientId) {
      final PaymentRequestData data = new PaymentRequestData();
      data.mobileUserId = mobileUserId;
      data.amount = amount;
      data.clientId = clientId;
      this.input = data;
    }

    @JsonPropertyOrder({"mui", "am", "cid", "os", "ah"})
    public static class PaymentRequestData extends HashedRequest {
      @JsonProperty("mui")
      public String mobileUserId;
      @JsonProperty("am")
      public String amount;
      @JsonProperty("cid")
      public String clientId;
      // Every request built from this class sends os as 1 unless the field is changed afterwards.
      @JsonProperty("os")
      public Integer osType = 1;
    }
  }
}
