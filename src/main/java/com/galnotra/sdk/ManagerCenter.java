/*
 * Factory and lazy registry for the SDK's managers, keyed by the TYPE_ constants and built on
 * KeyedCache through the create override. The session and version-check managers are constructed
 * directly; the rest are loaded by class name, so a build that leaves one out yields null for that
 * key. createAll walks every key from MIN_TYPE to MAX_TYPE and starts each manager it gets.
 * getManagers, getPayManagers and getLoginManagers collect the non-null managers for all keys, the
 * payment keys or the login keys, in the order of those keys.
 */
package com.galnotra.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理器工厂
 *
 */
public class ManagerCenter extends KeyedCache {
  private static final String TAG = "ManagerCenter";

  public static final int TYPE_SESSION = 0; // 用户信息与会话
  public static final int TYPE_GOOGLE_PAY = 1; // Google支付
  public static final int TYPE_VERSION_CHECK = 2; // 版本更新
  public static final int TYPE_PLAYPHONE_PAY = 3; // PlayPhone支付
  public static final int TYPE_FACEBOOK_LOGIN = 4; // Facebook登录
  public static final int TYPE_MYCARD_PAY = 5;//Mycard支付
  public static final int TYPE_GOOGLE_GAMES_LOGIN = 6;// googlegames 登录
  public static final int TYPE_ABUSE_PREVENTION = 7;//沉迷防护
  public static final int TYPE_SAMSUNG_PAY = 8;//samsung 支付

  /**
   * MIN_TYPE and MAX_TYPE bound createAll and getManagers. A new type above 8 is never started or
   * listed by them unless MAX_TYPE is raised too.
   */
  private static final int MIN_TYPE = TYPE_SESSION;
  private static final int MAX_TYPE = TYPE_SAMSUNG_PAY;
  /**
   * The order here sets the order of getPayManagers. TYPE_GOOGLE_GAMES_LOGIN is not in
   * loginManagerTypes, so getLoginManagers returns at most the single login manager listed.
   */
  private static int[] payManagerTypes = {TYPE_GOOGLE_PAY,TYPE_PLAYPHONE_PAY,TYPE_MYCARD_PAY,TYPE_SAMSUNG_PAY};
  private static int[] loginManagerTypes = {TYPE_FACEBOOK_LOGIN};

  @Override
  protected Object create(int key) {
    return createManager(key);
  }

  /**
   * Calls onCreate on whatever get returns for each key every time it runs. Calling it twice
   * therefore repeats onCreate on those managers.
   */
  public void createAll() {
    for (int i = MIN_TYPE; i <= MAX_TYPE; i++) {
      BaseManager m = (BaseManager) get(i);
      if (m != null) {
        m.onCreate();
      }
    }
  }

  /**
   * Every manager that exists, in type order.
   */
  public List<BaseManager> getManagers() {
    List<BaseManager> managers = new ArrayList<>();
    for (int i = MIN_TYPE; i <= MAX_TYPE; i++) {
      BaseManager m = (BaseManager) get(i);
      if (m != null) {
        managers.add(m);
      }
    }
    return managers;
  }

  public List<BaseManager> getPayManagers(){
    List<BaseManager> payManagers = new ArrayList<>();
    // The guard makes the result an empty list, never null, when no payment types are configured.
    if (payManagerTypes == null || payManagerTypes.length <= 0){
      return payManagers;
    }
    for (int payType : payManagerTypes){
      BaseManager m = (BaseManager) get(payType);
      if (m != null){
        payManagers.add(m);
      }
    }
    return payManagers;
  }


  public List<BaseManager> getLoginManagers(){
    List<BaseManager> loginManagers = new ArrayList<>();
    if (loginManagerTypes == null || loginManagerTypes.length <= 0){
      return loginManagers;
    }
    for (int type : loginManagerTypes){
      BaseManager m = (BaseManager) get(type);
      if (m != null){
        loginManagers.add(m);
      }
    }
    return loginManagers;
  }

  /**
   * Returns null for an unknown key, or when a class cannot be found or built. Every exception is
   * swallowed without a log, so a missing manager shows only as null. The order of the cases does
   * not matter; only the key values do.
   */
  protected BaseManager createManager(int key){
    BaseManager manager = null;
    switch (key){
      case TYPE_SESSION:
        try {
          manager = new UserSessionManager();
        } catch (Exception e) {
        }
        break;
      case TYPE_GOOGLE_PAY:
        try{
          Class<?> clazz = Class.forName("com.galnotra.sdk.base.strategy.pay.google.GooglePayManager");
          // Class.newInstance needs an accessible no-argument constructor. The cast is inside the
          // try too, so a class that is not a BaseManager leaves manager null.
          manager = (BaseManager) clazz.newInstance();
        } catch (Exception e) {
        }
        break;
      case TYPE_PLAYPHONE_PAY:
        try{
          Class<?> clazz = Class.forName("com.galnotra.sdk.base.strategy.pay.playphone.PlayPhonePayManager");
          manager = (BaseManager) clazz.newInstance();
        } catch (Exception e) {
        }
        break;
      case TYPE_FACEBOOK_LOGIN:
        try{
          Class<?> clazz = Class.forName("com.galnotra.sdk.base.strategy.login.facebook.FacebookLoginManager");
          manager = (BaseManager) clazz.newInstance();
        } catch (Exception e) {
        }
        break;
      case TYPE_MYCARD_PAY:
        try{
          Class<?> clazz = Class.forName("com.galnotra.sdk.base.strategy.pay.mycard.MyCardPayManager");
          manager = (BaseManager) clazz.newInstance();
        } catch (Exception e) {
        }
        break;
      case TYPE_GOOGLE_GAMES_LOGIN:
        try{
          Class<?> clazz = Class.forName("com.galnotra.sdk.base.strategy.login.google_games.GoogleGamesLoginManager");
          manager = (BaseManager) clazz.newInstance();
        } catch (Exception e) {
        }
        break;
      case TYPE_ABUSE_PREVENTION:
        try{
          Class<?> clazz = Class.forName("com.galnotra.sdk.domestic.abuse.AbusePreventionManager");
          manager = (BaseManager) clazz.newInstance();
        } catch (Exception e) {
        }
        break;
      case TYPE_VERSION_CHECK:
        try {
          manager = new VersionCheckManager();
        } catch (Exception e) {
        }
        break;
      case TYPE_SAMSUNG_PAY:
        try {
          Class<?> clazz = Class.forName("com.galnotra.sdk.base.strategy.pay.samsung.SamsungPayManager");
          manager = (BaseManager) clazz.newInstance();
        } catch (Exception e) {
        }
        break;
    }
    return manager;
  }
}
