/*
 * Java-side proxy for a VPN configuration object that lives behind the go.Seq bridge; every getter
 * and setter is native, so reads and writes go straight to the other side. The proxy keeps only
 * the integer handle refnum and registers it with Seq on construction. The static block makes the
 * native package ready before any of these calls. equals, hashCode and toString all read the seven
 * fields through the native getters, so each comparison crosses the bridge again.
 */
package com.telnebex.fsvpn.fsvpn;

import go.Seq;

import java.util.Arrays;

/**
 * Config 用于 VPN 配置
 */
public final class Config implements Seq.Proxy {
	static {
		// Loading Fsvpn runs its static initializer, which sets up Seq and the native package
		// before any native method here is used.
		Fsvpn.touch();
	}

	/**
	 * Handle naming the bridged object; it is fixed for the life of this proxy.
	 */
	private final int refnum;

	@Override
	public final int incRefnum() {
		// Adds one reference to the bridged object for this proxy, then hands back the handle so
		// it can be passed across.
		Seq.incGoRef(refnum, this);
		return refnum;
	}

	/**
	 * Wraps an object that already exists behind the bridge; trackGoRef ties its reference to this
	 * proxy.
	 */
	Config(int ref) {
		this.refnum = ref;
		Seq.trackGoRef(ref, this);
	}

	/**
	 * Creates a new bridged Config through __New and tracks its handle the same way.
	 */
	public Config() {
		refnum = __New();
		Seq.trackGoRef(refnum, this);
	}

	private static native int __New();

	public final native String getLocalAddr();
	public final native String getPeers();
	public final native String getPrivateKey();
	public final native String getRelays();
	public final native String getStunServers();
	public final native long getTcpPort();
	public final native long getTunFileDescriptor();
	public final native void setLocalAddr(String v);
	public final native void setPeers(String v);
	public final native void setPrivateKey(String v);
	public final native void setRelays(String v);
	public final native void setStunServers(String v);
	public final native void setTcpPort(long v);
	public final native void setTunFileDescriptor(long v);

	/**
	 * Compares all seven fields in turn and returns false at the first difference; strings are
	 * compared null-safely, so two null LocalAddr values count as equal, while ports and
	 * descriptors are compared by value.
	 */
	@Override public boolean equals(Object o) {
		if (o == null || !(o instanceof Config)) {
			return false;
		}
		Config that = (Config)o;
		String a;
		String b;
		a = this.getLocalAddr();
		b = that.getLocalAddr();
		if (a == null) { if (b != null) { return false; } }
		else if (!a.equals(b)) { return false; }
		a = this.getPrivateKey();
		b = that.getPrivateKey();
		if (a == null) { if (b != null) { return false; } }
		else if (!a.equals(b)) { return false; }
		if (this.getTcpPort() != that.getTcpPort()) { return false; }
		a = this.getPeers();
		b = that.getPeers();
		if (a == null) { if (b != null) { return false; } }
		else if (!a.equals(b)) { return false; }
		a = this.getRelays();
		b = that.getRelays();
		if (a == null) { if (b != null) { return false; } }
		else if (!a.equals(b)) { return false; }
		a = this.getStunServers();
		b = that.getStunServers();
		if (a == null) { if (b != null) { return false; } }
		else if (!a.equals(b)) { return false; }
		if (this.getTunFileDescriptor() != that.getTunFileDescriptor()) { return false; }
		return true;
	}

    @Override public int hashCode() {
        // Hashes the same seven values that equals compares, with the two longs boxed, so equal
        // configs get equal hashes.
        return Arrays.hashCode(new Object[]{getLocalAddr(), getPrivateKey(), getTcpPort(), getPeers(), getRelays(), getStunServers(), getTunFileDescriptor()});
    }

    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Config").append("{");
        b.append("LocalAddr:").append(getLocalAddr()).append(",");
        b.append("PrivateKey:").append(getPrivateKey()).append(",");
        b.append("TcpPort:").append(getTcpPort()).append(",");
        b.append("Peers:").append(getPeers()).append(",");
        b.append("Relays:").append(getRelays()).append(",");
        b.append("StunServers:").append(getStunServers()).append(",");
        // Every field, the last one included, is followed by a comma before the closing brace.
        b.append("TunFileDescriptor:").append(getTunFileDescriptor()).append(",");
        return b.append("}").toString();
    }

}
