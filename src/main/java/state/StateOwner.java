package state;

// The component whose saved state is being restored, handed to
// androidx.savedstate.SavedStateRegistry.AutoRecreated.
public interface StateOwner {
}
