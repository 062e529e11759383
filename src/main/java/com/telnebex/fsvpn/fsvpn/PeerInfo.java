/*
 * Proxy for a peer record behind the go.Seq bridge, holding only an integer handle. The ID is read
 * and written through native calls. Two PeerInfo objects are equal exactly when their IDs match,
 * with null matching only null.
 */
package com.telnebex.fsvpn.fsvpn;

import go.Seq;

import java.util.Arrays;

public final class PeerInfo implements Seq.Proxy {
    static {
        // Forces the Fsvpn class to load, which sets up the native package before any native call
        // here.
        Fsvpn.touch();
    }

    private final int refnum;

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * Wraps an existing bridged object by handle and registers it with Seq.
     */
    PeerInfo(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public PeerInfo() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public final native String getID();

    public final native void setID(String v);

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PeerInfo)) {
            return false;
        }

        PeerInfo that = (PeerInfo) o;
        String a;
        String b;
        a = getID();
        b = that.getID();
        // Null-safe check: a null ID equals only another null ID.
        if (a == null ? b != null : !a.equals(b)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[]{getID()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("PeerInfo");
        b.append("{");
        b.append("ID:").append(getID()).append(",");
        return b.append("}").toString();
    }

}
