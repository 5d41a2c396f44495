/*
 * Posts an email and password to an endpoint under the client's base URL and returns the parsed
 * result. RestOperation drives the call: it asks getUrl for the address and createTask for the
 * task whose doRequest posts the EmailRequest envelope.
 */
package com.sylerio.ops.operation;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class EmailOperation extends RestOperation {

  public EmailOperation(OpsClient client, DialogManager dialogManager, OpsClient.Callback callback, int event, EmailRequest request) {
    super(client, dialogManager, callback, event, request);
  }

  @Override
  protected String getUrl() {
    return context.baseUrl + ApiCodec.inflate(Base64Util.decode("eJwLSk3OL0stCkgsLi7PL0rxCvb3AwBL4gdk", 0));
  }

  @Override
  RequestTask createTask() {
    return new ResultParser();
  }

  private class ResultParser extends RequestTask {
    @Override
    protected IntegerResult doRequest(String... params) {
      // post returns either null or an object, and a null result is passed back to the caller as
      // null.
      final Object result = post(this, Integer.class);
      return result != null ? (IntegerResult)result : null;
    }
  }

  public static class EmailRequest extends RequestEnvelope {
    public EmailRequest(String email, String password) {
      final EmailRequestData data = new EmailRequestData();
      data.email = email;
      data.password = password;
      this.input = data;
    }

    /**
     * Keys are written in the order em, p, ah; ah is not a field of this class.
     */
    @JsonPropertyOrder({"em", "p", "ah"})
    public static class EmailRequestData extends HashedRequest {
      @JsonProperty("em")
      public String email;
      @JsonProperty("p")
      public String password;
    }
  }
}
