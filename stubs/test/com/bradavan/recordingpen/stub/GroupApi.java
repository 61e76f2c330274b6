// Stands in for the app's server: the recording_pen/Group/* paths (groups, members, applications, shares).
package com.bradavan.recordingpen.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class GroupApi extends Api {

    GroupApi(BackendStandIn server) {
        super(server);
    }

    @Override
    void register(Map<String, Route> r) {
        // multipart: group_name and the icon as part "image"
        route(r, "recording_pen/Group/add", c -> {
            Data.Group g = new Data.Group();
            g.id = d.newId();
            g.name = c.need("group_name");
            g.creator = c.uid;
            String image = saveImage(c, "group", g.id);
            if (image != null) g.image = image;
            g.members.add(c.uid);
            d.groups.put(g.id, g);
            return ok("创建成功");
        });
        route(r, "recording_pen/Group/get_user_group", c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Data.Group g : d.groups.values()) {
                if (g.members.contains(c.uid)) {
                    rows.add(row("group_id", g.id, "group_name", g.name, "image", g.image, "create_uid", g.creator));
                }
            }
            return list(page(rows, c));
        });
        route(r, "recording_pen/Group/get_group_info", c -> {
            Data.Group g = group(c.need("id"));
            return ok().put("data", row("id", g.id, "group_name", g.name, "image", imageUrl(g.image),
                    "create_uid", g.creator));
        });
        // form, or multipart with a new icon; the creator only
        route(r, "recording_pen/Group/edit", c -> {
            Data.Group g = own(c, c.need("id"));
            g.name = c.need("group_name");
            String image = saveImage(c, "group", g.id);
            if (image != null) g.image = image;
            return ok("修改成功");
        });
        route(r, "recording_pen/Group/disband", c -> {
            Data.Group g = own(c, c.need("group_id"));
            d.groups.remove(g.id);
            return ok("解散成功");
        });
        route(r, "recording_pen/Group/quit", c -> {
            Data.Group g = member(c);
            if (g.creator.equals(c.uid)) throw new Fail(CREATOR_QUIT, "群主不能退出群组,请解散群组");
            g.members.remove(c.uid);
            return ok("退出成功");
        });
        route(r, "recording_pen/Group/apply_join_group", c -> {
            Data.Group g = group(c.need("group_id"));
            if (g.members.contains(c.uid)) throw new Fail(IN_GROUP, "你已在该群组中");
            for (Data.Apply a : d.applies.values()) {
                if (a.groupId.equals(g.id) && a.uid.equals(c.uid) && "1".equals(a.type)) {
                    throw new Fail(APPLIED, "已申请,请等待群主审核");
                }
            }
            Data.Apply a = new Data.Apply();
            a.id = d.newId();
            a.groupId = g.id;
            a.uid = c.uid;
            d.applies.put(a.id, a);
            return ok("申请成功");
        });
        // type 0: every application, 1: the waiting ones; the creator only
        route(r, "recording_pen/Group/get_group_apply_list", c -> {
            Data.Group g = own(c, c.need("group_id"));
            boolean waiting = "1".equals(c.params.get("type"));
            List<JSONObject> rows = new ArrayList<>();
            for (Data.Apply a : d.applies.values()) {
                if (a.groupId.equals(g.id) && (!waiting || "1".equals(a.type))) {
                    rows.add(0, row("id", a.id, "nickname", d.users.get(a.uid).nickname, "type", a.type));
                }
            }
            return list(page(rows, c));
        });
        // type 2: agree, 3: refuse
        route(r, "recording_pen/Group/handle_group_apply", c -> {
            Data.Group g = own(c, c.need("group_id"));
            Data.Apply a = d.applies.get(c.need("apply_id"));
            if (a == null || !a.groupId.equals(g.id) || !"1".equals(a.type)) throw new Fail(NO_APPLY, "申请不存在");
            String type = c.need("type");
            if (!type.equals("2") && !type.equals("3")) throw new Fail(BAD_PARAM, "参数错误:type");
            a.type = type;
            if (type.equals("2")) g.members.add(a.uid);
            return ok("操作成功");
        });
        // the member count and the first ten members
        route(r, "recording_pen/Group/get_group_member_num_and_preview", c -> {
            List<JSONObject> rows = members(member(c));
            return list(rows.subList(0, Math.min(10, rows.size()))).put("member_total", String.valueOf(rows.size()));
        });
        route(r, "recording_pen/Group/get_group_member_list", c -> {
            List<JSONObject> rows = members(member(c));
            return list(rows).put("member_total", String.valueOf(rows.size()));
        });
        route(r, "recording_pen/Group/share_to_group", c -> {
            d.groupShares.add(new Data.Share(c.uid, member(c).id, file(c.need("sound_file_id")).id));
            return ok("分享成功");
        });
        route(r, "recording_pen/Group/get_group_share_list", c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Data.Share s : shares(c)) {
                Data.User u = d.users.get(s.from);
                rows.add(0, row("sound_file_id", s.fileId, "full_name", d.files.get(s.fileId).name,
                        "group_nickname", u.nickname, "image", u.image));
            }
            return list(page(rows, c));
        });
        route(r, "recording_pen/Group/get_group_share_all_file_id", c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Data.Share s : shares(c)) rows.add(0, row("sound_file_id", s.fileId));
            return ok().put("data", new JSONArray(rows));
        });
    }

    /** The group of group_id, when I am in it. */
    private Data.Group member(Call c) throws Fail {
        Data.Group g = group(c.need("group_id"));
        if (!g.members.contains(c.uid)) throw new Fail(NOT_MEMBER, "你不是该群组成员");
        return g;
    }

    private Data.Group own(Call c, String id) throws Fail {
        Data.Group g = group(id);
        if (!g.creator.equals(c.uid)) throw new Fail(NOT_CREATOR, "只有群主可以操作");
        return g;
    }

    private List<JSONObject> members(Data.Group g) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (String uid : g.members) {
            Data.User u = d.users.get(uid);
            rows.add(row("uid", uid, "group_nickname", u.nickname, "image", u.image));
        }
        return rows;
    }

    private List<Data.Share> shares(Call c) throws Fail {
        String id = member(c).id;
        List<Data.Share> list = new ArrayList<>();
        for (Data.Share s : d.groupShares) if (s.to.equals(id) && d.files.containsKey(s.fileId)) list.add(s);
        return list;
    }
}
