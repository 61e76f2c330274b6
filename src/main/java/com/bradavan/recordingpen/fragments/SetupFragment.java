/*
 * Lists the pens stored in the local Device table and lets the user rename, delete and connect
 * them. It also shows one advert image fetched from the server. mList holds the rows last read
 * from the database, and adapter positions index into it. A tap on a pen with type -1 asks
 * BleUtils to turn Bluetooth on and remembers the tapped position in blePosition. connect then
 * reaches that pen's mac through the shared RxBleHelper, with a progress dialog open. Connection
 * callbacks arrive through observerlistener only while the page is resumed: it is added in
 * onResume and removed in onStop and onDestroy.
 */
package com.bradavan.recordingpen.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bradavan.dtlibrary.ble.RxBleDeviceObserver;
import com.bradavan.dtlibrary.ble.RxBleHelper;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.activitys.AddSetupActivity;
import com.bradavan.recordingpen.activitys.ControlPenActivity;
import com.bradavan.recordingpen.adapters.DeviceAdapter;
import com.bradavan.recordingpen.db.Device;
import com.bradavan.recordingpen.result.SetupAdResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.bradavan.recordingpen.utils.BleUtils;
import com.facebook.stetho.common.LogUtil;
import com.yanzhenjie.recyclerview.swipe.Closeable;
import com.yanzhenjie.recyclerview.swipe.OnSwipeMenuItemClickListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenu;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SetupFragment extends BaseFragment {
    @BindView(R.id.tv_add)
    TextView mTvAdd;
    @BindView(R.id.iv_setupad)
    ImageView mIvSetupAd;
    @BindView(R.id.rv_setup)
    SwipeMenuRecyclerView mRvSetup;
    @BindView(R.id.rl_nostup)
    RelativeLayout mRlNoStup;
    Unbinder unbinder;
    @BindView(R.id.swipeLayout)
    SwipeRefreshLayout mSwipeRefreshLayout;
    private DeviceAdapter mDeviceAdapter;

    @Override
    public int getLayoutID() {
        return R.layout.fragment_setup;
    }

    @Override
    public void initView() {
        // The menu positions handled below follow the order in which swipeMenuCreator adds items:
        // 0 is edit and 1 is delete.
        mRvSetup.setSwipeMenuCreator(swipeMenuCreator);
        mRvSetup.setSwipeMenuItemClickListener(new OnSwipeMenuItemClickListener() {
            @Override
            public void onItemClick(Closeable closeable, final int adapterPosition, int menuPosition, int direction) {
                if (menuPosition == 1) {
                    // A device whose type is not -1 is never deleted here; the list is still
                    // reloaded and the menu closed.
                    if (mList.get(adapterPosition).type==-1) {//未绑定的设备可删除
                        Device.deleteDevicesByMac(mList.get(adapterPosition).mac);
                    }
                    // Reloading through updateData also switches to the empty view when the last
                    // device is removed.
                    updateData();
                    mRvSetup.smoothCloseMenu();
                } else if (menuPosition == 0) {
                    new MaterialDialog.Builder(getActivity())
                            .title("修改设备名称")
                            .inputType(InputType.TYPE_CLASS_TEXT)
                            .negativeText("取消")
                            .inputRange(1, 10)
                            .input("请输入设备名", mList.get(adapterPosition).deviceName, new MaterialDialog.InputCallback() {
                                @Override
                                public void onInput(MaterialDialog dialog, CharSequence input) {
                                    // The row is fetched again by mac, so the save applies to the
                                    // stored record rather than to the list entry.
                                    Device device = Device.getDeviceByMac(mList.get(adapterPosition).mac);
                                    device.deviceName = input.toString();
                                    device.save();
                                    // Re-reads the list from the database into the adapter,
                                    // which keeps its click listener. The empty-state views are
                                    // not toggled because a rename cannot change the count.
                                    mList=Device.getDeviceList();
                                    mDeviceAdapter.update(mList);
                                }
                            }).show();
                }
            }
        });
        mRvSetup.setLayoutManager(new LinearLayoutManager(getActivity()));// 布局管理器。
        mRvSetup.setItemAnimator(new DefaultItemAnimator());// 设置Item默认动画，加也行，不加也行。
        mDeviceAdapter = new DeviceAdapter(mList);
        mRvSetup.setAdapter(mDeviceAdapter);
        mRvSetup.setHasFixedSize(true);// 如果Item够简单，高度是确定的，打开FixSize将提高性能。
        // An indeterminate spinner; connect shows it and the observer callbacks dismiss it.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .progress(true, 0)
                .content("正在连接...");
        dialog = builder.build();
        // Connections go through the single shared helper, so a connection made here is the same
        // one other screens see.
        rxBleHelper = RxBleHelper.getInstance();
    }

    /**
     * Passed to BleUtils.openBle as the request code of the Bluetooth request.
     */
    public int BLEREQUEST_CODE = 10002;
    private List<Device> mList;
    // 菜单创建器。
    private SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
        @Override
        public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
            // 在Item右侧添加菜单。
            SwipeMenuItem editItem = new SwipeMenuItem(getActivity()).setBackgroundColor(0xFF269BF3)
                    .setText("编辑")
                    .setTextColor(Color.WHITE)
                    .setTextSize(12)
                    .setWidth(200)
                    .setImage(R.mipmap.ic_edit)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeRightMenu.addMenuItem(editItem);
            SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()).setBackgroundColor(0xFFFF508B)
                    .setText("删除")
                    .setTextColor(Color.WHITE)
                    .setTextSize(12)
                    .setWidth(200)
                    .setImage(R.mipmap.ic_delete)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            swipeRightMenu.addMenuItem(deleteItem);
        }
    };

    @Override
    public void initListener() {
        mDeviceAdapter.setOnItemClick(new DeviceAdapter.ItemClickListener() {
            @Override
            public void onClick(int position) {
                // Only unbound devices (type -1) react to a tap; the position is kept for connect
                // and for onConnectSuccess.
                if (mList.get(position).type==-1){//未绑定的设备才可连接
                    BleUtils.openBle(getActivity(),BLEREQUEST_CODE);
                    blePosition=position;
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 5秒后关闭刷新，数据并未刷新
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                }.sendEmptyMessageDelayed(0, 5000);
            }
        });
    }

    // 网络请求服务API
    private AccessRequestService accessRequestService;
    private Observable<SetupAdResult> mAdResultObservable;
    /**
     * Each successful reply is appended, so repeated loads keep growing this list.
     */
    private List<SetupAdResult.DataBean> adList = new ArrayList<>();

    @Override
    public void initData() {
        mList = Device.getDeviceList();
        // Exactly one of the empty-state view and the list with its refresh layout is visible at a
        // time. updateData repeats this same toggle.
        if (mList.size() == 0) {
            mRlNoStup.setVisibility(View.VISIBLE);
            mRvSetup.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        } else {
            mRlNoStup.setVisibility(View.GONE);
            mRvSetup.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
        accessRequestService = ServiceGenerator.getRequestService();
        // The advert request starts only after the service is created on the line above.
        loadAd();
    }

    private void updateData() {
        mList=Device.getDeviceList();
        mDeviceAdapter.update(mList);
        if (mList.size()==0){
            mRlNoStup.setVisibility(View.VISIBLE);
            mRvSetup.setVisibility(View.GONE);
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }else {
            mRlNoStup.setVisibility(View.GONE);
            mRvSetup.setVisibility(View.VISIBLE);
            mSwipeRefreshLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadAd() {
        mAdResultObservable = accessRequestService.getSetupAdList(ParamsHelper.getInfo());

        addSubscription(mAdResultObservable
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(adResult -> adResult(adResult), throwable -> netFailure()));
    }

    /**
     * Only errcode 0 counts as success. The first advert's image path is joined directly after the
     * reply's domain string, so the domain must already end where the path begins. With an empty
     * data list no image is loaded.
     */
    final void adResult(SetupAdResult adResult) {
        if (adResult.getErrcode() == 0) {
            adList.addAll(adResult.getData());
            String domain = adResult.getDomain();
            if (adResult.getData().size() > 0) {
                String image = adResult.getData().get(0).getImage();
                Glide.with(getActivity()).load(domain + image).into(mIvSetupAd);
            }

        } else {
            // A failure reported by the server gets its own toast; transport errors go to
            // netFailure instead.
            ToastUtils.showToast("获取广告列表失败");
        }
    }

    public void netFailure() {
        ToastUtils.showToast(R.string.net_error);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The logged text is the hidden flag: true when the page is hidden, false when it is
        // shown.
        LogUtil.e("onHiddenChanged:" + hidden);
        // The adapter is null until initView has run. Refreshing it when the page becomes visible
        // picks up connection changes made while it was hidden (a pen added in the add screen
        // comes with a new MainActivity, which reads the saved list again).
        if (!hidden && mDeviceAdapter != null) {
            mDeviceAdapter.notifyDataSetChanged();
        }
    }

    @OnClick(R.id.tv_add)
    public void onViewClicked() {
        startActivity(new Intent(getActivity(), AddSetupActivity.class));
    }

    private MaterialDialog dialog;
    private RxBleHelper rxBleHelper;
    private int blePosition;
    private RxBleDeviceObserver observerlistener = new RxBleDeviceObserver() {
        @Override
        public void onConnectSuccess() {
            super.onConnectSuccess();
            dialog.dismiss();
            ToastUtils.showToast("连接成功");
            // The mac is read through blePosition at callback time, so mList must still hold the
            // tapped device at that index.
            String mac = mList.get(blePosition).mac;
            Intent intent=new Intent(getActivity(), ControlPenActivity.class);
            intent.putExtra("mac",mac);
            startActivity(intent);
            // The connect command is written after the control screen has been started.
            rxBleHelper.write(BleUtils.connect());
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
            dialog.dismiss();
            // This also fires when a connection made earlier drops, not only when an attempt
            // fails.
            Toast.makeText(getActivity(),"连接失败",Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Depends on blePosition having been set by a tap on an unbound device. Any existing
     * connection is dropped first, so at most one pen is connected at a time.
     */
    public void connect() {
        String mac = mList.get(blePosition).mac;
        if (rxBleHelper.isConnect()){
            rxBleHelper.disconnect();
        }
        LogUtil.e("mac:"+mac);
        dialog.show();
        rxBleHelper.connectBle(mac);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the observer again here covers a destroy that happens without a matching stop.
        rxBleHelper.removeRxBleDeviceObserver(observerlistener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Once the page has stopped, for example behind the control screen, connection events no
        // longer reach this dialog or start activities.
        rxBleHelper.removeRxBleDeviceObserver(observerlistener);
    }

    @Override
    public void onResume() {
        super.onResume();
        rxBleHelper.addRxBleDeviceObserver(observerlistener);
    }
}
