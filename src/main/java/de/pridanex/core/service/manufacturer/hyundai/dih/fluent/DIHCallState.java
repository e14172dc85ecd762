/*
 * Holds what one DIH call sends. The head-area task, release and environment are fixed at
 * construction; up to three request key/message pairs are set by index, and a data area is
 * optional. The fluent client fills the state, and a schema adapter reads it through the Optional
 * getters to build the request.
 */
package de.pridanex.core.service.manufacturer.hyundai.dih.fluent;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

/**
 * What one DIH call sends: task, release and environment of the head area, and up to three
 * request key/message pairs.
 */
public class DIHCallState<D> {

    private final String taskId;
    private final String releaseId;
    private final String systemEnvironment;
    /**
     * Indexes 0 to 2 hold pairs 1 to 3. Keys and messages sit in parallel arrays, so a pair may
     * have only one part set.
     */
    private final String[] requestKeys = new String[3];
    private final String[] requestMessages = new String[3];
    private D dataArea;

    DIHCallState(String taskId, String releaseId, String systemEnvironment) {
        this.taskId = taskId;
        this.releaseId = releaseId;
        this.systemEnvironment = systemEnvironment;
    }

    /**
     * Package-private, so only code of this package sets pairs; an index outside 0 to 2 throws
     * ArrayIndexOutOfBoundsException.
     */
    void setRequestParameter(int index, String key, String message) {
        requestKeys[index] = key;
        requestMessages[index] = message;
    }

    public boolean hasRequestArea() {
        // True as soon as any single key or message is non-null, for example when only
        // requestMessages[2] is set.
        return Arrays.stream(requestKeys).anyMatch(Objects::nonNull) || Arrays.stream(requestMessages).anyMatch(Objects::nonNull);
    }

    public Optional<String> getRequestKey1() { return Optional.ofNullable(requestKeys[0]); }
    public Optional<String> getRequestMessage1() { return Optional.ofNullable(requestMessages[0]); }
    public Optional<String> getRequestKey2() { return Optional.ofNullable(requestKeys[1]); }
    public Optional<String> getRequestMessage2() { return Optional.ofNullable(requestMessages[1]); }
    public Optional<String> getRequestKey3() { return Optional.ofNullable(requestKeys[2]); }
    public Optional<String> getRequestMessage3() { return Optional.ofNullable(requestMessages[2]); }
    public Optional<D> getDataArea() { return Optional.ofNullable(dataArea); }
    public String getTaskId() { return taskId; }
    public String getReleaseId() { return releaseId; }
    public String getSystemEnvironment() { return systemEnvironment; }
}
