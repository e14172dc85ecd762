package de.pridanex.api.cron;

/** Stand-in for the cron engine's handle of a scheduled job. */
public record CronJobData(String name, Class<?> jobClass, String cronExpression) {}
