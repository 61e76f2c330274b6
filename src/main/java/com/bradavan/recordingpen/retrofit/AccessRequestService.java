/*
 * Declares the app's HTTP API as a Retrofit interface, where each method maps to one server path
 * and returns an RxJava Observable that makes the call once it is subscribed.
 * SpecialFragment.loadData shows the pattern: it gets an instance from
 * ServiceGenerator.getRequestService and subscribes on the io scheduler. Apart from getShareUrl,
 * every call is a POST, either form-encoded from a string map or multipart with text parts plus
 * one file part. Each reply is parsed into the result type in its signature, and calls that only
 * report status use BaseResult. Paths have no leading slash, so Retrofit resolves them against the
 * base URL.
 */
package com.bradavan.recordingpen.retrofit;

import com.bradavan.recordingpen.result.AdResult;
import com.bradavan.recordingpen.result.AddressResult;
import com.bradavan.recordingpen.result.AlumResult;
import com.bradavan.recordingpen.result.ApplyResult;
import com.bradavan.recordingpen.result.BaseResult;
import com.bradavan.recordingpen.result.CollectIdResult;
import com.bradavan.recordingpen.result.CollectResult;
import com.bradavan.recordingpen.result.CommentResult;
import com.bradavan.recordingpen.result.FileInfoResult;
import com.bradavan.recordingpen.result.FileResult;
import com.bradavan.recordingpen.result.FriendAlbumResult;
import com.bradavan.recordingpen.result.FriendResult;
import com.bradavan.recordingpen.result.GroupMemeberResult;
import com.bradavan.recordingpen.result.GroupResult;
import com.bradavan.recordingpen.result.GroupShareResult;
import com.bradavan.recordingpen.result.GroupsResult;
import com.bradavan.recordingpen.result.IdResult;
import com.bradavan.recordingpen.result.RegisterResult;
import com.bradavan.recordingpen.result.SearchResult;
import com.bradavan.recordingpen.result.SetupAdResult;
import com.bradavan.recordingpen.result.ShareIdResult;
import com.bradavan.recordingpen.result.ShareResult;
import com.bradavan.recordingpen.result.SpecialResult;
import com.bradavan.recordingpen.result.UpdateInfoResult;
import com.bradavan.recordingpen.result.UserResult;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;

import rx.Observable;

public interface AccessRequestService {
    /**
     * This is the only GET here: the id goes in the query string, and the reply body comes back as
     * a String rather than a parsed result type.
     */
    @GET("recording_pen/Sound_file/share")
    Observable<String> getShareUrl(@Query("id") String id);

