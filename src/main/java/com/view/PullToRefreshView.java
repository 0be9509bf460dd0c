/*
 * Turns vertical drags at either end of the single AdapterView child into refresh or load-more
 * requests. onInterceptTouchEvent takes over a move only when isRefreshViewScroll finds the list
 * at its top or end, which also sets mPullState. onTouchEvent then shifts the header's top margin
 * by a third of each move, updates the header or footer text, and on release either holds the
 * refreshing position and calls the OnRefreshListener, or springs back. The header's top margin is
 * the one piece of geometry every method reads and writes. A REFRESHING state blocks new pulls
 * until the matching complete method runs.
 */
package com.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.uploadimage.R;

/**
 * A vertical container around one list (AdapterView): pulling down at the top of the list shows a
 * header and, released far enough, refreshes; pulling up at the end shows a footer and loads
 * more. The header sits above the list with a negative top margin; moving that margin moves the
 * header, the list and the footer together.
 */
public class PullToRefreshView extends LinearLayout {
	/**
	 * Header and footer states share this scale; REFRESHING in either one makes
	 * isRefreshViewScroll refuse every new pull.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	/**
	 * Values of mPullState; the initial -1 means no pull is in progress.
	 */
	private static final int PULL_UP_STATE = 0;
	private static final int PULL_DOWN_STATE = 1;

