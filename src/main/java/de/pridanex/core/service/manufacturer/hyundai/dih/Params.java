package de.pridanex.core.service.manufacturer.hyundai.dih;

import lombok.Builder;

/**
 * Up to three key/message pairs of a DIH request area.
 */
@Builder
public record Params(RequestParams param1, RequestParams param2, RequestParams param3) {
}
