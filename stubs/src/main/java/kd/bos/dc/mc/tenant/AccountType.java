/*
 * Stand-in for the platform's account source types; an account lists its own in Account.getAllSourceTypes.
 */
package kd.bos.dc.mc.tenant;

public enum AccountType {
    ThridParty, LDAP
}
