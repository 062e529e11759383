package go.fsvpn.gojni;

/** Empty R for the library. */
public final class R {
    private R() {}
}
