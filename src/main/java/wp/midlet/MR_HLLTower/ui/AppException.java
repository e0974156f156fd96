/*
 * Empty checked exception caught around AppRunner.destroy() during activity teardown.
 */
package wp.midlet.MR_HLLTower.ui;

public final class AppException extends Exception
{
}
