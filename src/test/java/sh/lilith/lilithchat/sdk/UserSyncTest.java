/*
 * Checks that a failed user-info fetch schedules a retry about two minutes out, and that running
 * that retry fetches again. retryTask reaches into ThreadManager's pool by reflection to find the
 * scheduled task.
 */
package sh.lilith.lilithchat.sdk;

import java.lang.reflect.Field;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.session.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class UserSyncTest {
    /** The scheduled task that runs in about two minutes, or null. */
    private static Runnable retryTask() throws Exception {
        ThreadManager.getHandler();
        Field poolField = ThreadManager.class.getDeclaredField("pool");
        poolField.setAccessible(true);
        Object pool = poolField.get(null);
        Field schedulerField = pool.getClass().getDeclaredField("scheduler");
        schedulerField.setAccessible(true);
        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) schedulerField.get(pool);
        for (Runnable task : scheduler.getQueue()) {
            long delay = ((RunnableScheduledFuture<?>) task).getDelay(TimeUnit.SECONDS);
            // Delays over 100 and up to 120 seconds count as the retry; the task is removed so it
            // does not also run by itself later.
            if (delay > 100 && delay <= 120) {
                scheduler.remove(task);
                return task;
            }
        }
        return null;
    }

    @Test
    public void aFailedUserInfoFetchIsRetriedWithTheUserInfo() throws Exception {
        PagesTestEnv.start();
        // nothing listens there: the fetch fails
        PagesTestEnv.setHost("http://127.0.0.1:9");
        // Cleared so the final check can only pass once a fresh fetch has filled it.
        SessionManager.getInstance().getCurrentUser().nickname = null;

        UserSync.fetchUserInfo(PagesTestEnv.UID);
        final Runnable[] retry = new Runnable[1];
        // The lambda stores the task it found, so the test can run it after the host is fixed.
        PagesTestEnv.waitFor("the retry", () -> (retry[0] = retryTask()) != null);

        PagesTestEnv.setHost(PagesTestEnv.getBaseUrl());
        // Run directly on the test thread instead of waiting two minutes.
        retry[0].run();
        PagesTestEnv.waitFor("the user info", () -> ("user" + PagesTestEnv.UID).equals(SessionManager.getInstance().getCurrentUser().nickname));
    }
}
