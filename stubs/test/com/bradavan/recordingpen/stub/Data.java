// Stands in for the app's server: the records it keeps (in memory).
package com.bradavan.recordingpen.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Data {
    final BackendStandIn server;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> tokens = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, Album> albums = new LinkedHashMap<>();
    final Map<String, SoundFile> files = new LinkedHashMap<>();
    final List<Comment> comments = new ArrayList<>();
    /** uid -> collected file ids, in the order collected */
    final Map<String, Set<String>> collections = new HashMap<>();
    /** uid -> (friend uid -> remark) */
    final Map<String, Map<String, String>> friends = new HashMap<>();
    /** inviter uid + ":" + mobile */
    final Set<String> invites = new LinkedHashSet<>();
    final List<Share> shares = new ArrayList<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Apply> applies = new LinkedHashMap<>();
    final List<Share> groupShares = new ArrayList<>();
    private int lastId = 10000;

    Data(BackendStandIn server) {
        this.server = server;
    }

    String newId() {
        return String.valueOf(++lastId);
    }

    static final class User {
        String uid, username = "", password = "", openid, nickname = "", sex = "1", birthday = "",
                contactMobile = "", contactEmail = "", image = "";
    }

    static final class Album {
        String id, uid, title, type, image = "";
    }

    static final class SoundFile {
        String id, uid, albumId, name, key;
        long size, ctime;
    }

    static final class Comment {
        String fileId, uid, content;
        long ctime;
    }

    /** A file shared by from to a friend or a group (to). */
    static final class Share {
        final String from, to, fileId;
        final long ctime = Api.now();

        Share(String from, String to, String fileId) {
            this.from = from;
            this.to = to;
            this.fileId = fileId;
        }
    }

    static final class Group {
        String id, name, creator, image = "";
        final Set<String> members = new LinkedHashSet<>();
    }

    /** type "1" waiting, "2" agreed, "3" refused */
    static final class Apply {
        String id, groupId, uid, type = "1";
    }

    User findByPhone(String phone) {
        for (User u : users.values()) if (phone.equals(u.username)) return u;
        return null;
    }

    /** A new user with the default album "未分类". */
    User addUser(String username, String openid) {
        User u = new User();
        u.uid = newId();
        u.username = username;
        u.openid = openid;
        u.nickname = username;
        u.contactMobile = username;
        users.put(u.uid, u);
        Album a = new Album();
        a.id = newId();
        a.uid = u.uid;
        a.title = "未分类";
        a.type = "1";
        albums.put(a.id, a);
        return u;
    }

    Map<String, String> friendsOf(String uid) {
        Map<String, String> m = friends.get(uid);
        if (m == null) friends.put(uid, m = new LinkedHashMap<>());
        return m;
    }

    Set<String> collectionOf(String uid) {
        Set<String> s = collections.get(uid);
        if (s == null) collections.put(uid, s = new LinkedHashSet<>());
        return s;
    }

    /** Files of an album, newest first. */
    List<SoundFile> filesOf(String albumId) {
        List<SoundFile> list = new ArrayList<>();
        for (SoundFile f : files.values()) if (f.albumId.equals(albumId)) list.add(0, f);
        return list;
    }

    void deleteFile(SoundFile f) {
        files.remove(f.id);
        server.objects.remove(f.key);
    }
}
