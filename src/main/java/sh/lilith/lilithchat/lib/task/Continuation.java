/*
 * Each step in a chain maps a T to a T of the same type.
 */
package sh.lilith.lilithchat.lib.task;

/** Runs with a task's result once it is there; its return value is the result of the next task. */
public interface Continuation<T> {
    T apply(T result);
}
