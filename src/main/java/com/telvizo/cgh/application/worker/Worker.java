/*
 * Runs background jobs. runJob adds a job to the JobMonitor, starts a thread named after the job
 * and returns the job's monitor entry at once, before any work is done. On that thread it calls
 * each Worker's doJob in the order given and stops at the first that returns false or throws a
 * RuntimeException. While the loop runs, that job is set as the current job, and the thread
 * records FINISHED or FAILED when it ends.
 */
package com.telvizo.cgh.application.worker;

import org.apache.log4j.Logger;

/**
 * A background job of the program. A subclass does its work in doJob; runJob runs workers on a
 * background thread as one job of the job monitor.
 */
public abstract class Worker {
	private static Logger objLogger = Logger.getLogger(Worker.class.getName());

	public Worker() {
	}

	/**
	 * Does the job.
	 * 
	 * @return true when the job succeeded
	 */
	public abstract boolean doJob();

	/**
	 * Runs the workers one after the other on a background thread, listed in the job monitor under
	 * jobName. The job stops at the first worker that fails (returns false or throws) and is then
	 * marked failed, else finished. Progress messages sent while it runs go to its line.
	 * 
	 * @return the job's line in the monitor
	 */
	public static JobMonitor.Job runJob(final String jobName, final Worker... workers) {
		final JobMonitor.Job job = JobMonitor.getInstance().addJob(jobName);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				JobMonitor.setCurrentJob(job);
				boolean success = true;
				try {
					for (Worker worker : workers) {
						if (!worker.doJob()) {
							objLogger.error("Job " + jobName + ": " + worker.getClass().getName() + " failed");
							success = false;
							break;
						}
					}
				} catch (RuntimeException e) {
					objLogger.error("Job " + jobName + " failed", e);
					job.setMessage(e.toString());
					success = false;
				} finally {
					// This runs whether the loop ends normally, breaks or throws, so the status is
					// always set and the current job is always cleared. With no workers, the job
					// is marked FINISHED at once.
					job.setStatus(success ? JobMonitor.Status.FINISHED : JobMonitor.Status.FAILED);
					JobMonitor.setCurrentJob(null);
				}
			}
		}, "Job: " + jobName);
		thread.start();
		return job;
	}
}
