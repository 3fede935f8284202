package dk.alnolin.cubb.bluetooth;

import dk.alnolin.cubb.logging.LDSDKLogger;

/** Simple sliding window throttling of the number of packets sent per time window.*/
class TimerThrottler {
    private final long[] sendTimes;
    private       int    sendTimeIndex;
    private       int    windowLengthMillis;
    private       int    packetCount;

    public TimerThrottler(int packetCount, int windowLengthMillis) {
        LDSDKLogger.i("DEBUG TimerThrottler ctor: timerThrottler=" + packetCount + " per " + windowLengthMillis);

        this.sendTimeIndex = 0;
        this.packetCount = packetCount;
        this.windowLengthMillis = windowLengthMillis;
        this.sendTimes = new long[packetCount];
    }

    /** Records a send time in the ring buffer, overwriting the oldest entry.*/
    public void registerSendTime(long sendTimeMillis) {
        LDSDKLogger.d("Registering send time: " + sendTimeMillis + "ms");
        this.sendTimes[this.sendTimeIndex] = sendTimeMillis;
        // After this step the index points at the oldest slot, which calculateDelayAmount reads.
        this.sendTimeIndex++;
        if (this.sendTimeIndex >= this.sendTimes.length)
            this.sendTimeIndex = 0;
    }

    /**
     * Returns the milliseconds until the oldest of the last packetCount sends leaves the window;
     * zero or less means send now. Example with 3 per 100ms, sends at 0, 10 and 20, and now=50:
     * 0+100-50 = 50ms wait.
     */
    public long calculateDelayAmount(long now) {
        // Notice, this will calculate how long we have to wait until we will allow the operation.
        long actualSendTime = (this.sendTimes[this.sendTimeIndex] + this.windowLengthMillis);
        return actualSendTime - now;
    }

}
