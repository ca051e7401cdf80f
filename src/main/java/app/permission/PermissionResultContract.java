/*
 * Turns an activity result Intent into one of two things. With contractType 0 it builds a map from
 * each requested permission name to whether it was granted; with any other type it returns an
 * ActivityResult wrapping the code and the intent. The permission path reads the string array and
 * int array extras and turns each grant code into a Boolean. It then zips the two lists into
 * ValuePairs and builds the map from those pairs.
 */
package app.permission;

import contracts.ResultContract;

import collect.ArrayConversions;
import collect.CollectionSizes;
import collect.MapDefaults;
import collect.MapFactory;

import pairs.ValuePair;

import androidx.activity.result.ActivityResult;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PermissionResultContract extends ResultContract {
    /**
     * Selects the parse branch: 0 for the permission map, any other value for a raw
     * ActivityResult.
     */
    public final int contractType;

    public PermissionResultContract(int contractType) {
        super(0);
        this.contractType = contractType;
    }

    @Override
    public final Object parseResult(Intent intent, int resultCode) {
        switch (this.contractType) {
            case 0:
                Map result = MapDefaults.EMPTY;
                // A non-OK result code or a null intent returns the empty default map. So does a
                // missing extra, in the branch below.
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String[] requested = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
                    int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
                    if (grantResults == null || requested == null) {
                        result = MapDefaults.EMPTY;
                    } else {
                        ArrayList grants = new ArrayList(grantResults.length);
                        for (int code : grantResults) {
                            // Only PERMISSION_GRANTED becomes true, and every other code becomes
                            // false.
                            grants.add(code == PackageManager.PERMISSION_GRANTED);
                        }
                        List permissions = ArrayConversions.toList(requested);
                        Iterator permissionIterator = permissions.iterator();
                        Iterator grantIterator = grants.iterator();
                        // The zip stops at the shorter list, so with three permission names and
                        // two grant results the third name is left out of the map.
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
                // Every other contract type passes the result code and intent through without
                // parsing.
                return new ActivityResult(resultCode, intent);
        }
    }
}
