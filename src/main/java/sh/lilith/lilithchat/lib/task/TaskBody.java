package sh.lilith.lilithchat.lib.task;

/** The work of a Task2: it hands its result to the emitter, at once or later from any thread. */
public interface TaskBody<T> {
    void run(TaskEmitter<T> emitter);
}
