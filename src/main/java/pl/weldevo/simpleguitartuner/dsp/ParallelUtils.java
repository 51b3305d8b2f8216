package pl.weldevo.simpleguitartuner.dsp;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Shared thread pool and buffer-size constants for DSP work.
 */
class ParallelUtils {
	private static final ExecutorService executor = Executors
			.newCachedThreadPool(new ExceptionHandlingThreadFactory(
					new PrintingExceptionHandler()));
	private static int smallBufferSize = 8 * 1024;
	/**
	 * 8 * 8 KiB = 64 KiB.
	 */
	private static int largeBufferSize = 8 * smallBufferSize;
	/**
	 * Rounded down to a power of two, for example 6 cores gives 4 and 8 cores gives 8.
	 */
	private static int parallelism = largestPowerOfTwoAtMost(getCpuCount());
	
	private static int getCpuCount() {
		return Runtime.getRuntime().availableProcessors();
	}
	
	public static int getParallelism() {
		return parallelism;
	}
	
	/**
	 * @return small buffer size (8 KiB)
	 */
	public static int getSmallBufferSize() {
		return smallBufferSize;
	}
	
	public static int getLargeBufferSize() {
		return largeBufferSize;
	}
	
	/** 
	 * Return next power of two <b>greater or equal</b> to the given integer.
	 * <br /><h3>Examples:</h3>
	 * <ul>
	 * <li> <b>nextPowerOfTwo(3)</b> = 4 (next power of two is strictly greater than 3)</li>
	 * <li> <b>nextPowerOfTwo(4)</b> = 4 (4 is power of two). </li>
	 * </ul>
	 * 
	 * @param x must be greater or equal than 1.
	 */
	public static int nextPowerOfTwo(int x) {
		if (x < 1) {
			throw new IllegalArgumentException("x must be greater or equal 1");
		}
		
		// Values that are already powers of two return unchanged; others have every bit below the
		// top one set and then add 1, for example 5 (101) becomes 111 + 1 = 8.
		if ((x & (x - 1)) == 0) {
			return x;
		}
		
		x |= x >>> 1;
		x |= x >>> 2;
		x |= x >>> 4;
		x |= x >>> 8;
		x |= x >>> 16;
		// For int the shift count is taken mod 32, so this is x |= x, which changes nothing.
		// Inputs above 2^30 overflow to a negative result.
		x |= x >>> 32;
		return x + 1;
	}
	
	/** 
	 * Return largest power of two <b>less or equal</b> to the given integer.
	 * <br>
	 * <h3>Examples:</h3>
	 * <ul>
	 * <li> <b>largestPowerOfTwoAtMost(3)</b> = 2</li>
	 * <li> <b>largestPowerOfTwoAtMost(5)</b> = 4 </li>
	 * </ul>
	 * 
	 * @param x must be greater or equal 1.
	 */
	private static int largestPowerOfTwoAtMost(int x) {
		if (x < 1) {
			throw new IllegalArgumentException("x must be greater or equal 1");
		}
		
		// Goes through floating-point logs; on availableProcessors() values this gives 1, 2, 4, 8
		// and so on.
		return (int) Math.pow(2, Math.floor(Math.log(x) / Math.log(2)));
	}
	
	/**
	 * Submit a task to the cached thread pool
	 * 
	 * @return future control of task
	 */
	public static Future<?> submit(Runnable task) {
		return executor.submit(task);
	}
	
	/**
	 * Wait for the given futures in order, stopping at the first failure, which is thrown
	 */
	public static void waitAll(Future<?>[] futures) {
		// Futures after the first failure or interrupt are not waited for; an interrupt stays set
		// on the thread.
		for (Future<?> future : futures) {
			try {
				future.get();
			}
			catch (ExecutionException e) {
				throw new RuntimeException(e.getCause());
			}
			catch (InterruptedException e) {
				e.printStackTrace();
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
	
	/**
	 * Check if the integer is a power of 2, using bitwise operators.
	 * 
	 * @param x
	 *            is the integer to be checked
	 * @return true if the integer is a power of two or false if not
	 */
	public static boolean isPowerOfTwo(int x) {
		if (x <= 0) {
			return false;
		}
		else {
			return ((x & (x - 1)) == 0);
		}
	}
	
	private static class ExceptionHandlingThreadFactory implements ThreadFactory {
		private static final ThreadFactory defaultFactory = Executors
				.defaultThreadFactory();
		private final Thread.UncaughtExceptionHandler handler;
		
		ExceptionHandlingThreadFactory(Thread.UncaughtExceptionHandler handler) {
			this.handler = handler;
		}
		
		@Override
		public Thread newThread(Runnable runnable) {
			// The default thread names are kept; only the uncaught-exception handler is replaced.
			Thread thread = defaultFactory.newThread(runnable);
			thread.setUncaughtExceptionHandler(handler);
			return thread;
		}
	}
	
	private static class PrintingExceptionHandler implements
			Thread.UncaughtExceptionHandler {
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			e.printStackTrace();
		}
	}
}
