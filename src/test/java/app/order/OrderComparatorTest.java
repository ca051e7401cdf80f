/*
 * Checks OrderComparator. Order 0 sorts ascending and any other value sorts descending. reversed()
 * returns the shared opposite constant rather than a new object, and a null argument throws a
 * NullPointerException whose message ends by naming parameter b.
 */
package app.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OrderComparatorTest {
    @Test
    public void orderZeroAscendsOthersDescendAndReversedGivesTheSharedOpposite() {
        List<String> words = new ArrayList<>(Arrays.asList("b", "c", "a"));
        words.sort(new OrderComparator(0));
        assertEquals(Arrays.asList("a", "b", "c"), words);
        words.sort(new OrderComparator(7));
        assertEquals(Arrays.asList("c", "b", "a"), words);
        assertSame(OrderComparator.DESCENDING, OrderComparator.ASCENDING.reversed());
        // Order 3 counts as descending, so reversing it gives back the ASCENDING instance itself.
        assertSame(OrderComparator.ASCENDING, new OrderComparator(3).reversed());
    }

    @Test
    public void nullArgumentFailsNamingTheParameter() {
        try {
            OrderComparator.ASCENDING.compare("a", null);
            fail();
        } catch (NullPointerException e) {
            // The message is passed to assertTrue so a failure shows it; only its ending is fixed.
            assertTrue(e.getMessage(), e.getMessage().endsWith("parameter b"));
        }
    }
}
