/*
 * Gives read-only access to svc_login_config.properties from the classpath. The nested Holder
 * class loads the file when get is first called, and the JVM's class initialization makes that
 * load happen once and safely across threads. A missing or unreadable file leaves the Properties
 * empty, so get then returns null for every key instead of throwing.
 */
package kd.bos.login.utils;

import java.io.InputStream;
import java.util.Properties;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class LoginPropertiesUtils {

	private static Log logger = LogFactory.getLog(LoginPropertiesUtils.class);

	private LoginPropertiesUtils() {
	}

	private static class Holder {
		static final Properties PROPERTIES = load();

		private static Properties load() {
			Properties props = new Properties();
			try (InputStream in = LoginPropertiesUtils.class.getClassLoader().getResourceAsStream("svc_login_config.properties")) {
				if (in == null) {
					logger.info("svc_login_config.properties not found in classpath");
					return props;
				}
				props.load(in);
			} catch (Exception e) {
				// If props.load fails partway, the keys read before the failure stay in the
				// returned Properties.
				logger.info("Failed to load svc_login_config.properties", e);
			}
			return props;
		}
	}

	public static String get(String key) {
		return Holder.PROPERTIES.getProperty(key);
	}

}
