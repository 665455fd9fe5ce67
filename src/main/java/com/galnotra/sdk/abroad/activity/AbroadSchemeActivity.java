/*
 * Handles an incoming URI. Only a URI whose host equals the runtime's package name and whose
 * action query parameter is "resume" brings the game forward, and every other input just finishes.
 * resumeGameTask searches the recent tasks for one whose base intent belongs to that package and
 * is not this activity's own task, then moves it to the front. If no such task exists, it starts
 * the package's launch intent. Every path ends in finish.
 */
package com.galnotra.sdk.abroad.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.base.BaseActivity;

import java.util.List;

/**
 * Scheme activity.
 */
public class AbroadSchemeActivity extends BaseActivity {

    private static final String ACTION_RESUME = "resume";
    private static final String ACTION_KEY = "action";

    private Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setBlankView(true);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        uri = intent.getData();
        if (uri != null) {
            String host = uri.getHost();
            // TextUtils.isEmpty also covers a null host. For a URI whose host is the package name
            // and whose query is action=resume, resumeGameTask runs, and any other host is
            // dropped.
            if (!TextUtils.isEmpty(host) && host.equals(SdkRuntime.getInstance().getPackageName())) {
                String action = intent.getData().getQueryParameter(ACTION_KEY);
                if (ACTION_RESUME.equals(action)) {
                    resumeGameTask();
                } else {
                    finish();
                }
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    private void resumeGameTask() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            boolean done = false;
            // Integer.MAX_VALUE asks for every recent task, and RECENT_IGNORE_UNAVAILABLE leaves
            // out tasks that cannot be relaunched.
            List<ActivityManager.RecentTaskInfo> taskList = am.getRecentTasks(Integer.MAX_VALUE,
                    ActivityManager.RECENT_IGNORE_UNAVAILABLE);
            if ((taskList != null) && !taskList.isEmpty()) {
                for (ActivityManager.RecentTaskInfo task : taskList) {
                    // A task with a null baseIntent or component throws here. That task is skipped
                    // and the search goes on.
                    try {
                        if (SdkRuntime.getInstance().getPackageName()
                                .equals(task.baseIntent.getComponent().getPackageName())) {
                            // This activity's own task is skipped, because its package can also
                            // match.
                            if (task.id != getTaskId()) {
                                am.moveTaskToFront(task.id, ActivityManager.MOVE_TASK_NO_USER_ACTION);
                                done = true;
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
            // Reached when no other matching task was moved forward.
            if (!done) {
                applySystemUiVisibility();
            }
        } else {
            applySystemUiVisibility();
        }
        finish();
    }

    /**
     * Starts the launch intent of the runtime's package.
     */
    private void applySystemUiVisibility() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(SdkRuntime.getInstance().getPackageName());
        startActivity(intent);
    }
}
