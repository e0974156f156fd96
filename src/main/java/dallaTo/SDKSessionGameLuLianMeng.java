/*
 * Game-session wrapper whose public methods forward nativeHandle to native calls for connecting,
 * logging in with a device credential, handshaking, exiting and setting level scores.
 * getScoreBoard decodes the native scoreboard byte stream into a ScoreBoard and returns null when
 * any size or length check fails.
 */
package dallaTo;

public class SDKSessionGameLuLianMeng extends SDKSession {
	
	private native void levelScoreSet(long handle, int level, int score);
	/**
	 * 设置关卡分数
	 * @param level
	 * @param score
	 */
	public final void setLevelScore(int level,int score) {
		levelScoreSet(nativeHandle, level, score);
	}
	
	private native byte[] levelScoreBoardGet(long handle, int level);
	/**
	 * 获取“比分版”
	 * @param level
	 */
	public final ScoreBoard getScoreBoard(int level) {
		byte[] stream = levelScoreBoardGet(nativeHandle, level);
		if (stream == null || stream.length < 4) return null;
		ScoreBoard scoreBoard = new ScoreBoard();
		// The entry count is a big-endian unsigned 32-bit value, so bytes 00 00 00 02 give 2; a
		// top byte of 0x80 or more shifts into the sign bit and makes bSize negative.
		int bSize = (unsignedByteShift(stream[0], 24))
		+ (unsignedByteShift(stream[1], 16))
		+ (unsignedByteShift(stream[2], 8))
		+ (unsignedByteShift(stream[3], 0));
		System.out.println("scoreBoradSize: " + bSize + ", datalen: " + stream.length);
		// Each entry needs at least 6 bytes (a 2-byte name length plus a 4-byte score), so a
		// 16-byte stream allows at most (16-4)/6 = 2 entries.
		if (bSize < 0 || bSize > (stream.length - 4) / 6) return null;
		scoreBoard.names = new byte[bSize][];
		scoreBoard.scores = new int[bSize];
		int pointer  = 4;
		for (int i = 0; i < bSize; i++) {
			if (stream.length - pointer < 2) return null;
			int nlen = unsignedByteShift(stream[pointer], 8)
			+ unsignedByteShift(stream[pointer + 1], 0);
			pointer += 2;
			System.out.println("scoreBoradSize-name: " + nlen);
			// Rejects a name that would leave fewer than 4 bytes for its score.
			if (nlen > stream.length - pointer - 4) return null;
			scoreBoard.names[i] = new byte[nlen];
			System.arraycopy(stream, pointer, scoreBoard.names[i], 0, nlen);
			pointer += nlen;
			scoreBoard.scores[i] = unsignedByteShift(stream[pointer], 24)
			+ unsignedByteShift(stream[pointer + 1], 16)
			+ unsignedByteShift(stream[pointer + 2], 8)
			+ unsignedByteShift(stream[pointer + 3], 0);
			pointer += 4;
		}
		return scoreBoard;
	}
	
	private native void uuidLogin(long handle,int uid,byte[] uuid);
	/**
	 * 使用设备凭证登录
	 * @param uid
	 * @param uuid
	 */
	public final void loginWithUuid(int uid,byte[] uuid) {
		uuidLogin(nativeHandle, uid, uuid);
	}
	
	private native void connect(long handle,byte[] host, int port);
	/**
	 * 连接服务器
	 * @param host
	 * @param port
	 */
	public final void connectServer(byte[] host, int port) {
		connect(nativeHandle, host, port);
	}
	
	private native void sessionExit(long handle);
	/**
	 * 退出会话，正规退出
	 */
	public final void exitSession() {
		sessionExit(nativeHandle);
	}
	
	private native void handShake(long handle);
	public final void performHandShake() {
		handShake(nativeHandle);
	}

	public native void finalize(long handle);
	/**
	 * 将unsigned类型的数按位左移
	 * @param b
	 * @param bit
	 */
	private static int unsignedByteShift(byte b, int bit) {
		// Treats b as unsigned, so -1 becomes 255, and shifting that by 8 gives 65280.
		int res = b;
		res = res < 0 ? res + 256 : res;
		res = res << bit;
		return res;
	}
}
