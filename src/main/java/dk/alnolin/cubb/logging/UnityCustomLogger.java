/*
 * Adapts CustomLogger to the model's upward channel. Every level method passes the message and the
 * level's enum name, such as "WARN", to sendLogMessage on the sender given at construction.
 */
package dk.alnolin.cubb.logging;

import dk.alnolin.cubb.model.IModel;

public class UnityCustomLogger implements CustomLogger {
    private final IModel.IModelUpwardMessageSender messageSender;

    public UnityCustomLogger(IModel.IModelUpwardMessageSender messageSender) {
        this.messageSender = messageSender;
    }

    @Override
    public void verbose(String message) {
        log(message, LDSDKLogger.LoggerLevel.VERBOSE);
    }

    @Override
    public void debug(String message) {
        log(message, LDSDKLogger.LoggerLevel.DEBUG);
    }

    @Override
    public void info(String message) {
        log(message, LDSDKLogger.LoggerLevel.INFO);
    }

    @Override
    public void warn(String message) {
        log(message, LDSDKLogger.LoggerLevel.WARN);    }

    @Override
    public void error(String message) {
        log(message, LDSDKLogger.LoggerLevel.ERROR);
    }

    @Override
    public void error(String message, Throwable e) {
        // The throwable is not forwarded; only the message text and the level name reach the
        // sender. The same holds for the fatal overload.
        log(message, LDSDKLogger.LoggerLevel.ERROR);    }

    @Override
    public void fatal(String message) {
        log(message, LDSDKLogger.LoggerLevel.FATAL);
    }

    @Override
    public void fatal(String message, Throwable e) {
        log(message, LDSDKLogger.LoggerLevel.FATAL);
    }

    private void log(String message, LDSDKLogger.LoggerLevel level) {
        // toString() gives the constant's name, because LoggerLevel does not override it.
        messageSender.sendLogMessage(message, level.toString());
    }
}
