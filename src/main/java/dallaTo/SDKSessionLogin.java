/*
 * Login-session wrapper: each public method forwards nativeHandle to a native call for connecting,
 * handshaking, logging in, registering, switching service or exiting. loginAccount and
 * switchService both split the returned stream into a big-endian 4-byte code and the remaining
 * bytes as data, and return null when the stream is missing or shorter than 4 bytes.
 */
package dallaTo;

public class SDKSessionLogin extends SDKSession {
	
	private native byte[] userLogin(long handle,byte[] name,byte[] pass);
	/**
	 * 登录请求
	 * @param name
	 * @param pass
	 */
	public final LoginResult loginAccount(byte[] name, byte[] pass) {
		byte[] stream = userLogin(nativeHandle, name, pass);
		if (stream == null || stream.length < 4) return null;
		// Byte 0 keeps its sign, so code is a signed 32-bit value and bytes FF FF FF FE give -2;
		// the other bytes are masked to stay unsigned.
		int code = (stream[0] << 24) 
		+ ((stream[1] & 0xFF) << 16) + ((stream[2] & 0xFF) << 8)
		+ ((stream[3] & 0xFF) << 0);
		// A 4-byte stream yields an empty data array.
		int nlen = stream.length - 4;
		byte[] md5 = new byte[nlen];
		System.arraycopy(stream, 4, md5, 0, nlen);
		LoginResult extenItem = new LoginResult(md5, code);
		return extenItem;
	}
	
	private native byte[] userLogin(long handle,int id,byte[] pass);
	/**
	 * 登录
	 * @param id
	 * @param token
	 */
	public final byte[] loginByUserId(int id,byte[] token) {
		return userLogin(nativeHandle, id, token);
	}
	
	private native byte[] serviceSwitch(long handle,byte[] name,int get);
	/**
	 * 切换、获取服务器
	 * @param name
	 */
	public final ServiceSwitchResult switchService(byte[] name) {
		byte[] stream = serviceSwitch(nativeHandle, name, 0);
		if (stream == null || stream.length < 4) return null;
		ServiceSwitchResult res = new ServiceSwitchResult();
		res.code = (stream[0] << 24) 
		+ ((stream[1] & 0xFF) << 16) + ((stream[2] & 0xFF) << 8)
		+ (stream[3] & 0xFF);
		int nlen = stream.length - 4;
		res.data = new byte[nlen];
		System.arraycopy(stream, 4, res.data, 0, nlen);
		return res;
	}
	
	private native void handShake(long handle,byte[] pubKey,byte[] gateKey);
	/**
	 * 握手，交换公钥和GateKey
	 * @param pub_key
	 * @param gate_key
	 */
	public final void startHandShake(byte[] pub_key,byte[] gate_key) {
		System.out.println("handShake");
		handShake(nativeHandle, pub_key, gate_key);
	}
	
	private native void connect(long handle,byte[] host,int port);
	/**
	 * 连接服务器
	 * @param host
	 */
	public final void connectLoginServer(byte[] host) {
		// The port is fixed at 5040 for the login server.
		connect(nativeHandle, host, 5040);
	}
	
	private native void sessionExit(long handle);
	/**
	 * 退出
	 */
	public final void exitSession() {
		sessionExit(nativeHandle);
	}
	
	public native void finalize(long handle);
	
	private native int userRegister(long handle,byte[] name,byte[] pass,byte[][] out,byte[][] gameDat);
	/**
	 * 注册一个用户
	 * @param name 账号
	 * @param pass 密码
	 */
	public final int registerUser(byte[] name,byte[] pass) {
		// Passes null for both output arrays, so only the native int result reaches the caller.
		return userRegister(nativeHandle, name, pass, null, null);
	}
	
}
