/*
 * A LinearLayout that finds its handle and content children by the ids in its handle and content
 * attributes once inflation finishes. It then hides the content and toggles it from touches on the
 * handle. setOpen shows or hides the content, fades it in when it opens with animation, and tells
 * the OnPanelListener of every real change of state.
 */
package com.fenvotor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;

/**
 * Sticker drawer: a handle and a content view, named by the handle and content attributes. A tap
 * on the handle opens or closes the content; the handle's own click listener still runs.
 */
public class Panel extends LinearLayout {

	public interface OnPanelListener {
		void onPanelOpened(Panel panel);

		void onPanelClosed(Panel panel);
	}

	private int mHandleId, mContentId;
	private View mContent;
	private OnPanelListener panelListener;

	public Panel(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Panel);
		// Both ids are used in onFinishInflate, and the views they name must be among the inflated
		// children.
		mHandleId = a.getResourceId(R.styleable.Panel_handle, 0);
		mContentId = a.getResourceId(R.styleable.Panel_content, 0);
		a.recycle();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mContent = findViewById(mContentId);
		// The content starts hidden, so the panel is closed after inflation whatever the layout
		// says.
		mContent.setVisibility(GONE);
		// A touch listener, so that the click listener stays free for the screen that holds us.
		findViewById(mHandleId).setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The state flips only on release, so one tap toggles once.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					setOpen(!isOpen(), true);
				}
				return false;
			}
		});
	}

	public void setOnPanelListener(OnPanelListener onPanelListener) {
		panelListener = onPanelListener;
	}

	private boolean isOpen() {
		return mContent.getVisibility() == VISIBLE;
	}

	public void setOpen(boolean open, boolean animate) {
		// Asking for the current state does nothing and notifies no listener.
		if (open == isOpen()) return;
		mContent.setVisibility(open ? VISIBLE : GONE);
		// Closing is never animated; the content disappears at once.
		if (animate && open) {
			AlphaAnimation fade = new AlphaAnimation(0f, 1f);
			fade.setDuration(300);
			mContent.startAnimation(fade);
		}
		if (panelListener != null) {
			if (open) {
				panelListener.onPanelOpened(this);
			} else {
				panelListener.onPanelClosed(this);
			}
		}
	}
}
