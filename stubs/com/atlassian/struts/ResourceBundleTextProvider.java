/* Stand-in text provider for the Struts TextProvider: reads <bundle>.properties from the class path
 * (the bundle named as in the descriptor, e.g. "i18n/sonar4bamboo"); arguments are filled in with
 * MessageFormat; an unknown key answers itself. */
package com.atlassian.struts;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

public class ResourceBundleTextProvider implements TextProvider {

    private final Properties texts = new Properties();

    public ResourceBundleTextProvider(String bundleBaseName) {
        String resource = bundleBaseName + ".properties";
        try (Reader reader = new InputStreamReader(getClass().getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            texts.load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    @Override
    public String getText(String key, String[] args) {
        String pattern = texts.getProperty(key);
        return pattern == null ? key : MessageFormat.format(pattern, (Object[]) args);
    }
}
