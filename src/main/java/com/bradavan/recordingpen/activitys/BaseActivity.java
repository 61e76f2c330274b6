/*
 * Base for the app's activities: it fixes the setup order in onCreate, tracks each instance in
 * Activitystack, adds slide animations to starting and finishing, and owns the Rx subscriptions of
 * its subclass. Subclasses supply the layout id and the loadData, initView and initListener hooks,
 * and register each request with addSubscription so onDestroy cancels it. Status bar styling is
 * applied after the hooks, choosing a different technique per platform level.
 */
package com.bradavan.recordingpen.activitys;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bradavan.dtlibrary.utils.Activitystack;
import com.bradavan.recordingpen.R;
import com.zhy.autolayout.AutoLayoutActivity;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseActivity extends AutoLayoutActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Created lazily by the first addSubscription, so an activity that never subscribes never
     * allocates one.
     */
    private CompositeSubscription compositeSubscription;


    /**
     * Both flags start true and are never changed here, so every start and finish uses the
     * animation pairs below.
     */
    private boolean hasStartAnim = true;
    private boolean hasFinishAnim = true;

    private int startEnterAnim = R.anim.ui_enter_right_to_left;
    private int startExitAnim = R.anim.ui_exit_right_to_left;
    private int finishEnterAnim = R.anim.ui_enter_left_to_right;
    private int finishExitAnim = R.anim.ui_exit_left_to_right;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activitystack.addActivity(this);
        // The layout must be set before ButterKnife binds the annotated views, and binding must
        // precede the hooks that use them. loadData runs before initView, so loadData cannot rely
        // on objects that initView creates.
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        loadData();
        initView();
        initListener();

        // Style 0 is always applied here, giving a transparent, drawable-under status bar on
        // Lollipop and later.
        initStatusBar(0);

    }

    private void setTranslucentStatus() {
        if (isTranslucentStatus() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = getWindow();
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager
                    .LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }
    }

    public boolean isTranslucentStatus() {
        return true;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // The transition is set right after starting so it replaces the default animation for this
        // launch.
        if (hasStartAnim) overridePendingTransition(startEnterAnim, startExitAnim);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        if (hasStartAnim) overridePendingTransition(startEnterAnim, startExitAnim);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Activitystack.removeActivity(this);
        // Pending requests are cancelled so their callbacks do not run against a destroyed
        // activity.
        unSubscription();
    }

    @Override
    public void finish() {
        super.finish();
        if (hasFinishAnim) overridePendingTransition(finishEnterAnim, finishExitAnim);
    }

    public abstract int getLayoutId();

    /**
     * 获取数据初始化
     */
    public abstract void loadData();

    public abstract void initListener();

    public abstract void initView();

    public void start(Class<?> classz) {

        Intent intent = new Intent(this, classz);
        startActivity(intent);
    }

    /**
     * 0:透明状态栏 1:状态栏设置为主色调 非0：非1（不使用沉浸式状态栏）
     */
    public void initStatusBar(int style) {

        View decorView = getWindow().getDecorView();

        // Lollipop and later colour the bar directly; KitKat only has the translucent flag; older
        // releases pad the view with id parent by the status bar height, when that view exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (style == 0) {
                //设置状态栏可绘制
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else if (style == 1) {
                int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
            } else {
                //非沉浸常规状态栏

                int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                getWindow().setStatusBarColor(Color.BLACK);
            }

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
            localLayoutParams.flags = (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | localLayoutParams.flags);

        } else {
            // Older versions: push the content below the status bar
            View parent = findViewById(R.id.parent);
            if (parent != null) {
                parent.setPadding(0, (int) getResources().getDimension(R.dimen.statuHeight), 0, 0);
            }
        }
    }

    public void showdialog() {

    }

    /**
     * editText 的改变
     *
     * @param editText
     * @param tv
     */
    public void editChange(EditText editText, TextView tv) {
        // The text view is shown only while the field is empty and hidden as soon as it has text.
        if (TextUtils.isEmpty(editText.getText())) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    public void addSubscription(Subscription s) {
        // Null subscriptions are ignored.
        if (s == null) return;
        if (this.compositeSubscription == null) {
            this.compositeSubscription = new CompositeSubscription();
        }
        this.compositeSubscription.add(s);
    }

    public void unSubscription() {
        if (this.compositeSubscription != null) {
            // Once unsubscribed, a CompositeSubscription also unsubscribes anything added to it
            // later.
            this.compositeSubscription.unsubscribe();
        }
    }

    public Handler dialogHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message what -1000 triggers showdialog, which does nothing here unless a subclass
            // overrides it; other messages are ignored.
            if (msg.what == -1000) {
                showdialog();
            }
        }


    };


}
