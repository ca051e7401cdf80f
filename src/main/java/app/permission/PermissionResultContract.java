package app.permission;

import contracts.ResultContract;

import collect.ArrayConversions;
import collect.CollectionSizes;
import collect.MapDefaults;
import collect.MapFactory;

import pairs.ValuePair;

import androidx.activity.result.ActivityResult;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PermissionResultContract extends ResultContract {
    public final int contractType;

    public PermissionResultContract(int i) {
        super(0);
        this.contractType = i;
    }

    @Override
    public final Object parseResult(Intent intent, int i) {
        switch (this.contractType) {
            case 0:
                Map result = MapDefaults.EMPTY;
                if (i == -1 && intent != null) {
                    String[] stringArrayExtra = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
                    int[] intArrayExtra = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
                    if (intArrayExtra == null || stringArrayExtra == null) {
                        result = MapDefaults.EMPTY;
                    } else {
                        ArrayList grants = new ArrayList(intArrayExtra.length);
                        for (int code : intArrayExtra) {
                            // Grant code 0 is PERMISSION_GRANTED; every other code counts as
                            // denied.
                            grants.add(Boolean.valueOf(code == 0));
                        }
                        List permissions = ArrayConversions.toList(stringArrayExtra);
                        Iterator permissionIterator = permissions.iterator();
                        Iterator grantIterator = grants.iterator();
                        // If the arrays differ in length, only the first min(n, m) pairs are kept;
                        // e.g. 3 names and 2 results give 2 entries.
                        ArrayList pairs = new ArrayList(Math.min(CollectionSizes.sizeOrDefault(permissions), CollectionSizes.sizeOrDefault(grants)));
                        // Pair each requested permission with its grant result
                        while (permissionIterator.hasNext() && grantIterator.hasNext()) {
                            pairs.add(new ValuePair(permissionIterator.next(), grantIterator.next()));
                        }
                        result = MapFactory.fromPairs(pairs);
                    }
                }
                return result;
            default:
                // Every other type wraps the intent and result code as they are.
                return new ActivityResult(i, intent);
        }
    }
}
