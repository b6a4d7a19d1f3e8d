/*
 * Shows a draggable floating button over other apps as a WindowManager overlay for as long as this
 * service runs. onCreate registers the service as the UHFloatActionController callback so hide()
 * and show() can be called from elsewhere, listens for ACTION_CLOSE_SYSTEM_DIALOGS with a
 * HomeWatcherReceiver, and builds the overlay. A tap opens a CashDialog, a drag moves the window,
 * and a long press toggles two side layouts, one of which also shifts the button 48dp. mHasShown
 * records whether the layout is attached, so hide(), show() and onDestroy add or remove it only
 * once.
 */
package com.belvitec.innotechgamesdk.service;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.belvitec.innotechgamesdk.R;
import com.belvitec.innotechgamesdk.UHFloatActionController;
import com.belvitec.innotechgamesdk.listeners.UHFloatCallBack;
import com.belvitec.innotechgamesdk.receiver.HomeWatcherReceiver;
import com.belvitec.innotechgamesdk.util.DensityUtils;
import com.belvitec.innotechgamesdk.util.Utils;
import com.belvitec.innotechgamesdk.view.CashDialog;

/**
 * Implements UHFloatCallBack so the controller can call hide() and show() on this running
 * instance.
 */
public class FloatWindowService extends Service implements UHFloatCallBack {

    private PopupWindow popupWindow;
    private View popView;
    /**
     * The press position, kept so the total travel can be measured on release.
     */
    private int startDownX;
    private int startDownY;
    /**
     * The last pointer position, used to turn each move event into a small delta.
     */
    private int moveX;
    private int moveY;
    /**
     * The most recently shown dialog, which hide() and onDestroy() dismiss.
     */
    private Dialog cashDialog;

    /**
     * 表示Window显示的布尔变量
     */
    private boolean mHasShown;
    /**
     * 是否拦截事件
     */
    private boolean isIntercept = false;
    /**
     * Set by any move event since the last press, and it stops a long press from tucking the
     * button after a drag.
     */
    private boolean isMove;

    /**
     * 透明度变换的动画
     */
    private AlphaAnimation alphaAnimation;

    /**
     * 监听系统对话框关闭（Home键）的广播接收者
     */
    private HomeWatcherReceiver mHomeKeyReceiver;

