// Stands in for the app's server: the recording_pen/Friend/* paths (friends, remarks, contacts, shares).
package com.bradavan.recordingpen.stub;

import com.bradavan.dtlibrary.utils.AES256Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class FriendApi extends Api {

    FriendApi(BackendStandIn server) {
        super(server);
    }

    @Override
    void register(Map<String, Route> r) {
        // username is the phone number, in plain text here
        route(r, "recording_pen/Friend/precision_search", c -> {
            Data.User u = d.findByPhone(c.need("username"));
            if (u == null) throw new Fail(NO_USER, "用户不存在");
            return ok().put("data", row("uid", u.uid, "nickname", u.nickname, "username", u.username,
                    "image", imageUrl(u.image)));
        });
        route(r, "recording_pen/Friend/add", c -> {
            Data.User u = user(c.need("friend_uid"));
            if (u.uid.equals(c.uid)) throw new Fail(SELF, "不能添加自己为好友");
            if (d.friendsOf(c.uid).containsKey(u.uid)) throw new Fail(ALREADY_FRIEND, "已经是好友了");
            d.friendsOf(c.uid).put(u.uid, "");
            if (!d.friendsOf(u.uid).containsKey(c.uid)) d.friendsOf(u.uid).put(c.uid, "");
            return ok("添加成功");
        });
        route(r, "recording_pen/Friend/edit", c -> {
            friend(c).put(c.params.get("friend_uid"), c.need("friend_comment"));
            return ok("备注成功");
        });
        route(r, "recording_pen/Friend/del", c -> {
            String uid = c.params.get("friend_uid");
            friend(c).remove(uid);
            d.friendsOf(uid).remove(c.uid);
            return ok("删除成功");
        });
        // my friends (nickname = my remark when set), then the others who shared files with me
        route(r, "recording_pen/Friend/get_friend_and_share_user", c -> {
            Set<String> uids = new LinkedHashSet<>(d.friendsOf(c.uid).keySet());
            for (Data.Share s : d.shares) if (s.to.equals(c.uid)) uids.add(s.from);
            List<JSONObject> rows = new ArrayList<>();
            for (String uid : uids) {
                Data.User u = d.users.get(uid);
                String remark = d.friendsOf(c.uid).get(uid);
                rows.add(row("uid", uid, "nickname", remark == null || remark.isEmpty() ? u.nickname : remark,
                        "image", u.image));
            }
            return list(page(rows, c));
        });
        // data: AES of a JSON array of phone numbers; answer data: AES of a JSON array of matches
        route(r, "recording_pen/Friend/get_directory_match_friend", c -> {
            JSONArray phones = new JSONArray(c.aes("data"));
            JSONArray out = new JSONArray();
            for (int i = 0; i < phones.length(); i++) {
                String phone = phones.getString(i);
                Data.User u = d.findByPhone(phone);
                out.put(row("mobile", phone, "is_register", u == null ? "0" : "1",
                        "is_invited", d.invites.contains(c.uid + ":" + phone) ? "1" : "0",
                        "is_friend", u != null && d.friendsOf(c.uid).containsKey(u.uid) ? "1" : "0",
                        "match_uid", u == null ? "" : u.uid, "match_nickname", u == null ? "" : u.nickname));
            }
            return ok().put("data", AES256Cipher.AES_Encode(out.toString()));
        });
        route(r, "recording_pen/Friend/invite_register", c -> {
            String phone = c.aes("mobile");
            if (d.findByPhone(phone) != null) throw new Fail(REGISTERED, "该号码已注册");
            d.invites.add(c.uid + ":" + phone);
            return ok("邀请成功");
        });
        // to anyone in my friend list (friends and those who shared with me)
        route(r, "recording_pen/Friend/share_to_friend", c -> {
            d.shares.add(new Data.Share(c.uid, user(c.need("friend_uid")).uid, file(c.need("sound_file_id")).id));
            return ok("分享成功");
        });
        // files share_uid shared with me, newest first
        route(r, "recording_pen/Friend/get_friend_share_list", c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Data.Share s : sharedWith(c)) {
                Data.User u = d.users.get(s.from);
                rows.add(0, row("sound_file_id", s.fileId, "full_name", d.files.get(s.fileId).name,
                        "nickname", u.nickname, "image", u.image, "ctime", s.ctime));
            }
            return list(page(rows, c));
        });
        route(r, "recording_pen/Friend/get_friend_share_all_file_id", c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Data.Share s : sharedWith(c)) rows.add(0, row("sound_file_id", s.fileId));
            return ok().put("data", new JSONArray(rows));
        });
        // a friend's public albums (type "2") and their files
        route(r, "recording_pen/Friend/get_friend_album", c -> {
            String uid = c.need("friend_uid");
            friend(c);
            List<JSONObject> rows = new ArrayList<>();
            for (Data.Album a : d.albums.values()) {
                if (a.uid.equals(uid) && "2".equals(a.type)) {
                    rows.add(row("id", a.id, "title", a.title, "image", a.image,
                            "album_file_num", d.filesOf(a.id).size()));
                }
            }
            return list(page(rows, c));
        });
        route(r, "recording_pen/Friend/get_friend_album_file", c ->
                ok().put("data", new JSONArray(fileRows(page(d.filesOf(friendAlbum(c).id), c)))));
        route(r, "recording_pen/Friend/get_friend_album_all_file_id", c ->
                ok().put("data", new JSONArray(idRows("id", d.filesOf(friendAlbum(c).id)))));
    }

    /** My friends, when friend_uid is one of them. */
    private Map<String, String> friend(Call c) throws Fail {
        Map<String, String> mine = d.friendsOf(c.uid);
        if (!mine.containsKey(c.need("friend_uid"))) throw new Fail(NOT_FRIEND, "对方不是你的好友");
        return mine;
    }

    private Data.Album friendAlbum(Call c) throws Fail {
        friend(c);
        Data.Album a = d.albums.get(c.need("album_id"));
        if (a == null || !a.uid.equals(c.params.get("friend_uid")) || !"2".equals(a.type)) {
            throw new Fail(NO_ALBUM, "专辑不存在");
        }
        return a;
    }

    private List<Data.Share> sharedWith(Call c) throws Fail {
        String from = c.need("share_uid");
        List<Data.Share> list = new ArrayList<>();
        for (Data.Share s : d.shares) {
            if (s.from.equals(from) && s.to.equals(c.uid) && d.files.containsKey(s.fileId)) list.add(s);
        }
        return list;
    }
}
