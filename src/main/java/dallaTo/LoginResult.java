/*
 * Immutable pair of payload and status code, returned by loginAccount.
 */
package dallaTo;

public final class LoginResult {
	public LoginResult(Object d, Object c) {
		data = d;
		code = c;
	}

	public final Object data;
	public final Object code;
}
