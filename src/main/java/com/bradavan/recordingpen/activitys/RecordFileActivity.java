/*
 * Lists the audio files stored on a Bluetooth LE recording device and lets the user play, pause,
 * step through, delete and upload them. loadData registers a notification observer and asks for
 * the page count. The observer rebuilds frames split across notifications and dispatches on the
 * command byte: it requests each page, fills mList, and refreshes the RecyclerView when the last
 * page arrives. Taps and device replies share state: currentFile and isStart gate the transport
 * buttons. Every outgoing command goes through send, which writes 20-byte chunks on a background
 * thread.
 */
package com.bradavan.recordingpen.activitys;

import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.ble.RxBleDeviceObserver;
import com.bradavan.dtlibrary.ble.RxBleHelper;
import com.bradavan.dtlibrary.utils.BinaryUtils;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.beans.EventMsg;
import com.bradavan.recordingpen.beans.RecordFile;
import com.bradavan.recordingpen.utils.BleUtils;
import com.bradavan.recordingpen.views.BottomPopupOption;
import com.facebook.stetho.common.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import de.greenrobot.event.EventBus;

public class RecordFileActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.iv_last)
    ImageView mIvLast;
    @BindView(R.id.iv_start)
    ImageView mIvStart;
    @BindView(R.id.iv_next)
    ImageView mIvNext;
    @BindView(R.id.rv_file)
    RecyclerView mRvFile;
    @BindView(R.id.tv_name)
    TextView mTvName;
    /**
     * Changes only when the device confirms play or pause, not on the tap itself, so the start
     * button sends play or stop according to the last confirmed state.
     */
    private boolean isStart = false;
    private RxBleHelper rxBleHelper;
    private MaterialDialog dialog;
    private ComAdapter<RecordFile> mComAdapter;
    private List<RecordFile> mList = new ArrayList<>();
    /**
     * Hex text of the pieces received so far for a frame split over several notifications;
     * replaced by an empty buffer once a piece ending in 0x0A completes the frame.
     */
    private StringBuffer sb=new StringBuffer();
    private int position;
    /**
     * Hex-encoded name from the launching Intent; when present it keeps the title from being
     * replaced by the first listed file.
     */
    String songname;
    /**
     * Name sent by the start button's play command; set to the first file when the list finishes
     * loading, or to the file played from the popup. Until then it is null, and last, next and
     * play do nothing.
     */
    private String currentFile;
    private RxBleDeviceObserver observerlistener = new RxBleDeviceObserver() {
        @Override
        public void onNotify(byte[] bytes) {
            super.onNotify(bytes);
            // A frame starts with 0x56 and ends with 0x0A. A first piece without the end byte is
            // buffered, and a middle piece is buffered too. A piece ending in 0x0A but not
            // starting with 0x56 closes the buffer and is replaced by the whole rebuilt frame.
            // Only a piece with both markers is used as it is, leaving sb untouched.
            if ((bytes[0]==(byte)0x56)&&(bytes[bytes.length-1]!=(byte)0x0a)){
                sb.append(BinaryUtils.bytesToHexString(bytes));
                return;
            }
            if ((bytes[0]!=(byte)0x56)&&(bytes[bytes.length-1]==(byte)0x0a)){
                sb.append(BinaryUtils.bytesToHexString(bytes));
                bytes= BinaryUtils.hexStringToBytes(sb.toString());
                sb=new StringBuffer();
            }else if ((bytes[0]!=(byte)0x56)&&(bytes[bytes.length-1]!=(byte)0x0a)){
                sb.append(BinaryUtils.bytesToHexString(bytes));
                return;
            }

            if (bytes[0]==(byte)0x58){
                return;
            }
            // A 0x57 frame with 0x01 and then anything but 0x01 carries a file name: the hex text
            // minus its first and last 8 characters, i.e. without 4 leading and 4 trailing bytes.
            // Any other 0x57 frame is dropped.
            if (bytes[0]==(byte)0x57){
                if (bytes[1]==(byte)0x01&&bytes[2]!=(byte)0x01){
                    String s=BinaryUtils.bytesToHexString(bytes);
                    String name=new String(BinaryUtils.hexStringToBytes(s.substring(8,s.length() - 8)));
                    mTvName.setText(name);
                }
                return;
            }
            LogUtil.e("Filelistbytes:" + BinaryUtils.bytesToHexString(bytes));
            // bytes[1] selects the reply: 0x0C file list, 0x07 upload, 0x04 delete, 0x01 play or
            // pause.
            if (bytes[1] == (byte)0x0c){
                if (bytes[3]==(byte)0x01){
                    // Read unsigned, so the count ranges from 0 to 255.
                    int sumpage=bytes[4]&0xff;
                    LogUtil.e("sumpage:"+sumpage);
                    if (sumpage==0){
                        dialog.dismiss();
                        ToastUtils.showToast("没有任何文件");
                    }else {
                        // Requests pages 1 to sumpage in order, sleeping 500 ms after each on the
                        // callback's thread, so three pages hold the callback for 1.5 s. Each page
                        // reply comes back through this same method.
                        for (int i=1;i<=sumpage;i++){
                            send(BleUtils.getFileByPage(i));
                            SystemClock.sleep(500);
                        }
                    }
                }else {
                    List<String> list=new ArrayList<>();
                    list.addAll(getFileList(BinaryUtils.bytesToHexString(bytes)));
                    for (String s:list){
                        // Entries under 12 hex characters are skipped.
                        if(s.length()<12)continue;
                        // Fields are read from the end: the last 2 bytes are not read, the 2
                        // before them are the unit text, and the 4 before those are the size. The
                        // name runs from after the first 2 bytes up to the size. Example: name
                        // bytes 4142 and size 00000102 give name "AB" and size 258.
                        String unit=new String(BinaryUtils.hexStringToBytes(s.substring(s.length()-8,s.length()-4)));
                        String sizeHex=s.substring(s.length()-16,s.length()-8);
                        StringBuffer fileSize=new StringBuffer();
                        // Each size byte is kept with its zeros, so the size reads as the
                        // big-endian value of the bytes: "00000102" is 0x102 = 258, "00000000" is 0.
                        for(int i=0;i<sizeHex.length();i+=2){
                            String subFileSize=sizeHex.substring(i,i+2);
                            fileSize.append(subFileSize);
                        }
                        // Eight hex digits above 7FFFFFFF make parseInt throw
                        // NumberFormatException.
                        int capital=Integer.parseInt(fileSize.toString(),16);
                        String name=new String(BinaryUtils.hexStringToBytes(s.substring(4,s.length()-16)));
                        // The hex form of the name is stored alongside the decoded name.
                        mList.add(new RecordFile(name, capital,s.substring(4,s.length()-16),unit));
                    }
                    String hexs=BinaryUtils.bytesToHexString(bytes);
                    // A 0x1F as the last byte before the 0D0A terminator marks the last page. Only
                    // then are the dialog closed and the list refreshed, and mList.get(0) assumes
                    // at least one entry was collected.
                    if (hexs.endsWith("1F0D0A")){//末页
                        LogUtil.e("listnum:"+mList.size());
                        dialog.dismiss();
                        mComAdapter.notifyDataSetChanged();
                        // A title passed in through the Intent is kept, but currentFile still
                        // becomes the first file.
                        if (songname==null||songname.equals("")){
                            mTvName.setText(mList.get(0).getName());
                        }
                        currentFile=mList.get(0).getName();
                    }
                }
            }else if (bytes[1]==(byte)0x07){
                // Byte 2 equal to 0x01 means the device has no network configured. Otherwise the
                // fifth byte from the end is the status; 0x00 is success and also posts an
                // "update" EventMsg to EventBus subscribers.
                if (bytes[2]==(byte)0x01){
                    ToastUtils.showToast("上传失败，请先配置网络");
                    return;
                }
                if (bytes[bytes.length-5]!=(byte)0x00){
                    ToastUtils.showToast("上传失败");
                }else {
                    ToastUtils.showToast("上传成功");
                    EventBus.getDefault().post(new EventMsg("update"));
                }
            }else if (bytes[1]==(byte)0x04){
                // A successful delete clears the list and asks for the page count again, so the
                // whole list reloads through the 0x0C path; the progress dialog is not shown
                // again.
                if (bytes[3]==(byte)0x00){
                    ToastUtils.showToast("文件已从该设备中删除");
                    mList.clear();
                    mComAdapter.notifyDataSetChanged();
                    send(BleUtils.getFilePage());
                }else {
                    ToastUtils.showToast("删除失败，请重试");
                }
            }else if (bytes[1]==(byte)0x01){
               // Byte 3 tells play (0x01) from pause (0x02), and byte 4 is the status; only 0x00
               // changes isStart and the button icon.
               if (bytes[3]==(byte)0x01){
                   if (bytes[4]==(byte)0x00){
                       isStart=true;
                       mIvStart.setImageResource(R.mipmap.play_ic_stop);
                   }else {
                       LogUtil.e("失败："+BinaryUtils.bytesToHexString(bytes));
                       ToastUtils.showToast("播放失败，请重试");
                   }
               }else if (bytes[3]==(byte)0x02){
                   if (bytes[4]==(byte)0x00){
                       isStart=false;
                       mIvStart.setImageResource(R.mipmap.play_ic_play);
                   }else {
                       ToastUtils.showToast("暂停失败，请重试");
                   }
               }
            }else if (bytes[1]==(byte)0x0D){
                if (bytes[3]==(byte)0x00){

                }
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_record_file;
    }

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {
        getAdapter();
        mRvFile.setAdapter(mComAdapter);
        mRvFile.setLayoutManager(new LinearLayoutManager(this));

        // Indeterminate progress dialog; onNotify dismisses it on an empty device or on the last
        // page.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在获取文件...");
        dialog = builder.build();
        dialog.show();
    }

    private void getAdapter() {
        // The adapter holds mList itself, so the list view changes by editing mList and then
        // calling notifyDataSetChanged.
        mComAdapter = new ComAdapter<RecordFile>(this, R.layout.record_file_item, mList) {
            @Override
            public void convert(ComHolder holder, RecordFile bean) {
                holder.setText(R.id.tv_name, bean.getName());
                // Size number and unit text are joined with no space, e.g. 258 with unit u shows
                // as 258u.
                holder.setText(R.id.tv_size, bean.getCapital()+ bean.getUnit());
                holder.setOnItemClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        BottomPopupOption bottomPopupOption = new BottomPopupOption(RecordFileActivity.this);
                        bottomPopupOption.showPopupWindow();
                        bottomPopupOption.setItemClickListener(new BottomPopupOption.onPopupWindowItemClickListener() {
                            @Override
                            public void onItemClick(int position) {
                                // position here is the popup's item index (0 play, 1 delete, 2
                                // cancel) and hides the field of the same name. Playing also sets
                                // currentFile, so the start button later replays this file.
                                if (position == 0) {
                                    send(BleUtils.playFile(bean.getName()));
                                    currentFile=bean.getName();
                                    bottomPopupOption.dismiss();
                                    holder.getAdapterPosition();
                                } else if (position == 1) {
                                    bottomPopupOption.dismiss();
                                    send(BleUtils.deleteFile(bean.getName()));
                                } else if (position == 2) {
                                    bottomPopupOption.dismiss();
                                }
                            }
                        });
                    }
                });
                holder.setOnClickListener(R.id.btn_upload, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the request is sent here; the outcome arrives later as a 0x07
                        // reply.
                        send(BleUtils.uploadFile(bean.getName()));
                        LogUtil.e("hexname:"+bean.getName());
                        ToastUtils.showToast("已加入上传队列");
                    }
                });
            }
        };
    }

    @Override
    public void loadData() {
        rxBleHelper = RxBleHelper.getInstance();
        // The observer is added before the first request, so the page-count reply reaches
        // onNotify.
        rxBleHelper.addRxBleDeviceObserver(observerlistener);
        //获取文件总页数
        send(BleUtils.getFilePage());
        songname=getIntent().getStringExtra("songname");
        if (songname!=null&&!songname.equals("")){
            // songname holds the name bytes as hex text and is decoded only for display.
            mTvName.setText(new String(BinaryUtils.hexStringToBytes(songname)));
        }
    }

    @OnClick({R.id.iv_back, R.id.iv_last, R.id.iv_next, R.id.iv_start})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.iv_last:
                // Previous (1) and next (2) need a current file and are ignored before the list
                // has loaded or a file was played.
                if (currentFile==null||currentFile.equals(""))return;
                send(BleUtils.chooseFile(1));
                break;
            case R.id.iv_next:
                if (currentFile==null||currentFile.equals(""))return;
                send(BleUtils.chooseFile(2));
                break;
            case R.id.iv_start:
                // Picks the command from the confirmed play state, not from the icon.
                if (isStart){
                    send(BleUtils.stopFile());
                }else {
                    if (currentFile==null||currentFile.equals(""))return;
                    send(BleUtils.playFile(currentFile));
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops device replies from reaching this finished activity's views.
        rxBleHelper.removeRxBleDeviceObserver(observerlistener);
    }
    /**
     * 蓝牙写入
     * **/
    private void send(final byte[] bytes){
        // leng is the index of the last 20-byte chunk. 45 bytes give 2 (0-20, 20-40, 40-45) and 40
        // bytes give 1. 20 bytes or fewer give 0, so the array is written whole. An empty array
        // gives -1, and nothing is written.
        int leng=bytes.length/20;
        if (bytes.length%20==0){
            leng-=1;
        }
        final int finalLeng=leng;
        // Chunks are written on a new thread, 200 ms apart, so the caller is not blocked; each
        // call starts its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] send;
                for(int i=0;i<=finalLeng;i++){
                    if (finalLeng==0){
                        send=bytes;
                    }else {
                        if (i==0){
                            send= Arrays.copyOfRange(bytes,0,20);
                        }else if(i==finalLeng){
                            send= Arrays.copyOfRange(bytes,i*20,bytes.length);
                        }else {
                            send= Arrays.copyOfRange(bytes,i*20,(i+1)*20);
                        }
                    }
                    rxBleHelper.write(send);
                    SystemClock.sleep(200);
                }
            }

        }).start();
    }

    /**
     * Splits a hex page into entry bodies: "560C41420D0A560C43440D0A" yields "4142" and "4344".
     * The lazy match stops at the first 0D0A after each 560C, and both markers are cut off.
     */
    private List<String> getFileList(String s) {
        String regex ="560C(.+?)0D0A";
        Pattern p= Pattern.compile(regex);
        Matcher m=p.matcher(s);
        List<String> list=new ArrayList<>();
        while (m.find()){
            String entry=m.group(0);
            if (entry.length()>8){
                entry=entry.substring(4,entry.length()-4);
            }
            list.add(entry);
        }
        return list;
    }
}
