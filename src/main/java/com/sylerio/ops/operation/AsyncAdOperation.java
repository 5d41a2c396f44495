/*
 * Base for ad operations that run their request on an AsyncTask. start() creates a
 * BackgroundAdTask, whose doRequest posts the request and maps the JSON reply found under
 * "sylerio_out" onto BackgroundAdResult with its list of stops. Subclasses supply only the URL.
 */
package com.sylerio.ops.operation;

import android.os.AsyncTask;
import android.os.Build;

import com.fasterxml.jackson.annotation.JsonProperty;

import com.sylerio.android.dialog.DialogManager;
import com.sylerio.ops.OpsClient;

import java.io.Serializable;

public abstract class AsyncAdOperation extends AdOperation {
    AsyncAdOperation(OpsClient context, DialogManager dialogManager, OpsClient.Callback callback,
                     int requestId, AdRequest request) {
        super(context, dialogManager, callback, requestId, request);
    }

    @Override public void start() {
        task = new BackgroundAdTask();
        // From Honeycomb on, execute() runs tasks one at a time on a shared serial executor, so
        // the thread pool is named explicitly to let this request run alongside others; older
        // versions fall back to execute().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ((BackgroundAdTask) task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ((BackgroundAdTask) task).execute();
        }
    }

    private class BackgroundAdTask extends RequestTask {
        @Override protected IntegerResult doRequest(String... params) {
            BackgroundAdResponse response = (BackgroundAdResponse) post(this, BackgroundAdResponse.class);
            // A null response yields a null result instead of being dereferenced.
            return response != null ? response.output : null;
        }
    }

    public static class BackgroundAdResponse {
        @JsonProperty("sylerio_out")
        public BackgroundAdResult output;

        public static class BackgroundAdResult extends AdResponse.AdResult {
            @JsonProperty("lst")
            public AdStopList list;

            public static class AdStopList implements Serializable {
                @JsonProperty("st")
                public AdStop[] stops;
            }

            public static class AdStop implements Serializable {
                @JsonProperty("d")
                public String description;

                @JsonProperty("t")
                public int type;

                @JsonProperty("q")
                public int quantity;
            }
        }
    }
}
