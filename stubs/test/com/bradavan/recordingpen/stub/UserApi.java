// Stands in for the app's server: the user/* paths (SMS codes, register, log in, password, profile).
package com.bradavan.recordingpen.stub;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

final class UserApi extends Api {
    private final SecureRandom random = new SecureRandom();

    UserApi(BackendStandIn server) {
        super(server);
    }

    @Override
    void register(Map<String, Route> r) {
        // type 1: register, 2: reset password
        open(r, "user/send_vcode", c -> {
            String phone = c.aes("username");
            boolean taken = d.findByPhone(phone) != null;
            if ("1".equals(c.params.get("type")) && taken) throw new Fail(PHONE_TAKEN, "该手机号已注册");
            if ("2".equals(c.params.get("type")) && !taken) throw new Fail(NO_USER, "该手机号未注册");
            d.smsCodes.put(phone, String.format("%06d", random.nextInt(1000000)));
            return ok("验证码已发送");
        });
        open(r, "user/register", c -> {
            String phone = c.aes("username");
            String password = c.aes("password");
            if (d.findByPhone(phone) != null) throw new Fail(PHONE_TAKEN, "该手机号已注册");
            useCode(phone, c.need("vcode"));
            Data.User u = d.addUser(phone, null);
            u.password = password;
            return login(u);
        });
        open(r, "user/login", c -> {
            Data.User u = d.findByPhone(c.aes("username"));
            if (u == null) throw new Fail(NO_USER, "该手机号未注册");
            if (!u.password.equals(c.aes("password"))) throw new Fail(BAD_PASSWORD, "密码错误");
            return login(u);
        });
        open(r, "user/third_login", c -> {
            String openid = c.need("type") + ":" + c.need("openid");
            for (Data.User u : d.users.values()) if (openid.equals(u.openid)) return login(u);
            return login(d.addUser("", openid));
        });
        open(r, "user/reset_password", c -> {
            String phone = c.aes("username");
            String password = c.aes("password");
            Data.User u = d.findByPhone(phone);
            if (u == null) throw new Fail(NO_USER, "该手机号未注册");
            useCode(phone, c.need("vcode"));
            u.password = password;
            return ok("重置成功");
        });
        route(r, "user/change_password", c -> {
            Data.User u = user(c.uid);
            String old = c.aes("old_password");
            String password = c.aes("new_password");
            if (!u.password.equals(old)) throw new Fail(BAD_PASSWORD, "原密码错误");
            u.password = password;
            return ok("修改成功");
        });
        route(r, "user/get_user_info", c -> {
            Data.User u = user(c.uid);
            return ok().put("data", row("nickname", u.nickname, "sex", u.sex, "birthday", u.birthday,
                    "contact_mobile", u.contactMobile, "contact_email", u.contactEmail, "image", imageUrl(u.image)));
        });
        // form fields only (the ones sent), or multipart with the avatar as part "image"
        route(r, "user/modify_user_info", c -> {
            Data.User u = user(c.uid);
            Map<String, String> p = c.params;
            if (p.containsKey("nickname")) u.nickname = p.get("nickname");
            if (p.containsKey("sex")) u.sex = p.get("sex");
            if (p.containsKey("birthday")) u.birthday = p.get("birthday");
            if (p.containsKey("contact_mobile")) u.contactMobile = p.get("contact_mobile");
            if (p.containsKey("contact_email")) u.contactEmail = p.get("contact_email");
            String image = saveImage(c, "avatar", u.uid);
            if (image != null) u.image = image;
            return ok("修改成功").put("image", imageUrl(u.image));
        });
    }

    private void useCode(String phone, String vcode) throws Fail {
        if (!vcode.equals(d.smsCodes.get(phone))) throw new Fail(BAD_VCODE, "验证码错误");
        d.smsCodes.remove(phone);
    }

    /** A new token for the user; time is the log-in time in seconds. */
    private JSONObject login(Data.User u) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        d.tokens.put(token, u.uid);
        JSONObject data = row("uid", u.uid, "token", token).put("time", now() / 1000);
        return ok("登录成功").put("data", data);
    }
}
