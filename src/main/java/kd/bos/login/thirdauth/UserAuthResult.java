/*
 * The outcome of authenticating a user against a third party: the user flag and which property it is.
 */
package kd.bos.login.thirdauth;

public class UserAuthResult {
    private boolean sucess;
    private Object user;
    private UserProperType userType;
    private String errDesc;

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public Object getUser() {
        return user;
    }

    public void setUser(Object user) {
        this.user = user;
    }

    public UserProperType getUserType() {
        return userType;
    }

    public void setUserType(UserProperType userType) {
        this.userType = userType;
    }

    public String getErrDesc() {
        return errDesc;
    }

    public void setErrDesc(String errDesc) {
        this.errDesc = errDesc;
    }
}
