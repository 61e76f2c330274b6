// Stands in for the app's server: albums, sound files, comments, collections, OSS parameters, upload callback, ads.
package com.bradavan.recordingpen.stub;

import com.bradavan.dtlibrary.utils.AES256Cipher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

final class FileApi extends Api {
    static final String AD_IMAGE = "images/ad/placeholder.png";

    FileApi(BackendStandIn server) {
        super(server);
    }

    @Override
    void register(Map<String, Route> r) {
        route(r, "Advertisement/get_list", this::ads);
        route(r, "recording_pen/Advertisement/get_list", this::ads);
        route(r, "recording_pen/oss/get_base_params", c -> ok().put("data", AES256Cipher.AES_Encode(
                new JSONObject().put("endpoint", server.ossEndpoint()).put("bucket", server.bucket()).toString())));
        // The key pair and token are random and never checked, because this stub's object store
        // ignores signatures. Real STS credentials are verified by OSS and expire after a set
        // time.
        route(r, "recording_pen/oss_sts/get_app_sts", c -> ok().put("data", AES256Cipher.AES_Encode(new JSONObject()
                .put("AccessKeyId", "STS." + c.uid).put("AccessKeySecret", UUID.randomUUID().toString())
                .put("SecurityToken", UUID.randomUUID().toString()).put("Expiration", "2099-01-01T00:00:00Z").toString())));

        // type 0: all my albums, 1: private, 2: public
        route(r, "recording_pen/Album/get_list", c -> {
            String type = c.params.get("type");
            List<JSONObject> rows = new ArrayList<>();
            long total = 0;
            for (Data.Album a : d.albums.values()) {
                if (!a.uid.equals(c.uid)) continue;
                long size = 0;
                List<Data.SoundFile> files = d.filesOf(a.id);
                for (Data.SoundFile f : files) size += f.size;
                total += size;
                if (type == null || "0".equals(type) || type.equals(a.type)) {
                    rows.add(row("id", a.id, "title", a.title, "image", a.image, "type", a.type,
                            "album_file_num", files.size(), "album_fize_size", size));
                }
            }
            return list(page(rows, c)).put("total_file_size", String.valueOf(total));
        });
        route(r, "recording_pen/Album/get_all_album", c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Data.Album a : d.albums.values()) {
                if (a.uid.equals(c.uid)) rows.add(row("id", a.id, "title", a.title, "image", a.image));
            }
            return list(rows);
        });
        route(r, "recording_pen/Album/add", c -> {
            Data.Album a = new Data.Album();
            a.id = d.newId();
            a.uid = c.uid;
            a.title = c.need("title");
            a.type = c.need("type");
            String image = saveImage(c, "album", a.id);
            if (image != null) a.image = image;
            d.albums.put(a.id, a);
            return ok("创建成功");
        });
        route(r, "recording_pen/Album/edit", c -> {
            Data.Album a = album(c.need("id"), c.uid);
            a.title = c.need("title");
            a.type = c.need("type");
            String image = saveImage(c, "album", a.id);
            if (image != null) a.image = image;
            return ok("修改成功");
        });
        route(r, "recording_pen/Album/del", c -> {
            Data.Album a = album(c.need("id"), c.uid);
            for (Data.SoundFile f : d.filesOf(a.id)) d.deleteFile(f);
            d.albums.remove(a.id);
            return ok("删除成功");
        });

        route(r, "recording_pen/Sound_file/get_list", c ->
                ok().put("data", new JSONArray(fileRows(page(d.filesOf(album(c.need("album_id"), c.uid).id), c)))));
        route(r, "recording_pen/Sound_file/get_album_all_file_id", c ->
                ok().put("data", new JSONArray(idRows("id", d.filesOf(album(c.need("album_id"), c.uid).id)))));
        route(r, "recording_pen/Sound_file/get_info", c -> {
            Data.SoundFile f = file(c.need("id"));
            int comments = 0;
            for (Data.Comment m : d.comments) if (m.fileId.equals(f.id)) comments++;
            return ok().put("data", row("full_name", f.name, "comment_total", comments,
                    "is_collect", d.collectionOf(c.uid).contains(f.id) ? "1" : "0", "url", server.url(f.key),
                    "album_type", d.albums.get(f.albumId).type, "file_uid", f.uid));
        });
        // data: [{"id":..,"album_id":..,"full_name":..},...]
        route(r, "recording_pen/Sound_file/del", c -> {
            JSONArray list = new JSONArray(c.need("data"));
            for (int i = 0; i < list.length(); i++) {
                Data.SoundFile f = file(list.getJSONObject(i).getString("id"));
                if (!f.uid.equals(c.uid)) throw new Fail(NO_FILE, "文件不存在");
                d.deleteFile(f);
            }
            return ok("删除成功");
        });
        route(r, "recording_pen/Sound_file/edit", c -> {
            Data.SoundFile f = file(c.need("sound_file_id"));
            if (!f.uid.equals(c.uid)) throw new Fail(NO_FILE, "文件不存在");
            f.albumId = album(c.need("album_id"), c.uid).id;
            f.name = c.need("full_name");
            return ok("修改成功");
        });
        route(r, "recording_pen/Sound_file/add_comment", c -> {
            Data.Comment m = new Data.Comment();
            m.fileId = file(c.need("sound_file_id")).id;
            m.uid = c.uid;
            m.content = c.need("content");
            m.ctime = now();
            d.comments.add(m);
            return ok("发表成功");
        });
        route(r, "recording_pen/Sound_file/get_comment_list", c -> {
            String id = file(c.need("sound_file_id")).id;
            List<JSONObject> rows = new ArrayList<>();
            for (Data.Comment m : d.comments) {
                if (!m.fileId.equals(id)) continue;
                Data.User u = d.users.get(m.uid);
                rows.add(0, row("content", m.content, "ctime", m.ctime, "nickname", u.nickname, "image", u.image));
            }
            return list(page(rows, c));
        });
        // is_collect "1" collects, "0" removes
        route(r, "recording_pen/Sound_file/set_user_collection", c -> {
            String id = file(c.need("sound_file_id")).id;
            if ("1".equals(c.need("is_collect"))) {
                d.collectionOf(c.uid).add(id);
                return ok("收藏成功");
            }
            d.collectionOf(c.uid).remove(id);
            return ok("取消成功");
        });
        route(r, "recording_pen/Sound_file/get_user_collection_list", c -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Data.SoundFile f : collected(c.uid)) rows.add(row("sound_file_id", f.id, "full_name", f.name));
            return ok().put("data", new JSONArray(page(rows, c)));
        });
        route(r, "recording_pen/Sound_file/get_collection_all_file_id", c ->
                ok().put("data", new JSONArray(idRows("sound_file_id", collected(c.uid)))));
        // id is AES256Cipher.AES_Encode_Share(file id); the answer is the file's URL as a JSON string
        unsigned(r, "recording_pen/Sound_file/share", new String[0], c -> {
            String id = c.need("id");
            for (Data.SoundFile f : d.files.values()) {
                if (AES256Cipher.AES_Encode_Share(f.id).equals(id)) return server.url(f.key);
            }
            throw new Fail(NO_FILE, "文件不存在");
        });

        // OSS calls this after storing an object: sounds/<uid>/<albumId>/<name> is a new file of that album
        unsigned(r, "recording_pen/App_upload/handle_app_upload_callback",
                new String[]{"mac", "version", "rtime", "platform", "brand", "systemVersion"}, c -> {
                    String key = c.need("object");
                    String[] parts = key.split("/", 4);
                    if (parts.length < 4 || !parts[0].equals("sounds")) throw new Fail(BAD_PARAM, "参数错误:object");
                    Data.Album a = album(parts[2], parts[1]);
                    Data.SoundFile f = null;
                    for (Data.SoundFile old : d.files.values()) if (old.key.equals(key)) f = old;
                    if (f == null) {
                        f = new Data.SoundFile();
                        f.id = d.newId();
                        f.key = key;
                        f.uid = a.uid;
                        f.albumId = a.id;
                        f.name = parts[3];
                        d.files.put(f.id, f);
                    }
                    f.size = Long.parseLong(c.need("size"));
                    f.ctime = now();
                    return ok("上传成功").put("data", row("id", f.id, "url", server.url(key)));
                });
    }

    private Object ads(Call c) throws JSONException, IOException {
        if (!server.objects.containsKey(AD_IMAGE)) {
            BufferedImage img = new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            server.objects.put(AD_IMAGE, new BackendStandIn.Obj(out.toByteArray(), "image/png"));
        }
        return list(Collections.singletonList(row("image", AD_IMAGE)));
    }

    /** The album, if it is the user's. */
    private Data.Album album(String id, String uid) throws Fail {
        Data.Album a = d.albums.get(id);
        if (a == null || !a.uid.equals(uid)) throw new Fail(NO_ALBUM, "专辑不存在");
        return a;
    }

    private List<Data.SoundFile> collected(String uid) {
        List<Data.SoundFile> list = new ArrayList<>();
        for (String id : d.collectionOf(uid)) if (d.files.containsKey(id)) list.add(0, d.files.get(id));
        return list;
    }
}
