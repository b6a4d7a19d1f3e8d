/*
 * Hosts a draggable floating button whose container, rootLayout, is moved by a ViewDragHelper and
 * put back on every layout pass at the point stored in initPointPosition. A drag may push the
 * button up to 48dp past either side. The half of the screen it rests in decides which side panel
 * a long press toggles: the left panel when it is on the right, the right panel when it is on the
 * left. Tapping a panel hides the whole view, and tapping the button opens a CashDialog. The
 * button fades after each release and is made opaque again when a drag is captured.
 */
package com.belvitec.innotechgamesdk.view;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.util.DensityUtils;
import com.belvitec.innotechgamesdk.util.L;
import com.belvitec.innotechgamesdk.util.Utils;

public class FloatView extends LinearLayout {
    private Context context;
    private ImageView floatView;
    private ViewDragHelper mDragger;
    /**
     * Starts on the left and is flipped only in onViewPositionChanged, using the two thresholds
     * there.
     */
    private int currentPosition = FLOAT_LEFT;
    private static final int FLOAT_LEFT = 1;
    private static final int FLOAT_RIGHT = 2;
    /**
     * Last resting position of rootLayout; onLayout reads it, so a relayout does not snap the
     * button back to where LinearLayout would place it.
     */
    private Point initPointPosition = new Point();
    private LinearLayout unlookLLayout;
    private LinearLayout unlookRLayout;
    private LinearLayout floatLayout;
    private LinearLayout rootLayout;
    private AlphaAnimation alphaAnimation;
    /**
     * Stays false until the first onLayout has recorded the starting point.
     */
    private boolean isFirst;
    /**
     * Set by the button's touch listener and cleared by onTouchEvent, which then reports one event
     * as consumed.
     */
    private boolean isMove;

    public FloatView(Context context) {
        this(context, null);
    }

