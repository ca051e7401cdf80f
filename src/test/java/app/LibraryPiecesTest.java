/*
 * Unit checks, run under Robolectric so Bundle, Intent and View work off a device. They cover the
 * saved-state registry's provider list and how restored state is consumed, the permission
 * contract's result parsing, and what the tests expect of c_2 and k_2. Each test builds its object
 * directly and writes the fields the code reads. The asserts therefore rely on those fields
 * staying accessible and keeping their names.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import A.k_2;
import U.c_2;
import androidx.activity.result.ActivityResult;
import androidx.savedstate.SavedStateRegistry;
import app.permission.PermissionResultContract;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    /**
     * Intent extra keys the contract reads: the requested permission names and, under the second
     * key, the grant codes matched to them by index.
     */
    private static final String PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    private static final String GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    @Test
    public void savedStateProvidersKeepOrderAndRefuseADuplicateKey() {
        SavedStateRegistry registry = new SavedStateRegistry();
        SavedStateRegistry.SavedStateProvider first = Bundle::new;
        SavedStateRegistry.SavedStateProvider second = Bundle::new;
        registry.registerSavedStateProvider("one", first);
        registry.registerSavedStateProvider("two", second);
        // Registering "one" a second time must throw, and it must leave the existing two entries
        // untouched, as the asserts below check.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> registry.registerSavedStateProvider("one", Bundle::new));
        assertEquals("SavedStateProvider with the given key is already registered", e.getMessage());
        // The internal linked list is inspected directly: two entries, "one" at the head, and head
        // and tail linked both ways, so registration order is kept.
        assertEquals(2, registry.components.size);
        assertEquals("one", registry.components.head.key);
        assertSame(registry.components.tail, registry.components.head.next);
        assertSame(registry.components.head, registry.components.tail.previous);
        assertSame(first, registry.components.getEntry("one").value);
        assertSame(second, registry.components.getEntry("two").value);
    }

    @Test
    public void restoredStateIsConsumedOnceAndClearedWhenEmpty() {
        SavedStateRegistry registry = new SavedStateRegistry();
        // With no restored state set, consuming any key throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> registry.consumeRestoredStateForKey("x"));
        Bundle x = new Bundle();
        Bundle y = new Bundle();
        Bundle restored = new Bundle();
        restored.putBundle("x", x);
        restored.putBundle("y", y);
        // Both fields are set directly rather than through a restore call, which is enough for
        // consumeRestoredStateForKey to hand out the bundles.
        registry.restoredState = restored;
        registry.isRestored = true;
        assertSame(x, registry.consumeRestoredStateForKey("x"));
        // A second consume of the same key gives null; restoredState stays because "y" is still in
        // it.
        assertNull(registry.consumeRestoredStateForKey("x"));
        assertNotNull(registry.restoredState);
        assertSame(y, registry.consumeRestoredStateForKey("y"));
        // Taking the last key leaves the bundle empty, and the registry then drops it to null.
        assertNull(registry.restoredState);
    }

    @Test
    public void permissionResultMapsEachRequestedPermissionToItsGrant() {
        // There are three names but only two grant codes, and the expected map leaves p.C out, so
        // pairing stops at the shorter array. A 0 maps to true and -1 to false.
        Intent data = new Intent()
                .putExtra(PERMISSIONS, new String[] {"p.A", "p.B", "p.C"})
                .putExtra(GRANTS, new int[] {0, -1});
        Map<Object, Object> expected = new LinkedHashMap<>();
        expected.put("p.A", true);
        expected.put("p.B", false);
        // Result code -1 is the success code; with 0 or a null Intent the result is an empty map,
        // as the checks below show.
        assertEquals(expected, new PermissionResultContract(0).parseResult(data, -1));

        PermissionResultContract contract = new PermissionResultContract(0);
        assertTrue(((Map<?, ?>) contract.parseResult(data, 0)).isEmpty());
        assertTrue(((Map<?, ?>) contract.parseResult(null, -1)).isEmpty());
        // Names without any grants array also give an empty map rather than an exception.
        assertTrue(((Map<?, ?>) contract.parseResult(new Intent().putExtra(PERMISSIONS, new String[] {"p.A"}), -1)).isEmpty());
    }

    @Test
    public void otherContractTypesWrapIntentAndCode() {
        Intent data = new Intent("pick");
        // Constructor argument 1 selects another contract type, whose result passes the same
        // Intent and code through in an ActivityResult.
        ActivityResult result = (ActivityResult) new PermissionResultContract(1).parseResult(data, 5);
        assertSame(data, result.data);
        assertEquals(5, result.resultCode);
    }

    @Test
    public void bufferReadsShortsFromOffsetUpToLimitAndSharedInstanceIsMadeOnce() {
        // k_2.a is cleared first so the test sees that the first c_2 fills it and a second c_2
        // reuses the same object.
        k_2.a = null;
        c_2 reader = new c_2();
        k_2 shared = k_2.a;
        assertNotNull(shared);
        new c_2();
        assertSame(shared, k_2.a);

        // The shorts 1, 2, 3 and 4 sit at byte offsets 0, 2, 4 and 6. With b=2 and c=4, a(0) reads
        // byte 2 and gives 2, and a(2) reads byte 4 and gives 3. a(4) reaches the limit and gives
        // 0, so the limit counts from the offset, not from the buffer start.
        ByteBuffer buffer = ByteBuffer.allocate(8).putShort((short) 1).putShort((short) 2).putShort((short) 3).putShort((short) 4);
        reader.d = buffer;
        reader.b = 2;
        reader.c = 4;
        assertEquals(2, reader.a(0));
        assertEquals(3, reader.a(2));
        assertEquals(0, reader.a(4));
    }

    @Test
    public void viewMovesToTargetOffsets() {
        View view = new View(RuntimeEnvironment.getApplication());
        // The layout is left 30, top 20, right 80, bottom 60, which makes the view 50 wide and 40
        // high.
        view.layout(30, 20, 80, 60);
        c_2 mover = new c_2();
        mover.d = view;
        mover.a = 10;
        mover.c = 5;
        mover.b = 7;
        // After b() the view keeps its 50 by 40 size: top 15, bottom 55, left 7, right 57.
        mover.b();
        assertEquals(15, view.getTop());
        assertEquals(55, view.getBottom());
        assertEquals(7, view.getLeft());
        assertEquals(57, view.getRight());
    }
}
