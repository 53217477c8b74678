/*
 * Serializable response holder with a code, message and validity flag, printed as fastjson JSON by
 * toString.
 */
package com.cyvivik.zlink.network;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

public class MissFreshResponse implements Serializable{

    public int code;
    public String message;
    public boolean valid;

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

}
