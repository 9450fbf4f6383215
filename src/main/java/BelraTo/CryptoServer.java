package BelraTo;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

/**
 * Interface to HSM.
 * 
 * This class provides access to the standard functionality of the HSM using
 * {@link #exec(int, int, byte[])}.
 * 
 * The error handling is done by using CryptoServerException. 
 */
public class CryptoServer {

	private final static String JCSA_NAME = "Java CSXAPI for Example CryptoServer";
	/**
	 * Parsed once when the class loads. A versionString that is not a plain number makes loading
	 * this class fail.
	 */
	private final static double JCSA_VERSION = Autoversion.getVersionDouble();

	/**
	 * default connection timeout in milliseconds
	 */
	protected static final int DEFAULT_CONNECT_TIMEOUT = 3000;

	/** 
	 * (default) read timeout 
	 */
	protected static final int DEFAULT_READ_TIMEOUT = 30 * 1000;
	
	/**
	 * Keep alive interval in seconds used when "keep session alive" is enabled.
	 */
	private static final int KEEP_ALIVE_INTERVAL_ENABLE = 300;
	/**
	 * Passing an interval of 0 to the native call turns keep-alive off.
	 */
	private static final int KEEP_ALIVE_INTERVAL_DISABLE = 0;

	/**
	 * CLOSED goes to OPEN via open(). OPEN goes to AUTHED via prepareAuthentication() and to
	 * SESSION via openSession(). endAuthentication() and endSession() return to OPEN, and close()
	 * returns to CLOSED.
	 */
	private static enum ConnectionState { CLOSED, OPEN, AUTHED, SESSION }

	/** connection handle */
	private int _connHandle = -1;

	/** session context */
	private CryptoServerCSX.SessionContext _sessContext = null;

	/** name of current device */
	private String _device;

	/** read timeout */
	private int _timeout = DEFAULT_READ_TIMEOUT;

	/** 
	 * current connection state
	 */
	private ConnectionState _connState = ConnectionState.CLOSED;

	/** set to true to trace data */
	private boolean _trace = false;

	/** print stream for tracing data exchange */
	private PrintStream _traceOut;

	/** set to true to end session on shutdown */
	private boolean _endSessionOnShutdown = false;

	/**
	 * "Shutdown hook" for ending the session on shutdown,
	 * created and set if enabled
	 */
	private ShutdownThread _shutdownThread;
	
	/**
	 * Enables or disables "keep session alive" mode that keeps the session alive 
	 * by sending heartbeat packets.
	 * This feature can be enabled in any state; it takes effect once a session is active.
	 */
	private boolean _keepSessionAlive = false;
	
	/** CryptoServer CSX Library */
	protected CryptoServerCSX csx;
	
	/** base exception value for JCSA exceptions */
	public static final int E_JCSA = 0xB980;
	/** the transceive method has not been terminated properly. */
	public static final int E_JCSA_TERM = 0xB9800001;
	/** length of data block is not valid for this type of algorithm */
	public static final int E_JCSA_BLK_LEN = 0xB9800002;
	/** an invalid response packet has been received from the server */
	public static final int E_JCSA_BAD_ANSW = 0xB9800003;
	/** The device tag read from the server is not correct */
	public static final int E_JCSA_BAD_TAG = 0xB9800004;
	/** performing one authenticate method more then the server allows */
	public static final int E_JCSA_AUTH_MAX = 0xB9800005;
	/** the password length overflows. */
	public static final int E_JCSA_PWD_LEN = 0xB9800006;
	/** JCE exception: No such padding algorithm. */
	public static final int E_JCSA_TRANS_NAME = 0xB9800007;
	/** JCE exception: No such algorithm. */
	public static final int E_JCSA_JCE_ALGO = 0xB9800008;
	/** error reading the challenge from the server */
	public static final int E_JCSA_GET_CH = 0xB9800009;
	/** error creating JCE provider */
	public static final int E_JCSA_JCE_PROV = 0xB980000A;
	/** JCE exception: Illegal key - maybe wrong/unsupported key type for algorithm */
	public static final int E_JCSA_JCE_KEY = 0xB980000B;
	/** JCE exception: other */
	public static final int E_JCSA_JCE_EXC = 0xB980000C;
	/** unsupported secure messaging algorithm */
	public static final int E_JCSA_SM_FAIL = 0xB980000D;
	/** activating secure messaging failed */
	public static final int E_JCSA_SM_MODE = 0xB980000E;
	/** session key decryption failed */
	public static final int E_JCSA_SK_DEC = 0xB980000F;
	/** general JNI error */
	public static final int E_JCSA_JNI_ERR = 0xB9800010;
	/** bad parameter */
	public static final int E_JCSA_BAD_PARA = 0xB9800011;
	/** authentication required but no authentication was performed */
	public static final int E_JCSA_NO_AUTH = 0xB9800012;
	/** Charset "ISO-8859-15" not available */
	public static final int E_JCSA_CHARSET = 0xB9800013;
	/** too much data received from server */
	public static final int E_JCSA_DATALEN = 0xB9800014;
	/** problem during key decryption with JCE algorithm */
	public static final int E_JCSA_KEY_DECRYPT = 0xB9800015;
	/** IO error during TCP communication */
	public static final int E_JCSA_IO = 0xB9800016;
	/** device could not be found or connection was impossible */
	public static final int E_JCSA_NO_DEV = 0xB9800017;
	/** unknown authentication mechanism */
	public static final int E_JCSA_AUTH_MECH = 0xB9800018;

