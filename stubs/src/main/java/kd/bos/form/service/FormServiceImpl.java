/*
 * Stand-in for the platform's form service: the forms a guest may open are those listed in the
 * system property guest.forms (comma separated).
 */
package kd.bos.form.service;

import java.util.Arrays;

public class FormServiceImpl {

    public Boolean checkGuestAccess(String formId) {
        return Arrays.asList(System.getProperty("guest.forms", "").split(",")).contains(formId);
    }
}
