/*
 * Stand-in for SwipeDismissList (de.timroes.swipetodismiss), a list-swipe UI library that no
 * registry serves. A horizontal swipe across a row, farther than a third of the list's width,
 * dismisses it: onDismiss is called for that position, and the title of the Undoable it returns
 * is shown in a popup with an undo button. The pending Undoable is discarded when the popup hides
 * after the auto-hide delay, when another row is dismissed, or on discardUndo.
 */
package de.timroes.swipetodismiss;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public final class SwipeDismissList implements View.OnTouchListener {

    public enum UndoMode {
        SINGLE_UNDO
    }

    public interface OnDismissCallback {
        Undoable onDismiss(AbsListView listView, int position);
    }

    public interface Undoable {
        String getTitle();

        void undo();

        void discard();
    }

    private final AbsListView mListView;
    private final OnDismissCallback mCallback;
    private final int mSlop;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PopupWindow mUndoPopup;
    private final TextView mUndoText;
    private final Runnable mHideTask = new Runnable() {
        @Override
        public void run() {
            discardUndo();
        }
    };

    private long mAutoHideDelay = 5000;
    private Undoable mPendingUndo;

    // the row that a touch went down on, while it is followed
    private View mDownView;
    private int mDownPosition;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;

    /**
     * The mode argument is ignored and only single undo exists here, whereas the library also has
     * multi and collapsed undo modes that keep several dismissals open.
     */
    public SwipeDismissList(AbsListView listView, OnDismissCallback callback, UndoMode mode) {
        mListView = listView;
        mCallback = callback;
        mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        listView.setOnTouchListener(this);

        LinearLayout popupView = new LinearLayout(listView.getContext());
        popupView.setBackgroundColor(Color.DKGRAY);
        popupView.setGravity(Gravity.CENTER_VERTICAL);
        mUndoText = new TextView(listView.getContext());
        mUndoText.setTextColor(Color.WHITE);
        mUndoText.setPadding(mSlop, 0, mSlop, 0);
        Button undoButton = new Button(listView.getContext());
        undoButton.setText("Undo");
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        popupView.addView(mUndoText);
        popupView.addView(undoButton);
        mUndoPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setAutoHideDelay(int delay) {
        mAutoHideDelay = delay;
    }

    /** Discards the pending Undoable, if any, and hides the undo popup */
    public void discardUndo() {
        mHandler.removeCallbacks(mHideTask);
        if (mPendingUndo != null) {
            mPendingUndo.discard();
            mPendingUndo = null;
        }
        mUndoPopup.dismiss();
    }

    private void undo() {
        mHandler.removeCallbacks(mHideTask);
        if (mPendingUndo != null) {
            mPendingUndo.undo();
            mPendingUndo = null;
        }
        mUndoPopup.dismiss();
    }

    private void dismiss(int position) {
        discardUndo();
        mPendingUndo = mCallback.onDismiss(mListView, position);
        if (mPendingUndo != null) {
            mUndoText.setText(mPendingUndo.getTitle());
            mUndoPopup.showAtLocation(mListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, mSlop);
            mHandler.postDelayed(mHideTask, mAutoHideDelay);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownPosition = mListView.pointToPosition((int) event.getX(), (int) event.getY());
                mDownView = mDownPosition == AbsListView.INVALID_POSITION ? null
                        : mListView.getChildAt(mDownPosition - mListView.getFirstVisiblePosition());
                mDownX = event.getX();
                mDownY = event.getY();
                mSwiping = false;
                return false;

            case MotionEvent.ACTION_MOVE:
                if (mDownView == null) {
                    return false;
                }
                float deltaX = event.getX() - mDownX;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaX) > Math.abs(event.getY() - mDownY)) {
                    // From here on the swipe owns the gesture: the list forgets its press
                    mSwiping = true;
                    MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    mListView.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX);
                }
                return mSwiping;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean swiped = mSwiping;
                if (mSwiping) {
                    // The row snaps back at once whether or not it is dismissed, with no slide-out
                    // or collapse animation as in the library, and onDismiss runs right away.
                    mDownView.setTranslationX(0);
                    // Only the distance at release decides here, with no fling velocity as the
                    // library uses.
                    if (event.getActionMasked() == MotionEvent.ACTION_UP
                            && Math.abs(event.getX() - mDownX) > mListView.getWidth() / 3) {
                        dismiss(mDownPosition);
                    }
                }
                mDownView = null;
                mSwiping = false;
                return swiped;

            default:
                return false;
        }
    }
}
