// Stands in for go.Seq, the gomobile Java runtime: only the members the Fsvpn bindings call.
package go;

public abstract class Seq {
    public interface Proxy { int incRefnum(); }
    private Seq() {}
    public static void touch() {}
    public static void incGoRef(int refnum, Proxy p) {}
    public static void trackGoRef(int refnum, Proxy p) {}
}
