/*
 * A draggable floating button that lives in its own window, placed through the WindowManager and
 * LayoutParams passed to the constructor. Dragging the button moves the window by changing
 * params.x and params.y. A long press without dragging opens a side panel: the left one when the
 * window sits right of the screen's middle, the right one otherwise. Tapping either panel removes
 * the window, and a plain tap on the button shows a CashDialog and removes the window.
 * UHFloatActionController can call hide() and show() through the registered UHFloatCallBack, and
 * mHasShown keeps those two calls from removing or adding the view twice.
 */
package com.belvitec.innotechgamesdk.view;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;
import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.UHFloatActionController;
import com.belvitec.innotechgamesdk.listeners.UHFloatCallBack;
import com.belvitec.innotechgamesdk.receiver.HomeWatcherReceiver;
import com.belvitec.innotechgamesdk.util.DensityUtils;
import com.belvitec.innotechgamesdk.util.Utils;

public class FloatView1 extends LinearLayout implements UHFloatCallBack {

    /**
     * Raw screen position of the last touch event, so each ACTION_MOVE moves the window only by
     * the distance covered since the previous event.
     */
    private int moveX;
    private int moveY;
    /**
     * True while the view is taken to be in the window manager; hide() and show() act only when
     * this flag changes.
     */
    private boolean mHasShown;
    private LinearLayout floatLayout;
    private ImageView floatView;
    private LinearLayout unlookLLayout;
    private LinearLayout unlookRLayout;
    /**
     * Raw position at ACTION_DOWN, compared with the ACTION_UP position to tell a drag from a tap.
     */
    private int startDownX;
    private int startDownY;
    /**
     * Value returned from onTouch; true on ACTION_UP after a drag, which consumes the release so
     * the click listener does not fire.
     */
    private boolean isIntercept = false;
    private HomeWatcherReceiver mHomeKeyReceiver;
    /**
     * Set by any ACTION_MOVE and cleared on ACTION_DOWN; a long press is ignored once the finger
     * has moved.
     */
    private boolean isMove;
    private AlphaAnimation alphaAnimation;
    private Context context;
    WindowManager.LayoutParams params;
    WindowManager windowManager;

    public FloatView1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatView1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only this constructor stores the window manager, params and context that the touch handlers,
     * hide() and show() rely on. The two XML constructors leave them null.
     */
    public FloatView1(Context context, WindowManager windowManager, WindowManager.LayoutParams params) {
        super(context);
        this.context = context;
        this.windowManager = windowManager;
        this.params = params;
        init();
    }

