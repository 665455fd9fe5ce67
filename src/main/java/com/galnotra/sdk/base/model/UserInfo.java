/*
 * Holds one user's account profile (linked phone and email, region, remaining points, IP,
 * registration and verification flags), the set of bound login types with a string field map for
 * each type, and a free-form map of string extras. Bound types and their field maps change
 * together under the object's own lock, so adding or removing a type updates both structures in
 * one step. Extras are guarded by locking the extras map instead. Collection getters return new
 * outer containers built from the current contents, and from() builds a second instance from an
 * existing one.
 */
package com.galnotra.sdk.base.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.common.constant.LoginType;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 记录用户的实名绑定等信息
 */
public class UserInfo implements Serializable {
    /**
     * 关联的用户id
     */
    public static final String KEY_BOUND_ID = "bound_id";

    private String associatePhone;
    private String associateEmail;
    private String userRegion;
    private int restPoint;
    private String ip;
    private boolean newReg = false;
    private boolean identified = false; // 是否通过实名认证
    /**
     * Defaults to true, so a fresh instance starts with anti-addiction on until setAbusePrevented
     * changes it.
     */
    private boolean abusePrevented = true; // 是否打开防沉迷
    /**
     * Kept in step with the keys of boundInfoMap, because every add and remove path updates both
     * inside synchronized (this).
     */
    private final HashSet<LoginType> boundLoginTypes = new HashSet<>();
    private final HashMap<String, String> userExtra = new HashMap<>();
    /**
     * Map<登录方式类型, Map<String字段值key, String字段值>>
     */
    private final HashMap<LoginType, HashMap<String, String>> boundInfoMap = new HashMap<>();

    /**
     * Returns null for null input. Scalars and strings are copied, and the set and both maps get
     * new outer containers. After putAll, however, both instances hold the same inner field-map
     * objects in boundInfoMap.
     */
    public static final UserInfo from(UserInfo userInfo) {
        if (userInfo == null) {
            return null;
        }
        UserInfo newUserInfo = new UserInfo();
        newUserInfo.associatePhone = userInfo.associatePhone;
        newUserInfo.associateEmail = userInfo.associateEmail;
        newUserInfo.newReg = userInfo.newReg;
        newUserInfo.identified = userInfo.identified;
        newUserInfo.abusePrevented = userInfo.abusePrevented;
        newUserInfo.boundLoginTypes.addAll(userInfo.boundLoginTypes);
        newUserInfo.boundInfoMap.putAll(userInfo.boundInfoMap);
        newUserInfo.userExtra.putAll(userInfo.userExtra);
        newUserInfo.restPoint = userInfo.restPoint;
        newUserInfo.ip = userInfo.ip;
        newUserInfo.userRegion = userInfo.userRegion;
        return newUserInfo;
    }

    //绑定手机号码
    public String getAssociatePhone() {
        return associatePhone;
    }

    public void setAssociatePhone(String associatePhone) {
        this.associatePhone = associatePhone;
    }

    //绑定邮箱
    public String getAssociateEmail() {
        return associateEmail;
    }

    public void setAssociateEmail(String associateEmail) {
        this.associateEmail = associateEmail;
    }

    //用户所在地区
    public String getUserRegion() {
        return userRegion;
    }

    public void setUserRegion(String userRegion) {
        this.userRegion = userRegion;
    }

    //剩余积分
    public int getRestPoint() {
        return restPoint;
    }

    public void setRestPoint(int restPoint) {
        this.restPoint = restPoint;
    }

    /**
     * 增加绑定的登录方式
     */
    public void addBoundLoginType(LoginType type) {
        // Delegates with an empty field map, so the type still gets an entry in boundInfoMap.
        addBoundLoginType(type, new HashMap<String, String>());
    }

    public void addBoundLoginType(LoginType type, Map<String, String> extra) {
        // Null and TYPE_NONE are ignored, so neither can appear in the bound set or the info map.
        if (type == null || type == LoginType.TYPE_NONE) {
            return;
        }

        synchronized (this) {
            boundLoginTypes.add(type);

            // A type that is already bound keeps its first field map, and later extras for it are
            // dropped. For example, adding TYPE_QQ_LOGIN with {a=1} and then with {b=2} leaves
            // {a=1}. A null extra gives an empty map, and the caller's map is copied rather than
            // kept.
            if (!boundInfoMap.containsKey(type)) {
                HashMap<String, String> info = new HashMap<>();
                if (extra != null) {
                    info.putAll(extra);
                }
                boundInfoMap.put(type, info);
            }
        }
    }

    public void addBoundLoginTypes(Collection<LoginType> types) {
        if (types == null || types.isEmpty()) {
            return;
        }
        // Each element goes through the single-type overload, so null or TYPE_NONE entries are
        // skipped and no field data is attached.
        for (LoginType type : types) {
            addBoundLoginType(type);
        }
    }

    /**
     * Map<登录方式类型, Map<String字段key，String字段值>>
     */
    public void addBoundLoginTypes(Map<LoginType, Map<String, String>> types) {
        if (types == null || types.isEmpty()) {
            return;
        }

        // Each key is paired with its own value map, and a null value stores an empty field map
        // for that type.
        for (LoginType type : types.keySet()) {
            addBoundLoginType(type, types.get(type));
        }
    }

