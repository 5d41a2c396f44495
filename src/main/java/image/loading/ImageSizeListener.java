/*
 * Callback that receives an image URL's view and sampled dimensions.
 */
package image.loading;

import android.view.View;

public interface ImageSizeListener {
	void onSizeKnown(String url, View v, int sampleWidth, int sampleheight);
}
