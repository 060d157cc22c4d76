/* Stand-in text provider for the Struts TextProvider: reads <bundleBaseName>.properties from the
 * class path; arguments are filled in with MessageFormat; an unknown key answers itself. */
package com.atlassian.struts;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.Properties;

public class ResourceBundleTextProvider implements TextProvider {

    private final Properties texts = new Properties();

    /**
     * @param bundleBaseName e.g. "i18n.sonar4bamboo" (looked up as i18n/sonar4bamboo.properties, then as
     *                       i18n.sonar4bamboo.properties) or a path such as "i18n/sonar4bamboo"
     * @throws MissingResourceException when no such file is on the class path
     */
    public ResourceBundleTextProvider(String bundleBaseName) {
        String asPath = bundleBaseName.contains("/") ? bundleBaseName : bundleBaseName.replace('.', '/');
        String[] candidates = {asPath + ".properties", bundleBaseName + ".properties"};
        for (String candidate : candidates) {
            String resource = candidate.startsWith("/") ? candidate.substring(1) : candidate;
            InputStream in = open(resource);
            if (in != null) {
                try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                    texts.load(reader);
                    return;
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + resource, e);
                }
            }
        }
        throw new MissingResourceException("No " + asPath + ".properties on the class path",
                ResourceBundleTextProvider.class.getName(), bundleBaseName);
    }

    private static InputStream open(String resource) {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        InputStream in = context == null ? null : context.getResourceAsStream(resource);
        return in != null ? in : ResourceBundleTextProvider.class.getClassLoader().getResourceAsStream(resource);
    }

    @Override
    public String getText(String key) {
        String text = texts.getProperty(key);
        return text == null ? key : text;
    }

    @Override
    public String getText(String key, String[] args) {
        String pattern = texts.getProperty(key);
        if (pattern == null) {
            return key;
        }
        return MessageFormat.format(pattern, (Object[]) (args == null ? new String[0] : args));
    }
}
