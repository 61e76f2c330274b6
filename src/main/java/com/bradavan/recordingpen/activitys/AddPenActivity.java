/*
 * Lists nearby Bluetooth LE pens and lets the user save one, then moves on to MainActivity.
 * Scanning runs through the shared RxBleHelper singleton, which loadData assigns and which the
 * delayed stop messages, onStop and onDestroy all use. The observer adds results to scanlist, one
 * per MAC address, keeping only those whose advertised name contains "BM1021". The adapter draws
 * from that same list instance. When the helper reports the scan closed, the observer shows either
 * the results layout or the empty layout, and the search button starts a fresh 5 second scan.
 */
package com.bradavan.recordingpen.activitys;

import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.bradavan.dtlibrary.ble.RxBleDeviceObserver;
import com.bradavan.dtlibrary.ble.RxBleHelper;
import com.bradavan.dtlibrary.utils.Activitystack;
import com.bradavan.recordingpen.MyApplication;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.db.Device;
import com.facebook.stetho.common.LogUtil;
import com.polidea.rxandroidble.RxBleScanResult;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.util.ArrayList;
import java.util.List;

public class AddPenActivity extends BaseActivity {
    @BindView(R.id.rv_pen)
    RecyclerView mRvPen;
    @BindView(R.id.tv_cancle)
    TextView mTvCancle;
    @BindView(R.id.btn_search)
    Button mBtnSearch;
    @BindView(R.id.ll_hassetup)
    LinearLayout mLlHassetup;
    @BindView(R.id.ll_nosetup)
    LinearLayout mLlNosetup;
    @BindView(R.id.tv_search)
    TextView mTvSearch;
    @BindView(R.id.progressBar)
    ProgressBar mProgressBar;
    /**
     * Built over scanlist itself rather than a copy, so observer appends become visible after
     * notifyDataSetChanged.
     */
    private ComAdapter<RxBleScanResult> mComAdapter;
    /**
     * Holds at most one entry per MAC address; the observer is the only writer.
     */
    private List<RxBleScanResult> scanlist = new ArrayList<>();
    private RxBleHelper mRxBleHelper;
    private RxPermissions rxPermissions;

    @Override
    public int getLayoutId() {
        return R.layout.activity_add_pen;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        // The adapter must exist before setAdapter, otherwise the RecyclerView would get null.
        getAdapter();

        mRvPen.setAdapter(mComAdapter);
        mRvPen.setLayoutManager(new LinearLayoutManager(this));
        mRvPen.setItemAnimator(new DefaultItemAnimator());

        // Caps the first scan at 5000 ms by calling stopBleScan once the message arrives; by then
        // mRxBleHelper must already be assigned by loadData.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mRxBleHelper.stopBleScan();
            }
        };
        handler.sendEmptyMessageDelayed(0, 5000);
    }

    private void getAdapter() {
        mComAdapter = new ComAdapter<RxBleScanResult>(this, R.layout.item_pen, scanlist) {
            @Override
            public void convert(ComHolder holder, RxBleScanResult bean) {
                holder.setText(R.id.tv_name, bean.getBleDevice().getName());
                holder.setOnClickListener(R.id.btn_connect, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A Device row is inserted and added to the application list only when no
                        // stored device has this MAC, so tapping connect twice on one pen saves
                        // one record. New records get type -1.
                        if (Device.getDeviceByMac(bean.getBleDevice().getMacAddress()) == null) {
                            Device currentControlDevice = new Device();
                            currentControlDevice.mac = bean.getBleDevice().getMacAddress();
                            currentControlDevice.deviceName = bean.getBleDevice().getName();
                            currentControlDevice.type = -1;
                            currentControlDevice.save();
                            MyApplication.getInstance().addDeviceList(currentControlDevice);
                        }
                        // Runs whether or not the device was new, so tapping a pen that is already
                        // saved still leads to MainActivity.
                        Activitystack.finishAll();
                        start(MainActivity.class);
                    }
                });
            }
        };
    }

    @Override
    public void loadData() {
        mRxBleHelper = RxBleHelper.getInstance();
        // The observer registered here is removed in onDestroy, keeping the two steps paired on
        // the shared helper.
        mRxBleHelper.addRxBleDeviceObserver(mRxBleObserver);

        rxPermissions = new RxPermissions(this);

        startScan();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Stops only an active scan, so leaving the screen after the timer has fired makes no
        // second stop call.
        if (mRxBleHelper.isScan()) {
            mRxBleHelper.stopBleScan();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRxBleHelper.removeRxBleDeviceObserver(mRxBleObserver);
    }

    @OnClick({R.id.tv_cancle, R.id.btn_search})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.tv_cancle:
                finish();
                break;
            case R.id.btn_search:
                // Swaps the empty layout for the results layout and shows the progress state
                // before scanning again. Each tap schedules its own 5000 ms stop, so several quick
                // taps queue several stop calls.
                mLlNosetup.setVisibility(View.GONE);
                mLlHassetup.setVisibility(View.VISIBLE);
                updateSearchUi(true);
                startScan();

                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        mRxBleHelper.stopBleScan();
                    }
                };
                handler.sendEmptyMessageDelayed(0, 5000);
                break;
        }
    }

    private void updateSearchUi(boolean search) {
        if (search) {
            mTvSearch.setText("正在搜索附近设备");
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mTvSearch.setText("已搜索到的设备");
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks arrive from the shared helper for as long as this activity stays registered.
     */
    private RxBleDeviceObserver mRxBleObserver = new RxBleDeviceObserver() {
        @Override
        public void onScanBleDevice(RxBleScanResult rxBleScanResult) {
            super.onScanBleDevice(rxBleScanResult);
            // A linear check by MAC address: when a pen advertises again, a result for the same
            // address returns here and is never added a second time.
            for (RxBleScanResult data : scanlist) {
                if (data.getBleDevice().getMacAddress().equals(rxBleScanResult.getBleDevice().getMacAddress())) {
                    return;
                }
            }
            String name = rxBleScanResult.getBleDevice().getName();
            // Devices may advertise no name, so a null name is rejected before the substring test.
            // Only names containing "BM1021" enter the list.
            if (name != null && name.contains("BM1021")) {
                scanlist.add(rxBleScanResult);
                mComAdapter.notifyDataSetChanged();
                // The first matching device switches the status text to the results label and
                // hides the progress bar, before the scan itself ends.
                updateSearchUi(false);

                LogUtil.e("扫描到设备:" + rxBleScanResult.getBleDevice().getName());
            }
        }

        @Override
        public void onConnectSuccess() {
            super.onConnectSuccess();
            mRxBleHelper.stopBleScan();
        }

        @Override
        public void onDisconnected() {
            super.onDisconnected();
        }

        @Override
        public void onBleClose() {
            super.onBleClose();
            LogUtil.e("onBleClose");
        }

        @Override
        public void onBleOpen() {
            super.onBleOpen();
        }

        @Override
        public void onCloseScan() {
            super.onCloseScan();
            // An empty scanlist shows the no-device layout, which holds the search button; any
            // found device keeps the results list visible.
            if (scanlist.size() == 0) {
                mLlHassetup.setVisibility(View.GONE);
                mLlNosetup.setVisibility(View.VISIBLE);
            } else {
                mLlHassetup.setVisibility(View.VISIBLE);
                mLlNosetup.setVisibility(View.GONE);
            }
            LogUtil.e("onCloseScan");
        }
    };

    private void startScan() {
        mRxBleHelper.startBleScan();
    }
}
