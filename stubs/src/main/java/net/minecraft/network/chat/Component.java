// Stand-in for the game (Minecraft 26.3 client): a text component, literal or translatable, with
// siblings. There are no language files, so a translatable component reads as its key.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class Component {
    private final boolean translatable;
    private final String text;
    private final List<Component> siblings = new ArrayList<>();

    private Component(boolean translatable, String text) {
        this.translatable = translatable;
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(false, text);
    }

    public static Component translatable(String key) {
        return new Component(true, key);
    }

    public String getString() {
        StringBuilder builder = new StringBuilder(text);
        siblings.forEach(sibling -> builder.append(sibling.getString()));
        return builder.toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Component component
                && translatable == component.translatable
                && text.equals(component.text)
                && siblings.equals(component.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(translatable, text, siblings);
    }

    @Override
    public String toString() {
        return getString();
    }

    public static class Serializer {
        /**
         * Reads a JSON text component: a string or number, an object with "text" or "translate"
         * and optional "extra", or an array whose first element is followed by its siblings.
         */
        public static Component fromJson(JsonElement json) {
            if (json.isJsonPrimitive()) {
                return literal(json.getAsString());
            }
            if (json.isJsonArray() && !json.getAsJsonArray().isEmpty()) {
                Component first = fromJson(json.getAsJsonArray().get(0));
                for (int i = 1; i < json.getAsJsonArray().size(); i++) {
                    first.siblings.add(fromJson(json.getAsJsonArray().get(i)));
                }
                return first;
            }
            if (json.isJsonObject()) {
                JsonObject object = json.getAsJsonObject();
                Component component;
                if (object.has("text")) {
                    component = literal(object.get("text").getAsString());
                } else if (object.has("translate")) {
                    // Only the key is kept here. Any "with" arguments and style fields such as
                    // "color" or "bold" are dropped, while the game fills the arguments into the
                    // translation and applies the style.
                    component = translatable(object.get("translate").getAsString());
                } else {
                    // Objects with "keybind", "score", "selector" or "nbt" fail here, though the
                    // game reads those as components too.
                    throw new JsonParseException("Don't know how to turn " + json + " into a Component");
                }
                if (object.has("extra")) {
                    for (JsonElement extra : object.getAsJsonArray("extra")) {
                        component.siblings.add(fromJson(extra));
                    }
                }
                return component;
            }
            throw new JsonParseException("Don't know how to turn " + json + " into a Component");
        }
    }
}
