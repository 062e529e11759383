/*
 * Static entry points into the native VPN package: starting with a Config, key generation, peer
 * state and ping, local task handling, mDNS discovery and a server. Loading the class sets up Seq
 * and then runs _init once. Bound classes call the empty touch only to force that loading. Methods
 * that declare Exception can surface native errors as Java exceptions.
 */
package com.telnebex.fsvpn.fsvpn;

import go.Seq;

public abstract class Fsvpn {
	static {
		Seq.touch();
		_init();
	}
	
	/**
	 * Private constructor on an abstract class, so no instance can ever exist.
	 */
	private Fsvpn() {} // uninstantiable
	
	// touch is called by the bound classes to initialize this package
	public static void touch() {}
	
	private static native void _init();
	
	public static native void close() throws Exception;
	
	public static native String generatePrivateKey();
	
	public static native String getLocalTasks(String dir) throws Exception;
	
	public static native long getLocalTasksCount();
	
	public static native String localID();
	
	public static native void start(Config cfg) throws Exception;
	
	public static native void pauseLocalTask(String task_id);
	
	public static native void resumeLocalTask(String task_id, String dir) throws Exception;
	
	public static native void deleteTask(String taskId, String dir) throws Exception;

	public static native void pauseDirectoryUpload(String taskId) throws Exception;
	
	public static native void uploadFile(String path, String recvPeerId) throws Exception;

	// Client相关方法
	public static native void newClient(String server_addr) throws Exception;
	
	public static native String peerState(String peer_id) throws Exception;
	
	public static native long pingPeer(String peer_id, long count) throws Exception;
	
	public static native String discoverMDNSServices(String service_type, long timeout_sec) throws Exception;

	public static native void startServer(String app_data_path, long tcp_port, String check_url, String server_addr) throws Exception;
}
