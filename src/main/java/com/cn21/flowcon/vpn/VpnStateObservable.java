package com.cn21.flowcon.vpn;

import java.io.Serializable;
import java.util.Observable;

/**
 * vpn状态的被观察者
 * 构造时会将代理管理类加入为观察者
 */
public class VpnStateObservable extends Observable implements Serializable {
    /** * 0关闭，1请求关闭，2申请中，3已启动，4异常 */
    private int state = 0;
    
    /**
     * The manager observes from construction, so it sees every state change.
     */
    public VpnStateObservable(VpnProxyManager manager) {
        addObserver(manager);
    }
    
    /**
     * 获取当前vpn服务状态
     * @return 当前的状态
     */
    public int getState() {
        return state;
    }

    /**
     * 设置当前vpn服务状态
     * @param state 当前的状态
     */
    public void setState(int state) {
        setStateAndNotify(state, null);
    }

    /**
     * 设置当前vpn服务状态, 状态发生变化时，会通知给观察者
     * @param state 当前的状态
     * @param data 当前状态对应的数据
     */
    public void setStateAndNotify(int state, Object data) {
        // Setting the same state again notifies no one. setChanged is required, or notifyObservers
        // stays silent.
        if (this.state != state) {
            this.state = state;
            setChanged();
            // Observers run synchronously on the caller's thread.
            notifyObservers(data);
        }
    }
}
