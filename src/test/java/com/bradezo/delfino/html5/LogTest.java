/*
 * Checks that Log.writeLog, called from four threads at once, keeps each directory's messages in
 * its own dated file and loses none. Each thread writes 500 messages to each of two fresh
 * directories, so each file must add up to exactly 2000 copies of its letter once the lines are
 * joined.
 */
package com.bradezo.delfino.html5;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

class LogTest {
	@Test
	void eachMessageInItsDirectoryFromManyThreads() throws Exception {
		String a = "target/log-test/a-" + System.nanoTime(), b = "target/log-test/b-" + System.nanoTime();
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				for (int i = 0; i < 500; i++) {
					Log.writeLog(a, "test", "a");
					Log.writeLog(b, "test", "b");
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads)
			thread.join();
		String file = "test_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".log";
		assertEquals("a".repeat(2000), String.join("", Files.readAllLines(new File(a, file).toPath())));
		assertEquals("b".repeat(2000), String.join("", Files.readAllLines(new File(b, file).toPath())));
	}
}
