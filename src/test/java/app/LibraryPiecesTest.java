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
import androidx.savedstate.a_2;
import app.permission.PermissionResultContract;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private static final String PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    private static final String GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    @Test
    public void savedStateProvidersKeepOrderAndRefuseADuplicateKey() {
        a_2 registry = new a_2();
        a_2.b_2 first = Bundle::new;
        a_2.b_2 second = Bundle::new;
        registry.b("one", first);
        registry.b("two", second);
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> registry.b("one", Bundle::new));
        assertEquals("SavedStateProvider with the given key is already registered", e.getMessage());
        assertEquals(2, registry.a.size);
        assertEquals("one", registry.a.head.key);
        assertSame(registry.a.tail, registry.a.head.next);
        assertSame(registry.a.head, registry.a.tail.previous);
        assertSame(first, registry.a.getEntry("one").value);
        assertSame(second, registry.a.getEntry("two").value);
    }

    @Test
    public void restoredStateIsConsumedOnceAndClearedWhenEmpty() {
        a_2 registry = new a_2();
        assertThrows(IllegalStateException.class, () -> registry.a("x"));
        Bundle x = new Bundle();
        Bundle y = new Bundle();
        Bundle restored = new Bundle();
        restored.putBundle("x", x);
        restored.putBundle("y", y);
        registry.c = restored;
        registry.d = true;
        assertSame(x, registry.a("x"));
        assertNull(registry.a("x"));
        assertNotNull(registry.c);
        assertSame(y, registry.a("y"));
        assertNull(registry.c);
    }

    @Test
    public void permissionResultMapsEachRequestedPermissionToItsGrant() {
        Intent data = new Intent()
                .putExtra(PERMISSIONS, new String[] {"p.A", "p.B", "p.C"})
                .putExtra(GRANTS, new int[] {0, -1});
        Map<Object, Object> expected = new LinkedHashMap<>();
        expected.put("p.A", true);
        expected.put("p.B", false);
        assertEquals(expected, new PermissionResultContract(0).parseResult(data, -1));

        PermissionResultContract contract = new PermissionResultContract(0);
        assertTrue(((Map<?, ?>) contract.parseResult(data, 0)).isEmpty());
        assertTrue(((Map<?, ?>) contract.parseResult(null, -1)).isEmpty());
        assertTrue(((Map<?, ?>) contract.parseResult(new Intent().putExtra(PERMISSIONS, new String[] {"p.A"}), -1)).isEmpty());
    }

    @Test
    public void otherContractTypesWrapIntentAndCode() {
        Intent data = new Intent("pick");
        androidx.activity.result.a_2 result = (androidx.activity.result.a_2) new PermissionResultContract(1).parseResult(data, 5);
        assertSame(data, result.a);
        assertEquals(5, result.b);
    }

    @Test
    public void bufferReadsShortsFromOffsetUpToLimitAndSharedInstanceIsMadeOnce() {
        k_2.a = null;
        c_2 reader = new c_2();
        k_2 shared = k_2.a;
        assertNotNull(shared);
        new c_2();
        assertSame(shared, k_2.a);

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
        view.layout(30, 20, 80, 60);
        c_2 mover = new c_2();
        mover.d = view;
        mover.a = 10;
        mover.c = 5;
        mover.b = 7;
        mover.b();
        assertEquals(15, view.getTop());
        assertEquals(55, view.getBottom());
        assertEquals(7, view.getLeft());
        assertEquals(57, view.getRight());
    }
}
