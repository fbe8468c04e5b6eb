/*
 * Stand-in for the platform's multi-language text: a text per language name.
 */
package kd.bos.dataentity.entity;

import java.util.HashMap;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public void setItem(String lang, String text) {
        put(lang, text);
    }
}
