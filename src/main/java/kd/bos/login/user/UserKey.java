/*
 * Holds string keys for user data and has no behaviour; callers use the constants to read or write
 * user fields by name. The KEY_ constants are mostly f-prefixed names, while the *_PROPERTY
 * constants mostly use plain lower-case names.
 */
package kd.bos.login.user;

public final class UserKey {

	/**
	 * Unprefixed, unlike the f-prefixed field keys that follow it.
	 */
	public static final String KEY_USER_SUCCESS = "success";
	public static final String KEY_USER_ID = "fid";
	public static final String KEY_USER_OPENID = "fopenid";
	public static final String KEY_USER_UID = "fuid";
	public static final String KEY_USER_EID = "feid";
	public static final String KEY_USER_TRUENAME = "ftruename";
	/**
	 * KEY_USER_PHONE and KEY_USER_MOBILE share the value fphone, so either key names the same
	 * field.
	 */
	public static final String KEY_USER_PHONE = "fphone";
	public static final String KEY_USER_AVATAR = "favatar";
	public static final String KEY_USER_ORGID = "forgid";
	/**
	 * The db_ keys carry no f prefix and are the only KEY_ constants without "user" in their name.
	 */
	public static final String KEY_DB_DRIVER = "db_driver";
	public static final String KEY_DB_URL = "db_url";
	/**
	 * Has the same value as USER_USERTYPE_PROPERTY and, unlike the keys around it, no f prefix.
	 */
	public static final String KEY_USER_TYPE = "userType";
	public static final String KEY_USER_ISACTIVED = "fisactived";
	public static final String KEY_USER_ISREGISTED = "fisregisted";
	public static final String KEY_USER_LASTLOGINIP = "flastloginip";
	public static final String KEY_USER_LASTLOGINTIME = "flastlogintime";
	public static final String KEY_USER_ENABLE = "fenable";
	public static final String KEY_USER_MOBILE = "fphone";
	public static final String KEY_USER_EMAIL = "femail";
	public static final String KEY_USER_USERNAME = "fusername";
	public static final String KEY_USER_ISACCOUNT = "fisaccount";
	public static final String KEY_USER_PSWSTRATEGYID = "fpswstrategyid";// 密码策略
	public static final String KEY_USER_BIZPARTNERID = "fbizpartnerid";// 业务伙伴
	public static final String KEY_USER_ISFORBIDDEN = "fisforbidden";// 是否禁用
	/** Constants for User */
	public static final String USER_PHONE_PROPERTY = "phone";
	public static final String USER_EID_PROPERTY = "eid";
	public static final String USER_ID_PROPERTY = "id";
	/**
	 * Unlike the other property constants, this one carries the f prefix and equals KEY_USER_UID.
	 */
	public static final String USER_UID_PROPERTY = "fuid";
	public static final String USER_NAME_PROPERTY = "name";
	public static final String USER_USERTYPE_PROPERTY = "userType";
	public static final String USER_ISREGISTED_PROPERTY = "isregisted";
	public static final String USER_PSWSTRATEGY_PROPERTY = "pswstrategy";
	public static final String USER_ISACTIVED_PROPERTY = "isactived";
	public static final String USER_ENABLE_PROPERTY = "enable";
	public static final String USER_EMAIL_PROPERTY = "email";
	public static final String USER_USERNAME_PROPERTY = "username";
	public static final String USER_NUMBER_PROPERTY = "number";
	public static final String USER_USEROPENID_PROPERTY = "useropenid";
	
	/**
	 * Camel-case, like USER_DEFAULTORGID_PROPERTY, while most property names here are lower case.
	 */
	public static final String USER_BIZPARTNERID_PROPERTY = "bizpartnerId";
	public static final String USER_DEFAULTORGID_PROPERTY = "defaultOrgId";
	public static final String USER_PASSWORD_PROPERTY = "password";
	public static final String USER_PSWHISSTR_PROPERTY = "pswhisstr";
	public static final String USER_ISFORBIDDEN_PROPERTY = "isforbidden";
	public static final String USER_PSWEFFECTIVEDATE_PROPERTY = "psweffectivedate";
	public static final String USER_ISLOCKED_PROPERTY = "islocked";
	public static final String USER_ERRCOUNT_PROPERTY = "errcount";
	public static final String USER_LASTLOGINIP_PROPERTY = "lastloginip";
	public static final String USER_LASTLOGINTIME_PROPERTY = "lastlogintime";

}
