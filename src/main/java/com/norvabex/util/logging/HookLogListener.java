package com.norvabex.util.logging;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;

/**
 *
 * Listen to <em>Eclipse Runtime Log</em> and redirect to <em>SLF4J</em> facade. The <em>Eclipse</em> listener receives all {@link IStatus} instances, which represent reported
 * errors.
 */
final class HookLogListener implements ILogListener {

    /**
     * Plugin id "org.x" and message "Failed" give "org.x: Failed". A null or empty id drops the
     * prefix; a null message leaves only the prefix.
     */
    private static final String formatMessage(IStatus status, String pluginId) {
        String msg = status.getMessage();
        StringBuilder buf = new StringBuilder(128);
        if (pluginId != null && pluginId.length() > 0) {
            buf.append(pluginId).append(": ");
        }
        if (msg != null) {
            buf.append(msg);
        }
        return buf.toString();
    }

    private final Logger logger;

    HookLogListener(Logger logger) {
        this.logger = logger;
    }

    /** From {@code ILogListener}, the real receiver. */
    @Override
    public void logging(IStatus status, String pluginId) {
        // A null logger or status is dropped, so nothing is thrown back into the Eclipse log.
        if (logger == null || status == null) return;
        switch (status.getSeverity()) {
            case IStatus.WARNING:
                if (!logger.isWarnEnabled()) return;
                logger.warn(formatMessage(status, pluginId), status.getException());
                break;
            case IStatus.INFO:
                if (!logger.isInfoEnabled()) return;
                logger.info(formatMessage(status, pluginId), status.getException());
                break;
            // Every severity other than WARNING and INFO is logged as an error, OK included.
            default:
                // for IStatus.ERROR, CANCEL or OK
                if (!logger.isErrorEnabled()) return;
                logger.error(formatMessage(status, pluginId), status.getException());
        }
    }

}