    private void init() {
        UHFloatActionController.getInstance().registerFloatCallBack(this);
        mHomeKeyReceiver = new HomeWatcherReceiver();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        context.registerReceiver(mHomeKeyReceiver ,intentFilter);
        // With attachToRoot true, inflate returns this view, so floatLayout is the FloatView1
        // itself and is the view handed to the window manager.
        floatLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.uh_float_window_layout, this, true);
        initViews();
        // Starting as shown means show() adds nothing until hide() has first cleared the flag.
        mHasShown = true;
        startAlphaAnimation();
    }

    private void initViews() {
        floatView = floatLayout.findViewById(R.id.iv_float_btn);
        unlookLLayout = floatLayout.findViewById(R.id.ll_unlook_l);
        unlookRLayout = floatLayout.findViewById(R.id.ll_unlook_r);

        floatView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        isMove = false;
                        // The fade is cancelled and the button made opaque so it stays visible
                        // while it is being touched.
                        alphaAnimation.cancel();
                        floatView.setAlpha(255);
                        isIntercept = false;
                        startDownX = (int) event.getRawX();
                        startDownY = (int) event.getRawY();
                        moveX = (int) event.getRawX();
                        moveY = (int) event.getRawY();
                        break;
                    }
                    case MotionEvent.ACTION_MOVE:{
                        isMove = true;
                        int temmoveX = (int) event.getRawX();
                        int temmoveY = (int) event.getRawY();
                        int dxX = temmoveX - moveX;
                        int dxY = temmoveY - moveY;
                        moveX = (int) event.getRawX();
                        moveY = (int) event.getRawY();
                        // Example: the finger moves from raw (300,400) to (320,390), so dxX is 20
                        // and dxY is -10, and the window shifts by exactly that amount.
                        params.x += dxX;
                        params.y += dxY;
                        windowManager.updateViewLayout(floatLayout, params);

                        // Keeps the open panel on the side facing the middle. On a 1080 px wide
                        // screen with the left panel open, dragging to params.x 530 (under 540)
                        // swaps it for the right panel.
                        if (unlookLLayout.getVisibility() == View.VISIBLE && params.x < Utils.getScreenWidth(FacebookSdk.getApplicationContext())/2) {
                            unlookLLayout.setVisibility(View.GONE);
                            unlookRLayout.setVisibility(View.VISIBLE);
                        } else if(unlookRLayout.getVisibility() == View.VISIBLE && params.x > Utils.getScreenWidth(FacebookSdk.getApplicationContext())/2) {
                            unlookLLayout.setVisibility(View.VISIBLE);
                            unlookRLayout.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();
                        int dx = Math.abs(x - startDownX);
                        int dy = Math.abs(y - startDownY);
                        // Movement over 5 px on either axis counts as a drag. For example, going
                        // from (100,100) to (106,100) gives dx 6, so the release is consumed and
                        // no click follows.
                        if (dx > 5 || dy > 5) {
                            isIntercept = true;
                        } else {
                            isIntercept = false;
                        }
                        // The fade restarts only when no panel is open, so the button stays fully
                        // visible while a panel is shown.
                        if (unlookLLayout.getVisibility() == View.GONE && unlookRLayout.getVisibility() == View.GONE) {
                            startAlphaAnimation();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // On ACTION_DOWN and ACTION_MOVE this is false, so the view's own touch handling
                // still runs and can detect taps and long presses.
                return isIntercept;
            }
        });

        floatView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is created fresh on every tap, and the float window is removed while
                // it is shown.
                CashDialog cashDialog = new CashDialog(context);
                cashDialog.show();
                hide();
            }
        });

        floatView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
               if (!isMove) {
                   if (unlookLLayout.getVisibility() == View.VISIBLE) {
                       // Closing the left panel moves the window 48 dp to the right, undoing the
                       // 48 dp shift to the left made when that panel was opened, so repeated open
                       // and close leaves params.x unchanged.
                       params.x = params.x + DensityUtils.dp2px(FacebookSdk.getApplicationContext(), 48);
                       windowManager.updateViewLayout(floatLayout, params);
                       unlookLLayout.setVisibility(View.GONE);
                   } else if (unlookRLayout.getVisibility() == View.VISIBLE){
                       unlookRLayout.setVisibility(View.GONE);
                   } else {
                       // Right of the middle, the window moves 48 dp left and the left panel
                       // opens. Otherwise the right panel opens without moving the window.
                       if (params.x > (Utils.getScreenWidth(FacebookSdk.getApplicationContext())/2)) {
                           params.x = params.x - DensityUtils.dp2px(FacebookSdk.getApplicationContext(), 48);
                           windowManager.updateViewLayout(floatLayout, params);
                           unlookLLayout.setVisibility(View.VISIBLE);
                           unlookRLayout.setVisibility(View.GONE);
                       }  else {
                           unlookLLayout.setVisibility(View.GONE);
                           unlookRLayout.setVisibility(View.VISIBLE);
                       }
                   }
               }
               return true;
            }
        });

        // Tapping either panel removes the whole float window.
        unlookLLayout.setOnClickListener(new HiddenFloatViewListener());
        unlookRLayout.setOnClickListener(new HiddenFloatViewListener());
    }

    /**
     * 开启停留0.5秒之后，渐渐变为半透明的动画
     */
    public void startAlphaAnimation() {
        // A new animation is built on each call. It runs 3000 ms from alpha 1.0 to 0.2, and
        // fillAfter keeps the button at 0.2 afterwards until the next touch cancels it.
        alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
        alphaAnimation.setDuration(3*1000);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setFillBefore(false);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setStartOffset(500);
        floatView.startAnimation(alphaAnimation);
    }

    @Override
    public void hide() {
        if(mHasShown) {
            // Removal happens at once rather than on a later frame, so a CashDialog shown right
            // before starts with the button already gone.
            windowManager.removeViewImmediate(floatLayout);
        }
        mHasShown = false;
    }

    @Override
    public void show() {
        if(!mHasShown) {
            // Re-adds the view with the current params, so the window reappears where it was last
            // dragged, and registers the receiver again.
            windowManager.addView(floatLayout, params);
            context.registerReceiver(mHomeKeyReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            startAlphaAnimation();
        }
        mHasShown = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // hidden, or gone with its window: show() registers the receiver again
        if (mHomeKeyReceiver != null) {
            context.unregisterReceiver(mHomeKeyReceiver);
        }
    }

    /**
     * Shared by both side panels: any tap on them simply calls hide().
     */
    class HiddenFloatViewListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            hide();
        }
    }
}
