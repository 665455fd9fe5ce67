/*
 * Holds a result that is set once, plus the runnables waiting for it. complete stores the result
 * and then runs every waiting runnable on the thread that called it. whenDone either queues a
 * runnable or runs it at once if the result is already set. then and all both sit on top of
 * whenDone: then chains one continuation, and all counts down until every input has finished. No
 * continuation runs on a thread of its own.
 */
package sh.lilith.lilithchat.lib.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A result that arrives later. The body runs when the task is created; continuations run on the
 * thread that emits the result (or at once when it is already there).
 */
public class Task2<T> {
    /**
     * done, result and waiting are read and written only while holding this task's monitor, except
     * where a runnable reads result after done is set.
     */
    private boolean done;
    private T result;
    private final List<Runnable> waiting = new ArrayList<Runnable>();

    public static <T> Task2<T> create(TaskBody<T> body) {
        final Task2<T> task = new Task2<T>();
        // The body runs inside create. If it emits synchronously, the task is already complete
        // when create returns.
        body.run(new TaskEmitter<T>() {
            @Override
            public void emit(T result) {
                task.complete(result);
            }
        });
        return task;
    }

    /** A task that already has its result. */
    public static <T> Task2<T> of(T result) {
        Task2<T> task = new Task2<T>();
        task.complete(result);
        return task;
    }

    /**
     * Completes when every given task has: the result holds one value per item in argument order,
     * a task's result for a task, and the item itself for anything else. A collection of tasks
     * counts as its tasks, one item each.
     */
    public static Task2<Object[]> all(Object... items) {
        final List<Object> flat = new ArrayList<Object>();
        for (Object item : items) {
            if (item instanceof Collection) {
                flat.addAll((Collection<?>) item);
            } else {
                flat.add(item);
            }
        }
        final Object[] results = new Object[flat.size()];
        final Task2<Object[]> joined = new Task2<Object[]>();
        // Starts at one more than the number of items. That extra count is released only by the
        // final countDown after the loop, so joined cannot complete while tasks are still being
        // registered. For example, (doneTask, "x") starts at 3: "x" takes it to 2, doneTask to 1,
        // and the final call to 0. With no items, the final call alone completes joined with an
        // empty array.
        final int[] pending = {flat.size() + 1};
        final Runnable countDown = new Runnable() {
            @Override
            public void run() {
                boolean last;
                synchronized (pending) {
                    last = --pending[0] == 0;
                }
                if (last) {
                    joined.complete(results);
                }
            }
        };
        for (int i = 0; i < flat.size(); i++) {
            final int index = i;
            Object item = flat.get(i);
            if (item instanceof Task2) {
                @SuppressWarnings("unchecked")
                final Task2<Object> task = (Task2<Object>) item;
                task.whenDone(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on whichever thread completes that task. The last one to count down
                        // also completes joined on that same thread.
                        results[index] = task.result;
                        countDown.run();
                    }
                });
            } else {
                results[index] = item;
                countDown.run();
            }
        }
        countDown.run();
        return joined;
    }

    /** A task whose result is the continuation's return value for this task's result. */
    public Task2<T> then(final Continuation<T> continuation) {
        final Task2<T> next = new Task2<T>();
        whenDone(new Runnable() {
            @Override
            public void run() {
                // If this task is already done, this runs synchronously inside then on the calling
                // thread.
                next.complete(continuation.apply(result));
            }
        });
        return next;
    }

    /**
     * The check and the add happen under the same lock that complete uses to take its snapshot. So
     * each runnable runs exactly once: either complete runs it from the snapshot, or it sees done
     * and runs here. It runs outside the lock so that it can block or call back into the task.
     */
    private void whenDone(Runnable r) {
        synchronized (this) {
            if (!done) {
                waiting.add(r);
                return;
            }
        }
        r.run();
    }

    private void complete(T value) {
        List<Runnable> toRun;
        synchronized (this) {
            // Any emit after the first is ignored, so the first result stays in place.
            if (done) {
                return;
            }
            done = true;
            result = value;
            toRun = new ArrayList<Runnable>(waiting);
            waiting.clear();
        }
        // Runs in the order the runnables were registered, outside the lock.
        for (Runnable r : toRun) {
            r.run();
        }
    }
}
