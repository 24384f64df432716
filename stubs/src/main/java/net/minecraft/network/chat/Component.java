// Stand-in for Minecraft's chat Component (net.minecraft.network.chat, part of the host game).
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A piece of display text; translatable text is resolved when it is made. */
public final class Component {
    /** Namespaces whose assets/<ns>/lang/en_us.json files are read. */
    private static final String[] LANG_NAMESPACES = {"minecraft", "hollywoodcraft"};
    private static Map<String, String> translations;

    private final String text;

    private Component(String text) {
        this.text = text;
    }

    /** Literal text. */
    public static Component m_237113_(String text) {
        return new Component(text);
    }

    /** The en_us text of key (the key itself if unknown), with each %s replaced by the next argument and %% by %. */
    public static Component m_237110_(String key, Object... args) {
        Matcher format = Pattern.compile("%[%s]").matcher(translations().getOrDefault(key, key));
        StringBuilder out = new StringBuilder();
        int argIndex = 0;
        while (format.find()) {
            Object arg = format.group().equals("%%") ? "%" : argIndex < args.length ? args[argIndex++] : format.group();
            format.appendReplacement(out, Matcher.quoteReplacement(arg instanceof Component component ? component.getString() : String.valueOf(arg)));
        }
        return new Component(format.appendTail(out).toString());
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    /** Loads every en_us.json of the known namespaces found on the classpath, once. */
    private static synchronized Map<String, String> translations() {
        if (translations == null) {
            Map<String, String> loaded = new HashMap<>();
            try {
                for (String namespace : LANG_NAMESPACES) {
                    Enumeration<URL> files = Component.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                            json.entrySet().forEach(entry -> loaded.put(entry.getKey(), entry.getValue().getAsString()));
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            translations = loaded;
        }
        return translations;
    }
}
