/*
 * The language chosen for the current login request, bound to the thread.
 */
package kd.bos.login.lang;

import kd.bos.lang.Lang;

public final class LangContext {
    private static final ThreadLocal<Lang> LANG = new ThreadLocal<>();

    private LangContext() {
    }

    public static Lang getLang() {
        return LANG.get();
    }

    public static void setLang(Lang lang) {
        LANG.set(lang);
    }

    public static Lang getDefaultLang() {
        return Lang.defaultLang();
    }
}
