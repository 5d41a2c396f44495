/*
 * Asks the server for a report of a user's operations over a time range, to be sent to an email
 * address in a given format. ReportRequest converts both Time values to compact strings and packs
 * everything into ReportRequestData. ResultParser then posts it to the URL from getUrl.
 */
package com.sylerio.ops.operation;

import android.text.format.Time;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class ReportOperation extends RestOperation {

  public ReportOperation(OpsClient client, DialogManager dialogManager, OpsClient.Callback callback, int event, ReportRequest request) {
    super(client, dialogManager, callback, event, request);
  }

  @Override
  protected String getUrl() {
    return context.baseUrl + ApiCodec.inflate(Base64Util.decode("eJwLLE0tqgwtTi0KSi3ILyrxCvb3AwBMogds", 0));
  }

  @Override
  RequestTask createTask() {
    return new ResultParser();
  }

  private class ResultParser extends RequestTask {
    @Override
    protected IntegerResult doRequest(final String... params) {
      final Object result = post(this, Integer.class);
      return result != null ? (IntegerResult)result : null;
    }
  }

  public static class ReportRequest extends RequestEnvelope {
    public ReportRequest(String mobileUserId, Time dateFrom, Time dateTo, String[] operationTypes, String email, String format) {
      final ReportRequestData data = new ReportRequestData();
      data.mobileUserId = mobileUserId;
      // The pattern writes hours, minutes, seconds, day, month and two-digit year, each as two
      // digits, giving a twelve-digit string with the time before the date. A null Time throws
      // NullPointerException here.
      data.dateFrom = dateFrom.format("%H%M%S%d%m%y");
      data.dateTo = dateTo.format("%H%M%S%d%m%y");
      data.tickets = new ReportRequestData.TicketList();
      // The array is stored by reference and not copied, so later changes by the caller show up in
      // the request.
      data.tickets.operationTypes = operationTypes;
      data.email = email;
      data.format = format;
      this.input = data;
    }

    /**
     * Keys are written as mui, d1, d2, ots, mail, rfmt, then ah, which is not a field of this
     * class.
     */
    @JsonPropertyOrder({"mui", "d1", "d2", "ots", "mail", "rfmt", "ah"})
    public static class ReportRequestData extends HashedRequest {
      @JsonProperty("mui")
      public String mobileUserId;
      @JsonProperty("d1")
      public String dateFrom;
      @JsonProperty("d2")
      public String dateTo;
      @JsonProperty("ots")
      public TicketList tickets;
      @JsonProperty("mail")
      public String email;
      @JsonProperty("rfmt")
      public String format;

      @JsonPropertyOrder({"ot"})
      public static class TicketList {
        @JsonProperty("ot")
        public String[] operationTypes;
      }
    }
  }
}
