/*
 * Shows the device's phone contacts that the server recognizes, so the user can add registered
 * ones as friends or invite unregistered ones. After READ_CONTACTS is granted, getAddressFriends
 * reads numbers from the contacts provider, keeps those PatternUtils accepts, and posts them as a
 * JSON array. addressFriendsResult decrypts the reply, joins each entry back to its local display
 * name through maps, and fills mList, which the adapter from getAdapter renders. Row buttons call
 * add or invite, whose successful replies close the screen. Every request runs on the io
 * scheduler, reports on the main thread, and is registered with addSubscription so BaseActivity
 * can cancel it on destroy.
 */
package com.bradavan.recordingpen.activitys;

import android.Manifest;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bradavan.dtlibrary.utils.AES256Cipher;
import com.bradavan.dtlibrary.utils.PatternUtils;
import com.bradavan.dtlibrary.utils.ToastUtils;
import com.bradavan.recordingpen.R;
import com.bradavan.recordingpen.adapters.ComAdapter;
import com.bradavan.recordingpen.adapters.ComHolder;
import com.bradavan.recordingpen.beans.AddressBean;
import com.bradavan.recordingpen.beans.ContactBean;
import com.bradavan.recordingpen.result.AddressResult;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.retrofit.AccessRequestService;
import com.bradavan.recordingpen.retrofit.ParamsHelper;
import com.bradavan.recordingpen.retrofit.ServiceGenerator;
import com.facebook.stetho.common.LogUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Describe: 添加通讯录好友
 */

public class AddressFriendActivity extends BaseActivity {

    @BindView(R.id.iv_back)
    ImageView mIvBack;
    @BindView(R.id.rv_book)
    RecyclerView mRvBook;
    /**
     * Progress dialog for the contact-list request; built in loadData and dismissed when the reply
     * or a network failure arrives.
     */
    private MaterialDialog dialog;
    private ComAdapter<ContactBean> mComAdapter;
    /**
     * The adapter holds this same list, so rows are appended here and followed by
     * notifyDataSetChanged rather than replacing the list.
     */
    private List<ContactBean> mList = new ArrayList<>();
    /**
     * One name/number map per accepted local contact, kept so server results, which carry only the
     * mobile number, can be given back their display name.
     */
    private  List<Map<String,String>> maps =  new ArrayList<>();

    @Override
    public void initListener() {

    }

    @Override
    public void initView() {

        // The adapter must exist before it is attached to the RecyclerView below; it is first
        // filled in addressFriendsResult.
        getAdapter();
        mRvBook.setAdapter(mComAdapter);
        mRvBook.setLayoutManager(new LinearLayoutManager(this));

        MaterialDialog.Builder rbuilder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在添加...");
        // Separate dialog for friend requests; netFailure, addResult and inviteResult dismiss it.
        adialog = rbuilder.build();
    }

