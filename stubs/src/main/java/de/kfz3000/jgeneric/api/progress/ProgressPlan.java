package de.kfz3000.jgeneric.api.progress;

/** Stand-in for the jGeneric API's progress plan: a total number of steps and their unit. */
public record ProgressPlan(long total, String unit) {
    public static ProgressPlan ofTotal(long total, String unit) { return new ProgressPlan(total, unit); }
}
