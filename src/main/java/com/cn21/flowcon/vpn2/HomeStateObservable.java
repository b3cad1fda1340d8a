/*
 * Observable holding home screen state: the current user, the version update entity and the code
 * of the last event. Each change stores the code, marks the observable changed and notifies
 * observers with an optional payload (a StateChangeId for STATE_SET_ID, a boxed index for
 * STATE_SELECT_INDEX), so observers read getState to tell which event fired.
 */
package com.cn21.flowcon.vpn2;

import com.cn21.flowcon.model.LoginToken;
import com.cn21.flowcon.model.VersionUpdateEntity;

import java.util.Observable;

public class HomeStateObservable extends Observable {
    public static final int STATE_INIT = 0;
    public static final int STATE_USER_CHANGE = 1;
    public static final int STATE_SET_ID = 2;
    public static final int STATE_VERSION_CHANGE = 3;
    public static final int STATE_SELECT_INDEX = 5;
    
    private int state = STATE_INIT;// 状态数据

    private LoginToken user;
    private VersionUpdateEntity version;
    
    private void updateState(int state, Object data) {
        this.state = state;
        // setChanged must come first; without it notifyObservers returns without calling any
        // observer.
        setChanged();
        notifyObservers(data);
    }
    
    private void changeState(int state) {
        updateState(state, null);
    }
    
    public HomeStateObservable(LoginToken user){
        this.user = user;
    }
    
    public int getState() {
        return state;
    }

    public LoginToken getUser() {
        return user;
    }

    public void setUser(LoginToken newUser) {
        // Notifies only on a real change: null to non-null, or non-null to a token not equal to it
        // (null included). Setting null over null, or an equal token, does nothing.
        if((user == null && newUser != null) || (user != null && !user.equals(newUser))){
            this.user = newUser;
            changeState(STATE_USER_CHANGE);
        }
    }

    public VersionUpdateEntity getVersion() {
        return version;
    }

    public void setVersion(VersionUpdateEntity version) {
        this.version = version;
        // Always notifies, even when the same or a null version is set.
        changeState(STATE_VERSION_CHANGE);
    }

    public void setStateId(StateChangeId id){
        updateState(STATE_SET_ID, id);
    }

    /**
     * The index is boxed to an Integer and passed to observers as the notify argument.
     */
    public void selectIndex(int index) {
        updateState(STATE_SELECT_INDEX, index);
    }
    
    public static class StateChangeId {
        // 自定义的一些唯一识别码
        public int stateCode = -1;

        public StateChangeId(int stateCode){
            this.stateCode = stateCode;
        }
    }
}
