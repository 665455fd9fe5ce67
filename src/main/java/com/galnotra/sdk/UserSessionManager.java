/*
 * Holds the current user and saves it through UserStorage whenever it is set. When nothing is held
 * in memory, it falls back to the stored copy. It also keeps a map of string extras in memory
 * only; the lifecycle hooks do nothing.
 */
package com.galnotra.sdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.base.model.User;

public class UserSessionManager extends BaseManager {

  private User user;
  private final Bundle extras = new Bundle();

  @Override
  public void onCreate() {
  }

  @Override
  public void onDestroy() {
  }

  public void setUser(User user) {
    // Null is ignored, so this method cannot clear the user.
    if (user == null) return;
    this.user = user;
    UserStorage.save(SdkRuntime.getInstance().getContext(), user);
  }

  public User getUser() {
    if (user != null) return user;
    // The loaded user is not kept in memory, so every call reloads from storage until setUser
    // runs.
    return (User) UserStorage.load(SdkRuntime.getInstance().getContext());
  }

  public void putExtra(String key, String value) {
    // All the extra methods reject null or empty keys: put and remove do nothing, get returns
    // null, and has returns false.
    if (TextUtils.isEmpty(key)) return;
    extras.putString(key, value);
  }

  public String getExtra(String key) {
    if (TextUtils.isEmpty(key)) return null;
    return extras.getString(key);
  }

  public boolean hasExtra(String key) {
    if (TextUtils.isEmpty(key)) return false;
    return extras.containsKey(key);
  }

  public void removeExtra(String key) {
    if (TextUtils.isEmpty(key)) return;
    extras.remove(key);
  }
}
