package BelraTo;

import java.io.IOException;

/**
 * Interface to CSX Library
 * 
 * This class manages C-JNI interface to CSX Library.
 * 
 * Tries to load the native library.
 * 
 */

class CryptoServerCSX {
	/*
	 * CSX Session Context -
	 * 
	 * Note that nativePtr is private and is only accessed by the native
	 * library. This is done to prevent objects from modifying values inside
	 */
	public class SessionContext {
		/**
		 * Only the native calls use this value; Java code sets it to 0 and never touches it again.
		 * Zero means no native state is attached yet.
		 */
		private long nativePtr;

		/**
		 * This is a non-static inner class, so it needs an enclosing instance, as in csx.new
		 * SessionContext().
		 */
		public SessionContext() {
			nativePtr = 0;
		}
	}
	
	/** optional IOException during load of library */
	private static IOException libLoadException;

	/******************************** Native functions ************************************/
	
	/**
	 * Static constructor, is called once
	 */
	static {
		// Runs once per class load. A load failure is stored instead of thrown, because an
		// exception escaping a static initializer would leave the class unusable with an Error on
		// every later use.
		CryptoServerUtil lib = new CryptoServerUtil();
		// load native library
		try {
			lib.loadLibrary("jcsapi");
			// null marks a successful load for the constructor check.
			libLoadException = null;
		} catch (IOException e) {
			// The load is not retried. Every later construction rethrows this same exception
			// instance. The native methods are static, so constructing an instance is the only
			// place this failure is reported; callers create one before any native call.
			libLoadException = e;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @throws IOException if the native library is not accessible
	 */
	public CryptoServerCSX() throws IOException {
	
		// test if library load failed
		if (libLoadException != null)
			throw libLoadException;
	}

	/**
	 * Open a connection to the HSM defined by the device parameter.
	 * 
	 * @param device
	 *            the devicename of the HSM
	 * @param connectTimeout
	 *            connection timeout in milliseconds
	 * @param readTimeout
	 *            read timeout in milliseconds
	 * @return connection handle
	 * @throws CryptoServerException  when failing to create a new connection
	 */
	public static native int cs_open_connection(String device, int connectTimeout, int readTimeout )
			throws CryptoServerException;

	/**
	 * Terminate a connection to the HSM.
	 * 
	 * @param connectionHandle
	 *            connection handle
	 */
	public static native void cs_close_connection(int connectionHandle);
	
	/**
	 * Set read timeout for exec.
	 * 
	 * @param connectionHandle
	 *            connection handle
	 * @param timeout
	 *            read timeout in milliseconds
	 */
	public static native void cs_set_timeout(int connectionHandle, int timeout) throws CryptoServerException ;
	
	/**
	 * Get read timeout for exec.
	 * 
	 * @param connectionHandle
	 *            connection handle
	 * @return current timeout
	 * @throws CryptoServerException
	 */
	public static native int cs_get_timeout(int connectionHandle) throws CryptoServerException ;

	/**
	 * Perform an authentication method.
	 * 
	 * @param connectionHandle
	 *            connection handle
	 * @param userId
	 *            userId
	 * @param signKeyName
	 *            name of the signature key
	 * @param secret
	 *            password or master backup key value
	 * @param sessionContext
	 *            native session context
	 * @throws CryptoServerException when the authentication fails
	 */
	public static native void cs_prepare_auth(int connectionHandle, String userId, String signKeyName, byte[] secret, SessionContext sessionContext) throws CryptoServerException;
	
	/**
	 * Ends the authentication. Releases all native objects referenced in sessionContext
	 *
	 * @param sessionContext
	 *            native session context to be released
	 */
	public static native void cs_end_authentication( SessionContext sessionContext );
	
	/**
	 * Create a new session key and negotiate it over a Diffie-Hellman protocol.
	 * 
	 * @param connectionHandle
	 *            connection handle
	 * @param sessionContext
	 *            native session context
	 * @throws CryptoServerException when the session key negotiation fails
	 */
	public static native void cs_get_sessionkey_ex( int connectionHandle, SessionContext sessionContext )
		throws CryptoServerException;

	/**
	 * Set keep alive flag and send keepalive packet.
	 * 
	 * @param connectionHandle
	 * 			  connection handle
	 * @param csxSessionContext
	 *            native session context
	 * @param interval
	 * 			keep alive packet interval, in seconds
	 * @throws CryptoServerException when setting keep alive fails
	 */
	public static native void cs_keep_session_alive_ex(int connectionHandle, SessionContext csxSessionContext, int interval) throws CryptoServerException;

	/**
	 * End session with HSM by closing a session.
	 * 
	 * @param connectionHandle
	 *            connection handle
	 * @param csxSessionContext
	 *            native session context
	 */
	public static native void cs_end_session ( int connectionHandle, SessionContext csxSessionContext );
	
	/**
	 * Get authentication state
	 * 
	 * @param connectionHandle
	 * 			  connection handle
	 * @param sessionCtx
	 *            native session context
	 * 
	 * @return the authentication status
	 * @throws CryptoServerException when getting authentication state fails
	 */
	public static native int cs_get_auth_state(int connectionHandle, SessionContext sessionCtx) throws CryptoServerException;

	/**
	 * Execute a HSM command.
	 * 
	 * @param connectionHandle
	 *            connection handle
	 * @param sessionContext
	 *            native session context
	 * @param major
	 *            major cmd code
	 * @param minor
	 *            minor cmd code
	 * @param data
	 *            data to send
	 * @return received response
	 * @throws CryptoServerException when the execute command fails
	 */
	public static native byte[] cs_exec_command (int connectionHandle, SessionContext sessionContext, int major, int minor, byte[] data) throws CryptoServerException;


	/**
	 * Creates a cluster and opens a connection to one of the devices defined
	 * by the device parameter.
	 * 
	 * @param devices 
	 * 			  the devicenames of the HSMs
	 * @param connectTimeout 
	 * 			  connection timeout in milliseconds
	 * @param readTimeout 
	 * 			  read timeout in milliseconds
	 * @param fallbackInterval 
	 * 			  timeout of device blacklist in milliseconds
	 * @return cluster handle
	 * @throws CryptoServerException 
	 */
	public static native int cs_cluster_open(String[] devices, 
			int connectTimeout, int readTimeout, int fallbackInterval) throws CryptoServerException;

	/**
	 * Closes a cluster and all its device connections.
	 * 
	 * @param clusterHandle 
	 * 			  cluster handle
	 */
	public static native void cs_cluster_close(int clusterHandle);

	/**
	 * Execute a command on the current cluster device.
	 * 
	 * @param clusterHandle 
	 *            cluster handle
	 * @param major 
	 *            major command code
	 * @param minor 
	 *            minor command code
	 * @param errors 
	 *            array to fill with transmission error masks and codes
	 * @param data 
	 *            data to send
	 * @return received response
	 * @throws CryptoServerException
	 */
	public static native byte[] cs_cluster_exec(int clusterHandle, int major, int minor, CryptoServerCluster.Error[] errors, byte[] data) throws CryptoServerException;	
	
	/**
	 * Set timeout for the cluster and all its devices.
	 * 
	 * @param clusterHandle 
	 *            cluster handle
	 * @param timeout 
	 *            timeout in milliseconds
	 */
	public static native void cs_cluster_set_timeout(int clusterHandle, int timeout) throws CryptoServerException;
	
	/**
	 * Set the cluster event handler.
	 * 
	 * @param clusterHandle 
	 *            cluster handle
	 * @param eventHandler 
	 *            event handler
	 */	
	public static native void cs_cluster_set_event_handler(int clusterHandle, CryptoServerCluster.EventHandler eventHandler) throws CryptoServerException;

	/**
	 * Logon to a HSM of the cluster
	 * 
	 * @param clusterHandle 
	 *            cluster handle
	 * @param userId 
	 *            userId
	 * @param signKeyName 
	 *            name of the signature key
	 * @param secret 
	 *            password or master backup key value
	 */	
	public static native void cs_cluster_logon(int clusterHandle, String userId, String signKeyName, byte[] secret) throws CryptoServerException;
	
	/**
	 * Log off the current device in the cluster.
	 * 
	 * @param clusterHandle 
	 *            cluster handle
	 */	
	public static native void cs_cluster_logoff(int clusterHandle) throws CryptoServerException;
	
	/**
	 * Set keep alive flag and send keepalive packet.
	 * 
	 * @param clusterHandle 
	 *            cluster handle
	 */	
	public static native void cs_cluster_keep_session_alive(int clusterHandle) throws CryptoServerException;
	
	/**
	 * Set the device fallback interval.
	 * 
	 * All devices which are unavailable get put in a fallback list and are not reconnected
	 * within the fallback interval.
	 * 
	 * @param clusterHandle 
	 *            cluster handle
	 * @param fallbackInterval 
	 *            interval in milliseconds
	 */	
	public static native void cs_cluster_set_fallback_interval(int clusterHandle, int fallbackInterval) throws CryptoServerException;
	
	/**
	 * Get the authentication state of the current cluster device.
	 * 
	 * @param clusterHandle 
	 *            cluster handle
	 * @return 
	 *            current authentication state
	 */
	public static native int cs_cluster_get_auth_state(int clusterHandle) throws CryptoServerException;

	/**
	 * Get the current cluster device name.
	 * 
	 * @param clusterHandle 
	 *            cluster handle
	 * @return 
	 *            current device name
	 */	
	public static native String cs_cluster_get_current_device(int clusterHandle);

}
