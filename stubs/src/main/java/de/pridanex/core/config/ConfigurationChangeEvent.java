package de.pridanex.core.config;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the host's configuration change event: records a check result per company and key. */
public class ConfigurationChangeEvent {

    public record TestResult(int company, String key, boolean ok, String message) {}

    private final List<TestResult> testResults = new ArrayList<>();

    public void setOkTestResults(int company, String key) {
        testResults.add(new TestResult(company, key, true, null));
    }

    public void setErrorTestResults(int company, String key, String message) {
        testResults.add(new TestResult(company, key, false, message));
    }

    public List<TestResult> getTestResults() { return testResults; }
}