    /**
     * 移除绑定的登录方式
     */
    public void removeBoundLoginType(LoginType type) {
        // Removes the type from both structures together; removing a type that is not bound
        // changes nothing.
        if (type == null) {
            return;
        }

        synchronized (this) {
            boundLoginTypes.remove(type);
            boundInfoMap.remove(type);
        }
    }

    /**
     * 获取绑定的登录方式列表
     */
    public Set<LoginType> getBoundLoginTypes() {
        // Returns a fresh set, so callers can change the result without touching this object's
        // bound types.
        HashSet<LoginType> types = new HashSet<>();
        types.addAll(boundLoginTypes);
        return types;
    }

    /**
     * 国内用户是否有绑定 手机账号 或者 QQ账号 或者 微信账号
     */
    public boolean domesticHasBindAnyOne() {
        // True when at least one of the three types is bound; it reads without taking the lock.
        return boundLoginTypes.contains(LoginType.TYPE_MOBILE_LOGIN)
            || boundLoginTypes.contains(LoginType.TYPE_QQ_LOGIN)
            || boundLoginTypes.contains(LoginType.TYPE_WECHAT_LOGIN);
    }

    /**
     * 返回 [绑定类型，[字段信息]] 的组合
     */
    public Map<LoginType, Map<String, String>> getBoundInfoMap() {
        // Only the outer map is new; the field maps inside it are this object's own instances.
        HashMap<LoginType, Map<String, String>> info = new HashMap<>();
        info.putAll(boundInfoMap);
        return info;
    }

    /**
     * 是否包含某个登录类型
     */
    public boolean containsLoginType(LoginType loginType) {
        return boundLoginTypes.contains(loginType);
    }

    /**
     * 获取指定绑定类型对应的 [字段信息]
     */
    public Map<String, String> getLoginTypeInfo(LoginType type) {
        // Returns null for an unbound type, including null, since the add paths never store a null
        // key. Otherwise it returns a copy of that type's field map.
        if (!boundInfoMap.containsKey(type)) {
            return null;
        }
        HashMap<String, String> extra = new HashMap<>();
        extra.putAll(boundInfoMap.get(type));
        return extra;
    }

    /**
     * 加入用户的额外信息 [k, v]
     */
    public void putUserExtra(String key, String value) {
        // Extras are locked on the map itself, not on this, so they do not contend with bound-type
        // changes. A later value for an existing key replaces the earlier one.
        synchronized (userExtra) {
            userExtra.put(key, value);
        }
    }

    /**
     * 加入用户的额外信息 [[k1, v1], [k2, v2]]
     */
    public void putUserExtra(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return;
        }

        synchronized (userExtra) {
            userExtra.putAll(map);
        }
    }

    public void putUserExtra(Bundle extras) {
        if (extras == null || extras.isEmpty()) {
            return;
        }

        synchronized (userExtra) {
            for (String key : extras.keySet()) {
                // Empty or null keys and null values are skipped. Any other value is stored as its
                // toString(), so an Integer 5 becomes "5".
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                Object o = extras.get(key);
                if (o == null) {
                    continue;
                }
                userExtra.put(key, o.toString());
            }
        }
    }

    /**
     * 获取用户的额外信息的 key 对应的 value
     */
    public String getUserExtraValue(String key) {
        // Reads without locking, and returns null both for a missing key and for a key stored with
        // a null value through the single-pair overload.
        return userExtra.get(key);
    }

    /**
     * 获取用户的额外信息表
     */
    public Map<String, String> getUserExtra() {
        // Returns a snapshot copy, so later puts are not reflected in maps already handed out.
        HashMap<String, String> map = new HashMap<>();
        map.putAll(userExtra);
        return map;
    }

    /**
     * 是否是新注册玩家
     */
    public boolean isNewReg() {
        return newReg;
    }

    public void setNewReg(boolean newReg) {
        this.newReg = newReg;
    }

    /**
     * 用户是否通过实名认证
     */
    public boolean isIdentified() {
        return identified;
    }


    /**
     * 用户是否打开防沉迷
     */
    public boolean isAbusePrevented() {
        return abusePrevented;
    }

    public void setIdentified(boolean identified) {
        this.identified = identified;
    }

    public void setAbusePrevented(boolean abusePrevented) {
        this.abusePrevented = abusePrevented;
    }


    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @Override
    public String toString() {
        // The three flag fields print under the labels bNewReg, bIdentified and bAbusePrevented,
        // and the collections print through their own toString.
        return "{"
            + "associatePhone='" + associatePhone + '\''
            + ", associateEmail='" + associateEmail + '\''
            + ", userRegion='" + userRegion + '\''
            + ", ip='" + ip + '\''
            + ", restPoint=" + restPoint
            + ", bNewReg=" + newReg
            + ", bIdentified=" + identified
            + ", bAbusePrevented=" + abusePrevented
            + ", boundTypes=" + boundLoginTypes
            + ", userExtra=" + userExtra
            + ", boundInfoMap=" + boundInfoMap
            + '}';
    }

}
