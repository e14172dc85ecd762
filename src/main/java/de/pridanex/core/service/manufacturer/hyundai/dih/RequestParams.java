package de.pridanex.core.service.manufacturer.hyundai.dih;

/**
 * One key/message pair of a DIH request area, such as ("VIN", "KMH...").
 */
public record RequestParams(String key, String message) {
}
