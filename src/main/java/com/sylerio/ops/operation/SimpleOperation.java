/*
 * Posts any caller-supplied Payload as the request input to a fixed endpoint under the base URL
 * and returns the parsed result, so the payload alone decides the body.
 */
package com.sylerio.ops.operation;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

public class SimpleOperation extends RestOperation {

  public SimpleOperation(OpsClient client, DialogManager dialogManager, OpsClient.Callback callback, int event, SimpleRequest request) {
    super(client, dialogManager, callback, event, request);
  }

  @Override
  protected String getUrl() {
    return context.baseUrl + ApiCodec.inflate(Base64Util.decode("eJwLSk3PLC5JLQotTi3yCvb3AwA12AYf", 0));
  }

  @Override
  RequestTask createTask() {
    return new ResultParser();
  }

  private class ResultParser extends RequestTask {
    @Override
    protected IntegerResult doRequest(final String... params) {
      // A null from post is returned as null.
      final Object result = post(this, Integer.class);
      return result != null ? (IntegerResult)result : null;
    }
  }

  public static class SimpleRequest extends RequestEnvelope {
    /**
     * The payload is stored as given, with no fields added or checked here.
     */
    public SimpleRequest(Payload payload) {
      this.input = payload;
    }
  }
}
