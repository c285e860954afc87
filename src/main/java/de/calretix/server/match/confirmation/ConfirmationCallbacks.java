package de.calretix.server.match.confirmation;

import de.calretix.server.match.queue.FoundCallback;
import de.calretix.server.match.queue.QueuedCallback;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Per-player bundle of callbacks kept for the whole matchmaking cycle, so a requeued player can be
 * matched again with the same handlers.
 */
@Getter
@RequiredArgsConstructor
public class ConfirmationCallbacks {

    /**
     * The call back called by a found match.
     */
    private final FoundCallback foundCallback;

    /**
     * The call back called for a queued match (aka a failed match).
     */
    private final QueuedCallback queuedCallback;

    /**
     * The call back called if the match is aborted on the server side.
     */
    private final AbortCallback abortCallback;

    /**
     * The call back called if the match is confirm by both parties and a web socket connection is started.
     */
    private final EstablishedCallback establishedCallback;

    /**
     * The matchmaking system has its own requeue callback.
     */
    private final RequeueCallback requeueCallback;

}
