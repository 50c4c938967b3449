package nl.garririo.backplanepublic.common.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A log handed to code such as the SSH client; it writes through slf4j under the given class.
 */
public class Log {

	private final Logger logger;

	public Log(Class<?> clazz) {
		logger = LoggerFactory.getLogger(clazz);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void error(String message) {
		logger.error(message);
	}

	public void error(Throwable e) {
		logger.error("", e);
	}
}
