/*
 * Posts a UserProfile for the current mobile user to an endpoint under the base URL. It returns
 * the output of the reply, which is read with PasswordOperation's PasswordResponse type. It also
 * reports the property name r to RestOperation through getIgnoredProperties.
 */
package com.sylerio.ops.operation;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.PasswordOperation.PasswordResponse;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

import model.user.UserProfile;

public class ReceiptOperation extends RestOperation {

  public ReceiptOperation(OpsClient client, DialogManager dialogManager, OpsClient.Callback callback, int event, ReceiptRequest request) {
    super(client, dialogManager, callback, event, request);
  }

  @Override
  protected String[] getIgnoredProperties() {
    return new String[] {"r"};
  }

  @Override
  protected String getUrl() {
    return context.baseUrl + ApiCodec.inflate(Base64Util.decode("eJwLLUhJLEkNLU4t8gr29wMAKMYFPQ==", 0));
  }

  @Override
  RequestTask createTask() {
    return new ResultParser();
  }

  private class ResultParser extends RequestTask {
    @Override
    protected IntegerResult doRequest(final String... params) {
      // The request is sent on behalf of the current mobile user
      final UserProfile userProfile = (UserProfile)request.input;
      // This overwrites userId on the caller's own UserProfile object, so the change stays visible
      // after the call.
      userProfile.userId = context.mobileUserId;
      final Object userProfileOutput = post(this, PasswordResponse.class);
      // A null from post is returned as null; otherwise the response's output field is handed
      // back.
      return userProfileOutput != null ? ((PasswordResponse) userProfileOutput).output : null;
    }
  }

  public static class ReceiptRequest extends RequestEnvelope {
    public ReceiptRequest(UserProfile userProfile) {
      this.input = userProfile;
    }
  }
}
