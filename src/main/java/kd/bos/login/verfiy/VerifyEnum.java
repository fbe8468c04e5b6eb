/*
 * Keys of the system parameters a light-app login hands its verifiers.
 */
package kd.bos.login.verfiy;

public enum VerifyEnum {
    APP_ID, DB_DRIVER, DB_URL, E_ID, OPEN_ID, ORGNIZATION_ID, PHONE, TRUE_NAME, USER_ID, USER_TYPE
}
