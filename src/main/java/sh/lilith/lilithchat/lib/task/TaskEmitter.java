package sh.lilith.lilithchat.lib.task;

/** Completes a Task2 with its result; only the first result counts. */
public interface TaskEmitter<T> {
    void emit(T result);
}
