/*
 * Status code and payload bytes decoded by switchService.
 */
package dallaTo;

public final class ServiceSwitchResult {
	public int code;
	public byte[] data;
}
