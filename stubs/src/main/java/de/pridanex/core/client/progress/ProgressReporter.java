package de.pridanex.core.client.progress;

import de.kfz3000.jgeneric.api.progress.ProgressPlan;
import de.pridanex.api.client.LoginSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in for a progress reporter of a client session: it logs the progress and counts the steps. */
public class ProgressReporter implements AutoCloseable {

    private static final Logger LOG = LoggerFactory.getLogger(ProgressReporter.class);

    private final LoginSession loginSession;
    private long total;
    private long stepsDone;
    private boolean finishedOk;

    public ProgressReporter(LoginSession loginSession) {
        this.loginSession = loginSession;
    }

    public void start(String title, String message, boolean cancelable, ProgressPlan plan) {
        total = plan.total();
        LOG.info("[{}] {}: {} (0/{} {})", loginSession, title, message, total, plan.unit());
    }

    public void defineStages(int stages) {
        LOG.debug("[{}] {} Abschnitte", loginSession, stages);
    }

    public void beginStage(int stage, String message, long stageTotal) {
        LOG.info("[{}] Abschnitt {}: {} ({} Schritte)", loginSession, stage, message, stageTotal);
    }

    public void stageStep(int steps, String title, String message) {
        LOG.debug("[{}] {}: {}", loginSession, title, message);
    }

    public void step(int steps, String title, String message) {
        stepsDone += steps;
        LOG.debug("[{}] Fortschritt {}/{}", loginSession, stepsDone, total);
    }

    public void finishOk(String message) {
        finishedOk = true;
        LOG.info("[{}] {} ({}/{})", loginSession, message, stepsDone, total);
    }

    public long getTotal() { return total; }
    public long getStepsDone() { return stepsDone; }
    public boolean isFinishedOk() { return finishedOk; }

    @Override
    public void close() {
        LOG.debug("[{}] Fortschrittsanzeige geschlossen", loginSession);
    }
}
