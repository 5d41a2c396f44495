package com.sylerio.ops.operation;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;
import com.sylerio.ops.operation.ReceiptQueryOperation.ReceiptOutput;
import com.sylerio.ops.operation.UserProfileOperation.UserProfile;
import com.sylerio.ops.util.ApiCodec;
import com.sylerio.ops.util.Base64Util;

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
      userProfile.userId = context.mobileUserId;
      final Object userProfileOutput = post(this, ReceiptOutput.class);
      return userProfileOutput != null ? ((ReceiptOutput) userProfileOutput).output : null;
    }
  }

  public static class ReceiptRequest extends RequestEnvelope {
    public ReceiptRequest(UserProfile userProfile) {
      this.input = userProfile;
    }
  }
}