    /**
     * The window manager and layout parameters are shared by creation, dragging, long press and
     * show(), so position changes persist across hide and show.
     */
    WindowManager wm;
    WindowManager.LayoutParams wmParams;
    /**
     * 添加到Window当中的视图
     */
    LinearLayout mFloatLayout, unlookLLayout, unlookRLayout;
    /**
     * 可拖动的按钮
     */
    ImageView mFloatView;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the service can only be started and not bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 拿到回调接口
        UHFloatActionController.getInstance().registerFloatCallBack(this);
        // 注册周期事件广播接收器
        mHomeKeyReceiver = new HomeWatcherReceiver();
        // The filter catches the system-dialog-close broadcast, which is sent when, for example,
        // the Home key is pressed.
        IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        registerReceiver(mHomeKeyReceiver, filter);
        // 创建悬浮窗
        createFloatView();
    }

    /**
     * 创建悬浮窗，设置布局参数
     */
    private void createFloatView() {
        wmParams = new WindowManager.LayoutParams();
        // 获取WindowManagerImpl.CompatModeWrapper
        wm = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);
        // 设置window type
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From O upward apps may only use TYPE_APPLICATION_OVERLAY. Below O, TYPE_TOAST is used when
            // the overlay permission is not granted.
            wmParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : Settings.canDrawOverlays(this) ? WindowManager.LayoutParams.TYPE_PHONE : WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            // Below N, SYSTEM_ALERT_WINDOW is checked through the package manager, and the window
            // type falls back to TYPE_TOAST when it is not granted.
            String packname = getPackageName();
            PackageManager pm = getPackageManager();
            boolean permission = (PackageManager.PERMISSION_GRANTED == pm
                    .checkPermission("android.permission.SYSTEM_ALERT_WINDOW", packname));

            if (permission) {
                wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
            } else {
                wmParams.type = WindowManager.LayoutParams.TYPE_TOAST;
            }
        }
        // 设置图片格式，效果为背景透明
        wmParams.format = PixelFormat.RGBA_8888;
        // 设置浮动窗口不可聚焦（实现操作除浮动窗口外的其他可见窗口的操作）
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置悬浮窗的显示位置
        wmParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 以屏幕左上角为原点，设置x、y初始值
        wmParams.x = 0;
        // Because gravity is LEFT|TOP, x and y are pixel offsets from the top-left corner of the
        // screen.
        wmParams.y = 0;
        // 设置悬浮窗口长宽数据
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // 获取LinearLayout布局视图
        mFloatLayout = (LinearLayout) LayoutInflater.from(getApplication()).inflate(R.layout.uh_float_window_layout,
                null);
        // 添加mFloatLayout
        wm.addView(mFloatLayout, wmParams);
        // 设置该布尔变量为true
        mHasShown = true;
        // 根据控件id找到所需要的ImageView和LinearLayout
        mFloatView = (ImageView) mFloatLayout.findViewById(R.id.iv_float_btn);
        // The two side layouts show the button's tucked state; drag and long press switch them so
        // that at most one of them is made visible.
        unlookLLayout = (LinearLayout) mFloatLayout.findViewById(R.id.ll_unlook_l);
        unlookRLayout = (LinearLayout) mFloatLayout.findViewById(R.id.ll_unlook_r);

        // 自动计算出控件的宽高
        mFloatLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // 开启漂浮按钮的动画
        startAlphaAnimation();
        /**
         * 视图拖动监听
         */
        mFloatView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The return value decides whether the click and long-click listeners see the
                // event. On a press isIntercept is reset to false, so the press and moves pass
                // through and long press can fire. On release it becomes true when the finger
                // travelled more than 5 px on either axis. For example, a press at (100,200) and a
                // release at (104,203) gives 4 and 3, so the tap opens the dialog; a release at
                // (110,200) gives 10, so it counts as a drag and the click is swallowed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isMove = false;
                        // Stops the fade and restores opacity while the button is touched.
                        alphaAnimation.cancel();
                        mFloatView.setAlpha(255);
                        // 设置为不拦截事件
                        isIntercept = false;
                        // 获取x,y坐标点
                        startDownX = (int) event.getRawX();
                        startDownY = (int) event.getRawY();
                        moveX = (int) event.getRawX();
                        moveY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        isMove = true;
                        // Only the movement since the previous event is added. For example, if the
                        // last x was 100 and the new x is 115, wmParams.x grows by 15 and moveX
                        // becomes 115.
                        int moveX2 = (int) event.getRawX() - FloatWindowService.this.moveX;
                        int moveY2 = (int) event.getRawY() - FloatWindowService.this.moveY;

                        FloatWindowService.this.moveX = (int) event.getRawX();
                        FloatWindowService.this.moveY = (int) event.getRawY();

                        // 更新图片的位置参数
                        wmParams.x += moveX2;
                        wmParams.y += moveY2;
                        wm.updateViewLayout(mFloatLayout, wmParams);

                        // Crossing half the screen width while dragging swaps the visible side
                        // layout, without any 48dp shift.
                        if (unlookLLayout.getVisibility() == View.VISIBLE && wmParams.x < (Utils.getScreenWidth(getApplicationContext()) / 2)) {
                            // 拖动时，超过中点会切换方向
                            unlookLLayout.setVisibility(View.GONE);
                            unlookRLayout.setVisibility(View.VISIBLE);
                        } else if (unlookRLayout.getVisibility() == View.VISIBLE && wmParams.x > (Utils.getScreenWidth(getApplicationContext()) / 2)) {
                            // 拖动时，超过中点会切换方向
                            unlookLLayout.setVisibility(View.VISIBLE);
                            unlookRLayout.setVisibility(View.GONE);
                        }

                        break;
                    case MotionEvent.ACTION_UP:
                        // 获取抬起时的x,y坐标点
                        int endDownX = (int) event.getRawX();
                        int endDownY = (int) event.getRawY();
                        // 计算x,y坐标点的差值
                        int moveDisX = Math.abs(endDownX - startDownX);
                        int moveDisY = Math.abs(endDownY - startDownY);
                        // 如果差值大于某一个固定值，则拦截事件
                        if (5 >= moveDisX && 5 >= moveDisY) {
                            isIntercept = false;
                        } else {
                            isIntercept = true;
                        }

                        // 当前是展开状态的话，不执行漂浮窗的半透明动画
                        int visible2 = unlookLLayout.getVisibility();
                        int visible3 = unlookRLayout.getVisibility();
                        // The fade restarts only when neither side layout is visible.
                        if (View.GONE == visible2 && View
                                .GONE == visible3) {
                            startAlphaAnimation();
                        }
                        break;
                }
                return isIntercept;
            }
        });

        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 显示兑换框对话框
                cashDialog = new CashDialog(getApplicationContext()).show();
            }
        });

        mFloatView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning true consumes the long press, so no click follows it.
                if(!isMove){
                    if (unlookLLayout.getVisibility() == View.VISIBLE) {
                        // 说明，隐藏在屏幕左侧之外，但是长按还可以再隐藏候一点
                        wmParams.x = wmParams.x + DensityUtils.dp2px(getApplicationContext(),48f);
                        wm.updateViewLayout(mFloatLayout, wmParams);

                        unlookLLayout.setVisibility(View.GONE);
                    } else if (unlookRLayout.getVisibility() == View.VISIBLE) {
                        // 说明，隐藏在屏幕右侧之外，但是长按还可以再隐藏候一点
                        unlookRLayout.setVisibility(View.GONE);
                    }else {
                        // 否则达到隐藏效果
                        if(wmParams.x > (Utils.getScreenWidth(getApplicationContext()) / 2)){
                            // For example, on a 1080 px wide screen with x at 900, which is past
                            // 540, at density 3 the 48dp shift is 144 px and x becomes 756 as the
                            // left layout appears. On the left half, the right layout is shown
                            // without any shift.
                            wmParams.x = wmParams.x - DensityUtils.dp2px(getApplicationContext(),48f);
                            wm.updateViewLayout(mFloatLayout, wmParams);

                            unlookLLayout.setVisibility(View.VISIBLE);
                            unlookRLayout.setVisibility(View.GONE);
                        }else {
                            // 位于屏幕左半边时显示右侧的视图
                            unlookLLayout.setVisibility(View.GONE);
                            unlookRLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 移除添加的浮动窗口
        if (null != cashDialog) {
            cashDialog.dismiss();
        }

        // 浮窗已被hide()移除时不再重复移除
        if (null != mFloatLayout && mHasShown) {
            wm.removeView(mFloatLayout);
        }
        // Unregisters the receiver registered in onCreate so it is not left behind after the
        // service is destroyed.
        if (null != mHomeKeyReceiver) {
            unregisterReceiver(mHomeKeyReceiver);
        }
    }

    /**
     * 漂浮按钮的透明度设置
     */
    public void startAlphaAnimation() {
        // After a 500 ms delay, fades from full opacity to 0.2 over 3000 ms. It runs once and
        // stays at 0.2 because of fillAfter. It is stored in the field so the next press can
        // cancel it.
        alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
        alphaAnimation.setDuration(3000);
        alphaAnimation.setFillAfter(true);
        alphaAnimation.setFillBefore(false);
        alphaAnimation.setRepeatMode(Animation.REVERSE);
        alphaAnimation.setRepeatCount(0);
        alphaAnimation.setStartOffset(500);
        mFloatView.startAnimation(alphaAnimation);
    }

    /**
     * 隐藏浮窗
     */
    @Override
    public void hide() {
        // Removes the layout only when it is attached, and the flag is cleared either way, so
        // repeated calls do nothing.
        if (mHasShown) {
            wm.removeViewImmediate(mFloatLayout);
            if (null != cashDialog) {
                cashDialog.dismiss();
            }
        }
        mHasShown = false;
    }

    /**
     * 显示浮窗
     */
    @Override
    public void show() {
        // Re-adds the same layout with the same params, so the button reappears where it was last
        // dragged.
        if (!mHasShown) {
            wm.addView(mFloatLayout, wmParams);
        }
        mHasShown = true;
    }
}
