/*
 * Stand-in for the platform's language enum.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN, en_US, zh_TW;

    private static volatile LangHolder holder;

    public static Lang get() {
        LangHolder current = holder;
        Lang lang = current == null ? null : current.get();
        return lang == null ? defaultLang() : lang;
    }

    public static Lang defaultLang() {
        return zh_CN;
    }

    /**
     * Accepts "zh_CN" and "zh-CN" in any case; anything else gives the default language.
     */
    public static Lang from(String name) {
        if (name != null) {
            for (Lang lang : values()) {
                if (lang.name().equalsIgnoreCase(name.replace('-', '_'))) {
                    return lang;
                }
            }
        }
        return defaultLang();
    }

    public static void setHolder(LangHolder langHolder) {
        holder = langHolder;
    }

    public String getLangTag() {
        return name().replace('_', '-');
    }
}
