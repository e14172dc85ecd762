package de.pridanex.core.cron;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.core.ServerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.listeners.JobListenerSupport;

/**
 * Stand-in for the host's cron engine on Quartz (in memory). The scheduler context holds the
 * ServerContext under the key ServerContext.class.getName(), so jobs can reach the server.
 */
public class CronEngine {

    private final Scheduler scheduler;

    public CronEngine(ServerContext serverContext) {
        try {
            Properties props = new Properties();
            props.setProperty("org.quartz.scheduler.instanceName", "cron-" + UUID.randomUUID());
            props.setProperty("org.quartz.threadPool.threadCount", "2");
            props.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
            scheduler = new StdSchedulerFactory(props).getScheduler();
            scheduler.getContext().put(ServerContext.class.getName(), serverContext);
            scheduler.start();
        } catch (SchedulerException e) {
            throw new IllegalStateException("Cron-Engine konnte nicht gestartet werden", e);
        }
    }

    public CronJobData addQuarzCronJobFlex(Class<? extends Job> jobClass, String cronExpression) throws SchedulerException {
        String name = jobClass.getName() + "-" + UUID.randomUUID();
        JobDetail job = JobBuilder.newJob(jobClass).withIdentity(name).build();
        scheduler.scheduleJob(job, TriggerBuilder.newTrigger().withIdentity(name)
                .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build());
        return new CronJobData(name, jobClass, cronExpression);
    }

    public void removeCronJob(CronJobData cronJobData) throws SchedulerException {
        scheduler.deleteJob(JobKey.jobKey(cronJobData.name()));
    }

    public List<String> getCronJobNames() throws SchedulerException {
        List<String> names = new ArrayList<>();
        scheduler.getJobKeys(GroupMatcher.anyGroup()).forEach(key -> names.add(key.getName()));
        return names;
    }

    /** Fires every scheduled job now and waits until each has run. */
    public void runCronJobsNow() throws SchedulerException, InterruptedException {
        var keys = scheduler.getJobKeys(GroupMatcher.anyGroup());
        CountDownLatch done = new CountDownLatch(keys.size());
        var listener = new JobListenerSupport() {
            @Override
            public String getName() { return "run-now"; }

            @Override
            public void jobWasExecuted(JobExecutionContext context, JobExecutionException jobException) { done.countDown(); }
        };
        scheduler.getListenerManager().addJobListener(listener);
        try {
            for (JobKey key : keys) {
                scheduler.triggerJob(key);
            }
            done.await(10, TimeUnit.MINUTES);
        } finally {
            scheduler.getListenerManager().removeJobListener(listener.getName());
        }
    }

    public void shutdown() {
        try {
            scheduler.shutdown(true);
        } catch (SchedulerException e) {
            throw new IllegalStateException(e);
        }
    }
}
