package com.syrelio.budka.taxitv.models;

import java.util.List;

/**
 * Pairs a list of events with an actual sent count, both fixed at construction.
 */
public class SentEventsResponse {

    public final List<Event> events;
    public final int actualSentCount;

    public SentEventsResponse(List<Event> events, int actualSentCount) {
        this.events = events;
        this.actualSentCount = actualSentCount;
    }
}