	/**
	 * Raw screen Y of the last handled event; onTouchEvent replaces it on every move, so each
	 * delta is only the change since the previous event.
	 */
	private int mLastMotionY;
	private int mPullState = -1;
	private int mHeaderState = PULL_TO_REFRESH;
	private int mFooterState = PULL_TO_REFRESH;
	private View mHeaderView, mFooterView;
	private AdapterView<?> mAdapterView;
	private int mHeaderViewHeight, mFooterViewHeight;
	private TextView mHeaderTextView, mHeaderUpdateTextView, mFooterTextView;
	private ProgressBar mHeaderProgressBar, mFooterProgressBar;
	private OnRefreshListener mOnRefreshListener;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		// 60 dp in pixels: at density 2.0 the header and the footer are each 120 px tall.
		mHeaderViewHeight = (int) (60 * density);
		mFooterViewHeight = (int) (60 * density);
		mHeaderView = LayoutInflater.from(getContext()).inflate(
				R.layout.refresh_header, this, false);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.refresh_header_text);
		mHeaderUpdateTextView = (TextView) mHeaderView
				.findViewById(R.id.refresh_header_time);
		mHeaderProgressBar = (ProgressBar) mHeaderView
				.findViewById(R.id.refresh_header_progress);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				mHeaderViewHeight);
		params.topMargin = -mHeaderViewHeight;
		// Index 0 puts the header before every child declared in the layout XML.
		addView(mHeaderView, 0, params);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The footer is added here, once the XML children exist, so it lands below the list.
		mFooterView = LayoutInflater.from(getContext()).inflate(
				R.layout.refresh_footer, this, false);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.refresh_footer_text);
		mFooterProgressBar = (ProgressBar) mFooterView
				.findViewById(R.id.refresh_footer_progress);
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT,
				mFooterViewHeight));
		// If several AdapterView children exist the last one is kept; with none, mAdapterView
		// stays null and no pull ever starts.
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof AdapterView<?>) {
				mAdapterView = (AdapterView<?>) getChildAt(i);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true sends the rest of the gesture to onTouchEvent, and the list receives
			// a cancel instead.
			if (isRefreshViewScroll(y - mLastMotionY)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// Example: a finger moving from 300 to 290 gives deltaY -10, which moves the header
			// margin up by 3 px.
			int deltaY = y - mLastMotionY;
			if (mPullState == PULL_DOWN_STATE) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP_STATE) {
				footerPrepareToRefresh(deltaY);
			}
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN_STATE) {
				// A pull down commits once the header is fully in view, that is, once the margin
				// has climbed from -height to 0 or above.
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else if (mPullState == PULL_UP_STATE) {
				// A pull up commits once the margin is at or past -(header + footer); with both at
				// 120 px, the margin must reach -240.
				if (Math.abs(topMargin) >= mHeaderViewHeight + mFooterViewHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			// Cleared on every release, so the next gesture has to pass isRefreshViewScroll again.
			mPullState = -1;
			break;
		}
		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}

	/**
	 * Whether a move of deltaY pulls the header (list at its top, moving down) or the footer (list
	 * at its end, moving up); sets the pull state accordingly.
	 */
	private boolean isRefreshViewScroll(int deltaY) {
		// No pull starts while either end is refreshing, before a list was found, or for a zero
		// move.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING
				|| mAdapterView == null || deltaY == 0) {
			return false;
		}
		if (deltaY > 0) {
			// An empty list has no child 0, so it never pulls; otherwise item 0 must be the first
			// visible one and its top must not have scrolled under the list's top padding.
			View child = mAdapterView.getChildAt(0);
			if (child != null && mAdapterView.getFirstVisiblePosition() == 0
					&& child.getTop() >= mAdapterView.getPaddingTop()) {
				mPullState = PULL_DOWN_STATE;
				return true;
			}
		} else {
			// The end is reached when the last adapter item is visible and its bottom lies within
			// the list's height.
			View lastChild = mAdapterView.getChildAt(mAdapterView.getChildCount() - 1);
			if (lastChild != null
					&& mAdapterView.getLastVisiblePosition() == mAdapterView.getCount() - 1
					&& lastChild.getBottom() <= mAdapterView.getHeight()) {
				mPullState = PULL_UP_STATE;
				return true;
			}
		}
		return false;
	}

	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		// The text and state change only when the margin crosses 0, not on every move.
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderTextView.setText("松开后刷新");
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && mHeaderState != PULL_TO_REFRESH) {
			mHeaderTextView.setText("下拉刷新");
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	private void footerPrepareToRefresh(int deltaY) {
		// The footer's position is read from the header's margin, because moving that margin moves
		// the footer too.
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (Math.abs(newTopMargin) >= mHeaderViewHeight + mFooterViewHeight
				&& mFooterState != RELEASE_TO_REFRESH) {
			mFooterTextView.setText("松开后加载");
			mFooterState = RELEASE_TO_REFRESH;
		} else if (Math.abs(newTopMargin) < mHeaderViewHeight + mFooterViewHeight
				&& mFooterState != PULL_TO_REFRESH) {
			mFooterTextView.setText("上拉加载更多");
			mFooterState = PULL_TO_REFRESH;
		}
	}

	/**
	 * Moves the header by a third of the finger's move; returns the new top margin.
	 */
	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		// Example: margin -120 and deltaY 20 give -114.
		float newTopMargin = params.topMargin + deltaY * 0.3f;
		// a pull down may not go past the footer, a pull up not past the header
		if (deltaY > 0 && mPullState == PULL_UP_STATE
				&& Math.abs(params.topMargin) <= mHeaderViewHeight) {
			return params.topMargin;
		}
		if (deltaY < 0 && mPullState == PULL_DOWN_STATE
				&& Math.abs(params.topMargin) >= mHeaderViewHeight) {
			return params.topMargin;
		}
		// The cast truncates toward zero, so -119.7 becomes -119.
		setHeaderTopMargin((int) newTopMargin);
		return (int) newTopMargin;
	}

	private void headerRefreshing() {
		mHeaderState = REFRESHING;
		// Margin 0 keeps the header fully visible while the listener works.
		setHeaderTopMargin(0);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText("正在刷新...");
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onHeaderRefresh(this);
		}
	}

	private void footerRefreshing() {
		mFooterState = REFRESHING;
		// Puts both the header's and the footer's heights above the top, which leaves the footer
		// fully in view.
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText("加载中...");
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onFooterRefresh(this);
		}
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the layout params lays out the whole column again, so the list and footer follow
		// the header.
		mHeaderView.setLayoutParams(params);
		invalidate();
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	/**
	 * Hides the header again after a pull-down refresh.
	 */
	public void onHeaderRefreshComplete() {
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderProgressBar.setVisibility(View.GONE);
		mHeaderTextView.setText("下拉刷新");
		mHeaderState = PULL_TO_REFRESH;
	}

	/**
	 * Hides the footer again after a load-more.
	 */
	public void onFooterRefreshComplete() {
		// Both complete methods restore the same resting margin, which also pulls the footer back
		// below the list.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterTextView.setText("上拉加载更多");
		mFooterState = PULL_TO_REFRESH;
	}

	/**
	 * Shows when the list was last refreshed, under the header's text.
	 */
	public void setRefreshTime(String time) {
		mHeaderUpdateTextView.setText("最近更新:" + time);
	}

	/**
	 * One listener only: a new one replaces the old, and null turns the callbacks off.
	 */
	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * Told when the user has pulled the header (refresh) or the footer (load more) far enough;
	 * it calls onHeaderRefreshComplete or onFooterRefreshComplete when done.
	 */
	public interface OnRefreshListener {
		public void onHeaderRefresh(PullToRefreshView view);

		public void onFooterRefresh(PullToRefreshView view);
	}
}