    public FloatView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate returns this view itself, so floatLayout is the
        // FloatView and hiding it hides everything.
        floatLayout = (LinearLayout) inflater.inflate(R.layout.uh_float_window_layout, this, true);
        rootLayout = (LinearLayout) floatLayout.findViewById(R.id.ll_root);
        floatView = (ImageView) floatLayout.findViewById(R.id.iv_float_btn);
        unlookLLayout = (LinearLayout) floatLayout.findViewById(R.id.ll_unlook_l);
        unlookRLayout = (LinearLayout) floatLayout.findViewById(R.id.ll_unlook_r);
        // hidden panels keep their room, so the first layout puts the left one off-screen and the button at the edge
        unlookLLayout.setVisibility(View.INVISIBLE);
        unlookRLayout.setVisibility(View.INVISIBLE);
        unlookLLayout.setOnClickListener(new HiddenFloatViewListener());
        unlookRLayout.setOnClickListener(new HiddenFloatViewListener());
        startAlphaAnimation();
        // A sensitivity of 1.0 keeps ViewDragHelper's default touch slop.
        mDragger = ViewDragHelper.create(this, 1.0f, new ViewDragHelper.Callback() {
            @Override
            public void onViewDragStateChanged(int state) {
                switch (state) {
                    //空闲状态，没有被拖拽或是处于惯性滑动处于静止状态
                    case ViewDragHelper.STATE_IDLE:
                        L.e("滑动结束");
                        break;
                    //拖动状态
                    case ViewDragHelper.STATE_DRAGGING:
                        L.e("正在滑动");
                        break;
                    //被松开初始自动滑动
                    case ViewDragHelper.STATE_SETTLING:
                        L.e("直接定位到一个位置去了(没有交互动作，即没有被拖拽)");
                        break;
                }
            }

            @Override
            public boolean tryCaptureView(View child, int pointerId) {
                if (child == rootLayout) {
                    // Stops the fade so the button is opaque while it is dragged; 255 selects the
                    // int overload, which is full opacity on the 0–255 scale.
                    alphaAnimation.cancel();
                    floatView.setAlpha(255);
                }
                // Any child can be captured, not only the button container.
                return true;
            }

            @Override
            public int clampViewPositionHorizontal(View child, int left, int dx) {
                final int leftBound = getPaddingLeft();
                final int scrollX = getWidth() - child.getWidth() - leftBound;
                L.e("clampViewPositionHorizontal", "" + Math.min(Math.max(left, leftBound), scrollX));
                int width = DensityUtils.dp2px(context, 48);
                // The log shows the in-bounds value, but the return widens the range by 48dp each
                // way. E.g. at 3x density (48dp = 144px), with a 1080px parent, a 300px child and
                // no padding, left may run from -144 to 924 instead of 0 to 780.
                return Math.min(Math.max(left, leftBound - width), scrollX + width);
            }

            @Override
            public int clampViewPositionVertical(View child, int top, int dy) {
                final int topBound = getPaddingTop();
                final int scrollY = getHeight() - child.getHeight() - topBound;
                // Vertical movement stays fully inside this view, counted from the top padding.
                return Math.min(Math.max(top, topBound), scrollY);
            }

            @Override
            public int getViewHorizontalDragRange(View child) {
                // A positive range lets ViewDragHelper treat movement on this axis as a drag once
                // it passes the touch slop.
                return getMeasuredWidth() - child.getMeasuredWidth();
            }

            @Override
            public int getViewVerticalDragRange(View child) {
                return getMeasuredHeight() - child.getMeasuredHeight();
            }

            @Override
            public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
                // The two thresholds leave a dead band. On a 1080px screen at 3x density, the side
                // switches to right at left >= 396 and back to left only below 252, so small moves
                // near the middle don't flip it back and forth.
                if (currentPosition == FLOAT_LEFT && left >= Utils.getScreenWidth(context) / 2 - DensityUtils.dp2px(context, 48)) {
                    L.e("onViewPositionChanged", "移动到右边了");
                    // An open panel moves to the inner side: a visible right panel becomes the
                    // left one; otherwise both stay hidden.
                    currentPosition = FLOAT_RIGHT;
                    if (unlookRLayout.getVisibility() == View.VISIBLE) {
                        L.e("onViewPositionChanged", "右侧显示中");
                        unlookLLayout.setVisibility(View.VISIBLE);
                        unlookRLayout.setVisibility(View.INVISIBLE);
                    } else {
                        L.e("onViewPositionChanged", "非右侧显示中");
                        unlookLLayout.setVisibility(View.INVISIBLE);
                        unlookRLayout.setVisibility(View.INVISIBLE);
                    }
                } else if (currentPosition == FLOAT_RIGHT && left < Utils.getScreenWidth(context) / 2 - DensityUtils.dp2px(context, 48 * 2)) {
                    L.e("onViewPositionChanged", "移动到左边了");
                    currentPosition = FLOAT_LEFT;
                    // Mirror of the case above: a visible left panel becomes the right one when
                    // the button crosses to the left.
                    if (unlookLLayout.getVisibility() == View.VISIBLE) {
                        L.e("onViewPositionChanged", "左侧显示中");
                        unlookLLayout.setVisibility(View.INVISIBLE);
                        unlookRLayout.setVisibility(View.VISIBLE);
                    } else {
                        L.e("onViewPositionChanged", "非左侧显示中");
                        unlookLLayout.setVisibility(View.INVISIBLE);
                        unlookRLayout.setVisibility(View.INVISIBLE);
                    }
                }
            }

            @Override
            public void onViewReleased(View releasedChild, float xvel, float yvel) {
                startAlphaAnimation();
                // No settle is started, so the button stays where it is dropped, and the stored
                // point keeps it there through later layouts.
                initPointPosition.x = releasedChild.getLeft();
                initPointPosition.y = releasedChild.getTop();
            }
        });
        floatView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                L.e("FloatView", "floatView Touch:" + event.getAction());
                // Returning false lets the ImageView still deliver the click and long-click set
                // below.
                isMove = true;
                return false;
            }
        });
        floatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                L.e("FloatView", "onClick");
                new CashDialog(context).show();
            }
        });
        floatView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                L.e("FloatView", "onLongClick");
                // Uses the stored resting x, not currentPosition, with the same two thresholds; a
                // button resting inside the dead band toggles nothing.
                if (initPointPosition.x >= Utils.getScreenWidth(context) / 2 - DensityUtils.dp2px(context, 48)) {
                    if (unlookLLayout.getVisibility() == View.VISIBLE) {
                        unlookLLayout.setVisibility(View.INVISIBLE);
                        unlookRLayout.setVisibility(View.INVISIBLE);
                    } else {
                        unlookLLayout.setVisibility(View.VISIBLE);
                        unlookRLayout.setVisibility(View.INVISIBLE);
                    }
                } else if (initPointPosition.x < Utils.getScreenWidth(context) / 2 - DensityUtils.dp2px(context, 48 * 2)) {
                    if (unlookRLayout.getVisibility() == View.VISIBLE) {
                        unlookLLayout.setVisibility(View.INVISIBLE);
                        unlookRLayout.setVisibility(View.INVISIBLE);
                    } else {
                        unlookLLayout.setVisibility(View.INVISIBLE);
                        unlookRLayout.setVisibility(View.VISIBLE);
                    }
                }
                // Returning true consumes the long press, so the click listener does not fire as
                // well.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Lets the dragger take the gesture away from the children once it detects a drag.
        return mDragger.shouldInterceptTouchEvent(event); //应该拦截事件
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the dragger so it can track and move the captured view.
        mDragger.processTouchEvent(event);
        // 按钮被触摸后，消费一次事件
        if (isMove) {
            isMove = false;
            return true;
        }
        return false;
    }

    @Override
    public void computeScroll() {
        // Advances any settling motion frame by frame; passing true defers the switch to the idle
        // state to a posted callback.
        if (mDragger.continueSettling(true)) {
            invalidate();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (!isFirst) {
            // The first pass puts the starting point 48dp left of where LinearLayout placed
            // rootLayout.
            initPointPosition.x = rootLayout.getLeft() - DensityUtils.dp2px(context, 48);
            initPointPosition.y = rootLayout.getTop();
            isFirst = true;
        }
        // Overrides the superclass placement on every pass, so the dragged position survives any
        // requestLayout.
        rootLayout.layout(initPointPosition.x, initPointPosition.y, initPointPosition.x + rootLayout.getMeasuredWidth(), initPointPosition.y + rootLayout.getMeasuredHeight());
    }

    public void startAlphaAnimation() {
        // Fades from full to 20% opacity over 3 s after a 0.5 s delay and holds the end value;
        // with a repeat count of 0 it plays once. A new instance each time keeps tryCaptureView's
        // cancel aimed at the animation that is running.
        alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
        alphaAnimation.setDuration(3000);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setFillBefore(false);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setStartOffset(500);
        floatView.startAnimation(alphaAnimation);
    }

    class HiddenFloatViewListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Hides the whole FloatView; nothing in this class makes it visible again.
            floatLayout.setVisibility(GONE);
        }
    }
}
