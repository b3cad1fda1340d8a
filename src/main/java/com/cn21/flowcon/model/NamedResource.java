/*
 * Pairs a name with an int resource id; because it is Serializable, it can be put into an Intent
 * or Bundle as a serializable extra.
 */
package com.cn21.flowcon.model;

import java.io.Serializable;

public class NamedResource implements Serializable {

    private String name;
    private int resId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }
}
