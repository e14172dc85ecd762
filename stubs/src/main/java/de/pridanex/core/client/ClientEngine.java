package de.pridanex.core.client;

import de.fernausoft.jgeneric.JGenericRequestContext;
import de.pridanex.api.client.LoginSession;
import de.pridanex.core.client.progress.ProgressReporter;

/** Stand-in for the client engine: progress reporters for the session of the current request. */
public class ClientEngine {

    private ProgressReporter lastProgressReporter;

    public synchronized ProgressReporter openProgressReporterForCurrentLoginSession() {
        lastProgressReporter = new ProgressReporter((LoginSession) JGenericRequestContext.getAttribute(LoginSession.ATTRIBUTE));
        return lastProgressReporter;
    }

    public synchronized ProgressReporter getLastProgressReporter() { return lastProgressReporter; }
}
