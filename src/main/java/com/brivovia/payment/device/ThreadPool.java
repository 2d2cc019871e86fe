/*
 * Runs tasks on one shared cached pool that reuses idle threads and starts new ones when all are
 * busy. Tasks may therefore run concurrently and in any order.
 */
package com.brivovia.payment.device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SDK的后台线程池
 */
public class ThreadPool {

	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public static void execute(Runnable task) {
		executor.execute(task);
	}
}
