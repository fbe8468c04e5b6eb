/*
 * Resolves the current language from the thread's LangContext value first, then the active
 * RequestContext's language, then Lang.defaultLang.
 */
package kd.bos.login.lang;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;
import kd.bos.lang.LangHolder;

public class LoginLangHolder implements LangHolder
{

    @Override
    public Lang get()
    {
    	final RequestContext ctx = RequestContext.get();
        Lang lang = LangContext.getLang();
        if (ctx != null && lang == null)
        {
            lang = ctx.getLang();
        }
        if (lang == null)
        {
        	lang = Lang.defaultLang();
        }
        return lang;
    }

}
