package state;

// The component whose saved state is being restored, handed to androidx.savedstate.a_2.a_3.
public interface StateOwner {
}
