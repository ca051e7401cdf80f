/*
 * Abstract base with no stored state; each subclass supplies parseResult for one kind of result.
 */
package contracts;

import android.content.Intent;

// Turns an activity's result (its intent and result code) into the value a caller asked for.
public abstract class ResultContract {
    public ResultContract(int i) {
    }

    public abstract Object parseResult(Intent intent, int resultCode);
}