    private void getAdapter() {

        mComAdapter = new ComAdapter<ContactBean>(this, R.layout.contact_item, mList) {
            @Override
            public void convert(ComHolder holder, final ContactBean bean) {

                holder.setText(R.id.tv_name, bean.getName());
                // The nickname line shows the server's nickname and is emptied when there is
                // none, so a recycled row keeps no other contact's nickname.
                if (!bean.getMatch_nickname().equals("")) {
                    holder.setText(R.id.tv_nickname, "APP: " + bean.getMatch_nickname());
                } else {
                    holder.setText(R.id.tv_nickname, "");
                }
                // An is_register of "0" means the contact has no account: add is hidden, and the
                // row shows invite, or the status label with invited text once is_invited is not
                // "0". Otherwise invite is hidden and add shows until is_friend is not "0". Every
                // branch sets all three views, which keeps recycled rows consistent.
                if (bean.getIs_register().equals("0")) {
                    holder.setVisible(R.id.btn_add, View.GONE);
                    if (bean.getIs_invited().equals("0")) {
                        holder.setVisible(R.id.btn_invite, View.VISIBLE);
                        holder.setVisible(R.id.tv_already, View.GONE);
                    } else {

                        holder.setVisible(R.id.btn_invite, View.GONE);
                        holder.setVisible(R.id.tv_already, View.VISIBLE);
                        holder.setText(R.id.tv_already, "已邀请");
                    }
                } else {
                    holder.setVisible(R.id.btn_invite, View.GONE);
                    if (bean.getIs_friend().equals("0")) {
                        holder.setVisible(R.id.btn_add, View.VISIBLE);
                        holder.setVisible(R.id.tv_already, View.GONE);
                    } else {
                        holder.setVisible(R.id.btn_add, View.GONE);
                        holder.setVisible(R.id.tv_already, View.VISIBLE);
                        holder.setText(R.id.tv_already, "已添加");
                    }
                }

                // Listeners are bound again on each convert so a recycled row acts on its current
                // bean, not the one it first showed.
                holder.setOnClickListener(R.id.btn_add, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AddressFriendActivity.this.add(bean.getMatch_uid());
                    }
                });

                holder.setOnClickListener(R.id.btn_invite, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        AddressFriendActivity.this.invite(bean.getMobile());
                    }
                });

            }
        };
    }

    @Override
    public void loadData() {

        MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
                .progress(true, 0)
                .content("正在获取通讯录好友...");
        dialog = builder.build();

        accessRequestService = ServiceGenerator.getRequestService();

        RxPermissions rxPermissions = new RxPermissions(this);
        // Contacts are read only after the permission is granted; on denial the toast depends on
        // whether the system would still show a rationale, which is false once the user chose not
        // to be asked again.
        rxPermissions.request(Manifest.permission.READ_CONTACTS)
                .subscribe(granted -> {
                    if (granted) {
                        getAddressFriends();
                    } else {
                        // Oups permission denied
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {

                            ToastUtils.showToast("读取通讯录权限拒绝了");
                        } else {

                            ToastUtils.showToast("设置了不再询问，请在设置-应用中打开");
                        }

                    }
                });
    }

    private void getAddressFriends() {

        JSONArray list = new JSONArray();
        // Queries every phone-number row, so a contact with several numbers yields several
        // entries.
        Cursor cursor = getContentResolver()
                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null, null, null, null);
        while (cursor.moveToNext()) {
            String number = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String name = cursor
                    .getString(cursor
                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

            // Spaces are removed before validation and upload, so "123 4567" is checked and sent
            // as "1234567", and the same stripped form is stored in maps for the later join.
            number = number.replaceAll(" ","");

            // Numbers PatternUtils rejects are left out of both the upload and maps.
            if(PatternUtils.isPhone(number)) {

                list.put(number);
                Map<String, String> map = new HashMap<String, String>();
                map.put("name", name);
                map.put("number", number);

                maps.add(map);
            }

        }
        cursor.close();

        // With no accepted number no request is sent and the progress dialog never appears.
        if (list.length() == 0) {

            ToastUtils.showToast("当前手机上没有任何联系人");

        } else {

            dialog.show();
            Observable<AddressResult> mAddressResultObservable = accessRequestService.getAddressFriends(ParamsHelper.getAddressFriends(list.toString()));
            // The request runs on the io scheduler and its result or error arrives on the main
            // thread, where dialogs and the adapter can be touched; registering it lets
            // BaseActivity cancel it in onDestroy.
            this.addSubscription(mAddressResultObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(addressResult -> addressFriendsResult(addressResult),
                            throwable -> netFailure()));
        }
    }

    private MaterialDialog adialog;

    /**
     * Shared error handler for all three requests; it dismisses both dialogs because it does not
     * know which one is open.
     */
    private void netFailure() {

        ToastUtils.showToast(R.string.net_error);
        dialog.dismiss();
        adialog.dismiss();
    }

    final void addressFriendsResult(AddressResult addressResult) {

        // Only errcode 0 carries data; any other code shows the server's message.
        if (addressResult.getErrcode() == 0) {

            try {
                // The payload is AES-encrypted text that decodes to a JSON array of AddressBean.
                String data = AES256Cipher.AES_Decode(addressResult.getData());

                List<AddressBean> datas = com.alibaba.fastjson.JSONArray.parseArray(data, AddressBean.class);
                for (AddressBean bean : datas) {

                    LogUtil.e("AddressBean:"+bean.toString());

                    String name = "";

                    // Linear search for the local entry with the same number; with duplicate
                    // numbers the first match wins, and the name stays empty when none matches.
                    for(Map<String,String> map:maps) {

                        if(map.get("number").equals(bean.getMobile())) {

                            name = map.get("name");
                            break;
                        }
                    }
                    mList.add(new ContactBean(bean.getMobile(),
                            bean.getIs_register(),
                            bean.getIs_invited(),
                            bean.getIs_friend(),
                            bean.getMatch_uid(),
                            bean.getMatch_nickname(),
                            name));
                }

                mComAdapter.notifyDataSetChanged();

            } catch (NoSuchPaddingException e) {
                // Decryption failures are only logged: no rows are added, but the dialog below is
                // still dismissed.
                e.printStackTrace();
            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }

        } else {

            ToastUtils.showToast("获取通讯录好友失败:" + addressResult.getErrmsg());
        }
        // Runs on every path through this method, success or not.
        dialog.dismiss();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_address_friend;
    }

    @OnClick(R.id.iv_back)
    public void onViewClicked() {
        finish();
    }


    private AccessRequestService accessRequestService;

    private void add(String friend_uid) {

        // Shows the request dialog before sending; addResult or netFailure closes it.
        adialog.show();
        Observable<BaseResult> maddResultObservable = accessRequestService.addFriend(ParamsHelper.addFriend(friend_uid));
        this.addSubscription(maddResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(baseResult -> addResult(baseResult),
                        throwable -> netFailure()));
    }

    final void addResult(BaseResult baseResult) {

        adialog.dismiss();
        if (baseResult.errcode == 0) {

            ToastUtils.showToast("添加成功");
            // A successful add closes the whole screen rather than updating the row.
            finish();
        } else {

            ToastUtils.showToast("添加失败:" + baseResult.errmsg);
        }

    }

    final void inviteResult(BaseResult baseResult) {

        adialog.dismiss();
        if (baseResult.errcode == 0) {

            ToastUtils.showToast("邀请成功");
            // As with adding, success closes the screen.
            finish();
        } else {

            ToastUtils.showToast("邀请失败:" + baseResult.errmsg);
        }
    }
    private void invite(String mobile) {

        // Unlike add, no dialog is shown before sending; the reply handlers still dismiss adialog.
        Observable<BaseResult> minviteResultObservable = accessRequestService.inviteFriend(ParamsHelper.inviteFriend(mobile));
        this.addSubscription(minviteResultObservable.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(baseResult -> inviteResult(baseResult),
                        throwable -> netFailure()));
    }

}
