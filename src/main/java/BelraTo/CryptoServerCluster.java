/*
 * Routes the HSM API through one native cluster handle instead of the base class's single
 * connection: opening takes a list of devices, and exec, logon, logoff, timeouts, fallback
 * interval and keep-alive all go to cs_cluster_* calls on that handle. Its own clusterState
 * (Closed, Open, Active) decides which setters reach native code right away; the read timeout and
 * fallback interval set while closed are stored and passed to cs_cluster_open, and keep-alive is
 * sent on logon. Call open before exec, logon or the device and auth-state queries, since these
 * pass clusterHandle as it stands (-1 while closed).
 */
package BelraTo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class CryptoServerCluster extends CryptoServer {

	public static final int DEVICE_STATE_CLOSED = 0;
	public static final int DEVICE_STATE_OPEN = 1;
	public static final int DEVICE_STATE_ACTIVE = 2;

	public static enum DeviceState {
		Closed(DEVICE_STATE_CLOSED), Open(DEVICE_STATE_OPEN), Active(DEVICE_STATE_ACTIVE);

		private int state;
		private DeviceState(int state) { this.state = state; }
		public int intValue() { return this.state; }
		/**
		 * Indexes values() directly, so the int codes must match declaration order (0, 1, 2); any
		 * other number throws ArrayIndexOutOfBoundsException.
		 */
		public static DeviceState valueOf(int idx) { return DeviceState.values()[idx]; }
	};

	public static interface EventHandler
	{
		void stateChanged(String device, int state);
		void errorOccurred(String device, int type, String message, String server_message);
	}
	
	/**
	 * Filled in by cs_cluster_exec with one transmission error mask and code per entry of the
	 * array the caller passes.
	 */
	public static class Error {
		public int mask;
		public int code;
		public Error(int mask, int code) { this.mask = mask; this.code = code; }
	}

	private int clusterHandle = -1;

	private DeviceState clusterState = DeviceState.Closed;
	private int fallbackInterval = 0;
	private EventHandler eventHandler = null;
	private boolean keepSessionAlive = false;
	private int readTimeout = DEFAULT_READ_TIMEOUT;

	public CryptoServerCluster() throws IOException, CryptoServerException {
		super();
	}

	public CryptoServerCluster(CryptoServerConfig config) throws IOException, CryptoServerException {
		// Opens first with the stored read timeout and a fallback interval of 0, then applies
		// Timeout and FallbackInterval through the setters, which forward them to the now open
		// cluster; missing keys give 0 here, not the base defaults.
		this(config.getStringValues("Device", null), config.getInt("ConnectionTimeout", 0));
		setTimeout(config.getInt("Timeout", 0));
		setEndSessionOnShutdown(config.getBoolean("EndSessionOnShutdown", false));
		// Assigned directly rather than through the setter, so it only takes effect at the next
		// logon.
		keepSessionAlive = config.getBoolean("KeepSessionAlive", false);
		setFallbackInterval(config.getInt("FallbackInterval", 0));
	}
	
	public CryptoServerCluster(String[] devices, int connectTimeout) throws IOException, CryptoServerException {
		super();
		open(devices, connectTimeout);
	}

	public CryptoServerCluster(String device, int connectTimeout) throws IOException, CryptoServerException {
		this(new String[] {device}, connectTimeout);
	}

	public CryptoServerCluster(String device) throws IOException, CryptoServerException {
		this(new String[] {device}, DEFAULT_CONNECT_TIMEOUT);
	}

	public void open(String[] devices, int connectTimeout) throws CryptoServerException	{
		if (clusterState == DeviceState.Closed) {
			// Uses readTimeout and fallbackInterval as stored at this moment; calling open again
			// while not Closed does nothing.
			clusterHandle = csx.cs_cluster_open(devices, connectTimeout, readTimeout, fallbackInterval);

			clusterState = DeviceState.Open;

			if (eventHandler != null) {
				// Applies a handler registered before open, now that a handle exists.
				csx.cs_cluster_set_event_handler(this.clusterHandle, eventHandler);
			}
		}
	}

	public void close()
	{
		if (clusterState != DeviceState.Closed) {
			// Closes the cluster without a logoff call and without touching the base class's
			// connection state.
			csx.cs_cluster_close(clusterHandle);
			clusterHandle = -1;
			clusterState = DeviceState.Closed;
		}
	}


	public byte[] exec(int major, int minor, byte[] request, Error[] errors) throws IOException, CryptoServerException {
		return csx.cs_cluster_exec(clusterHandle, major, minor, errors, request);
	}

	@Override
	public byte[] exec(int major, int minor, byte[] request) throws IOException, CryptoServerException {	
		// Passes null for the error array, so callers of this overload get no per-device error
		// masks.
		return exec(major, minor, request, null);
	}

	public String getDevice()
	{
		return csx.cs_cluster_get_current_device(clusterHandle);
	}

	@Override
	public int getTimeout()
	{
		// Returns the stored value rather than asking the native library.
		return readTimeout;
	}

	@Override
	public void setTimeout(int timeout) throws IOException, CryptoServerException
	{
		this.readTimeout = timeout;

		// While closed the value is only stored; open() passes it to cs_cluster_open later.
		if (clusterState != DeviceState.Closed) {
			csx.cs_cluster_set_timeout(clusterHandle, timeout);
		}
	}
	
	public void setFallbackInterval(int interval) throws CryptoServerException
	{
		this.fallbackInterval = interval;
		
		if (clusterState != DeviceState.Closed) {
			csx.cs_cluster_set_fallback_interval(clusterHandle, interval);
		}
	}
	
	@Override
	public void setKeepSessionAlive(boolean enable) throws CryptoServerException
	{
		this.keepSessionAlive = enable;

		// Enabling while not Active only stores the flag for logon to send; disabling never makes
		// a native call.
		if (clusterState == DeviceState.Active && enable) {
			csx.cs_cluster_keep_session_alive(clusterHandle);
		}
	}

	public synchronized void setEventHandler(EventHandler handler) throws CryptoServerException {
		this.eventHandler = handler;

		if (handler != null && clusterState != DeviceState.Closed) {
			csx.cs_cluster_set_event_handler(clusterHandle, handler);
		}
	}

	public void logon(String userName, String signKeyName, byte[] secret) throws IOException, CryptoServerException {
		csx.cs_cluster_logon(clusterHandle, userName, signKeyName, secret);
		// Becomes Active only if cs_cluster_logon returns without throwing.
		clusterState = DeviceState.Active;

		if (keepSessionAlive) {
			csx.cs_cluster_keep_session_alive(clusterHandle);
		}
	}

	public void logoff() throws IOException, CryptoServerException {
		if (clusterState == DeviceState.Active) {
			csx.cs_cluster_logoff(clusterHandle);
			clusterState = DeviceState.Open;
		}
	}

	public int getAuthState() throws IOException, CryptoServerException {
		return csx.cs_cluster_get_auth_state(clusterHandle);
	}

	public void setFallbackInterval(long interval) throws CryptoServerException {
		// The cast keeps only the low 32 bits, e.g. 4294967297L becomes 1.
		setFallbackInterval((int)interval);
	}
	
	@Override
	public void logonPassword(String userName, byte[] pin) throws IOException, CryptoServerException
	{
		logon(userName, null, pin);
	}

	public void logonPassword(String userName, String password) throws IOException, CryptoServerException
	{
		try {
			// Maps the encoding failure to E_JCSA_CHARSET instead of letting it leave as an
			// IOException.
			logon(userName, null, password.getBytes(CHARSET));
		} catch (UnsupportedEncodingException e) {
			throw new CryptoServerException(CryptoServer.E_JCSA_CHARSET);
		}
	}
	
	@Override
	public void logonSign(String userName, String signKeyName, String mbkName) throws IOException, CryptoServerException
	{
		try {
			logon(userName, signKeyName, (mbkName != null) ? mbkName.getBytes(CHARSET) : null);
		} catch (UnsupportedEncodingException e) {
			throw new CryptoServerException(CryptoServer.E_JCSA_CHARSET);
		}
	}
	
	@Override
	public void keepSessionAlive() throws CryptoServerException
	{
		setKeepSessionAlive(true);
	}
	
	@Override
	public void logonSC(String userName, String mbkName) throws IOException, CryptoServerException
	{
		// Always throws, whatever the arguments.
		throw new CryptoServerException(CryptoServer.E_JCSA_AUTH_MECH,"Smartcard authentication not supported on cluster");
	}
}