    /**
     * login, thirdLogin and register all parse into RegisterResult, so sign-in and sign-up replies
     * are read through the same type.
     */
    @FormUrlEncoded
    @POST("user/login")
    Observable<RegisterResult> login(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("user/third_login")
    Observable<RegisterResult> thirdLogin(@FieldMap Map<String, String> map);

    /**
     * resetPsd and updatePsd return only BaseResult, so callers can check errcode and errmsg but
     * receive no data.
     */
    @FormUrlEncoded
    @POST("user/reset_password")
    Observable<BaseResult> resetPsd(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("user/change_password")
    Observable<BaseResult> updatePsd(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("user/get_user_info")
    Observable<UserResult> getInfo(@FieldMap Map<String, String> map);

    /**
     * uploadFile and setUserInfo post to the same path. The multipart form sends its fields as
     * RequestBody parts together with one file part, while the form-encoded one sends fields
     * without a file.
     */
    @Multipart
    @POST("user/modify_user_info")
    Observable<UpdateInfoResult> uploadFile(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("user/modify_user_info")
    Observable<UpdateInfoResult> setUserInfo(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("user/register")
    Observable<RegisterResult> register(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("user/send_vcode")
    Observable<BaseResult> verification(@FieldMap Map<String, String> map);

    /**
     * getSetupAdList and getAdlist both call Advertisement/get_list, one without the recording_pen
     * prefix and one with it, and they parse into different result types.
     */
    @FormUrlEncoded
    @POST("Advertisement/get_list")
    Observable<SetupAdResult> getSetupAdList(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Advertisement/get_list")
    Observable<AdResult> getAdlist(@FieldMap Map<String, String> map);

    /**
     * SpecialFragment.loadData calls this with the map from ParamsHelper.getSpeciallist(type,
     * page) and appends each returned page to its list.
     */
    @FormUrlEncoded
    @POST("recording_pen/Album/get_list")
    Observable<SpecialResult> getSpeciallist(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Album/get_all_album")
    Observable<AlumResult> getAlumList(@FieldMap Map<String, String> map);

    /**
     * getBaseParams and getAppSts parse into AddressResult, the same type getAddressFriends uses,
     * so that one class must fit all three replies.
     */
    @FormUrlEncoded
    @POST("recording_pen/oss/get_base_params")
    Observable<AddressResult> getBaseParams(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/oss_sts/get_app_sts")
    Observable<AddressResult> getAppSts(@FieldMap Map<String, String> map);

    /**
     * Multipart calls such as this one, createGroup and the file overloads of editSpecial and
     * editGroup need their text fields already wrapped as RequestBody values in the PartMap.
     */
    @Multipart
    @POST("recording_pen/Album/add")
    Observable<BaseResult> addSpecial(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part file);

    @FormUrlEncoded
    @POST("recording_pen/Album/del")
    Observable<BaseResult> deleteSpecial(@FieldMap Map<String, String> map);

    /**
     * editSpecial is overloaded on the same path: this form-encoded version sends fields only, and
     * the multipart overload below also uploads a file.
     */
    @FormUrlEncoded
    @POST("recording_pen/Album/edit")
    Observable<BaseResult> editSpecial(@FieldMap Map<String, String> map);

    /**
     * Java picks this overload when the caller passes a RequestBody map and a file part instead of
     * a String map.
     */
    @Multipart
    @POST("recording_pen/Album/edit")
    Observable<BaseResult> editSpecial(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part file);

    /**
     * getFileList and getFriendAlbumFile both parse into FileResult, so one file-list type serves
     * both paths.
     */
    @FormUrlEncoded
    @POST("recording_pen/Sound_file/get_list")
    Observable<FileResult> getFileList(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Sound_file/del")
    Observable<BaseResult> delFileList(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Sound_file/get_info")
    Observable<FileInfoResult> getFileInfo(@FieldMap Map<String, String> map);

    /**
     * getids and getFriendAlbumIds both parse into IdResult.
     */
    @FormUrlEncoded
    @POST("recording_pen/Sound_file/get_album_all_file_id")
    Observable<IdResult> getids(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Sound_file/edit")
    Observable<BaseResult> editFile(@FieldMap Map<String, String> map);

    /**
     * searchFriend parses into SearchResult, while addFriend, editFriend and delFriend return only
     * status.
     */
    @FormUrlEncoded
    @POST("recording_pen/Friend/get_friend_and_share_user")
    Observable<FriendResult> getFriends(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Friend/add")
    Observable<BaseResult> addFriend(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Friend/precision_search")
    Observable<SearchResult> searchFriend(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Friend/get_directory_match_friend")
    Observable<AddressResult> getAddressFriends(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Friend/get_friend_album")
    Observable<FriendAlbumResult> getFriendAlbums(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Friend/get_friend_album_file")
    Observable<FileResult> getFriendAlbumFile(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Friend/get_friend_album_all_file_id")
    Observable<IdResult> getFriendAlbumIds(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Friend/edit")
    Observable<BaseResult> editFriend(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Friend/del")
    Observable<BaseResult> delFriend(@FieldMap Map<String, String> map);

    /**
     * getGroups parses into GroupsResult, a different type from the GroupResult that getGroupInfo
     * returns.
     */
    @FormUrlEncoded
    @POST("recording_pen/Group/get_user_group")
    Observable<GroupsResult> getGroups(@FieldMap Map<String, String> map);

    @Multipart
    @POST("recording_pen/Group/add")
    Observable<BaseResult> createGroup(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part file);

    /**
     * getGroupPreview and getGroupMembers both parse into GroupMemeberResult, even though they
     * call different paths.
     */
    @FormUrlEncoded
    @POST("recording_pen/Group/get_group_member_num_and_preview")
    Observable<GroupMemeberResult> getGroupPreview(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Group/get_group_info")
    Observable<GroupResult> getGroupInfo(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Group/get_group_apply_list")
    Observable<ApplyResult> getApplylist(@FieldMap Map<String, String> map);

    /**
     * handleApply, applyGroup, quitGroup and disbandGroup return only BaseResult, so success is
     * known from errcode alone.
     */
    @FormUrlEncoded
    @POST("recording_pen/Group/handle_group_apply")
    Observable<BaseResult> handleApply(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Group/apply_join_group")
    Observable<BaseResult> applyGroup(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Group/quit")
    Observable<BaseResult> quitGroup(@FieldMap Map<String, String> map);

    /**
     * editGroup follows the same overload pattern as editSpecial: this form version sends fields
     * only, and the multipart version below adds a file part.
     */
    @FormUrlEncoded
    @POST("recording_pen/Group/edit")
    Observable<BaseResult> editGroup(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Group/disband")
    Observable<BaseResult> disbandGroup(@FieldMap Map<String, String> map);

    @Multipart
    @POST("recording_pen/Group/edit")
    Observable<BaseResult> editGroup(@PartMap Map<String, RequestBody> map, @Part MultipartBody.Part file);

    /**
     * collect returns only status, while the collection list and the all-ids call parse into
     * CollectResult and CollectIdResult.
     */
    @FormUrlEncoded
    @POST("recording_pen/Sound_file/set_user_collection")
    Observable<BaseResult> collect(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Sound_file/get_user_collection_list")
    Observable<CollectResult> getCollectList(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Sound_file/get_collection_all_file_id")
    Observable<CollectIdResult> getCollectids(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Group/get_group_member_list")
    Observable<GroupMemeberResult> getGroupMembers(@FieldMap Map<String, String> map);

    /**
     * getShareList parses friend shares into ShareResult, and getGroupShares uses the separate
     * GroupShareResult for group shares.
     */
    @FormUrlEncoded
    @POST("recording_pen/Friend/get_friend_share_list")
    Observable<ShareResult> getShareList(@FieldMap Map<String, String> map);

    /**
     * publicComment returns only status, while getComments parses the comment list into
     * CommentResult.
     */
    @FormUrlEncoded
    @POST("recording_pen/Sound_file/add_comment")
    Observable<BaseResult> publicComment(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Sound_file/get_comment_list")
    Observable<CommentResult> getComments(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Friend/share_to_friend")
    Observable<BaseResult> shareFile(@FieldMap Map<String, String> map);

    /**
     * getShareids and getGroupShareIds both parse into ShareIdResult, even though one path is
     * under Friend and the other under Group.
     */
    @FormUrlEncoded
    @POST("recording_pen/Friend/get_friend_share_all_file_id")
    Observable<ShareIdResult> getShareids(@FieldMap Map<String, String> map);

    /**
     * inviteFriend returns only BaseResult, with no data beyond errcode and errmsg.
     */
    @FormUrlEncoded
    @POST("recording_pen/Friend/invite_register")
    Observable<BaseResult> inviteFriend(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Group/get_group_share_list")
    Observable<GroupShareResult> getGroupShares(@FieldMap Map<String, String> map);

    /**
     * shareGroupFile, like shareFile for friends, returns only status.
     */
    @FormUrlEncoded
    @POST("recording_pen/Group/share_to_group")
    Observable<BaseResult> shareGroupFile(@FieldMap Map<String, String> map);

    @FormUrlEncoded
    @POST("recording_pen/Group/get_group_share_all_file_id")
    Observable<ShareIdResult> getGroupShareIds(@FieldMap Map<String, String> map);

}
