/*
 * Languages of an account.
 */
package kd.bos.login.user;

import kd.bos.dc.api.model.Account;
import kd.bos.lang.Lang;
import kd.bos.login.utils.StringUtils;
import kd.bos.login.utils.SystemPropertyUtils;

public class LanguageService {

    /**
     * The tenant setting default_lang, else the platform default.
     */
    public static Lang getDefaultLang(Account account) {
        String lang = SystemPropertyUtils.getProptyByTenant("default_lang", account.getTenantId());
        return StringUtils.isBlank(lang) ? Lang.defaultLang() : Lang.from(lang);
    }
}
