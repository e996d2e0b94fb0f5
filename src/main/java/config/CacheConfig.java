package config;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import util.FF;

/**
 * Settings from config.properties (UTF-8). A JVM system property with the same key wins over the
 * file, so a run or a test can switch a value.
 */
public class CacheConfig {
    private static final Properties settings = new Properties();

    static {
        try (InputStream in = CacheConfig.class.getResourceAsStream("/config.properties")) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            FF.log("config.properties 读取失败：" + FF.exceptionMessage(e));
        }
    }

    public static String get(String key, String defaultValue) {
        return System.getProperty(key, settings.getProperty(key, defaultValue));
    }

    public static int get(String key, int defaultValue) {
        try {
            return Integer.parseInt(get(key, "" + defaultValue).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
