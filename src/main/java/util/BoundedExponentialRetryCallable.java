package util;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Runs retriableCall until it succeeds, sleeping between attempts from MIN_SLEEP_MS, doubled each
 * time up to MAX_SLEEP_MS; after MAX_ATTEMPTS failures the last one is thrown.
 */
public abstract class BoundedExponentialRetryCallable<T> implements Callable<T>
{
	public static final long MIN_SLEEP_MS = 100;
	public static final long MAX_SLEEP_MS = 10000;
	public static final int MAX_ATTEMPTS = 5;
	private static final Logger logger = Logger.getLogger(BoundedExponentialRetryCallable.class);

	private final ThreadSleeper sleeper = new ThreadSleeper();

	public abstract T retriableCall() throws Exception;

	@Override
	public T call() throws Exception {
		long sleep = MIN_SLEEP_MS;
		for (int attempt = 1; ; attempt++) {
			try {
				return retriableCall();
			} catch (Exception e) {
				if (attempt == MAX_ATTEMPTS)
					throw e;
				logger.warn("Attempt " + attempt + " failed, retrying in " + sleep + " ms: " + e.getMessage());
				sleeper.sleep(sleep);
				sleep = Math.min(sleep * 2, MAX_SLEEP_MS);
			}
		}
	}
}
