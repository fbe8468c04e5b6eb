/*
 * Maps a login request's language parameter to a Lang and stores the chosen language for later
 * lookups. setLang writes it to LangContext, installs LoginLangHolder as the global Lang holder,
 * and mirrors it on the current RequestContext. getLang reads it back, falling back to the
 * LangContext default and then Lang.defaultLang.
 */
package kd.bos.login.lang;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

public final class LoginLangUtils
{

    public static final String KEY_REQUEST_LANGUAGE = "language";

    /**
     * 获取登录所使用的语言
     *
     * @param servletRequest 请求参数
     * @return 登陆所示用的语言
     */
    public static Lang getLoginLanguage(HttpServletRequest servletRequest)
    {
        String lang = servletRequest.getParameter(KEY_REQUEST_LANGUAGE);
        return getLang(lang);
    }

    public static Lang getLoginLanguage(Map<String,String> req)
    {
        String lang = req.get(KEY_REQUEST_LANGUAGE);
        return getLang(lang);
    }

    public static Lang getLang(String lang) {
        // "en" and "en_US" in any case both map to Lang.en_US before the generic lookup. For
        // example, "EN" gives en_US, while null falls through to Lang.from.
        if("en".equalsIgnoreCase(lang) || "en_US".equalsIgnoreCase(lang)){
            return Lang.en_US;
        }
        return Lang.from(lang);
    }

    private LoginLangUtils()
    {
    }

    public static void setLang(Lang lang){
        if (lang != null){
            LangContext.setLang(lang);
        }
        // The holder is installed on every call, even when lang is null.
        Lang.setHolder(new LoginLangHolder());
        RequestContext requestContext = RequestContext.get();
        if (requestContext != null){
            // Unlike LangContext, the request context is updated even when lang is null.
            requestContext.setLang(lang);
        }
    }

    public static Lang getLang(){
        Lang lang = LangContext.getLang();
        if (lang == null){
            lang = LangContext.getDefaultLang();
        }
        if (lang == null){
            lang = Lang.defaultLang();
        }
        return lang;
    }
}
