/*
 * Static argument guards; the private constructor keeps the class from being instantiated.
 */
package checks;

public final class NullCheck {
    private NullCheck() {
    }

    // Fails with a NullPointerException that names the parameter when value is null.
    public static void parameterNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }
}
