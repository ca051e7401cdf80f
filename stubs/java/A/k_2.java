// Stand-in for the AndroidX generated-name class A.k (served only as an AAR): a process-wide
// instance kept in the static field a, created once by its first user (U.c_2).
package A;

public final class k_2 {
    public static k_2 a;
}
