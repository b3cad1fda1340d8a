/*
 * Broadcasts an integer code to its observers; setChanged must come first, because Observable's
 * notifyObservers does nothing unless the changed flag is set.
 */
package com.cn21.flowcon.net;

import java.util.Observable;

/**
 * 一个通知view改变的可被观测类
*/
public class ViewObservable extends Observable {

    public void notifyView(int viewHelpCode) {
        setChanged();
        notifyObservers(Integer.valueOf(viewHelpCode));
    }
}