	public static final int E_JCSA_CLUSTER = 0x0B980002;
	public static final int E_JCSA_CLUSTER_OPEN = 0xB9800021;
	public static final int E_JCSA_CLUSTER_LOGON = 0xB9800022;
	public static final int E_JCSA_CLUSTER_EXEC = 0xB9800023;
	
	/**
	 * Passwords and key names are encoded with this charset. Each getBytes(CHARSET) call throws
	 * UnsupportedEncodingException if the JVM lacks it.
	 */
	protected static final String CHARSET = "ISO-8859-15";
	/********************* Constructors **********************************/


	/**
	 * Creates the interface to the CSX library without opening a connection.
	 * 
	 * @throws IOException
	 * 				if the native library is not accessible
	 * @throws CryptoServerException
	 * 				CryptoServer exception
	 */
	protected CryptoServer() throws IOException, CryptoServerException {
		// Throws the stored IOException if the native library failed to load. No connection exists
		// yet, and the state stays CLOSED.
		csx = new CryptoServerCSX();
	}	

	/********************* Getter methods **********************************/

	/**
	 * Get the name of the JCSA library
	 * 
	 * @return the JCSA library name
	 */
	public static String getName() {
		return JCSA_NAME;
	}

	/**
	 * Get the current version number of the JCSA library
	 * 
	 * @return the Version number
	 */
	public static double getVersion() {
		return JCSA_VERSION;
	}
	
	
	public CryptoServer(String device, int connectTimeout) throws IOException, NumberFormatException, CryptoServerException {
		this();
		// The connection opens with the read timeout in _timeout, which is still the default here.
		// setTimeout then applies it to the live handle.
		open(device, connectTimeout);
		setTimeout(DEFAULT_READ_TIMEOUT);
	}

	public CryptoServer(String device) throws IOException, NumberFormatException, CryptoServerException {
		this();
		open(device, DEFAULT_CONNECT_TIMEOUT);
		setTimeout(DEFAULT_READ_TIMEOUT);
	}

	public CryptoServer(CryptoServerConfig config) throws IOException, NumberFormatException, CryptoServerException {
		this();
		// Only the first "Device" entry is used. The read timeout from the config reaches the
		// connection only through the setTimeout call that follows.
		open(config.getStringValues("Device", null)[0], config.getInt("ConnectionTimeout", DEFAULT_CONNECT_TIMEOUT));
		setTimeout(config.getInt("Timeout", DEFAULT_READ_TIMEOUT));
		// These flags are only read in openSession(), so setting them after open() still takes
		// effect.
		_endSessionOnShutdown = config.getBoolean("EndSessionOnShutdown", false);
		_keepSessionAlive = config.getBoolean("KeepSessionAlive", false);
	}
	
