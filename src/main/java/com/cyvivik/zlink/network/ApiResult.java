/*
 * Holds a parsed response status, where code 0 means success.
 */
package com.cyvivik.zlink.network;

public class ApiResult {

    /**
     *0 成功
     */
    public int code = 0;
    public String msg = "";
}
