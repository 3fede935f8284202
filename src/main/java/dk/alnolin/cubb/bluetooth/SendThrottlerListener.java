package dk.alnolin.cubb.bluetooth;

/**
 * Told by SendThrottler when it has nothing left to send.
 */
public interface SendThrottlerListener {
    void onThrottlerQueueEmpty();
}
