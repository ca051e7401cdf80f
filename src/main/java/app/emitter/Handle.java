package app.emitter;

// What an Emitter hands out to identify its subscription.
public interface Handle {
}