	public void open(String device, int connectTimeout) throws CryptoServerException	{
		// Does nothing if a connection is already open, authenticated or in a session. Call
		// close() first to switch devices. If the native open throws, the state stays CLOSED.
		if (_connState==ConnectionState.CLOSED) {
			_connHandle = csx.cs_open_connection(device, connectTimeout, _timeout);
			_device = device;
			_connState = ConnectionState.OPEN;
			}
	}

	public void open(String device) throws CryptoServerException	{
		open(device, DEFAULT_CONNECT_TIMEOUT);
	}

	public void close() {
		// A session or authentication is ended before the handle is closed, because its native
		// context is used together with that handle.
		if (_connState != ConnectionState.CLOSED) {
			// end session or authentication if active
			switch (_connState) {
			case AUTHED:
				endAuthentication();
				break;
			case SESSION:
				endSession();
				break;
			default:
				break;
			}

			// close connection
			csx.cs_close_connection(_connHandle);
			// The device name becomes "" rather than null after close.
			_device = "";
			_connHandle = -1;
			_connState = ConnectionState.CLOSED;
		}
	}

	/********************* Getter / Setter **********************************/

	public String getDevice() {
		return _device;
	}

	public void setTimeout(int timeout) throws IOException, CryptoServerException {
		if (_connState != ConnectionState.CLOSED) {
			// If the native call throws, _timeout keeps its previous value.
			csx.cs_set_timeout(_connHandle, timeout);
		}
		// remembered for connections opened later
		_timeout = timeout;
	}

	public int getTimeout() {
		return _timeout;
	}


	public void setTrace(PrintStream traceOut, boolean trace) {
		_traceOut = traceOut;
		_trace = trace;
	}


	/********************* Basic API methods **********************************/

	public byte[] exec(int major, int minor, byte[] request) throws IOException, CryptoServerException {
		// tracing sent data
		if (_trace) {
			CryptoServerUtil.xtrace(_traceOut, "cmd", request);
		}
		// get response of the CryptoServer
		byte[] response = csx.cs_exec_command(_connHandle, _sessContext, major, minor, request);

		// tracing received data
		if (_trace) {
			CryptoServerUtil.xtrace(_traceOut, "answ", response);
		}

		return response;
	}


	/********************* Authentication **********************************/

	private void prepareAuthentication(String userName, byte[] secret, String signKeyName) throws CryptoServerException {
		// An existing context is reused, so repeated authentications before a session share one
		// native context.
		if (_sessContext == null) {
			_sessContext = csx.new SessionContext();
		}

		csx.cs_prepare_auth(_connHandle, userName, signKeyName, secret, _sessContext);

		// A call made while a session is active leaves the state at SESSION.
		if (_connState != ConnectionState.SESSION) {
			_connState = ConnectionState.AUTHED;
		}
	}

	/**
	 * Call after logon is done (requesting session key).
	 */
	private void openSession() throws CryptoServerException {
		// Also reached without prior authentication through getSessionKeyDH(), in which case a
		// fresh context is created here.
		if (_sessContext == null) {
			_sessContext = csx.new SessionContext();
		}

		csx.cs_get_sessionkey_ex(_connHandle, _sessContext);
		// The state is set before keep-alive is enabled, so if that call throws, endSession() and
		// close() still release the session.
		_connState = ConnectionState.SESSION;
		if (_keepSessionAlive) {
			csx.cs_keep_session_alive_ex(_connHandle, _sessContext, KEEP_ALIVE_INTERVAL_ENABLE);
		}

		if (_endSessionOnShutdown && _shutdownThread == null) {
			// This hook is removed again in endSession().
			_shutdownThread = new ShutdownThread(this);
			Runtime.getRuntime().addShutdownHook(_shutdownThread);
		}
	}


	/********************* Authentication / Session functions **********************************/

	public void logonPassword(String userName, byte[] pin) throws IOException, CryptoServerException
	{
		prepareAuthentication(userName, pin, null);
		openSession();
	}

	public void logonPassword(String userName, String password) throws IOException, CryptoServerException
	{
		logonPassword(userName, password.getBytes(CHARSET));
	}

