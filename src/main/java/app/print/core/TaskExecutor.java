package app.print.core;

import java.util.ArrayDeque;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

	private static final int cpuCount = Runtime.getRuntime().availableProcessors();
	/**
	 * On a 4-core device: core 5, max 9, and the work queue also holds 5 before extra threads
	 * start.
	 */
	private static final int maxPoolSize = cpuCount * 2 + 1;
	private static final int corePoolSize = cpuCount + 1;

	private static TaskExecutor instance;
	private BlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(corePoolSize);
	private ArrayDeque<Runnable> pendingTasks = new ArrayDeque<>();
	private Runnable currentTask;
	private boolean shutdownRequested;
	private ThreadFactory threadFactory = new NamedThreadFactory("ThreadPool");
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1L, TimeUnit.SECONDS, workQueue, threadFactory);

	private TaskExecutor() {
	}

	/**
	 * Lazy singleton without locking; two threads racing here can each create an instance.
	 */
	public static TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}

	/**
	 * Reached from addTask and from the finally of a wrapped task on a pool thread; both hold
	 * the lock, so pendingTasks has a single consumer at a time.
	 */
	private synchronized void scheduleNext() {
		Runnable next = pendingTasks.poll();
		currentTask = next;
		if (next != null) {
			executor.execute(next);
		} else if (shutdownRequested) {
			executor.shutdown();
		}
	}

	// Queues a task; queued tasks run one after another on the pool
	public synchronized void addTask(final Runnable task) {
		if (task == null) {
			throw new NullPointerException("addTask(Runnable runnable)传入参数为空");
		}

		pendingTasks.offer(new Runnable() {
			@Override
			public void run() {
				try {
					task.run();
				} finally {
					scheduleNext();
				}
			}
		});
		if (currentTask == null) {
			scheduleNext();
		}
	}

	/**
	 * After this the next getInstance builds a fresh executor; tasks still pending here run
	 * first, then this executor ends.
	 */
	public synchronized void shutdown() {
		if (!shutdownRequested) {
			shutdownRequested = true;
			instance = null;
			if (currentTask == null) {
				executor.shutdown();
			}
		}
	}
}
