/*
 * Declares an event receiver that exposes a Handle and accepts any Object as an event.
 */
package app.emitter;

public interface Emitter<T> {
    Handle getHandle();

    void onEvent(Object event);
}