	public void logonSign(String userName, String signKeyName, String mbkName) throws IOException, CryptoServerException
	{
		// A null mbkName sends a null secret to the native layer.
		prepareAuthentication(userName, (mbkName != null) ? mbkName.getBytes(CHARSET) : null, signKeyName);
		openSession();
	}

	public void logoff() throws IOException, CryptoServerException
	{
		// Ends only the session. The connection stays open.
		endSession();
	}

	public int getAuthState() throws IOException, CryptoServerException {
		// _sessContext may be null here if no authentication was done.
		return csx.cs_get_auth_state(_connHandle, _sessContext);
	}
	/************************** Session functions ***************************/


	public void prepareAuthenticationHMAC(String userName, byte[] pin) throws CryptoServerException {
		prepareAuthentication(userName, pin, null);
	}

	public void prepareAuthenticationHMAC(String userName, String password) throws CryptoServerException, UnsupportedEncodingException {
		prepareAuthentication(userName, password.getBytes(CHARSET), null);
	}
	
	public void prepareAuthenticationRSASign(String userName, String signKeyName, String mbkName) throws IOException, CryptoServerException {
		prepareAuthentication(userName, (mbkName != null) ? mbkName.getBytes(CHARSET) : null, signKeyName);
	}
	
	public void prepareAuthenticationRSASC(String userName, String mbkName) throws IOException, CryptoServerException {
		prepareAuthentication(userName, mbkName.getBytes(CHARSET), null);
	}
	
	public void endAuthentication()
	{
		// Acts only in AUTHED. Once a session is open, endSession() must be used instead. The
		// context is dropped so the next authentication creates a new one.
		if (_connState == ConnectionState.AUTHED)
		{
			csx.cs_end_authentication(_sessContext);
			_sessContext = null;
			_connState = ConnectionState.OPEN;
		}
	}
	
	public void getSessionKeyDH() throws IOException, CryptoServerException {
		openSession();
	}

	public void setKeepSessionAlive(boolean enable) throws CryptoServerException
	{
		_keepSessionAlive = enable;
		
		// Outside a session only the flag is stored, and openSession() applies it later.
		if (_connState == ConnectionState.SESSION) {
			csx.cs_keep_session_alive_ex(_connHandle, _sessContext, enable ? KEEP_ALIVE_INTERVAL_ENABLE : KEEP_ALIVE_INTERVAL_DISABLE);
		}
	}

	public void setEndSessionOnShutdown(boolean on)
	{
		_endSessionOnShutdown = on;
	}

	public void endSession()
	{
		if (_connState == ConnectionState.SESSION)
		{
			csx.cs_end_session(_connHandle, _sessContext);
			_sessContext = null;
			_connState = ConnectionState.OPEN;
		}
		// remove shutdown hook
		try	{
		if (_shutdownThread != null)
		{
			Runtime.getRuntime().removeShutdownHook(_shutdownThread);
			_shutdownThread = null;
		}
		}
		catch (IllegalStateException e) {}
	}

	public void logonSC(String userName, String mbkName) throws IOException, CryptoServerException
	{
		// A smartcard logon is a sign logon without a signature key name.
		logonSign(userName, null, mbkName);
	}

	public void getSessionKeyDH(int c) throws IOException, CryptoServerException     {
		openSession();
	}

	public void keepSessionAlive() throws CryptoServerException
	{
		setKeepSessionAlive(true);
	}

	public void setTrace(PrintStream traceOut) {
		setTrace(traceOut, true);
		}

	public void setTrace(boolean trace) {
		// Always traces to System.out and replaces any stream set earlier.
		setTrace(System.out, trace);
		}

	/**
	 * Thread that will be activated on the Shutdown of the Java VM in order to end
	 * the session.
	 * 
	 */
	private static class ShutdownThread extends Thread
	{
		private CryptoServer cs;

		ShutdownThread(CryptoServer cs)
		{
			this.cs = cs;
		}

		public void run()
		{
			try {
				// Uses a short 1000 ms read timeout so JVM exit is not held up for the 30 s
				// default.
				cs.setTimeout(1000);
				cs.endSession();
			} catch (Exception e) {
				// ignore all exceptions
			}
		}
	}

}
