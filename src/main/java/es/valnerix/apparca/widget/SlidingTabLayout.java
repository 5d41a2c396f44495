/*
 * Shows one tab per ViewPager page and draws an indicator under the current tab. setViewPager
 * builds the tabs from the adapter's page titles and registers a page listener. On scroll, that
 * listener moves the indicator with the pager's offset and scrolls the row. On selection, it marks
 * the selected tab. TabStrip keeps the indicator's position and offset and interpolates between
 * neighbouring tabs in onDraw.
 */
package es.valnerix.apparca.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Row of tabs for a ViewPager (titles from the adapter's page titles) with an indicator under the
 * current tab that follows the pager's scrolling. Tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);
	}

	final TabStrip tabStrip;
	TabColorizer tabColorizer;
	/**
	 * Read only while setViewPager builds the tabs, so it must be set before that call.
	 */
	boolean distributeEvenly = false;
	ViewPager viewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Fill viewport stretches the strip to the view's width, which the equal weights of
		// distributeEvenly need.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		this.tabColorizer = tabColorizer;
		tabStrip.invalidate();
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	public void setViewPager(ViewPager pager) {
		// Old tabs are removed so calling this again does not duplicate them.
		tabStrip.removeAllViews();
		viewPager = pager;
		if (pager == null) {
			return;
		}
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
				tabStrip.moveIndicator(position, offset);
				View tab = tabStrip.getChildAt(position);
				if (tab != null) {
					// The row scrolls with the page: a tab at left 200, width 100, at offset 0.5
					// scrolls to 250.
					smoothScrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
				}
			}

			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		PagerAdapter adapter = pager.getAdapter();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		// The pager needs its adapter set before this call, since getCount is read from it.
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setAllCaps(true);
			tab.setPadding(padding, padding, padding, padding);
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab the same share of the strip.
			tabStrip.addView(tab, distributeEvenly
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		// Marks the pager's current page, since no page event has fired yet.
		selectTab(pager.getCurrentItem());
	}

	void selectTab(int position) {
		for (int i = 0; i < tabStrip.getChildCount(); i++) {
			// The selected state lets tab backgrounds or text colours react through state
			// selectors.
			tabStrip.getChildAt(i).setSelected(i == position);
		}
		tabStrip.moveIndicator(position, 0f);
	}

	class TabStrip extends LinearLayout {

		final Paint paint = new Paint();
		/**
		 * The indicator height, 3dp converted to pixels.
		 */
		final int thickness;
		int position;
		float offset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			thickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3,
					getResources().getDisplayMetrics());
		}

		void moveIndicator(int position, float offset) {
			this.position = position;
			this.offset = offset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			View tab = getChildAt(position);
			if (tab == null) {
				return;
			}
			int left = tab.getLeft();
			int right = tab.getRight();
			View next = getChildAt(position + 1);
			// Between tabs the edges are interpolated: tab 0 to 100 and next 100 to 250 at offset
			// 0.4 give an indicator from 40 to 160.
			if (next != null && offset > 0f) {
				left += (int) (offset * (next.getLeft() - left));
				right += (int) (offset * (next.getRight() - right));
			}
			// Without a colorizer the indicator is gray.
			paint.setColor(tabColorizer != null ? tabColorizer.getIndicatorColor(position) : Color.GRAY);
			// The indicator covers the bottom thickness pixels of the strip.
			canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
		}
	}
}
