/*
 * Thread.sleep as an instance call, which the retry loop sleeps through.
 */
package util;

public class ThreadSleeper
{
	public void sleep(long millis) throws InterruptedException {
		Thread.sleep(millis);
	}
}
