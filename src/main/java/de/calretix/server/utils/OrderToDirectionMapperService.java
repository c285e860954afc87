/*
 * Converts a player filter's sort order into the matching Spring Data sort direction.
 */
package de.calretix.server.utils;

import de.calretix.server.oas.models.PlayerFilter;

import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

@Component
public class OrderToDirectionMapperService {
    public Sort.Direction orderToDirection(PlayerFilter.OrderEnum order) {
        if (order == PlayerFilter.OrderEnum.ASCENDING) {
            return Sort.Direction.ASC;
        } else {
            // Every other value, null included, falls through to descending.
            return Sort.Direction.DESC;
        }
    }
}
