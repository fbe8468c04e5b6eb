/*
 * HTTP and settings of the developer-centre sign-in: form posts to the cloud community, and the addresses
 * in cloud_developer.properties.
 */
package kd.bos.login.cloudcommunity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.bos.util.HttpClientUtils;

/**
 * Package-private static helpers used by the other cloud-community classes. They keep no state.
 */
class CloudDeveloperHttpService {
    private static final String CONFIG_FILE = "cloud_developer.properties";

    static String sendPostRequest(String url, Map<String, String> params) throws IOException {
        // The params are copied into a fresh HashMap before being handed to HttpClientUtils. No
        // headers are sent, because null is passed.
        return HttpClientUtils.post(url, null, new HashMap<>(params));
    }

    static String getConfig(String key) {
        Properties props = new Properties();
        // Nothing is cached between calls: each lookup opens and parses the properties file again.
        // An IOException is rethrown unchecked, and a key that is absent gives null.
        try (InputStream in = CloudDeveloperHttpService.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            props.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return props.getProperty(key);
    }
}
